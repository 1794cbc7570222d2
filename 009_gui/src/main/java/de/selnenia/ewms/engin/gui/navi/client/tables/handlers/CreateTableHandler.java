/*
 * Creates a new table and opens it in the table create part. When a structure class is selected,
 * the table is preset with that class; otherwise it opens with none.
 */
package de.selnenia.ewms.engin.gui.navi.client.tables.handlers;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateTableHandler {
    @SuppressWarnings("unchecked")
    @Execute
    public void execute(
            MApplication app,
            @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
        Table table = new Table();

        if (item != null && item.getValue() instanceof StructureClass) {
            table.setStructureClass((StructureClass) item.getValue());
        }

        // Uses showCreateRootItemPart rather than showCreatePart, which the column and column
        // group handlers use.
        EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.tables.table", app, table, item);
    }

}
