/*
 * Pastes a copied Column under a selected Table or ColumnGroup by opening a creation editor for a
 * copy of it. The source column is reloaded by id in a short transaction and its id is cleared.
 * Its table and group are then set to the paste target before EnginPartUtils.showCreatePart shows
 * it with the selected tree item.
 */
package de.selnenia.ewms.engin.gui.navi.client.tables.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.tables.ColumnDAO;
import de.selnenia.ewms.core.db.Transaction;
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

public class TablesPasteHandler {

	@Execute
	public void execute(MApplication app,
			@Named("copy-clipboard") Object object,
			@Named("org.eclipse.ui.selection") TreeItem<? extends UIModelElement> selectedItem) {
		if (object instanceof Column) {
			Column oldColumn = (Column) object;
			Column newColumn = null;
			Transaction trx = Transactions.begin();
			try {
				newColumn = ColumnDAO.get(trx, oldColumn.getId());
				newColumn.idProperty().set(null);
			} finally {
				Transactions.close(trx);
			}

			Table tableDst = null;
			ColumnGroup columnGroupDst = null;
			// canExecute has already limited the selection to a Table or ColumnGroup, so any
			// non-Table value is cast to ColumnGroup, and that group's table becomes the
			// destination table.
			if (selectedItem.getValue() instanceof Table) {
				tableDst = (Table) selectedItem.getValue();
			} else {
				columnGroupDst = (ColumnGroup) selectedItem.getValue();
				tableDst = columnGroupDst.getTable();
			}
			// When pasting onto a Table the group stays null, so the copy drops any group the
			// original column belonged to.
			newColumn.setTable(tableDst);
			newColumn.setColumnGroup(columnGroupDst);
			
			EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.tables.column", app, newColumn, selectedItem);
		}

	}

	@CanExecute
	public boolean canExecute(@Optional @Named("copy-clipboard") Object object,
			@Optional @Named("org.eclipse.ui.selection") TreeItem<? extends UIModelElement> selectedItem) {
		if (selectedItem == null)
			return false;

		if (!(object instanceof Column))
			return false;

		if (selectedItem.getValue() instanceof Table || selectedItem.getValue() instanceof ColumnGroup)
			return true;

		return false;
	}

}
