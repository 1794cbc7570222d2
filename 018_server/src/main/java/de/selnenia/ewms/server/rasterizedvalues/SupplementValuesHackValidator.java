/*
 * Replaces incoming values that end inside the window (fromTs, toTs] with values derived from a
 * list of supplement values, one raster interval at a time. When the instance has result bounds,
 * each replaced value then goes through the instance's bounds validator. Supplement values are
 * walked with a cursor that only moves forward, so matching is only correct when the list is
 * ordered by time and validate sees increasing end timestamps. The Unrasterized strategy reuses
 * the last supplement value passed by the cursor. The Rasterized strategy takes the supplement
 * value overlapping the interval and reshapes it by aggregation.
 */
package de.selnenia.ewms.server.rasterizedvalues;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValueValidator;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.server.model.VariableInstanceValuesValidator;

import java.util.List;

class SupplementValuesHackValidator implements IVarValueValidator {
	private final VariableInstanceValuesValidator iv;
	private final long fromTs;
	private final long toTs;
	private final Raster raster;
	private final List<SupplementValue> supplementValues;
	private final SupplementValueStrategy supplementStrategy;
	private final Aggregation aggregation;
	
	private int supplementIndex = 0;
	private SupplementValue supplementValue = null;
	private SupplementValue prevSupplementValue = null;
	private IVarValue prevInterpolationValue = null;

	public SupplementValuesHackValidator(final VariableInstance instance, final List<SupplementValue> supplementValues, final long fromTs, final long toTs, final Raster raster, final SupplementValueStrategy supplementStrategy, final Aggregation aggregation) {
		iv = instance.getResultValuesBounds() != null ? new VariableInstanceValuesValidator(instance) : null;
		this.fromTs = fromTs;
		this.toTs = toTs;
		this.raster = raster;
		this.supplementValues = supplementValues;
		// The list must be non-empty, since get(0) throws on an empty list.
		supplementValue = supplementValues.get(0);
		this.supplementStrategy = supplementStrategy;
		this.aggregation = aggregation;
	}
	
	@Override
	public IVarValue validate(IVarValue val) {
		if ((val.getEndTimestamp() > fromTs) && (val.getEndTimestamp() <= toTs)) {
			// The interval is one raster length ending at the raster end of the value's end
			// timestamp; the value's own start is not used.
			final long valEndTs = raster.getRasterEnd(val.getEndTimestamp());
			final long valStartTs = raster.getRasterEnd(val.getEndTimestamp()) - raster.toMilli();
			
			//Skip outdated values
			while ((supplementValue != null) && (supplementValue.getEndTimestamp() <= valStartTs)) {
				nextSupplementValue();
			}
			
			IVarValue result;
			if (supplementStrategy == SupplementValueStrategy.Unrasterized) {
				//Unbounded data: skip when supplement value is missing, set result to supplementValue
				if ((prevSupplementValue == null) || (prevSupplementValue.getStartTimestamp() > valStartTs)) {
					result = val;
				} else {
					//Reuse prev available value for the current interval
					result = prevSupplementValue.copy(valStartTs, valEndTs);
				}
			} else if (supplementStrategy == SupplementValueStrategy.Rasterized) {
				//Rasterized data: find supplement value for interval and apply aggregation strategy
				if ((supplementValue == null) || (supplementValue.getIntersectInterval(valStartTs, valEndTs) <= 0)) {
					//Supplement value not available - simply set result
					result = val;
					// Remembering the unchanged value lets a later LastValid interval interpolate
					// from it.
					prevInterpolationValue = result;
				} else {
					switch(aggregation) {
						case LastValid:
							//For LastValid try to linearly interpolate new value between prevInterpolationVal and supplementValue
							if ((prevInterpolationValue == null) || (!prevInterpolationValue.isValid()) || (prevInterpolationValue.getEndTimestamp() < supplementValue.getStartTimestamp())) {
								// With no anchor, an invalid anchor, or a gap between the anchor's
								// end and the supplement's start, the supplement value is copied
								// unchanged.
								result = supplementValue.copy(valStartTs, valEndTs);
							} else {
								// Example: an anchor of 10 ending at 1000, a supplement of 20
								// ending at 5000 and an interval end of 2000 give 10 + 10 * 1000 /
								// 4000 = 12.5.
								final double interpolatedValue = prevInterpolationValue.getValue() + (supplementValue.getValue() - prevInterpolationValue.getValue()) * (valEndTs - prevInterpolationValue.getEndTimestamp()) / (supplementValue.getEndTimestamp() - prevInterpolationValue.getEndTimestamp()); 
								result = supplementValue.copy(valStartTs, valEndTs, interpolatedValue);
							}
							// Only the result whose interval ends together with the supplement
							// value becomes the new anchor; results for earlier intervals keep the
							// older anchor.
							if (supplementValue.getEndTimestamp() == valEndTs) {
								prevInterpolationValue = result;
							}
							break;
						case Avg:
						case Min:
						case Max:
						case BitOr:
						case BitAnd:
							//For Avg, Min, Max, BitOr, BitAnd aggregation just copy value from supplement
							result = supplementValue.copy(valStartTs, valEndTs);
							break;
						case Sum:
							//For Sum - proportionally to supplement value interval
							double dVal = supplementValue.getValue() * ((double) (valEndTs - valStartTs) / (double) (supplementValue.getEndTimestamp() - supplementValue.getStartTimestamp()));
							result = supplementValue.copy(valStartTs, valEndTs, dVal);
							break;
						default:
							throw new IllegalStateException();					
					}
				}
			} else {
				throw new IllegalStateException("Not a supplement type variable instance!");
			}
			
			return iv != null ? iv.validate(result) : result;
		}
		
		// Values outside the window bypass both the supplement logic and the bounds validator.
		return val;
	}
	
	private void nextSupplementValue() {
		prevSupplementValue = supplementValue;
		prevInterpolationValue = supplementValue;
		if (supplementIndex < supplementValues.size() - 1) {
			supplementValue = supplementValues.get(++supplementIndex);
		} else {
			supplementValue = null;
		}
	}
}
