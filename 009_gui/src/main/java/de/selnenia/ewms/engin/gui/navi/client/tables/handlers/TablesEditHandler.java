/*
 * Opens an editor for the Table, ColumnGroup or Column selected in the navigation tree, choosing
 * the part descriptor id by the value's type and passing EnginPartUtils.showEditPart both the
 * value and its tree item. canExecute enables the command for exactly those three types.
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

public class TablesEditHandler {

	@Execute
	public void execute(MApplication app, @Optional @Named("org.eclipse.ui.selection") TreeItem<? extends UIModelElement> item) {
		// The selection is optional, so a null item is ignored rather than dereferenced.
		if(item == null)
			return;
		
		// The type checks are mutually exclusive; any other value opens nothing.
		if(item.getValue() instanceof Table) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.tables.table", app, item.getValue(), item);
		} else if(item.getValue() instanceof ColumnGroup) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.tables.columngroup", app, item.getValue(), item);			
		} else if(item.getValue() instanceof Column) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.tables.column", app, item.getValue(), item);			
		}
	}

	@CanExecute
	public boolean canExecute(
			@Optional @Named("org.eclipse.ui.selection") TreeItem<?> item) {
		if (item == null)
			return false;

		if (item.getValue() instanceof Table || item.getValue() instanceof ColumnGroup
				|| item.getValue() instanceof Column)
			return true;

		return false;
	}
	
}
