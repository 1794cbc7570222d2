/*
 * Shows a row's time-interval text notes in one cell as a hyperlink that lists the first line of
 * each note in quotes, with an edit button that appears on hover. Clicking the link opens a dialog
 * table of all notes with their from and to times. The edit button opens a text dialog prefilled
 * with every note joined by line breaks. Applying that dialog first puts the table into editing
 * state for this cell and then commits cell data holding a single note that spans the row's
 * interval. Summary rows and null items show nothing. One TextEntry node is created on first use
 * and reused for every later item.
 */
package de.selnenia.ewms.core.fx.cells;

import de.selnenia.ewms.core.fx.tables.VarTableCellData;
import de.selnenia.ewms.core.fx.tables.VarTableRow;
import de.selnenia.ewms.core.time.TimeIntervalStringValue;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.fx.cells.InstantTableCell;
import de.selnenia.ui.fx.utils.TransitionUtils;
import de.selnenia.ui.utils.TextUtils;

import java.time.Instant;

import javafx.animation.FadeTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.lineawesome.LineAwesomeSolid;

public class VarValueTableEditableTextCell extends TableCell<VarTableRow, VarTableCellData> {
    /**
     * Created once per cell and reused for each item the cell shows.
     */
    private TextEntry textEntry;

    @Override
    protected void updateItem(VarTableCellData item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        // Whether the edit button is shown follows only the cell's own editable flag.
        if (item != null && !item.isSummary()) {
            TextEntry textEntry = getTextEntry();
            textEntry.setTimeIntervalStringValues(item.getTimeIntervalStringValues());
            textEntry.setEditable(isEditable());
            setGraphic(textEntry);
        } else {
            setGraphic(null);
        }
    }

    protected TextEntry getTextEntry() {
        if (textEntry == null) {
            textEntry = new TextEntry();
        }
        return textEntry;
    }

    private class TextEntry extends BorderPane {
        private final Hyperlink text = new Hyperlink();
        private final HBox textBox = new HBox(text);
        private final Button editButton;
        private final HBox buttons;
        /**
         * Transition that hides the button box. Each mouse exit replaces it, so a mouse enter can
         * stop a fade that is still running.
         */
        private FadeTransition fadeOutTrans;

        public TextEntry() {
            FontIcon editIcon = new FontIcon(LineAwesomeSolid.EDIT);
            editIcon.setIconSize(16);

            text.setTextFill(Color.BLACK);
            editButton = new Button(null, editIcon);
            buttons = new HBox(5, editButton);
            // The buttons start invisible and only appear on hover.
            buttons.setOpacity(0);

            // Built here but not played here; it gives the mouse-enter handler something to stop
            // before the first exit.
            fadeOutTrans = TransitionUtils.getFadeTransition(buttons, 1, 1, 0, 1);

            textBox.setAlignment(Pos.CENTER_LEFT);
            setCenter(textBox);
            setRight(buttons);

            // Entering stops any fade in progress and shows the buttons at full opacity at once.
            setOnMouseEntered(e -> {
                if (fadeOutTrans != null) {
                    fadeOutTrans.stop();
                }
                buttons.setOpacity(1);
            });

            setOnMouseExited(e -> {
                // The fade starts from the current opacity, so a fade that was interrupted carries
                // on to 0 over 200 ms without jumping.
                fadeOutTrans = getFadeTransition(buttons, buttons.getOpacity(), 0, 200);
                fadeOutTrans.play();
            });

            editButton.setOnAction(e -> {
                // The dialog blocks until it closes. Only Apply leads to a commit, and Apply stays
                // disabled until the text has changed.
                EditDialog dlg = new EditDialog(getScene().getWindow(), getItem().getTimeIntervalStringValues());
                dlg.showAndWait().ifPresent(btn -> {
                    if (btn == ButtonType.APPLY) {
                        // the cell has to be in editing state before commitEdit() is accepted
                        getTableView().edit(getTableRow().getIndex(), getTableColumn());

                        // The new note spans the row's whole interval. A blank text gives a null
                        // note value from getText, and the committed cell data holds only this one
                        // note.
                        TimeIntervalStringValue newValue = new TimeIntervalStringValue(
                                getTableRow().getItem().getIntervalBegin().toEpochMilli(),
                                getTableRow().getItem().getIntervalEnd().toEpochMilli(),
                                dlg.getText());
                        commitEdit(new VarTableCellData(getItem().getInstance(), newValue));
                    }
                });
            });

            text.setOnAction(e -> {
                // Clearing visited keeps the link from changing its look after it has been
                // clicked.
                text.setVisited(false);
                new SourceValuesDialog(getScene().getWindow(), getItem().getTimeIntervalStringValues()).show();
            });

        }

