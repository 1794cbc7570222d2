/*
 * Dialog, owned by the scene's window, that lets the user pick one characteristic function, listed
 * by its validity period, together with two comparison options. Callers show it and then read
 * getSelectedEntry, isRelativeComparsion and isCompareWAxisValues. OK stays disabled while nothing
 * is selected.
 */
package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ui.formats.TimeFormatType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class CompareCharacteristic3DDialog extends Dialog<ButtonType> {

    private final ListView<C3DFunctionEntry> listView;
    private final CheckBox relativeCb = new CheckBox("Relative Comparsion");
    private final CheckBox compareWCb = new CheckBox("Compare W-Axis Values");

    public CompareCharacteristic3DDialog(Scene scene, List<C3DFunctionEntry> comapreFunctions) {
        // The owner is whatever window the scene belongs to at construction time.
        initOwner(scene.getWindow());

        listView = new ListView<>(FXCollections.observableArrayList(comapreFunctions));
        listView.setCellFactory(lv -> new C3DListCell());

        {
            final BorderPane bp = new BorderPane(listView);

            final VBox cbBox = new VBox(10.0, relativeCb, compareWCb);
            cbBox.setPadding(new Insets(10.0));
            bp.setTop(cbBox);

            getDialogPane().setContent(bp);
        }

        getDialogPane().setPrefHeight(400.0);
        getDialogPane().setPrefWidth(600.0);
        getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // The binding keeps OK disabled exactly while the list has no selected item, so a dialog
        // closed with OK always has an entry to return.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.isNull(listView.getSelectionModel().selectedItemProperty()));
    }

    public boolean isRelativeComparsion() {
        return relativeCb.isSelected();
    }

    public boolean isCompareWAxisValues() {
        return compareWCb.isSelected();
    }

    /**
     * Returns the current selection whichever button closed the dialog, so the button result must
     * be checked separately.
     */
    public C3DFunctionEntry getSelectedEntry() {
        return listView.getSelectionModel().getSelectedItem();
    }



    /**
     * Renders an entry as an icon plus its period text. Because cells are reused, the empty branch
     * clears the graphic and the text.
     */
    private class C3DListCell extends ListCell<C3DFunctionEntry> {

        @Override
        protected void updateItem(C3DFunctionEntry item, boolean empty) {
            super.updateItem(item, empty);

            if (!empty && item != null) {

                final LocalDateTime from = LocalDateTime.ofInstant(item.from, ZoneId.systemDefault());
                // An entry without an end time is shown with the from-only text instead of a time
                // range.
                final LocalDateTime to = item.to != null ? LocalDateTime.ofInstant(item.to, ZoneId.systemDefault()) : null;

                final String text;

                if (to != null) {
                    text = String.format(Messages.chart_addons_Characteristic2DAddon_curvetimerange, TimeFormatType.DateTimeHM.format(from), TimeFormatType.DateTimeHM.format(to));
                } else {
                    text = String.format(Messages.chart_addons_Characteristic2DAddon_curvefrom, TimeFormatType.DateTimeHM.format(from));
                }


                setGraphic(new ImageView(Characteristic2DInstance.ENABLED_ICON.toString()));
                setText(text);
            } else {
                setGraphic(null);
                textProperty().unbind();
                setText(null);
            }
        }
    }

    /**
     * Period of one selectable function; to may be null for an open end. The list cell reads both
     * fields directly, since both classes are nested in the same outer class.
     */
    public static class C3DFunctionEntry {
        private final Instant from;
        private final Instant to;

        public C3DFunctionEntry(Instant from, Instant to) {
            this.from = from;
            this.to = to;
        }

        public Instant getFrom() {
            return from;
        }
    }

}
