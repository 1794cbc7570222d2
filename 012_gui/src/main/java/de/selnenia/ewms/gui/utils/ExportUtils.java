/*
 * Chooses export destinations and writes exported bytes either to a local file or to a server-side
 * resource directory. System properties set an initial folder path, and decide whether the last
 * used folder is stored and whether a stored one is ignored. Eclipse instance preferences hold the
 * last local folder, keyed optionally by an alias, and the id of the last chosen resource
 * directory. exportFile asks for the destination, then runs the export task and writes its result
 * when the task completes. The writing happens in a result callback, and UI feedback is posted
 * back to the FX thread.
 */
package de.selnenia.ewms.gui.utils;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.resources.ResourceDirectoryDAO;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.gui.Messages;
import de.selnenia.ewms.gui.dialogs.ResourceDirectoryBrowser;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class ExportUtils {

	/**
	 * Read once at class load from eos.export.folder.store, which defaults to true.
	 */
	public final static boolean STORE_EXPORT_FOLDER;
	/**
	 * Read once from eos.export.folder.ignore_stored, which defaults to false.
	 */
	public final static boolean IGNORE_STORED_EXPORT_FOLDER;

	private final static IEclipsePreferences PREFERENCES = InstanceScope.INSTANCE.getNode("ExportUtils");
	private static final String DEFAULT_EXPORT_FOLDER_PROP = "default-export-folder";

	/**
	 * May be null when the property is not set; the path methods then return null.
	 */
	private static final String INITIAL_FOLDER_PATH = System.getProperty("eos.export.folder.initial");

	static {

		boolean storeExportFolder = true;
		boolean ignoreStoredExportFolder = false;

		try {
			storeExportFolder = Boolean.parseBoolean(System.getProperty("eos.export.folder.store", "true"));
		} catch (IllegalArgumentException | NullPointerException e) {
			/* do nothing */
		}

		try {
			ignoreStoredExportFolder = Boolean.parseBoolean(System.getProperty("eos.export.folder.ignore_stored", "false"));
		} catch (IllegalArgumentException | NullPointerException e) {
			/* do nothing */
		}

		STORE_EXPORT_FOLDER = storeExportFolder;
		IGNORE_STORED_EXPORT_FOLDER = ignoreStoredExportFolder;
	}

	public static String getInitialExportFolderPath() {
		return replacePathWildcards(ExportUtils.INITIAL_FOLDER_PATH);
	}

	public static String getDefaultExportFolderPath() {
		return ExportUtils.getDefaultExportFolderPath(null);
	}

	/**
	 * The alias extends the preference key, e.g. alias "csv" reads "default-export-folder.csv",
	 * while a null or blank alias reads "default-export-folder". A stored folder is used only if
	 * it still exists as a directory and stored folders are not ignored; otherwise the initial
	 * path is used.
	 */
	public static String getDefaultExportFolderPath(String alias) {

		// zuletzt gespeicherten Pfad für alias holen, falls vorhanden und gültig

		String property = ExportUtils.DEFAULT_EXPORT_FOLDER_PROP
				+ ((alias != null && !alias.isBlank()) ? "." + alias : "");

		String lastExportFolder = ExportUtils.PREFERENCES.get(property, null);

		if (!ExportUtils.IGNORE_STORED_EXPORT_FOLDER && lastExportFolder != null) {
			File folder = new File(lastExportFolder);
			if (folder.isDirectory() && folder.exists()) {
				return replacePathWildcards(lastExportFolder);
			}
		}

		// Sonst der Initial-Pfad
		return replacePathWildcards(ExportUtils.getInitialExportFolderPath());
	}

	public static File getDefaultExportFolder() {
		return ExportUtils.getDefaultExportFolder(null);
	}

	/**
	 * Returns null unless the resolved path is an existing, writable directory.
	 */
	public static File getDefaultExportFolder(String alias) {

		String path = ExportUtils.getDefaultExportFolderPath(alias);

		if (path == null) {
			return null;
		}

		File folder = new File(path);

		if (folder.exists() && folder.isDirectory() && folder.canWrite()) {
			return folder;
		}

		return null;
	}

	public static void setDefaultExportFolderPath(String folder) {
		ExportUtils.setDefaultExportFolderPath(null, folder);
	}

	/**
	 * Flush failures are ignored, so the value may only live in memory until a later flush.
	 */
	public static void setDefaultExportFolderPath(String alias, String folder) {

		String property = ExportUtils.DEFAULT_EXPORT_FOLDER_PROP
				+ ((alias != null && !alias.isBlank()) ? "." + alias : "");
		ExportUtils.PREFERENCES.put(property, folder);
		try {
			ExportUtils.PREFERENCES.flush();
		} catch (BackingStoreException e) {
			// ignore
		}
	}

	private static String replacePathWildcards(String path) {

		if (path != null && !path.isBlank()) {

			String userHome = System.getProperty("user.home");
			path = path.replace("@user.home", userHome);
		}

		return path;
	}

	/**
	 * The bytes are already computed, so they are wrapped in a task that just returns them, and
	 * the task runs as a plain rather than a UI task.
	 */
	public static boolean exportFile(Stage stage, String initialFileName, String exportDescription,
			String fileExtension, byte[] data) {

		CallableTask<byte[]> exportTask = new CallableTask<>() {
			@Override
			public byte[] call() throws Exception {
				return data;
			}
		};

		return ExportUtils.exportFile(stage, initialFileName, exportDescription, fileExtension, exportTask, false);
	}

	public static boolean exportFile(Stage stage, String initialFileName, String exportDescription,
			String fileExtension, CallableTask<byte[]> exportTask) {
		return ExportUtils.exportFile(stage, initialFileName, exportDescription, fileExtension, exportTask, true);
	}

	/**
	 * Returns true once a destination is confirmed and the export has been started, not when
	 * writing has finished. It returns false when the user cancels.
	 */
	public static boolean exportFile(Stage stage, String initialFileName, String exportDescription,
			String fileExtension, CallableTask<byte[]> exportTask, boolean useUITasks) {

		// Default => Resourcedirectory LOCAL_FS
		ResourceDirectory rd = ResourceDirectory.LOCAL_FS;
		ResourceDirectory[] rds;
		// The preselected directory is the one whose id matches the stored id; LOCAL_FS is kept if
		// none matches or no id is stored (-1).
		try (Transaction trx = Transactions.begin()) {

			rds = ResourceDirectoryDAO.getAll(trx);
			if (rds.length > 0) {

				int resourceDirId = PREFERENCES.getInt("resoure_directory_id", -1);
				if (resourceDirId >= 0) {
					for (ResourceDirectory resDir : rds) {
						if (Integer.valueOf(resourceDirId).equals(resDir.getId())) {
							rd = resDir;
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			// Any failure while loading directories leaves an empty list, so the choice dialog is
			// skipped and the export goes to the local file system.
			rds = new ResourceDirectory[0];
		}

		// The choice dialog appears only when remote directories exist. LOCAL_FS is always offered
		// first, and the chosen id is saved, or -1 if the choice has none.
		if (rds.length > 0) {

			ArrayList<ResourceDirectory> choices = new ArrayList<>();
			choices.add(ResourceDirectory.LOCAL_FS);
			Collections.addAll(choices, rds);

			ChoiceDialog<ResourceDirectory> rdChoiceDialog = new ChoiceDialog<>(rd, choices);
			rdChoiceDialog.initOwner(stage.getScene().getWindow());
			rdChoiceDialog.setContentText(Messages.report_utils_saveDestination);
			Optional<ResourceDirectory> choice = rdChoiceDialog.showAndWait();
			if (!choice.isPresent()) {
				return false;
			}
			rd = choice.get();

			// speicherort speichern
			PREFERENCES.putInt("resoure_directory_id", rd.getId() != null ? rd.getId() : -1);

			try {
				PREFERENCES.flush();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		}

		if (rd != ResourceDirectory.LOCAL_FS) {
			// öffne den RDB (ResourceDirectoryBrowser)
			ResourceDirectoryBrowserDialog browserDialog = new ResourceDirectoryBrowserDialog(stage, rd, initialFileName,
					exportTask, useUITasks);

			if (browserDialog.showAndWait().orElse(null) == ButtonType.OK) {
				return true;
			}

		} else {
			// jetzt dialog oeffnen
			FileChooser fileChooser = new FileChooser();
			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(exportDescription, fileExtension);
			fileChooser.getExtensionFilters().add(extFilter);
			// Slashes and backslashes become '-', e.g. "a/b\c" becomes "a-b-c", so the suggested
			// name cannot point into a subfolder.
			fileChooser.setInitialFileName(initialFileName.replace('\\', '-').replace('/', '-'));
			// May pass null when no usable default folder exists.
			fileChooser.setInitialDirectory(ExportUtils.getDefaultExportFolder());
			File file = fileChooser.showSaveDialog(stage);

			if (file != null) {

				// Run export task

				TaskUtils.ConsumableFuture<byte[]> future = (useUITasks) ? TaskUtils.executeUITask(exportTask)
						: TaskUtils.executeTask(exportTask);

				// The task state is not checked here; any non-null result is written. On success
				// the parent folder is saved under the alias-free key if storing is enabled.
				future.consumeResult((state, data) -> {
					if (data != null) {
						try {
							FileUtils.writeByteArrayToFile(file, data);
							Platform.runLater(() -> {

								if ((STORE_EXPORT_FOLDER)) {
									ExportUtils.setDefaultExportFolderPath(file.getParentFile().getPath());
								}

								Alert info = new Alert(Alert.AlertType.INFORMATION);
								info.initOwner(stage.getScene().getWindow());
								info.setContentText(Messages.report_utils_fileExportedSuccessfullfy);
								info.show();

							});
						} catch (IOException e) {
							Platform.runLater(() -> {
								ExceptionDialog eDlg = new ExceptionDialog(e);
								eDlg.setContentText(String.format(Messages.report_utils_errorSavingFile, file));
								eDlg.initOwner(stage.getScene().getWindow());
								eDlg.show();
							});
						}
					}
				});

				return true;
			}

		}

		return false;
	}

	/**
	 * Lets the user pick a folder and file name in a resource directory, then runs the export and
	 * stores the result there when OK is accepted.
	 */
	private static class ResourceDirectoryBrowserDialog extends Dialog<ButtonType> {

		private ResourceDirectoryBrowser browser;

		public ResourceDirectoryBrowserDialog(Stage stage, final ResourceDirectory resourceDirectory,
				String defaultFileName, CallableTask<byte[]> exportTask, boolean useUITasks) {
			super();
			setResizable(true);
			initOwner(stage.getScene().getWindow());

			this.browser = new ResourceDirectoryBrowser(resourceDirectory, defaultFileName);
			getDialogPane().setContent(browser);
			getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

			// OK nur mit Dateiname aktiv
			Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
			// OK stays disabled while the file name is empty.
			okButton.disableProperty().bind(Bindings.isEmpty(browser.fileNameProperty()));

			// Consuming the close event keeps the dialog open. This happens for any result other
			// than CANCEL or OK, when an overwrite is declined, and when the check fails.
			setOnCloseRequest(new EventHandler<DialogEvent>() {

				@Override
				public void handle(DialogEvent event) {

					if (getResult() == ButtonType.CANCEL) {
						return;
					}

					if (getResult() != ButtonType.OK) {
						event.consume();
						return;
					}

					String fileName = browser.getFileName();
					String[] path = browser.getFolder().getPath();

					Transaction trx = Transactions.begin();
					try {

						// The transaction is closed and nulled before the modal confirmation, so
						// it is not held open while the user decides and the finally block does
						// not close it twice.
						if (ResourceDirectoryDAO.checkFileExists(trx, resourceDirectory, fileName, path) == Boolean.TRUE) {
							Transactions.close(trx);
							trx = null;

							Alert replafeFileDialog = new Alert(Alert.AlertType.CONFIRMATION);
							replafeFileDialog.initOwner(stage.getScene().getWindow());
							replafeFileDialog.setContentText(Messages.report_utils_fileExistsReplace);
							if (replafeFileDialog.showAndWait().get() != ButtonType.OK) {
								event.consume();
								return;
							}
						}

					} catch (Exception exc) {
						ExceptionDialog excDlg = new ExceptionDialog(exc);
						excDlg.initOwner(stage.getScene().getWindow());
						excDlg.show();
						event.consume();
						return;
					} finally {

						if (trx != null)
							Transactions.close(trx);
					}

					// actual export (the executing part)

					TaskUtils.ConsumableFuture<byte[]> future = (useUITasks) ? TaskUtils.executeUITask(exportTask)
							: TaskUtils.executeTask(exportTask);

					// Only a successful task with non-null data is stored, in a new transaction.
					// The outcome message is shown on the FX thread after the dialog has already
					// closed.
					future.consumeResult((state, data) -> {
						if (state != Worker.State.SUCCEEDED || data == null)
							return;

						// store data
						Transaction t = Transactions.begin();
						OperationResult result;
						try {
							result = ResourceDirectoryDAO.storeFile(data, t, resourceDirectory, fileName, path);
						} finally {
							Transactions.close(t);
						}

						Platform.runLater(() -> {

							if (result.getType() == ResultType.Success) {
								Alert info = new Alert(Alert.AlertType.INFORMATION);
								info.initOwner(stage.getScene().getWindow());
								info.setContentText(Messages.report_utils_fileExportedSuccessfullfy);
								info.show();
							} else {
								Alert info = new Alert(Alert.AlertType.ERROR);
								info.initOwner(stage.getScene().getWindow());
								info.setContentText(result.getMessage());
								info.show();
							}

						});

					});
				}
			});

		}

	}

}
