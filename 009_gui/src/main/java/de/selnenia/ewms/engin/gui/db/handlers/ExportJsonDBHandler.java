/*
 * Exports archived values of variable instances as one JSON file per instance into a directory the
 * user chooses. After the directory dialog, a background task reads all variables and their
 * instances in one transaction. It keeps PLC instances and those with a supplement value strategy,
 * and attaches each one's variable and structure object. It then closes the transaction. For each
 * PLC instance it fetches archive values for the injected time range filter and writes them
 * through VariableInstanceValuesJsonSerializer into a subdirectory named after the filter's raw
 * value view type.
 */
package de.selnenia.ewms.engin.gui.db.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.gui.utils.ExportUtils;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Map;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class ExportJsonDBHandler {

	/**
	 * Key under which ExportUtils keeps the last export folder.
	 */
	private static final String EXPORT_ALIAS = "json_db_values";

	@Inject
	@Log
	private Logger logger;

	@Execute
	public void execute(final Stage stage, final ITimeRangeFilter timeRangeFilter) {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setInitialDirectory(ExportUtils.getDefaultExportFolder(EXPORT_ALIAS));
		// A cancelled dialog returns null, and then nothing is exported.
		final File directory = directoryChooser.showDialog(stage.getOwner());
		if (directory != null) {

			final CallableTask<Void> task = new CallableTask<Void>() {

				{
					updateTitle("Exporting Databases");
				}

				@Override
				public Void call() throws Exception {

					// Files go into the chosen directory, in a subfolder named after the enum
					// constant of the raw value view type, so exports for different view types
					// land in separate folders.
					File subDir = new File(
							directory.getPath() + File.separator + timeRangeFilter.getType().toRawValueViewType().name());

					if (!subDir.exists()) {
						subDir.mkdirs();
					}

					// The chosen folder becomes the default for the next export only when
					// ExportUtils.STORE_EXPORT_FOLDER is set.
					if (ExportUtils.STORE_EXPORT_FOLDER) {
						ExportUtils.setDefaultExportFolderPath(EXPORT_ALIAS, directory.getPath());
					}

					updateMessage("Loading Variable Instances");

					Transaction trx = Transactions.begin();

					ArrayList<VariableInstance> vInstances = new ArrayList<>();

					try {
						// Structure objects are loaded once as a map by id, so each instance's
						// structure object can be replaced from it without a query per instance.
						Map<Integer, StructureObject> objectsMap = StructureObjectDAO.getAsMap(trx);

						Variable[] variables = VariableDAO.getAll(trx);
						for (Variable v : variables) {
							VariableInstance[] vInsts = VariableInstanceDAO.getAll(trx, v);
							for (VariableInstance vi : vInsts) {
								if (vi.getType() == VariableInstanceType.PLC || vi.getSupplementValueStrategy() != null) {
									vi.setVariable(v);
									vi.setStructureObject(objectsMap.get(vi.getStructureObject().getId()));
									vInstances.add(vi);
								}
							}
						}
					} finally {
						// The transaction is closed before the export starts; the value queries
						// below take no transaction.
						Transactions.close(trx);
					}

					try {
						for (int i = 0; i < vInstances.size(); i++) {
							// Progress goes from 0 to n-1 of n, for example 0/4 to 3/4 for four
							// instances, and is set to 1/1 after the loop.
							updateProgress(i, vInstances.size());
							VariableInstance vi = vInstances.get(i);
							updateMessage(String.format("Exporting %s", vi.getFullName()));

							// Only PLC instances are written; an instance kept only for its
							// supplement strategy adds a progress step but no file.
							if (vi.getType() == VariableInstanceType.PLC) {

								ArchiveValue[] plcValues = VariableInstanceDAO.getArchiveValues(
										timeRangeFilter.getType().toRawValueViewType(),
										timeRangeFilter.getCustomViewIndex(), vi.getId(), timeRangeFilter.getFrom(),
										timeRangeFilter.getTo());

								VariableInstanceValuesJsonSerializer viv = new VariableInstanceValuesJsonSerializer(vi.getId(),
										vi.getFullName(), plcValues);

								String fileName = vi.getFullName() + ".json"; //$NON-NLS-1$
								// Both kinds of path separator become underscores, so the name
								// cannot point into subfolders: "Hall/Pump\P1" gives
								// "Hall_Pump_P1.json".
								fileName = fileName.replace('\\', '_');
								fileName = fileName.replace('/', '_');
								File archiveFile = new File(subDir, fileName);
								// An existing file is deleted and written again, so a repeated
								// export replaces earlier output.
								if (archiveFile.exists()) {
									archiveFile.delete();
								}

								BufferedWriter bw = new BufferedWriter(new FileWriter(archiveFile));
								try {
									bw.write(viv.toString());
								} finally {
									bw.close();
								}

							}

						}
					} catch (Exception exc) {
						// The first failure ends the whole loop, and the remaining instances are
						// not exported.
						logger.error("Error exporting databases", exc);
						// runLater shows the dialog on the JavaFX application thread, which JavaFX
						// requires for opening windows.
						Platform.runLater(() -> {
							ExceptionDialog dlg = new ExceptionDialog(exc);
							dlg.show();
						});
					}

					// Reached both after success and after a caught failure.
					updateProgress(1, 1);
					updateMessage("Ready!");
					return null;
				}

			};

			TaskUtils.executeUITask(task);
		}
	}
}
