/*
 * Collects PDF export settings in a property sheet, keeps them in Eclipse instance preferences
 * between uses, and on close either writes the PDF to a local file or uploads it to a remote
 * resource directory. The caller's PDFReportDataCallback receives this dialog and returns the task
 * that produces the PDF bytes, so that task can read the chosen template and getReportParameters.
 * With the local file system as destination the sheet shows OK and Cancel, and OK opens a save
 * file chooser. Any other destination shows Next, which swaps the content for a
 * ResourceDirectoryBrowser with Previous, OK and Cancel. All export work runs in the close-request
 * handler, which consumes the event whenever the dialog must stay open.
 */
package de.selnenia.ewms.gui.report.model;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.client.resources.ResourceDirectoryDAO;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.report.ReportTemplate;
import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.gui.dialogs.ResourceDirectoryBrowser;
import de.selnenia.ewms.gui.report.Messages;
import de.selnenia.ewms.gui.report.handlers.ChartDataItemToPixelRatio;
import de.selnenia.ewms.gui.utils.ExportUtils;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.fx.validator.Validators;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.concurrent.Worker.State;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class PDFExportDialog extends Dialog<ButtonType> {
	
	/**
	 * Called once per confirmed export; the returned task must yield the finished PDF as bytes,
	 * and a null result means nothing is written.
	 */
	public interface PDFReportDataCallback {

		CallableTask<byte[]> exportTask(PDFExportDialog parent);

	}
	
	/**
	 * One node shared by every instance; the keys written in the close handler must match those
	 * read back in the constructor.
	 */
	private static final IEclipsePreferences PREFERENCES = InstanceScope.INSTANCE.getNode("ExportDialogProperties");
	public static final ExtensionFilter PDF_EXTENSION_FILTER = new ExtensionFilter(Messages.report_ExportReportProfileHandler_PDF_files, "*.pdf");
	
	private final SimpleObjectProperty<ReportTemplate> template = new SimpleObjectProperty<>();
	private final SimpleObjectProperty<User> user = new SimpleObjectProperty<>();
	private final SimpleStringProperty documentNr = new SimpleStringProperty();
	private final SimpleStringProperty documentName = new SimpleStringProperty();
	private final SimpleStringProperty documentTitle = new SimpleStringProperty();
	private final SimpleStringProperty documentInfoText = new SimpleStringProperty();
	private final SimpleObjectProperty<ChartDataItemToPixelRatio> dataItemToPixelRatio = new SimpleObjectProperty<>(ChartDataItemToPixelRatio.X_1to8);
	/**
	 * Starts as LOCAL_FS, and button layout and close handling compare against LOCAL_FS by
	 * identity to choose the local or remote path.
	 */
	private final SimpleObjectProperty<ResourceDirectory> resourceDirectory = new SimpleObjectProperty<ResourceDirectory>(ResourceDirectory.LOCAL_FS);
	/**
	 * Must be set through setInitialFileName before the user confirms, because both the file
	 * chooser and the remote browser derive their suggested name from it.
	 */
	private final SimpleStringProperty initialFileName = new SimpleStringProperty();
	
	private final PropertySheet reportPropertiesSheet;
	/**
	 * True while any sheet item fails validation; the OK or Next button of the properties pane is
	 * bound to it.
	 */
	private final ObservableBooleanValue propertiesSheetHasErrors;
	/**
	 * Null until Next is first pressed; a fresh browser replaces it each time, and the close
	 * handler reads the chosen file name and folder from it.
	 */
	private ResourceDirectoryBrowser resourceDirectoryBrowser;
	
	public PDFExportDialog(Stage stage, ReportTemplate defaultTemplate, Collection<ReportTemplate> templates, ResourceDirectory defaultResourceDirectory, Collection<ResourceDirectory> resourceDirectories, PDFReportDataCallback exportDataCallback) {
		this.initOwner(stage.getScene().getWindow());
		this.setResizable(true);
		
		setTitle(Messages.report_ExportPropertiesDialog_Export_Properties);
		
		// A missing key yields null, which leaves the field empty; after the first close the
		// values are stored as empty strings instead.
		documentNr.set(PREFERENCES.get("documentNr", null));
		documentName.set(PREFERENCES.get("documentName", null));
		documentTitle.set(PREFERENCES.get("documentTitle", null));
		documentInfoText.set(PREFERENCES.get("documentInfoText", null));
		// The stored value is an ordinal into values(), so reordering the enum constants changes
		// which ratio saved preferences restore.
		dataItemToPixelRatio.set(ChartDataItemToPixelRatio.values()[PREFERENCES.getInt("dataItemToPixelRatio", ChartDataItemToPixelRatio.X_1to8.ordinal())]);
		
		// A stored id replaces the caller's default only when a template with that id is in the
		// list; e.g. stored 5 with template ids 3 and 5 selects template 5, while a stored 7 keeps
		// defaultTemplate.
		int templateNr = PREFERENCES.getInt("template_id", -1);
		if (templateNr >= 0) {
			for (ReportTemplate template : templates) {
				if (Integer.valueOf(templateNr).equals(template.getId())) {
					defaultTemplate = template;
					break;
				}
			}
		}

		// Same lookup for the destination; directories without an id are stored as -1, so they
		// fall back to the caller's default.
		int resourceDirId = PREFERENCES.getInt("resoure_directory_id", -1);
		if (resourceDirId >= 0) {
			for (ResourceDirectory resDir : resourceDirectories) {
				if (Integer.valueOf(resourceDirId).equals(resDir.getId())) {
					defaultResourceDirectory = resDir;
					break;
				}
			}
		}		
		
		this.template.set(defaultTemplate);
		this.user.set(UserDAO.get());
		this.resourceDirectory.set(defaultResourceDirectory);

		// The sheet is built after the properties are restored so its editors show those values,
		// and the error flag must exist before showPropertiesPane binds the button to it.
		reportPropertiesSheet = createReportPropertiesNode(defaultTemplate, templates, defaultResourceDirectory, resourceDirectories);
		propertiesSheetHasErrors = PropertyItemsHelper.createHasErrorsProperty(reportPropertiesSheet.getItems());
		showPropertiesPane();
		
		setOnCloseRequest(event -> {
			// Preferences are saved on every close request, including Cancel and the requests
			// raised by Next and Previous, before the result is examined.
			if (event.getSource() != null) {
				// On Closing dialog -> Store UI-Values
				
				// store selected template
				if (getTemplate() != null && getTemplate().getId() != null) {
					// Templates without an id leave the previously stored id in place.
					PREFERENCES.putInt("template_id", getTemplate().getId());
				}
				
				// store document values
				PREFERENCES.put("documentNr", getDocumentNr() != null ? getDocumentNr() : "");
				PREFERENCES.put("documentName", getDocumentName() != null ? getDocumentName() : "");
				PREFERENCES.put("documentTitle", getDocumentTitle() != null ? getDocumentTitle() : "");
				PREFERENCES.put("documentInfoText", getInfoText() != null ? getInfoText() : "");
				PREFERENCES.putInt("dataItemToPixelRatio", getDataItemToPixelRatio().ordinal());
				
				// Store selected resource directory
				PREFERENCES.putInt("resoure_directory_id", getResourceDirectory().getId() != null ? getResourceDirectory().getId().intValue() : -1);
				try {
					PREFERENCES.flush();
				} catch (BackingStoreException e) {
					e.printStackTrace();
				}
			}
			
			// Cancel closes without exporting; nothing is consumed.
			if (PDFExportDialog.this.getResult() == ButtonType.CANCEL) {
				return;
			}
			
			if (getResourceDirectory() != ResourceDirectory.LOCAL_FS) {
				// In a JavaFX dialog Next and Previous also raise a close request after running
				// their own action handlers; consuming it keeps the dialog open so the pane switch
				// takes effect.
				if (PDFExportDialog.this.getResult() != ButtonType.OK) {
					event.consume();
					return;
				}
				// Read before the transaction, because the asynchronous upload below needs the
				// same name and path after the browser is gone.
				String fileName = resourceDirectoryBrowser.getFileName();
				String[] path = resourceDirectoryBrowser.getFolder().getPath();
				
				Transaction trx = Transactions.begin();
				try {

					Boolean fileExists = ResourceDirectoryDAO.checkFileExists(trx, getResourceDirectory(),
							fileName, path);
					
					// A null or FALSE answer counts as absent, so the upload goes ahead without
					// asking.
					if (fileExists == Boolean.TRUE) {
						// Closed early and nulled so the finally block does not close it again and
						// no transaction stays open during the modal confirmation.
						Transactions.close(trx);
						trx = null;
						Alert replafeFileDialog = new Alert(AlertType.CONFIRMATION);
						replafeFileDialog.initOwner(stage.getScene().getWindow());
						replafeFileDialog.setContentText(de.selnenia.ewms.gui.Messages.report_utils_fileExistsReplace);
						Optional<ButtonType> buttonType = replafeFileDialog.showAndWait();
						// Anything but OK keeps the dialog open so the user can choose another
						// name.
						if (buttonType.get() != ButtonType.OK) {
							event.consume();
							return;
						}
					}
				} catch (Exception exc) {
					// A failed existence check leaves the dialog open and shows the exception
					// instead of exporting.
					ExceptionDialog excDlg = new ExceptionDialog(exc);
					excDlg.initOwner(stage.getScene().getWindow());
					excDlg.show();
					event.consume();
					return;
				} finally {
					if (trx != null)
						Transactions.close(trx);
				}
				
				// The export runs as a background task and the dialog closes without waiting; the
				// upload and its messages happen once the task reports its state.
				TaskUtils.executeTask(exportDataCallback.exportTask(this)).consumeResult((status, data) -> {
					byte[] bytes = (byte[]) data;
					// A failed or cancelled task, or null bytes, stores nothing and shows no
					// message.
					if (status == State.SUCCEEDED && (bytes != null)) {
						Transaction transaction =Transactions.begin();
						OperationResult result;
						try {
							result = ResourceDirectoryDAO.storeFile(bytes, transaction, getResourceDirectory(), fileName, path);							
						} finally {
							Transactions.close(transaction);
						}
						// The alerts are posted through Platform.runLater so they are built on the
						// FX thread whatever thread runs this callback.
						Platform.runLater(() -> {
							if (result.getType() == ResultType.Success) {
								Alert info = new Alert(AlertType.INFORMATION);
								info.initOwner(stage.getScene().getWindow());
								info.setContentText(Messages.PDF_file_exported_successfully);
								info.show();
							} else {
								Alert info = new Alert(AlertType.ERROR);
								info.initOwner(stage.getScene().getWindow());
								info.setContentText(result.getMessage());
								info.show();
							}
						});
					}
				});				
				
				// Returning without consuming lets the dialog close while the upload proceeds.
				return;
			}
			
			if (PDFExportDialog.this.getResult() == ButtonType.OK) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.getExtensionFilters().add(PDF_EXTENSION_FILTER);
				// Backslashes and slashes become hyphens so a name such as A/B\C is offered as
				// A-B-C rather than as a path.
				fileChooser.setInitialFileName(getInitialFileName().replace('\\', '-').replace('/', '-'));
				fileChooser.setInitialDirectory(ExportUtils.getDefaultExportFolder());
				File file = fileChooser.showSaveDialog(stage);
				if (file != null) {
					TaskUtils.executeTask(exportDataCallback.exportTask(this)).consumeResult((status, data) -> {
						byte[] bytes = (byte[]) data;
						// The whole file write, not only the message, is deferred to the FX thread
						// here.
						Platform.runLater(() -> {
							if (status == State.SUCCEEDED && (bytes != null)) {
								writeDataToFile(stage, file, bytes);
							}
						});
					});
					
				} else {
					// A dismissed file chooser keeps the dialog open.
					event.consume();
				}
			}
		
		});
	}
	

	/**
	 * Writes the bytes, optionally remembers the folder, and reports the outcome in a dialog owned
	 * by the stage; it must run on the FX thread because it creates alerts.
	 */
	private static void writeDataToFile(Stage stage, File file, byte[] bytes) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(bytes);
			
			if (ExportUtils.STORE_EXPORT_FOLDER) {
				// The parent folder becomes the starting folder for later exports when ExportUtils
				// is configured to keep it.
				ExportUtils.setDefaultExportFolderPath(file.getParentFile().getPath());
			}
			
			Alert info = new Alert(AlertType.INFORMATION);
			info.initOwner(stage.getScene().getWindow());
			info.setContentText(Messages.PDF_file_exported_successfully);
			info.show();
			
		} catch (Exception exc) {
			ExceptionDialog excDlg = new ExceptionDialog(exc);
			excDlg.initOwner(stage.getScene().getWindow());
			excDlg.setHeaderText(Messages.report_ExportReportProfileHandler_Error);
			excDlg.setContentText(Messages.handlers_ExportReportProfileHandler_handlers_ExportReportProfileHandler_UnhandledErrorAtSavingOfPdfFile);
			excDlg.show();
			// The stream is still closed by the finally block after this return.
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	private void showPropertiesPane() {
		DialogPane dialogPane = this.getDialogPane();
		// The same sheet instance is shown again, so edits survive a round trip through Previous.
		dialogPane.setContent(reportPropertiesSheet);
		updatePropertiesPaneButtons();
	}
	
	/**
	 * Called on first display, after Previous, and whenever the destination changes, so the
	 * buttons always match the current destination.
	 */
	private void updatePropertiesPaneButtons() {
		Button actionButton;
		if (getResourceDirectory() == ResourceDirectory.LOCAL_FS) {
			this.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
			actionButton = (Button) this.getDialogPane().lookupButton(ButtonType.OK);
		} else {
			this.getDialogPane().getButtonTypes().setAll(ButtonType.NEXT, ButtonType.CANCEL);
			actionButton = (Button) this.getDialogPane().lookupButton(ButtonType.NEXT);
			// Next only swaps the content; the close request it also triggers is consumed in the
			// close handler.
			actionButton.setOnAction(event -> {
				showRemoteDirectoryExplorerPane(getResourceDirectory());
			});
			
		}
		
		// Validation errors disable whichever action button is present.
		actionButton.disableProperty().bind(propertiesSheetHasErrors);
	}
	
	private void showRemoteDirectoryExplorerPane(ResourceDirectory resourceDirectory) {
		// A new browser is created on every Next, so a folder chosen earlier is not kept after
		// going back.
		resourceDirectoryBrowser = new ResourceDirectoryBrowser(resourceDirectory, getInitialFileName().replace('\\', '-').replace('/', '-'));
		DialogPane dialogPane = this.getDialogPane();
		dialogPane.setContent(resourceDirectoryBrowser);
		updateRemoteDirectoryPaneButtons();
	}


	private void updateRemoteDirectoryPaneButtons() {
		this.getDialogPane().getButtonTypes().setAll(ButtonType.PREVIOUS, ButtonType.OK, ButtonType.CANCEL);
		Button prevButton = (Button) this.getDialogPane().lookupButton(ButtonType.PREVIOUS);
		Button okButton = (Button) this.getDialogPane().lookupButton(ButtonType.OK);
		// OK stays disabled while the browser's file name is empty, so the close handler always
		// has a name to check and upload.
		okButton.disableProperty().bind(Bindings.isEmpty(resourceDirectoryBrowser.fileNameProperty()));
		prevButton.setOnAction(event -> {
			// Previous rebuilds the properties buttons for the current destination.
			showPropertiesPane();
		});		
	}


	private PropertySheet createReportPropertiesNode(ReportTemplate defaultTemplate, Collection<ReportTemplate> templates, ResourceDirectory defaultResourceDirectory, Collection<ResourceDirectory> resourceDirectories) {
		PropertySheet sheet = new PropertySheet();
		sheet.setPrefHeight(470);
		sheet.setPrefWidth(800);
		ChoicePropertyItem<ReportTemplate> templateItem = new ChoicePropertyItem<ReportTemplate>(Messages.report_ExportPropertiesDialog_Template, template, templates);
		// With one template or none the choice is locked; it is still validated as required.
		templateItem.setReadOnly(templates.size() <= 1);
		templateItem.setNullable(false);
		templateItem.setValidator(Validators.createNotEmptyValidator(Messages.report_ExportPropertiesDialog_Select_Template));
		sheet.getItems().add(templateItem);
		// The user item gets no list of choices, only the current user set in the constructor.
		sheet.getItems().add(new ChoicePropertyItem<User>(Messages.report_ExportPropertiesDialog_Username, this.user));
		sheet.getItems().add(new StringPropertyItem(Messages.report_ExportPropertiesDialog_Document_Nr, this.documentNr));
		sheet.getItems().add(new StringPropertyItem(Messages.report_ExportPropertiesDialog_Document_Name, this.documentName));
		sheet.getItems().add(new StringPropertyItem(Messages.report_ExportPropertiesDialog_Document_Title, this.documentTitle));
		StringPropertyItem descriptionItem = new StringPropertyItem(Messages.report_ExportPropertiesDialog_Document_Info_Text, this.documentInfoText);
		descriptionItem.useAreaEditor(true);
		sheet.getItems().add(descriptionItem);
		EnumPropertyItem<ChartDataItemToPixelRatio> ratio = new EnumPropertyItem<ChartDataItemToPixelRatio>(Messages.report_ExportPropertiesDialog_ChartDataItemToPixelRatio, ChartDataItemToPixelRatio.class, this.dataItemToPixelRatio);
		ratio.setNullable(false);
		sheet.getItems().add(ratio);
		sheet.getItems().add(new SeparatorItem());
		ChoicePropertyItem<ResourceDirectory> resourceDirectoryItem = new ChoicePropertyItem<ResourceDirectory>(de.selnenia.ewms.gui.Messages.report_utils_saveDestination, this.resourceDirectory, resourceDirectories);
		// As with templates, a single destination cannot be changed.
		resourceDirectoryItem.setReadOnly(resourceDirectories.size() <= 1);
		resourceDirectoryItem.setNullable(false);
		// Switching between local and remote destination swaps OK and Next at once.
		resourceDirectoryItem.valueProperty().addListener(observable -> updatePropertiesPaneButtons());
		sheet.getItems().add(resourceDirectoryItem);
		return sheet;
	}


	public String getInitialFileName() {
		return initialFileName.get();
	}
	
	public void setInitialFileName(String initialFileName) {
		this.initialFileName.set(initialFileName);
	}
	
	public User getUser() {
		return user.get();
	}

	public String getDocumentNr() {
		return documentNr.get();
	}

	public String getDocumentName() {
		return documentName.get();
	}

	public String getInfoText() {
		return documentInfoText.get();
	}

	public String getDocumentTitle() {
		return documentTitle.get();
	}

	public ReportTemplate getTemplate() {
		return template.get();
	}
	
	public ChartDataItemToPixelRatio getDataItemToPixelRatio() {
		return dataItemToPixelRatio.get();
	}
	
	public ResourceDirectory getResourceDirectory() {
		return resourceDirectory.get();
	}
	
	/**
	 * Builds the Jasper parameter map from the current field values; text fields may be null, the
	 * user is passed by its toString and the ratio by its scale.
	 */
	public Map<String, Object> getReportParameters() {
		Map<String, Object> reportParameters = new HashMap<>();
		reportParameters.put("documentNr", getDocumentNr()); //$NON-NLS-1$
		reportParameters.put("documentName", getDocumentName()); //$NON-NLS-1$
		reportParameters.put("documentTitle", getDocumentTitle()); //$NON-NLS-1$
		reportParameters.put("documentInfoText", getInfoText()); //$NON-NLS-1$
		reportParameters.put("user", getUser().toString()); //$NON-NLS-1$
		reportParameters.put("dataItemToPixelRatio", getDataItemToPixelRatio().getScale()); //$NON-NLS-1$
		return reportParameters;
	}
	
}
