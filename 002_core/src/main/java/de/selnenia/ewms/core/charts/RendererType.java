/*
 * Maps each renderer kind to an icon URI. The four icons are resolved once when the class loads,
 * and all four bar variants share BAR_ICON.
 */
package de.selnenia.ewms.core.charts;

import de.selnenia.resources.Resources;
import de.selnenia.ui.model.UILabeledElement;

import java.net.URL;

public enum RendererType implements UILabeledElement
{
	Line,
	Area,
	StackedArea,
	Bar,
	StackedBar,
	OverlayedBar,
	LevelBar;
	
	public static final URL LINE_ICON;
	public static final URL AREA_ICON;
	public static final URL STACKAREA_ICON;
	public static final URL BAR_ICON;
	
	/**
	 * Enum constants are created before this block runs, so the icon URLs exist only by the time
	 * getIconUri can be called.
	 */
	static
	{
		LINE_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/charts/seriesgroup-line.png");
		AREA_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/charts/seriesgroup-area.png");
		STACKAREA_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/charts/seriesgroup-stackarea.png");
		BAR_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/charts/seriesgroup-bar.png");
	}
	
	/**
	 * The switch covers all seven constants; the trailing return null exists because a switch
	 * statement without a default is not treated as exhaustive.
	 */
	public String getIconUri()
	{
		switch(this)
		{
		case Line:
			return LINE_ICON.toString();
		case Area:
			return AREA_ICON.toString();
		case StackedArea:
			return STACKAREA_ICON.toString();
		case Bar:
		case StackedBar:
		case OverlayedBar:
		case LevelBar:
			return BAR_ICON.toString();
		}
		return null;
	}
}
