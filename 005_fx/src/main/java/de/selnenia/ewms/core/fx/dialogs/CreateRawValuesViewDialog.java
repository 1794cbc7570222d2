/*
 * Collects a view name, a local from/to range and a raster, validates them, and on OK creates a
 * raw-values view on the server while the dialog waits. Validation compares the range against the
 * server's global archive range, where errors block OK and out-of-archive values only warn. The
 * result converter does all the work on the FX thread: it asks the server for a size estimate,
 * confirms or refuses, then starts the creation on a worker thread and holds the FX thread with
 * sync.block until the worker releases the new view index or null. A result of -1 keeps the dialog
 * open for another try.
 */
package de.selnenia.ewms.core.fx.dialogs;

import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.rawvalues.RawValuesViewDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.rawvalues.RawValuesViewCreateRequest;
import de.selnenia.ewms.core.rawvalues.RawValuesViewPrepareCreateResponse;
import de.selnenia.ewms.core.rawvalues.RawValuesViewState;
import de.selnenia.ewms.core.rawvalues.RawValuesViewStateResponse;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocalDateTimePropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.text.LocaleText;

import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import jidefx.scene.control.validation.ValidationEvent;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.ThreadSynchronize.BlockCondition;

/**
 * The Integer result is the created view's index, null when cancelled or failed, or -1 when the
 * creation was refused.
 */
public class CreateRawValuesViewDialog extends Dialog<Integer> {

	/**
	 * The four properties back the property sheet items, so the getters and validators always read
	 * what is currently entered.
	 */
	private StringProperty name = new SimpleStringProperty();
	private ObjectProperty<LocalDateTime> from = new SimpleObjectProperty<>();
	private ObjectProperty<LocalDateTime> to = new SimpleObjectProperty<>();
	private ObjectProperty<Raster> raster = new SimpleObjectProperty<>();

