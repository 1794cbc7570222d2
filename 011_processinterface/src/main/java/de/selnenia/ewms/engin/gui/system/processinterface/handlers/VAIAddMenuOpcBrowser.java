/*
 * The Eclipse 4 workbench calls aboutToShow before the menu opens, passing the menu's element list
 * and the current tree selection; the method body is empty, so the list is left unchanged.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.handlers;

import java.util.List;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class VAIAddMenuOpcBrowser
{	 
	@Inject
	private EModelService modelService;
	
	@AboutToShow
	public void aboutToShow(List<MMenuElement> items, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item)
	{
	}
}
