/*
 * Opens the OPC items part in the left part stack for the DataSource selected in the tree, passing
 * that source to the part. The enable check allows the command only while such a selection exists.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.handlers;

import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class NewBrowseServerHandler {

	@Inject @Log private Logger logger;
	/**
	 * Injected at creation, then replaced on each execute by the part that PartUtils.showPart
	 * returns.
	 */
	@Inject MPart opcItemsPart;

	@Execute
	public void execute(
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> treeItem, MApplication app) {
		// Execute reads the selection without a null check and relies on canExecute to have
		// required a selected item.
		if (treeItem.getValue() instanceof DataSource) {
			DataSource dataSource = (DataSource) treeItem.getValue();
			opcItemsPart = PartUtils.showPart("de.selnenia.ewms.engin.gui.partstack.left",
					"de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.opcitemspart", app, dataSource);
		}

	}
	
	/**
	 * NewBrowseServerHandle is enabled if a datasource is the selectedItem.
	 */
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// No selection, or a value of another type, disables the command.
		if (item == null)
			return false;
		if (!(item.getValue() instanceof DataSource))
			return false;
		return true;
	}
}
