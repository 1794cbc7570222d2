/*
 * Opens the editor part that matches the type of the selected chart tree element. Each supported
 * type maps to one part descriptor id. execute passes that id, the application, the element and
 * its tree item to EnginPartUtils.showEditPart. canExecute enables the command for the same twelve
 * types that execute handles.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.Characteristic2DSeries;
import de.selnenia.ewms.core.charts.Characteristic3DSeries;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.FunctionSeries3D;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SankeyNode;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class ChartsEditHandler {

	@Execute
	public void execute(final MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) final TreeItem<? extends UIModelElement> item) {
		// The selection is optional and may be absent, so a null item does nothing.
		if (item == null) {
			return;
		}
		// The first matching instanceof decides the part. A new type needs a branch here, a clause
		// in canExecute and, to close its editor on delete, a case in ChartsDeleteHandler.
		if (item.getValue() instanceof ChartGroup) {
			// The tree item is passed along with its value, so the edit part receives both.
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.chartgroup", app, item.getValue(), //$NON-NLS-1$
					item);
		} else if (item.getValue() instanceof Chart2D) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.chart", app, item.getValue(), item); //$NON-NLS-1$
		} else if (item.getValue() instanceof Chart3D) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.chart3d", app, item.getValue(), item); //$NON-NLS-1$
		} else if (item.getValue() instanceof YAxis) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.yaxis", app, item.getValue(), item); //$NON-NLS-1$
		} else if (item.getValue() instanceof Characteristic2DSeries) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.chart.characteristic2dserieseditpart", //$NON-NLS-1$
					app, item.getValue(), item);
		} else if (item.getValue() instanceof Characteristic3DSeries) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.chart.characteristic3dserieseditpart", //$NON-NLS-1$
					app, item.getValue(), item);
		} else if (item.getValue() instanceof SeriesGroup) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.seriesgroup", app, item.getValue(), //$NON-NLS-1$
					item);
		} else if (item.getValue() instanceof VarSeries2D) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.varseries2d", app, item.getValue(), //$NON-NLS-1$
					item);
		} else if (item.getValue() instanceof VarSeries3D) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.varseries3d", app, item.getValue(), //$NON-NLS-1$
					item);
		} else if (item.getValue() instanceof FunctionSeries3D) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.functionseries3d", app, //$NON-NLS-1$
					item.getValue(), item);
		} else if (item.getValue() instanceof SankeyChart) {
			// Sankey charts and nodes are editable here, although ChartsDeleteHandler has no
			// delete or close case for them.
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.sankeychart", app, item.getValue(), //$NON-NLS-1$
					item);
		} else if (item.getValue() instanceof SankeyNode) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.sankeynode", app, item.getValue(), //$NON-NLS-1$
					item);
		}

	}

	/**
	 * This must list exactly the types execute handles; a type enabled here without a branch there
	 * would make the command do nothing.
	 */
	@CanExecute
	public boolean canExecute(
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) final TreeItem<?> item) {
		// A null item, or a value of any type not listed, disables the command.
		if (item != null
				&& (item.getValue() instanceof ChartGroup || item.getValue() instanceof Chart2D
						|| item.getValue() instanceof Chart3D || item.getValue() instanceof YAxis
						|| item.getValue() instanceof Characteristic2DSeries
						|| item.getValue() instanceof Characteristic3DSeries
						|| item.getValue() instanceof SeriesGroup || item.getValue() instanceof VarSeries2D
						|| item.getValue() instanceof VarSeries3D || item.getValue() instanceof FunctionSeries3D
						|| item.getValue() instanceof SankeyChart || item.getValue() instanceof SankeyNode)) {
			return true;
		} else {
			return false;
		}

	}
}
