package de.selnenia.ewms.core.fx.charts.skins;

import de.selnenia.ewms.core.charts.viewprefs.Series2DViewPrefs;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.fx.charts.ChartViewBase;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;

import javafx.scene.control.SkinBase;
import javafx.scene.layout.Region;

/**
 * Common base of chart view skins, giving access to progress, export and content regions.
 */
public abstract class ChartViewSkinBase<C extends ChartViewBase> extends SkinBase<C> {

	protected ChartViewSkinBase(C control) {
		super(control);
	}
	
	/**
	 * Get the progress indicator to indicate whether something is to observe
	 * @return progress indicator pane
	 */
	public abstract ProgressIndicatorPane getProgressIndicatorPane();
	
	/**
	 * Get an object that can be exported, e.g. a pdf document, html page, ...
	 * @return exportable 
	 */
	public abstract Object getExportableElement();
	
	/**
	 * Get the content of the view, e.g. the chart pane
	 * @return content region
	 */
	public abstract Region getViewContent();

	/**
	 * Update the chart according to the chart data
	 * @throws IllegalConfigException some configuration error occured
	 */
	public abstract void updateChartConfig() throws IllegalConfigException;
	
	/**
	 * Builds the series title and adds the structure object on a second line when it differs from
	 * the chart's own, or when full names are on.
	 */
	public String createSeriesTitle(Series2DViewPrefs seriesViewPrefs) {
		String seriesTitle = seriesViewPrefs.toString();
		
		if (seriesViewPrefs.getVariableInstance() == null) {
			// is some function series
			StructureObject customDataObject = seriesViewPrefs.getCustomDataStructureObject();
			// A function series with custom data on the chart's own object keeps the plain title,
			// which may be null here.
			if (customDataObject.equals(seriesViewPrefs.getChartViewPrefs().getStructureObject())) {
				return seriesTitle;
			}
			seriesTitle += String.format("\r\n<%s>", customDataObject);
		} else if (!seriesViewPrefs.getVariableInstance().getStructureObject().equals(seriesViewPrefs.getChartViewPrefs().getStructureObject()) || getSkinnable().isShowFullSeriesNames()) {
			if (seriesTitle != null && !seriesTitle.isEmpty()) {
				seriesTitle += String.format("\r\n<%s>", seriesViewPrefs.getVariableInstance().getStructureObject());
			} else {
				seriesTitle = seriesViewPrefs.getVariableInstance().getStructureObject().toString();
			}
		}
		// A null title from toString is turned into an empty string for the other paths.
		if (seriesTitle == null)  {
			seriesTitle = "";
		}
		return seriesTitle;
	}
	
	@Override
	public void dispose() {
		// Children are removed before the base dispose so the skin leaves no nodes on the control.
		getChildren().clear();
		super.dispose();
	}
}
