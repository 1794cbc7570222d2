/*
 * Opens the graph editor for the selected tree item. Both execute and canExecute require the
 * selection's value to be a GraphChart, so other nodes are ignored. CreateGraphsNaviHandler also
 * calls execute directly with the clicked item.
 */
package de.selnenia.ewms.engin.gui.navi.client.graph.handlers;

import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.engin.gui.navi.client.graph.parts.GraphEditPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class GraphEditHandler {

	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {

		// Null when nothing is selected, because the parameter is optional.
		if (item == null) return;
	
		if (item.getValue() instanceof GraphChart) {		
			// The chart is passed as the object to edit, together with its tree item.
			EnginPartUtils.showEditPart(GraphEditPart.ID, app, item.getValue(), item);
		}
	}
	
	
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		
		if (item != null && item.getValue() instanceof GraphChart) {
			return true;
		}
		
		return false;
	}
}
