/*
 * Lets the user pick an MS Access file and imports supplement values from it in a background task.
 * The chosen path is stored in the "gui-prefs" node so the next file dialog opens there. The task
 * reads the "Config" table to map keys to instance ids. It then turns each row of "Import
 * Supplement Values" into a change checked against the global view raster, and applies the changes
 * in one call only after every row has passed. When the task ends, an alert built on the FX thread
 * reports success or failure from a shared AtomicBoolean.
 */
package de.selnenia.ewms.gui.menu.handler;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.osgi.service.prefs.BackingStoreException;

public class ImportMSAccessSupplementValuesHandler {

	private static final IEclipsePreferences prefNode = InstanceScope.INSTANCE.getNode("gui-prefs");

	@Inject
	@Log
	private Logger logger;

	@Execute
	public void execute(Scene scene) {
		FileChooser fileChooser = new FileChooser();
		ExtensionFilter accessExtFilter = new ExtensionFilter("MS Access", "*.accdb", "*.mdb");
		fileChooser.getExtensionFilters().add(accessExtFilter);
		String exportPath = prefNode.get("VariablesConfigImportPath", System.getProperty("user.home"));
		File exportPathFile = new File(exportPath);
		// Fall back to the user home when neither the stored path nor its parent exists, e.g. a
		// remembered file in a folder that has since been deleted.
		if (!exportPathFile.exists() && (exportPathFile.getParentFile() == null || !exportPathFile.getParentFile().exists())) {
			exportPathFile = new File(System.getProperty("user.home"));
		}
		// A directory opens as is with "Values.mdb" suggested; a file opens its parent folder with
		// that file's name preselected.
		fileChooser.setInitialDirectory(exportPathFile.isDirectory() ? exportPathFile : exportPathFile.getParentFile());
		fileChooser.setInitialFileName(exportPathFile.isDirectory() ? "Values.mdb" : exportPathFile.getName());
		File file = fileChooser.showOpenDialog(scene.getWindow());
		if (file == null) {
			return;
		}
		// store export path
		prefNode.put("VariablesConfigImportPath", file.getAbsolutePath());
		try {
			// A failed flush is only printed, so the import goes on even though the path may not
			// be kept.
			prefNode.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}

		// build task

		final AtomicBoolean imported = new AtomicBoolean(false);
		final CallableTask<Void> task = new CallableTask<Void>() {

			@Override
			public Void call() throws Exception {
				// The database is opened before the try, so a failure to open skips the row
				// wrapping and the close.
				Database db = DatabaseBuilder.open(file);
				updateProgress(0, 1);
				// Holds the last import row read, so the wrapping exception can name it; it stays
				// null if the failure happens before the import loop.
				Row lRow = null;
				try {
					Map<String, Integer> instanceIds = new HashMap<>();
					Table configTable = db.getTable("Config");
					for (Row row : configTable) {
						// A duplicate key in "Config" keeps the id of the later row.
						instanceIds.put(row.getString("Key"), row.getInt("EOS_ID"));
					}
					Table importTable = db.getTable("Import Supplement Values");
					Raster raster = ServerDAO.getGlobalViewRaster();
					List<SupplementValueChange> changes = new LinkedList<>();
					for (Row row : importTable) {
						lRow = row;
						String key = row.getString("Instance Key");
						Integer instanceId = instanceIds.get(key);
						if (instanceId == null) {
							// Any invalid row aborts the whole import, and nothing is applied
							// because changes are only collected inside this loop.
							throw new Exception(String.format("No Variable Instance for Key %s found. Row (%s)", key, row.toString()));
						}
						LocalDateTime from = row.getLocalDateTime("From (UTC)");
						LocalDateTime to = row.getLocalDateTime("To (UTC)");
						if (from == null || to == null) {
							throw new Exception(String.format("From and To fields cannot be null. Row (%s)", row.toString()));
						}
						if (!to.isAfter(from)) {
							throw new Exception(String.format("To must be after From. Row (%s)", row.toString()));
						}
						// The date cells are read as UTC wall-clock times.
						long fromTs = from.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
						long toTs = to.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
						// A timestamp is accepted only if getRasterEnd returns it unchanged, so a
						// value the raster would move is rejected.
						if (fromTs != raster.getRasterEnd(fromTs)) {
							throw new Exception(String.format("From Timestamp is not in Raster %s. Row (%s)", raster.toString(), row.toString()));
						}
						if (toTs != raster.getRasterEnd(toTs)) {
							throw new Exception(String.format("To Timestamp is not in Raster %s. Row (%s)", raster.toString(), row.toString()));
						}
						Double value = row.getDouble("Value");
						// Empty, NaN or infinite cells are all stored as NaN.
						if (value == null || !Double.isFinite(value)) {
							value = Double.NaN;
						}
						SupplementValueChange change = new SupplementValueChange(new VariableInstance(instanceId), Instant.ofEpochMilli(fromTs),
								Instant.ofEpochMilli(toTs), null, value);
						changes.add(change);
					}
					VariableInstanceDAO.applySupplementValuesChanges(changes.toArray(new SupplementValueChange[0]), false);
					// Set only after applying returns, so any exception leaves the flag false and
					// the alert shows an error.
					imported.set(true);
					return null;
				} catch (Exception exc) {
					throw new Exception(String.format("Error importing row (%s)", lRow), exc);
				} finally {
					// Closes the database on success and on every failure after it was opened.
					db.close();
				}
			}
		};

		TaskUtils.executeUITask(task).consumeResult((state, result) -> {
			// The completion callback ignores state and result and moves to the FX thread, because
			// the alert must be created there.
			Platform.runLater(() -> {
				// finish :)
				Alert alert = new Alert(imported.get() ? AlertType.INFORMATION : AlertType.ERROR);
				alert.initOwner(scene.getWindow());
				alert.setContentText(imported.get() ? "Export finished." : "Import failed.");
				alert.show();
				// The task leaves the task view only after the alert is shown.
				TaskUtils.removeTaskFromView(task);
			});
		});
	}

}
