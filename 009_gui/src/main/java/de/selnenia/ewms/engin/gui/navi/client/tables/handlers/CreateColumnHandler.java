/*
 * Creates a new column from the navigation selection and opens it in the column create part. Under
 * a Table the column gets that table. Under a ColumnGroup it gets the group and the group's table,
 * so both stay consistent. canExecute enables the command only for those two selection types.
 */
package de.selnenia.ewms.engin.gui.navi.client.tables.handlers;

import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateColumnHandler {

    @SuppressWarnings("unchecked")
    @Execute
    public void execute(
            MApplication app,
            @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
        Column column = new Column();

        // With any other selection, which canExecute rejects, the column would open with no table
        // set.
        if (item != null && item.getValue() instanceof Table) {
            Table table = (Table) item.getValue();
            column.setTable(table);
        } else if (item != null && item.getValue() instanceof ColumnGroup) {
            ColumnGroup columnGroup = (ColumnGroup) item.getValue();
            column.setTable(columnGroup.getTable());
            column.setColumnGroup(columnGroup);
        }

        EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.tables.column", app, column, item);
    }

    /**
     * This is the same test the menu contribution uses to show its Column entry.
     */
    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
        if (item != null && (item.getValue() instanceof Table || item.getValue() instanceof ColumnGroup)) {
            return true;
        }

        return false;
    }

}
