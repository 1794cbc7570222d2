/*
 * Requires implementers to expose an Integer id and a default JavaFX Color.
 */
package de.selnenia.ewms.core.charts;

import javafx.scene.paint.Color;

public interface IVarSeries
{
	Integer getId();
	
	Color getDefaultColor();
}
