/*
 * Command handler that opens the graph editor for a new, empty GraphChart. It hands the current
 * tree selection to EnginPartUtils.showCreateRootItemPart, which receives null when nothing is
 * selected.
 */
package de.selnenia.ewms.engin.gui.navi.client.graph.handlers;

import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.engin.gui.navi.client.graph.parts.GraphEditPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateGraphHandler {

	@Execute
	public void execute(MApplication app,
						@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		
		// The chart has no id yet, so GraphEditPart skips the database load and treats it as new
		// until its first save.
		GraphChart gd = new GraphChart();
		
		EnginPartUtils.showCreateRootItemPart(GraphEditPart.ID, app, gd, item);
	}
}
