/*
 * Creates a new ChartGroup and opens the chart group create part for it as a root item.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateChartGroupHandler {

	@Execute
	public void execute(MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {

		ChartGroup group = new ChartGroup();

		// The selection, which may be null, is only handed on to the part utility; the new group
		// takes nothing from it.
		EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.chartgroup", app, group, item);

	}

}
