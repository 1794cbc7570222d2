/*
 * Interface for getting an ExtremePoint for an x value, either bare or with one measuring unit per
 * x, y, z and w axis, or listing all points for such units.
 */
package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.units.MeasuringUnit;

import java.util.List;

public interface Characteristic3DExtremeLine 
{
	ExtremePoint
	getPoint(double x);
	ExtremePoint
	getPoint(
			double x,
			MeasuringUnit inputXMeasuringUnit, 
			MeasuringUnit inputYMeasuringUnit, 
			MeasuringUnit outputZMeasuringUnit,
			MeasuringUnit outputWMeasuringUnit);
	/**
	 * Unit arguments follow the axis order x, y, z, w, as in the single-point overload.
	 */
	List<ExtremePoint>
	getPoints(
			MeasuringUnit inputXMeasuringUnit, 
			MeasuringUnit inputYMeasuringUnit, 
			MeasuringUnit outputZMeasuringUnit,
			MeasuringUnit outputWMeasuringUnit);
}
