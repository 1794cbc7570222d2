package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.json.JsonUtils;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;

import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;

/**
 * Functions keyed by their begin time. Each one applies from its key until the next larger key.
 */
public class Characteristic3DFunctions extends TreeMap<Instant, Characteristic3DFunction>{

	private static final long serialVersionUID = -8511517897560486350L;
	
	/**
	 * 
	 * @return the Characteristic3DFunctions serialized to JSON
	 */
	public String toJson() {
		return JsonUtils.GSON.toJson(this);
	}
	
	public static Characteristic3DFunctions parse(String text) {
		try {
			return JsonUtils.GSON.<Characteristic3DFunctions>fromJson(text, Characteristic3DFunctions.class);
		}
		catch(Exception e) {
			return new Characteristic3DFunctions();
		}
	}
	
	/**
	 * @param timestamp
	 * @return Instant representing the beginning of the next function
	 */
	public Instant getNextFunctionBegin(Instant timestamp) {
		// The key is strictly greater, so a function starting exactly at timestamp is not
		// returned. The result is null if none follows.
		return this.higherKey(timestamp);
	}
	
	/**
	 *   
	 * @param xAxisInput source of x-Axis values
	 * @param yAxisInput source of y-Axis values
	 * @param zAxis true: output will be z, false: output will be w
	 * @return the measured x,y-value corresponding z-/w value of the currently applied function for their timestamp
	 */
	public IVarValue getOutput(IVarValue xAxisInput, IVarValue yAxisInput, boolean zAxis) {
		if(!xAxisInput.isValid() || !yAxisInput.isValid()) {
			return VarValue.nan(Math.max(xAxisInput.getEndTimestamp(), yAxisInput.getEndTimestamp()));
		}
				
		// The later of the two input timestamps selects the function and stamps the result.
		final long timestamp = Math.max(xAxisInput.getEndTimestamp(), yAxisInput.getEndTimestamp());
		
		// floorEntry picks the function whose begin is at or before the timestamp. Times before
		// the first begin give NaN.
		final Map.Entry<Instant, Characteristic3DFunction> functionEntry = this.floorEntry(Instant.ofEpochMilli(timestamp));
		
		if(functionEntry == null) {
			return VarValue.nan(timestamp);
		}
		
		final Characteristic3DFunction function = functionEntry.getValue();
		double outputValue;
		
		if(zAxis) {
			outputValue = function.getZValue(xAxisInput.getValue(), yAxisInput.getValue());
		}
		else {
			outputValue = function.getWValue(xAxisInput.getValue(), yAxisInput.getValue());
		}
		
		
		if(Double.isFinite(outputValue)) {
			return new VarValue(timestamp, outputValue, 1D, ValueSource.Calculated);
		}
		else {
			return VarValue.nan(timestamp);
		}
		
		
	}
	
	/**
	 * Acts like getOutput(...), but only returns a single extreme value corresponding to a single input instead of tracing an entire extreme line
	 * @param input value to pick the extreme value for. This means it will be an input value to the function
	 * @param getX true: interpolates the y-values and returns the x-Value, false: interpolateds the x-Values and returns the y-value
	 * @param searchForMinimum true: interpolated minimum, false: interpolated maximum
	 * @param overZ true: interpolates and searches for extremes over the z-axis, false: interpolates and searches for extremes over the w-axis
	 * @return Nan if there are no valid inputs
	 */
	public IVarValue getExtremePoint(IVarValue input, boolean getX, boolean searchForMinimum, boolean overZ) {
		
		if (!input.isValid()) {
			return VarValue.nan(input.getEndTimestamp());
		}

		final long timestamp = input.getEndTimestamp();

		final Map.Entry<Instant, Characteristic3DFunction> functionEntry = this.floorEntry(Instant.ofEpochMilli(timestamp));

		if (functionEntry == null) {
			return VarValue.nan(timestamp);
		}

		final Characteristic3DFunction function = functionEntry.getValue();
		
		// getX looks up an x for a given y, which is what the y line provides, so the naming
		// crosses over.
		final Characteristic3DExtremeLine extremeLine = getX? function.getExtremeYLine(searchForMinimum, overZ) : function.getExtremeXLine(searchForMinimum, overZ);
		
		if(extremeLine == null) {
			return VarValue.nan(timestamp);
		}
		// The input is taken in the line's own units. Values outside the range, or at points
		// without an extreme, give null and then NaN.
		final ExtremePoint extremePoint = extremeLine.getPoint(input.getValue());
		
		if(extremePoint == null) {
			return VarValue.nan(timestamp);
		}
		
		final double outputValue = getX? extremePoint.getX() : extremePoint.getY();

		if (Double.isFinite(outputValue)) {
			return new VarValue(timestamp, outputValue, 1D, ValueSource.Calculated);
		} else {
			return VarValue.nan(timestamp);
		}
	}
	
	
}