        public void setEditable(boolean editable) {
            // Read-only cells remove the button box from the layout entirely.
            setRight(editable ? buttons : null);
        }

        public void setTimeIntervalStringValues(TimeIntervalStringValue[] values) {
            // With no notes, the centre area is removed as well.
            if (values == null || values.length == 0) {
                text.setText(null);
                setCenter(null);
                return;
            }
            StringBuilder text = new StringBuilder();
            // Null notes are skipped, and a note gets an ellipsis when getFirstLine returns less
            // than its full text. For example, a note x and a multi-line note whose first line is
            // y together read "x", "y …".
            for (TimeIntervalStringValue v : values) {
                if (v.getValue() != null) {
                    String textPart = TextUtils.getFirstLine(v.getValue(), Integer.MAX_VALUE);
                    if (!textPart.equals(v.getValue())) {
                        textPart = textPart + " …";
                    }
                    if (text.isEmpty()) {
                        text.append("\"").append(textPart).append("\"");
                    } else {
                        text.append(", \"").append(textPart).append("\"");
                    }
                }
            }
            this.text.setText(text.toString());
            setCenter(textBox);
        }

        /**
         * Fades the node's opacity between the two values over duration milliseconds. The caller
         * starts the transition.
         */
        public static FadeTransition getFadeTransition(Node object, double fromValue, double toValue, int duration) {
            FadeTransition ft = new FadeTransition(Duration.millis(duration), object);
            ft.setFromValue(fromValue);
            ft.setToValue(toValue);
            return ft;
        }
    }

    @SuppressWarnings("NullableProblems")
    private static class SourceValuesDialog extends Dialog<ButtonType> {
        private SourceValuesDialog(Window owner, TimeIntervalStringValue[] values) {
            initOwner(owner);
            setResizable(true);
            getDialogPane().setPrefSize(800, 600);

            TableView<TimeIntervalStringValue> view = new TableView<>(FXCollections.observableArrayList(values));

            TableColumn<TimeIntervalStringValue, Instant> fromColumn = new TableColumn<>("From");
            // Epoch-millisecond bounds are wrapped as Instants so that InstantTableCell can format
            // them with the date-time formatter.
            fromColumn.setCellValueFactory(cf -> new ReadOnlyObjectWrapper<>(Instant.ofEpochMilli(cf.getValue().getFromTs())));
            fromColumn.setCellFactory(cf -> new InstantTableCell(TimeFormatType.DateTimeHMs.getFormatter()));

            TableColumn<TimeIntervalStringValue, Instant> toColumn = new TableColumn<>("To");
            toColumn.setCellValueFactory(cf -> new ReadOnlyObjectWrapper<>(Instant.ofEpochMilli(cf.getValue().getToTs())));
            toColumn.setCellFactory(cf -> new InstantTableCell(TimeFormatType.DateTimeHMs.getFormatter()));

            TableColumn<TimeIntervalStringValue, String> textColumn = new TableColumn<>("Text");
            textColumn.setCellValueFactory(cf -> new ReadOnlyStringWrapper(cf.getValue().getValue()));
            textColumn.setMinWidth(400);

            view.getColumns().addAll(fromColumn, toColumn, textColumn);

            getDialogPane().setContent(view);
            getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        }
    }


    @SuppressWarnings("NullableProblems")
    private static class EditDialog extends Dialog<ButtonType> {
        private final TextArea editArea = new TextArea();

        private EditDialog(Window owner, TimeIntervalStringValue[] values) {
            initOwner(owner);
            setResizable(true);
            getDialogPane().setPrefSize(800, 600);

            StringBuilder text = new StringBuilder();
            // A null array is treated as empty, and null notes are left out of the text.
            for (TimeIntervalStringValue v : values == null ? new TimeIntervalStringValue[0] : values) {
                if (v.getValue() != null) {
                    if (text.isEmpty()) {
                        text.append(v.getValue());
                    } else {
                        text.append("\r\n").append(v.getValue());
                    }
                }
            }
            String startText = text.toString();

            editArea.setText(startText);

            getDialogPane().setContent(editArea);
            getDialogPane().getButtonTypes().setAll(ButtonType.APPLY, ButtonType.CANCEL);
            Button applyBtn = (Button) getDialogPane().lookupButton(ButtonType.APPLY);
            // Apply stays disabled while the text equals the starting text, so applying without a
            // change is not possible.
            applyBtn.disableProperty().bind(Bindings.equal(startText, editArea.textProperty()));
        }

        /**
         * Null, empty or blank input gives null. Any other text is returned with leading and
         * trailing whitespace removed.
         */
        public String getText() {
            String text = editArea.getText();
            if (text == null || text.isBlank()) {
                return null;
            }
            return text.trim();
        }
    }

}
