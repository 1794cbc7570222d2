/*
 * Deletes a Table, ColumnGroup or Column selected in the navigation tree; canExecute accepts only
 * those three types. Execution hands EnginPartUtils.showDeleteDialog the scene's window, the
 * application, the tree item and two callbacks: the first removes the object through the DAO for
 * its type inside the given transaction, the second closes the editor part opened for it under
 * that type's part descriptor id.
 */
package de.selnenia.ewms.engin.gui.navi.client.tables.handlers;

import de.selnenia.ewms.core.client.tables.ColumnDAO;
import de.selnenia.ewms.core.client.tables.ColumnGroupDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.Scene;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;

public class TablesDeleteHandler {

	@SuppressWarnings("unchecked")
	@Execute
	public void execute(Scene scene, MApplication app,
			@Optional @Named("org.eclipse.ui.selection") TreeItem<? extends UIModelElement> item) {
		EnginPartUtils.showDeleteDialog(scene.getWindow(), app, item, (trx, obj) -> {
			if (obj instanceof Table) {
				TableDAO.delete(trx, ((Table) obj).getId());
			} else if (obj instanceof ColumnGroup) {
				ColumnGroupDAO.delete(trx, ((ColumnGroup) obj).getId());
			} else if (obj instanceof Column) {
				ColumnDAO.delete(trx, ((Column) obj).getId());
			}

			// Reports success for every object; a value of any other type gets no DAO call but
			// still yields true.
			return true;
		}, (trx, obj) -> {
			// These are the same part descriptor ids that TablesEditHandler opens the editors
			// with.
			if (obj instanceof Table) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.tables.table", app, obj);
			} else if (obj instanceof ColumnGroup) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.tables.columngroup", app, obj);
			} else if (obj instanceof Column) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.tables.column", app, obj);
			}
		});
	}

	@CanExecute
	public boolean canExecute(@Optional @Named("org.eclipse.ui.selection") TreeItem<?> item) {
		if (item == null)
			return false;

		if (item.getValue() instanceof Table || item.getValue() instanceof ColumnGroup
				|| item.getValue() instanceof Column)
			return true;

		return false;
	}
}
