/*
 * Lets the user add an alternative data source under the DataSource selected in the tree. It
 * builds an unsaved DataSourceAlt, ties it to that source and opens the alternative-source create
 * part for it. The CanExecute check enables the command only for such a selection, and execute
 * depends on that check.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.handlers;

import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.DataSourceAlt;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class AddAltSourceHandler {

	@Execute
	public void execute(MApplication app, 
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> item) 
	{
		// The cast is only valid because canExecute has already required a non-null item holding a
		// DataSource.
		DataSource ds = (DataSource) item.getValue();
		// create new alternative DataSource
		DataSourceAlt newDataSourceAlt = new DataSourceAlt();
		// The master is set before the part opens, so the create part receives the alternative
		// already linked to the selected source.
		newDataSourceAlt.setMaster(ds);
		// show create part
		EnginPartUtils.showCreatePart(
				"de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.datasourcealt", app, newDataSourceAlt, item);
	}

	/**
	 * Canexecute is false if nothing selected or selected Item is not a datasource.
	 */
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// With no selection there is no source to attach to, so the command is disabled.
		if(item == null) return false;
		if(!(item.getValue() instanceof DataSource)) return false;
		return true;
	}

}
