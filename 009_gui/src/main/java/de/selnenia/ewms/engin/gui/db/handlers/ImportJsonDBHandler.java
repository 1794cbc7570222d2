/*
 * Imports JSON files in the export format back into the archive. A background task walks the
 * chosen directory recursively and parses every regular file with
 * VariableInstanceValuesJsonSerializer. It stores the values for the instance id recorded in the
 * file, under the raw value view type and custom view index of the current time range filter. An
 * error on one file is logged and the walk moves on.
 */
package de.selnenia.ewms.engin.gui.db.handlers;

import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class ImportJsonDBHandler {

	@Log
	@Inject
	private Logger logger;

	@Execute
	public void execute(final Stage stage, final ITimeRangeFilter timeRangeFilter) {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		// No initial directory is set here; a cancelled dialog returns null and skips the import.
		final File directory = directoryChooser.showDialog(stage.getOwner());
		if (directory != null) {

			final CallableTask<Void> task = new CallableTask<Void>() {

				{
					updateTitle("Importing Databases");
				}

				@Override
				public Void call() throws Exception {

					// Files.walk descends into subdirectories, so files from several view type
					// folders are all imported under the current filter's type; try-with-resources
					// closes the stream.
					try (Stream<Path> paths = Files.walk(Paths.get(directory.toURI()))) {
						paths.forEach(filePath -> {
							// Every regular file is tried whatever its extension; if parsing or
							// importing throws, the file is logged and skipped.
							if (Files.isRegularFile(filePath)) {
								updateMessage(String.format("Importing %s", filePath));
								try {
									VariableInstanceValuesJsonSerializer viv = VariableInstanceValuesJsonSerializer
											.parse(readFile(filePath.toString(), StandardCharsets.UTF_8));

									// The values are cast one by one into a new ArchiveValue
									// array, the type importArchiveValues takes.
									ArchiveValue[] aValues = Arrays.stream(viv.getValues()).map(v -> (ArchiveValue) v)
											.toArray(i -> new ArchiveValue[i]);

									// The target instance comes from the id stored in the file,
									// not from the file name.
									VariableInstanceDAO.importArchiveValues(timeRangeFilter.getType().toRawValueViewType(),
											timeRangeFilter.getCustomViewIndex(), viv.getInstanceId(), aValues);
								} catch (Exception exc) {
									logger.error(String.format("Cannot read %s file data", filePath.toString()), exc);
								}
							}
						});
					} catch (Exception exc) {
						// Catches failures of the walk itself, such as an IOException from
						// Files.walk.
						logger.error("Error importing databases", exc);
					}

					// Progress is only set at the end, so it shows no steps while the files are
					// being imported.
					updateProgress(1, 1);
					updateMessage("Ready!");
					return null;
				}

			};

			TaskUtils.executeUITask(task);
		}
	}

	/**
	 * Reads the whole file into memory and decodes it with the given charset; the import passes
	 * UTF-8.
	 */
	static String readFile(String path, Charset encoding) throws IOException {
		byte[] encoded = Files.readAllBytes(Paths.get(path));
		return new String(encoded, encoding);
	}
}