	public CreateRawValuesViewDialog(
			Window owner, 
			ThreadSynchronize sync, 
			LocalDateTime from, 
			LocalDateTime to, 
			Raster defaultRaster) {
		
		initOwner(owner);
		
		this.from.setValue(from);
		this.to.setValue(to);
		this.raster.set(defaultRaster);
		
		// Without a global archive range, minFrom and maxTo stay null and the two archive warnings
		// never fire.
		TimeRange globalArchiveTimeRange = ServerDAO.getGlobalViewArchiveTimeRange();
		
		final LocalDateTime minFrom;
		final LocalDateTime maxTo;
		
		if(globalArchiveTimeRange != null) {
			// Uses the system default zone, the same one getCreateRequest uses to turn the local
			// values back into instants.
			minFrom = LocalDateTime.ofInstant(globalArchiveTimeRange.getFrom(), ZoneId.systemDefault());
			maxTo = LocalDateTime.ofInstant(globalArchiveTimeRange.getTo(), ZoneId.systemDefault());
		} else {
			minFrom = null;
			maxTo = null;
		}
		
		
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem(Messages.dialogs_CreateRawValuesViewDialog_Name, name);
		LocalDateTimePropertyItem fromItem = new LocalDateTimePropertyItem(Messages.dialogs_CreateRawValuesViewDialog_From, this.from);
		LocalDateTimePropertyItem toItem = new LocalDateTimePropertyItem(Messages.dialogs_CreateRawValuesViewDialog_To, this.to);
		
		EnumPropertyItem<Raster> rasterItem = new EnumPropertyItem<>(Messages.dialogs_CreateRawValuesViewDialog_Raster, Raster.class, this.raster);
		rasterItem.setNullable(false);
		
		// The from-before-to rule sits in both validators, so a change to one field must re-check
		// the other, or a stale error would stay on it.
		fromItem.valueProperty().addListener((InvalidationListener)il -> toItem.forceValidate());
		toItem.valueProperty().addListener((InvalidationListener)il -> fromItem.forceValidate());
		
		// From fails when empty or when not strictly before To; equal times, e.g. 10:00 and 10:00,
		// fail because isBefore is false.
		fromItem.setValidator(Validators.combine(
				Validators.createNotEmptyValidator(),
				Validators.createValidator(
						(o,ov,nv) -> {
							if(getFrom() != null && getTo() != null && !getFrom().isBefore(getTo())) {
								return false;
							} else {
								return true;
							}
						}, 
						
						Messages.dialogs_CreateRawValuesViewDialog_fromBeforeTo
				),
				Validators.createValidator(
						(o,ov,nv) -> {
							// Only a warning: a From earlier than the archive start is allowed.
							if(getFrom() != null && minFrom != null && minFrom.isAfter(getFrom())) {
								return false;
							} else {
								return true;
							}
						}, 
						
						ValidationEvent.VALIDATION_WARNING,
						Messages.dialogs_CreateRawValuesViewDialog_fromBeforeBegin
				)
			)
		);
		
		toItem.setValidator(Validators.combine(
				Validators.createNotEmptyValidator(),
				Validators.createValidator(
						(o,ov,nv) -> {
							if(getFrom() != null && getTo() != null && !getFrom().isBefore(getTo())) {
								return false;
							} else {
								return true;
							}
						}, 
						
						Messages.dialogs_CreateRawValuesViewDialog_fromBeforeTo
				),
				Validators.createValidator(
						(o,ov,nv) -> {
							// Only a warning when To lies after the archive end.
							if(getTo() != null && maxTo != null && maxTo.isBefore(getTo())) {
								return false;
							} else {
								return true;
							}
						}, 
						
						ValidationEvent.VALIDATION_WARNING,
						Messages.dialogs_CreateRawValuesViewDialog_toAfterEnd
				)
			)
		);
		
		PropertySheet sheet = new PropertySheet();
		
		sheet.getItems().addAll(nameItem, fromItem, toItem, rasterItem);
		
		sheet.setPrefWidth(400);
		sheet.setPrefHeight(210);
		
		BorderPane pane = new BorderPane(sheet);
		
		getDialogPane().setContent(pane);
		
		getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		// OK stays disabled while any sheet item reports errors.
		getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		
		// A result of -1 means the creation was rejected; the dialog stays open
		setOnCloseRequest(event -> {
			// At close time getResult holds what the result converter returned.
			Integer index = getResult();
			
			if(index != null && index == -1)
				event.consume();
		});
		
		// Runs on the FX thread and may block there, so the sheet and buttons are locked first to
		// stop edits during creation.
		setResultConverter(buttonType -> {
			sheet.setDisable(true);
			// A bound disable property can't be set directly, so it is unbound before setDisable
			// and rebound in the finally block.
			getDialogPane().lookupButton(ButtonType.OK).disableProperty().unbind();
			getDialogPane().lookupButton(ButtonType.OK).setDisable(true);
			getDialogPane().lookupButton(ButtonType.CANCEL).setDisable(true);
			
			// This return lies outside the try, so cancelling skips the finally block and the
			// dialog simply closes with null.
			if(buttonType != ButtonType.OK)
				return null;
			
			try {
				ProgressBar progressBar = new ProgressBar(0);
				progressBar.setPadding(new Insets(3));
				progressBar.setMaxWidth(Double.MAX_VALUE);
				
				Label progressLabel = new Label();
				progressLabel.setPadding(new Insets(0, 0, 0, 10));
				
				VBox box = new VBox(3, progressBar, progressLabel);
				VBox.setVgrow(progressBar, Priority.ALWAYS);
				
				pane.setBottom(box);
				
				RawValuesViewCreateRequest request = getCreateRequest();
				
				// Ok continues, Warning needs the user's confirmation, and any other type shows
				// the size error and refuses with -1.
				RawValuesViewPrepareCreateResponse prepareResult = RawValuesViewDAO.prepareCreateView(request);
				
				switch (prepareResult.getType()) {
					case Ok: {
						break;
					}
					
					case Warning: {
						Alert warning = new Alert(AlertType.CONFIRMATION);
						warning.initOwner(owner);
						warning.setContentText(String.format(Messages.dialogs_CreateRawValuesViewDialog_warning_to_big, prepareResult.getExpectedRamSizeGb(), prepareResult.getExpectedHddSizeGb()));
						
						// Closing the confirmation without a choice counts as CANCEL and refuses
						// the creation.
						ButtonType result = warning.showAndWait().orElse(ButtonType.CANCEL);
						
						if(result != ButtonType.OK)
							return -1;
						break;
					}
					
					default: {
						Alert error = new Alert(AlertType.ERROR);
						error.initOwner(owner);
						error.setContentText(String.format(Messages.dialogs_CreateRawValuesViewDialog_error_to_big, prepareResult.getExpectedRamSizeGb(), prepareResult.getExpectedHddSizeGb()));
						
						error.showAndWait();
						return -1;
					}
				}
				
				// The FX thread waits on this condition until the worker releases a value through
				// sync.
				BlockCondition<Integer> condition = new BlockCondition<>();
				
				Runnable task = () -> {
					try {
						// The returned index is then polled every 500 ms until the view reports
						// Idle.
						Integer index = RawValuesViewDAO.createView(request);
						
						while(true) {
							Thread.sleep(500);
							
							RawValuesViewStateResponse response = RawValuesViewDAO.getViewState(RawValuesViewType.CustomView, index);
							
							// The worker thread isn't the FX thread, so updates go through
							// runLater; progress is a fraction, shown times 100, e.g. 0.42 as 42.
							Platform.runLater(() -> {
								progressBar.setProgress(response.getProgress());
								progressLabel.setText(String.format(Messages.dialogs_CreateRawValuesViewDialog_progressMsg, response.getState().toString(), response.getProgress() * 100));
							});
							
							if(response.getState() == RawValuesViewState.Idle) {
								// Releasing the index ends sync.block, which then returns it as
								// the dialog result.
								sync.asyncExec(() -> {
									condition.release(index);
								});
								
								return;
							}
						}
						
					} catch (DAOOperationException | InterruptedException e) {
						// After showing the exception, null is released, so the dialog closes with
						// a null result.
						Platform.runLater(() -> {
							ExceptionDialog excDlg = new ExceptionDialog(e);
							excDlg.initOwner(owner);
							excDlg.show();
						});
						
						sync.asyncExec(() -> {
							condition.release(null);
						});
						
						return;
					}
				};
				
				new Thread(task).start();
				
				// block keeps the UI running events until the condition is released and returns
				// the released value.
				return sync.block(condition);
			} finally {
				// Runs for every path after OK, including -1, so a refused dialog stays open with
				// its controls usable again.
				sheet.setDisable(false);
				pane.setBottom(null);
				getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
				getDialogPane().lookupButton(ButtonType.CANCEL).setDisable(false);
			}
		});
	}
	
	public LocaleText getName() {
		// Turns the entered text into a LocaleText through tryParse.
		return LocaleText.tryParse(name.get());
	}
	
	public LocalDateTime getFrom() {
		return from.get();
	}
	
	public LocalDateTime getTo() {
		return to.get();
	}
	
	public Raster getRaster() {
		return raster.get();
	}
	
	/**
	 * Needs From and To to be set; a null value would throw a NullPointerException at the zone
	 * conversion.
	 */
	public RawValuesViewCreateRequest getCreateRequest() {
		return new RawValuesViewCreateRequest(
				getName(), 
				getRaster(), 
				getFrom().atZone(ZoneId.systemDefault()).toInstant(), 
				getTo().atZone(ZoneId.systemDefault()).toInstant());
	}
}
