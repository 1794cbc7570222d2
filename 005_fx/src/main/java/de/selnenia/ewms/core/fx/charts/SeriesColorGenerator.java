package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.charts.IVarSeries;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.TimelinePhase;
import de.selnenia.ewms.core.variable.Variable;

import javafx.scene.paint.Color;

/**
 * Interface for generating series colors based on variable, structure object
 * and / or time period.
 */
public interface SeriesColorGenerator {

	/**
	 * Generates a color for a new series.
	 * 
	 * @param parentSeries		The series to which the new sub-series belongs.
	 * @param var				The tied variable of the series to generate a color for.
	 * @param structureObject	The object for which the series is generated.
	 * @param phase				The current time phase.
	 */
	public Color generateColor(IVarSeries parentSeries, Variable var, StructureObject structureObject, TimelinePhase phase);
	
}
