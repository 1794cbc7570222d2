/*
 * Asks for a From/To local date-time range, prefilled from an optional time range filter, then
 * runs a supplied action over that range. The OK button is disabled while either field is empty or
 * From is not strictly before To. Pressing OK disables Cancel and puts a spinner on OK. The action
 * then runs on a new thread with the times converted to Instants in the system default zone. The
 * worker shows a success, error or exception dialog on the UI thread and releases a blocking
 * condition with OK or CANCEL. The result converter waits on that condition and returns the
 * released button as the dialog result.
 */
package de.selnenia.ewms.engin.gui.tools.controls;

import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.engin.gui.Messages;
import de.selnenia.ui.fx.propertysheet.LocalDateTimePropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.fx.core.ThreadSynchronize;

public class TimeRangeActionDialog extends Dialog<ButtonType> {

    /**
     * Local date-times are interpreted in the system default zone, both when prefilled and when
     * converted back to Instants.
     */
    private ObjectProperty<LocalDateTime> from = new SimpleObjectProperty<>();
    private ObjectProperty<LocalDateTime> to = new SimpleObjectProperty<>();

    public TimeRangeActionDialog(Window owner, ThreadSynchronize sync, ITimeRangeFilter timeRangeFilter,
            TimeRangeFuntion function) {
        initOwner(owner);

        setTitle(Messages.tools_TimeRangeActionDialog_title);

        // With a null filter both fields start empty, so the required-field validators keep OK
        // disabled until both are set.
        if (timeRangeFilter != null) {
            from.setValue(LocalDateTime.ofInstant(timeRangeFilter.getFrom(), ZoneId.systemDefault()));
            to.setValue(LocalDateTime.ofInstant(timeRangeFilter.getTo(), ZoneId.systemDefault()));
        }

        LocalDateTimePropertyItem fromItem = new LocalDateTimePropertyItem(Messages.tools_TimeRangeActionDialog_from,
                from);
        LocalDateTimePropertyItem toItem = new LocalDateTimePropertyItem(Messages.tools_TimeRangeActionDialog_to, to);

        // From must be set and strictly before To. From 08:00 to 08:00 is rejected because
        // isBefore is false for equal values.
        fromItem.setValidator(Validators.combine(Validators.createNotEmptyValidator(), Validators.createValidator((o, ov, nv) -> {
            if (getFrom() != null && getTo() != null && !getFrom().isBefore(getTo())) {
                return false;
            }
            return true;
        }, Messages.tools_TimeRangeActionDialog_from_to_error)));

        // To carries the same required and ordering checks, so the range is rejected from either
        // side.
        toItem.setValidator(Validators.combine(Validators.createNotEmptyValidator(), Validators.createValidator((o, ov, nv) -> {
            if (getFrom() != null && getTo() != null && !getFrom().isBefore(getTo())) {
                return false;
            }
            return true;
        }, "'From' must be before 'To'")));

        PropertySheet sheet = new PropertySheet();
        sheet.getItems().addAll(fromItem, toItem);
        sheet.setPrefWidth(400);
        sheet.setPrefHeight(210);

        this.getDialogPane().setContent(sheet);
        this.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        BooleanProperty okDisabled = new SimpleBooleanProperty(false);

        // OK is disabled when okDisabled is true or when any property item has errors.
        this.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
                .bind(Bindings.or(okDisabled, PropertyItemsHelper.createHasErrorsProperty(sheet.getItems())));

        this.setResultConverter(e -> {
            // Cancel and other buttons become the result directly; only OK runs the action.
            if (e != ButtonType.OK) {
                return e;
            }

            // The worker releases this condition with the final button, and sync.block in the
            // converter waits on it.
            ThreadSynchronize.BlockCondition<ButtonType> condition = new ThreadSynchronize.BlockCondition<ButtonType>();

            Button okButton = (Button) this.getDialogPane().lookupButton(ButtonType.OK);
            ProgressIndicator indicator = new ProgressIndicator();
            indicator.setPrefSize(20, 20);
            // The spinner on OK shows that work is running. Cancel is disabled and given focus, so
            // the running action cannot be abandoned from this dialog.
            okButton.setGraphic(indicator);

            Button cancelButton = (Button) this.getDialogPane().lookupButton(ButtonType.CANCEL);
            cancelButton.setDisable(true);

            cancelButton.requestFocus();

            Runnable task = () -> {
                try {
                    // getFrom and getTo are non-null here, because OK cannot be pressed while
                    // either field is empty.
                    ZonedDateTime from = getFrom().atZone(ZoneId.systemDefault());
                    ZonedDateTime to = getTo().atZone(ZoneId.systemDefault());

                    final OperationResult result = function.call(from.toInstant(), to.toInstant());

                    // A Success result shows the message and waits until that dialog is closed
                    // before releasing OK. Any other result type shows an error alert and releases
                    // CANCEL after it is closed.
                    if (result.getType() == ResultType.Success) {
                        Platform.runLater(() -> {
                            new SuccessMsgDialog(owner, result.getMessage()).showAndWait();
                            // The release is routed through sync.asyncExec, so it runs on the UI
                            // thread after the message dialog has closed.
                            sync.asyncExec(() -> condition.release(ButtonType.OK));
                        });
                    } else {
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.initOwner(owner);
                            alert.setContentText(result.getMessage());
                            alert.initOwner(owner);
                            alert.showAndWait();

                            sync.asyncExec(() -> condition.release(ButtonType.CANCEL));
                        });
                    }

                } catch (Exception ex) {
                    // An exception from the conversion or the action opens an exception dialog
                    // without waiting for it, then releases CANCEL.
                    Platform.runLater(() -> {
                        final ExceptionDialog excDlg = new ExceptionDialog(ex);
                        excDlg.initOwner(owner);
                        excDlg.show();

                        sync.asyncExec(() -> condition.release(ButtonType.CANCEL));
                    });
                }
            };

            // A plain new thread keeps the action off the UI thread while the converter waits.
            new Thread(task).start();

            return sync.block(condition);
        });

    }

    /**
     * The action to run over the chosen range; a Success result makes the dialog return OK, and
     * any other type makes it return CANCEL.
     */
    public interface TimeRangeFuntion {
        public OperationResult call(Instant from, Instant to);
    }
    
    public LocalDateTime getFrom() {
        return from.get();
    }
    
    public LocalDateTime getTo() {
        return to.get();
    }

    /**
     * Shows the action's result message in a read-only, resizable text area with a single OK
     * button.
     */
    private static class SuccessMsgDialog extends Dialog<ButtonType> {
        public SuccessMsgDialog(Window owner, String msg) {
            initOwner(owner);
            setTitle(Messages.tools_TimeRangeActionDialog_success);

            TextArea text = new TextArea(msg);
            text.setEditable(false);
            text.setMaxHeight(Double.MAX_VALUE);
            text.setMaxWidth(Double.MAX_VALUE);

            ScrollPane pane = new ScrollPane(text);
            pane.setPrefHeight(600);
            pane.setPrefWidth(800);
            
            
            setResizable(true);
            getDialogPane().setContent(text);
            getDialogPane().getButtonTypes().setAll(ButtonType.OK);
        }
    }
}
