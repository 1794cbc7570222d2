/*
 * Lets the user add a data group to the DataSource selected in the tree. It builds a new DataGroup
 * bound to that source and opens the data group edit part for it. Execute depends on the enable
 * check in canExecute, which allows only a selected DataSource.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.handlers;

import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class AddGroupHandler {

	@Execute
	public void execute(
			MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> item) 
	{
		
		// The unchecked cast and the missing null check rely on canExecute having returned true
		// for this selection.
		DataSource ds = (DataSource) item.getValue();
		// create new DataGroup
		DataGroup newDataGroup = new DataGroup(ds);
		// show create part
		EnginPartUtils.showCreatePart(
				"de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.datagroupedit", app, newDataGroup, item);
	}

	/**
	 * Canexecute is false if nothing selected or selected Item is not a datasource.
	 */
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// A null selection or any non-DataSource value disables the command.
		if(item == null) return false;
		if(!(item.getValue() instanceof DataSource)) return false;
		return true;
	}
}
