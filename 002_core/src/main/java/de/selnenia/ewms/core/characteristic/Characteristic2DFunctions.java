/*
 * Keeps characteristic functions versioned by the instant from which each applies; the function in
 * force at time t is the one with the greatest begin <= t. The whole map is saved and restored as
 * JSON through the shared Gson instance. getOutput selects the function for the input's end
 * timestamp and linearly interpolates between the surrounding points of that function.
 */
package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.json.JsonUtils;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;

import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;

public class Characteristic2DFunctions extends TreeMap<Instant, Characteristic2DFunction> {
    private static final long serialVersionUID = 6704727658998053613L;

    public String toJson(){
        return JsonUtils.GSON.toJson(this);
    }

    /**
     * Any parsing failure yields an empty set instead of an exception.
     */
    public static Characteristic2DFunctions parse(String text){
        try{
            return JsonUtils.GSON.fromJson(text, Characteristic2DFunctions.class);
        }catch (Exception ex){
            return new Characteristic2DFunctions();
        }
    }

    /**
     * First begin strictly after the timestamp, i.e. when the function in force stops applying;
     * null if none follows.
     */
    public Instant getNextFunctionBegin(Instant timestamp){
        return higherKey(timestamp);
    }

    public IVarValue getOutput(IVarValue input){
        return getOutput(input, null, null);
    }

    /**
     * Yields a NaN value when the input is invalid, no function begins at or before the input's
     * end timestamp, or x lies outside the function's first and last points, since nothing is
     * extrapolated. A null inputMU or outputMU means the value is already in the function's unit.
     * For example, points (0, 0) and (10, 20) with x = 2.5 give y = 20 · 2.5 / 10 = 5.
     */
    public IVarValue getOutput(IVarValue input, MeasuringUnit inputMU, MeasuringUnit outputMU){
        if(!input.isValid()){
            return VarValue.nan(input.getEndTimestamp());
        }
        long timestamp = input.getEndTimestamp();
        Map.Entry<Instant, Characteristic2DFunction> pointMapEntry = this.floorEntry(Instant.ofEpochMilli(timestamp));
        if(pointMapEntry == null){
            return VarValue.nan(timestamp);
        }

        Characteristic2DFunction pointMap = pointMapEntry.getValue();

        double x = input.getValue();

        if(inputMU != null){
            x = pointMap.getInputMU().convert(x, inputMU);
        }

        Map.Entry<Double, Double> floorPoint = pointMap.getFloorEntry(x);
        if(floorPoint == null){
            return VarValue.nan(timestamp);
        }

        Map.Entry<Double, Double> ceilingPoint = pointMap.getCeilingEntry(x);
        if(ceilingPoint == null){
            return VarValue.nan(timestamp);
        }

        double x1 = floorPoint.getKey();
        double y1 = floorPoint.getValue();

        double x2 = ceilingPoint.getKey();
        double y2 = ceilingPoint.getValue();

        // x lies exactly on a point: no interpolation needed
        double y = x2 == x1 ? y1 : ((y2-y1) * (x - x1))/(x2-x1) + y1;

        if(outputMU != null){
            y = outputMU.convert(y, pointMap.getOutputMU());
        }

        return new VarValue(timestamp, y, 1.0, ValueSource.Model);
    }
}
