/*
 * A dialog for adjusting the from and to bounds of an export for one profile, which then builds an
 * ExportDataRequest from them. Instants are converted to local date-times in the system default
 * zone for editing in a property sheet, and getRequest converts them back. A null bound stays null
 * in both directions.
 */
package de.selnenia.ewms.engin.gui.navi.server.export.parts;

import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.core.export.ExportDataRequest;
import de.selnenia.ui.fx.propertysheet.LocalDateTimePropertyItem;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;

public class ExportDataDialog extends Dialog<ButtonType>{

    private final ExportDataProfile profile;

    /**
     * Edited through the property sheet item bound to it. A null value means the bound is unset.
     */
    private final ObjectProperty<LocalDateTime> from = new SimpleObjectProperty<>();

    private final ObjectProperty<LocalDateTime> to = new SimpleObjectProperty<>();

    public ExportDataDialog(Window owner, ExportDataProfile profile, Instant fromTs, Instant toTs) {
        initOwner(owner);
        this.profile = profile;

        if(fromTs != null){
            // Conversion uses the system zone. In a UTC+2 zone, an instant at 10:00 UTC shows as
            // 12:00.
            from.set(LocalDateTime.ofInstant(fromTs, ZoneId.systemDefault()));
        }
        if(toTs != null){
            to.set(LocalDateTime.ofInstant(toTs, ZoneId.systemDefault()));
        }
        LocalDateTimePropertyItem fromItem = new LocalDateTimePropertyItem("From", from);
        LocalDateTimePropertyItem toItem = new LocalDateTimePropertyItem("To", to);

        PropertySheet sheet = new PropertySheet();
        sheet.getItems().addAll(fromItem, toItem);
        sheet.setPrefWidth(400);
        sheet.setPrefHeight(210);
        getDialogPane().setContent(sheet);
        // Only OK and Cancel are offered, and the caller acts only on OK.
        getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

    }

    public ExportDataRequest getRequest(){

        // Converts back through the same zone, so 12:00 in UTC+2 becomes 10:00 UTC. A local time
        // inside a daylight-saving gap is shifted later by the length of the gap, and an ambiguous
        // time takes the earlier offset.
        Instant fromTs = from.get() != null ? from.get().atZone(ZoneId.systemDefault()).toInstant(): null;
        Instant toTs = to.get() != null ? to.get().atZone(ZoneId.systemDefault()).toInstant(): null;

        return new ExportDataRequest(profile, fromTs, toTs);

    }



}
