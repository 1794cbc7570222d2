/*
 * Holds a sampled two-dimensional curve that maps input values to output values, with optional low
 * and high limits on each axis. Both coordinates are kept in the curve's own measuring units. Each
 * method that takes a MeasuringUnitValue converts it into those units before comparing or storing.
 * All editing and lookup goes through a sorted map keyed by input, so neighbouring points are
 * found by input order. That map is transient and is rebuilt lazily from two parallel arrays.
 * commitChanges writes the map back into the arrays, so edits made since the last commit exist
 * only in the map.
 */
package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitValue;
import de.selnenia.ewms.core.variable.ValuesBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import static java.lang.Math.abs;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

public class Characteristic2DFunction {

    /**
     * Immutable input/output pair handed out to callers. Equality compares both coordinates
     * exactly with ==, so a point read back from the curve equals the one addPoint or movePoint
     * returned.
     */
    public final static class FunctionPoint{

        private final double input;
        private final double output;

        public FunctionPoint(double input, double output) {
            this.input = input;
            this.output = output;
        }

        public double getInput() {
            return input;
        }

        public double getOutput() {
            return output;
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof FunctionPoint)){
                return false;
            }

            FunctionPoint others = (FunctionPoint) obj;
            if(this.input == others.input && this.output == others.output){
                return true;
            }
            return false;
        }
    }

    /**
     * Units into which every incoming value is converted; all stored coordinates and limits are
     * expressed in these.
     */
    private final MeasuringUnit inputMU;
    private final MeasuringUnit outputMU;

    /**
     * Filled only by the constructor or copy, already converted into the curve's units; null means
     * that side is unbounded.
     */
    private Double inputLowLimit = null;
    private Double inputHighLimit = null;

    private Double outputLowLimit = null;
    private Double outputHighLimit = null;

    /**
     * Parallel arrays in which index i pairs inputValues[i] with outputValues[i], in ascending
     * input order after commitChanges; unlike the map they are not transient.
     */
    private double[] inputValues;
    private double[] outputValues;

    /**
     * Null after construction or deserialization; getValuesMap then rebuilds it from the arrays on
     * first use.
     */
    private transient TreeMap<Double, Double> valuesMap = null;

    /**
     * Either bounds object may be null, and so may each of its limits; a limit that is present is
     * converted from the bounds' own unit into inputMU or outputMU.
     */
    public Characteristic2DFunction(MeasuringUnit inputMU, MeasuringUnit outputMU, ValuesBounds inputBounds, ValuesBounds outputBounds) {
        this.inputMU = inputMU;
        this.outputMU = outputMU;

        if(inputBounds != null ){
            if(inputBounds.getLowLimit() != null){
                inputLowLimit = inputMU.convert(inputBounds.getLowLimit(), inputBounds.getMeasuringUnit());
            }

            if(inputBounds.getHighLimit() != null){
                inputHighLimit = inputMU.convert(inputBounds.getHighLimit(), inputBounds.getMeasuringUnit());
            }
        }

        if(outputBounds != null ){
            if(outputBounds.getLowLimit() != null){
                outputLowLimit = outputMU.convert(outputBounds.getLowLimit(), outputBounds.getMeasuringUnit());
            }

            if(outputBounds.getHighLimit() != null){
                outputHighLimit = outputMU.convert(outputBounds.getHighLimit(), outputBounds.getMeasuringUnit());
            }
        }
    }

    public MeasuringUnit getInputMU() {
        return inputMU;
    }

    public MeasuringUnit getOutputMU() {
        return outputMU;
    }

    /**
     * Greatest point with input <= x, or null when x lies below the first point.
     */
    public Map.Entry<Double, Double> getFloorEntry(double x){
        return getValuesMap().floorEntry(x);
    }

    /**
     * Smallest point with input >= x, or null when x lies above the last point; when x hits a
     * point exactly, floor and ceiling return the same entry.
     */
    public Map.Entry<Double, Double> getCeilingEntry(double x){
        return getValuesMap().ceilingEntry(x);
    }

    public FunctionPoint getFloorPoint(double x){
        Map.Entry<Double, Double> entry = getValuesMap().floorEntry(x);
        return entry != null ? new FunctionPoint(entry.getKey(), entry.getValue()) : null;
    }

    public FunctionPoint getCeilingPoint(double x){
        Map.Entry<Double, Double> entry = getValuesMap().ceilingEntry(x);
        return entry != null ? new FunctionPoint(entry.getKey(), entry.getValue()) : null;
    }

    /**
     * Rejects the point by returning null, without changing the curve, when either converted
     * coordinate falls outside a limit that is set. Otherwise the point is stored and the returned
     * point carries the input actually used, which can differ from the requested one.
     */
    public FunctionPoint addPoint(MeasuringUnitValue inputValue, MeasuringUnitValue outputValue){

        double input = inputMU.convert(inputValue.getValue(), inputValue.getMeasuringUnit());
        double output = outputMU.convert(outputValue.getValue(), outputValue.getMeasuringUnit());

        if(inputLowLimit != null && input < inputLowLimit){
            return null;
        }

        if(inputHighLimit != null && input > inputHighLimit){
            return null;
        }

        if(outputLowLimit != null && output < outputLowLimit){
            return null;
        }

        if(outputHighLimit != null && output > outputHighLimit){
            return null;
        }

        // keys must be unique: shift to the next representable double
        if(getValuesMap().containsKey(input)){
            // Only one shift is tried; if the shifted key is also present, put replaces that
            // entry's output.
            input = Double.longBitsToDouble(Double.doubleToLongBits(input)+1);
        }

        getValuesMap().put(input, output);

        return new FunctionPoint(input, output);
    }

    /**
     * Returns the stored point nearest to the target among those within ±iEpsilon on input and
     * ±oEpsilon on output, or null if none qualifies. Distance is measured in epsilon units, e.g.
     * target (10, 5), epsilons (1, 2), candidate (10.5, 6) gives sqrt(0.5² + 0.5²) ≈ 0.71.
     */
    public FunctionPoint findPoint(MeasuringUnitValue inputValue, MeasuringUnitValue outputValue, MeasuringUnitValue inputEpsilon, MeasuringUnitValue outputEpsilon){
        double closestDistance = Double.MAX_VALUE;
        FunctionPoint closestPoint = null;

        double input = inputMU.convert(inputValue.getValue(), inputValue.getMeasuringUnit());
        double output = outputMU.convert(outputValue.getValue(), outputValue.getMeasuringUnit());

        double iEpsilon = inputMU.convert(inputEpsilon.getValue(), inputEpsilon.getMeasuringUnit());
        double oEpsilon = outputMU.convert(outputEpsilon.getValue(), outputEpsilon.getMeasuringUnit());

        // Starting at the first key >= input - iEpsilon and walking forward with higherEntry until
        // a key passes input + iEpsilon visits only points inside the input window.
        Map.Entry<Double, Double> candidate = getValuesMap().ceilingEntry(input - iEpsilon);
        while(candidate != null){
            double inputCandidate = candidate.getKey();
            double outputCandidate = candidate.getValue();

            if(inputCandidate > (input + iEpsilon)){
                break;
            }

            if(outputCandidate >= (output - oEpsilon) && outputCandidate <= (output + oEpsilon)){
                Double distance = sqrt(pow((inputCandidate - input) / iEpsilon, 2) + pow((outputCandidate - output) / oEpsilon, 2));
                // Strict < keeps the earlier, lower-input point when two candidates are equally
                // close.
                if(distance < closestDistance){
                    closestPoint = new FunctionPoint(inputCandidate, outputCandidate);
                    closestDistance = distance;
                }
            }

            candidate = getValuesMap().higherEntry(candidate.getKey());
        }

        return closestPoint;
    }

    /**
     * Decides whether a new point fits the existing curve. Any point is accepted while the curve
     * has at most one point.
     */
    public boolean canInsertPoint(MeasuringUnitValue inputValue, MeasuringUnitValue outputValue, MeasuringUnitValue inputEpsilon, MeasuringUnitValue outputEpsilon){
        if(getValuesMap().size() <= 1){
            return true;
        }

        double input = inputMU.convert(inputValue.getValue(), inputValue.getMeasuringUnit());
        double output = outputMU.convert(outputValue.getValue(), outputValue.getMeasuringUnit());

        double iEpsilon = inputMU.convert(inputEpsilon.getValue(), inputEpsilon.getMeasuringUnit());
        double oEpsilon = outputMU.convert(outputEpsilon.getValue(), outputEpsilon.getMeasuringUnit());

        Map.Entry<Double, Double> leftEntry = getValuesMap().lowerEntry(input);
        Map.Entry<Double, Double> rightEntry = getValuesMap().ceilingEntry(input);

        // The target is below every point. It is accepted only if it lies within ten epsilons of
        // the first point on both axes.
        if(leftEntry == null) {
            if(rightEntry.getKey() - input < (iEpsilon * 10.0) && abs(rightEntry.getValue() - output) < (oEpsilon * 10)){
                return true;
            }
            return  false;
        }

        // Mirror case above the last point: accept only within ten epsilons of the last point.
        if(rightEntry == null){
            if( (input - leftEntry.getKey()) < (iEpsilon * 10.0) && abs(leftEntry.getValue()  - output) < (oEpsilon * 10)){
                return true;
            }
            return false;
        }

        double lX = leftEntry.getKey();
        double lY = leftEntry.getValue();

        double rX = rightEntry.getKey();
        double rY = rightEntry.getValue();

        // Between two neighbours, the output must first fall inside their output range widened by
        // oEpsilon.
        if(output > (Math.max(lY, rY) + oEpsilon)){
            return false;
        }

        if(output < (Math.min(lY, rY) - oEpsilon)){
            return false;
        }

        // Interpolates the segment between the neighbours at input - iEpsilon and input +
        // iEpsilon. For example, with l = (0, 0), r = (10, 10), input 5 and iEpsilon 1, this gives
        // 4 and 6, and an oEpsilon of 0.5 accepts outputs in (3.5, 6.5). rX - lX is never zero
        // because lowerEntry is strictly below ceilingEntry.
        double expectedLY = lY + (input - iEpsilon - lX) / (rX - lX) * (rY - lY);
        double expectedRY = lY + (input + iEpsilon - lX) / (rX - lX) * (rY - lY);

        if( (expectedLY - oEpsilon) < output && output < (expectedRY + oEpsilon)){
            return true;
        }

        // Covers falling segments, where expectedLY exceeds expectedRY. For example, l = (0, 10)
        // and r = (10, 0) at input 5 give 6 and 4.
        if((expectedLY + oEpsilon) > output && output > (expectedRY - oEpsilon)){
            return true;
        }

        return false;

    }

    /**
     * Returns null unless the given point is stored with exactly that output. Unlike addPoint, a
     * target outside a limit is clamped to the limit rather than rejected, e.g. a target input of
     * 120 with a high limit of 100 becomes 100.
     */
    public FunctionPoint movePoint(FunctionPoint point, MeasuringUnitValue targetInput, MeasuringUnitValue targetOutput){
        Double oldY = getValuesMap().get(point.getInput());

        if(oldY == null){
            return null;
        }

        if(oldY != point.getOutput()){
            return null;
        }

        double input = inputMU.convert(targetInput.getValue(), targetInput.getMeasuringUnit());
        double output = outputMU.convert(targetOutput.getValue(), targetOutput.getMeasuringUnit());

        if(inputLowLimit != null && input < inputLowLimit){
            input = inputLowLimit;
        }

        if(inputHighLimit != null && input > inputHighLimit){
            input = inputHighLimit;
        }

        if(outputLowLimit != null && output < outputLowLimit){
            output = outputLowLimit;
        }

        if(outputHighLimit != null && output > outputHighLimit){
            output = outputHighLimit;
        }

        // Removing first keeps the point's own old key from counting as a collision.
        getValuesMap().remove(point.getInput());

        // On a collision, the point is placed just past its former neighbour on the side it moved
        // towards. For example, with points at 1, 2 and 3, moving 3 to 1 lands it at nextDown(2).
        if(getValuesMap().containsKey(input)){
            if(input < point.getInput()){
               Map.Entry<Double, Double> prevKey = getValuesMap().lowerEntry(point.getInput());
               if(prevKey != null && prevKey.getKey() >= input){
                   input = Math.nextDown(prevKey.getKey());
                }
            }else if(input > point.getInput()){
                Map.Entry<Double, Double> nextKey = getValuesMap().higherEntry(point.getInput());
                if(nextKey != null && nextKey.getKey() <= input){
                    input = Math.nextUp(nextKey.getKey());
                }
            }
        }

        getValuesMap().put(input, output);

        return new FunctionPoint(input, output);
    }

    /**
     * Matches by input only; the output is not checked, and an absent key leaves the curve
     * unchanged.
     */
    public void removePoint(FunctionPoint point){
        getValuesMap().remove(point.getInput());
    }

    /**
     * Snapshot in ascending input order, wrapped read-only; later edits to the curve are not
     * reflected.
     */
    public Collection<FunctionPoint> getPoints(){
        ArrayList<FunctionPoint> points = new ArrayList<>();
        for(Map.Entry<Double, Double> p : getValuesMap().entrySet()){
            points.add(new FunctionPoint(p.getKey(), p.getValue()));
        }
        return Collections.unmodifiableCollection(points);
    }

    public void clear(){
        getValuesMap().clear();
    }

    public boolean isEmpty(){
        return getValuesMap().isEmpty();
    }

    public int size(){
        return getValuesMap().size();
    }

    /**
     * Must be called after edits for them to reach the persisted arrays; until then the arrays
     * keep the previous state.
     */
    public void commitChanges(){
        inputValues = new double[getValuesMap().size()];
        outputValues = new double[getValuesMap().size()];
        int i = 0;
        for(Map.Entry<Double, Double> entry : getValuesMap().entrySet()){
            inputValues[i] = entry.getKey();
            outputValues[i++] = entry.getValue();
        }
    }

    /**
     * Every access to the points goes through here, so the map exists before any read or write.
     */
    private TreeMap<Double, Double> getValuesMap() {
        if(valuesMap == null){
            valuesMap = new TreeMap<>();
            valuesMap.clear();
            if(inputValues != null && outputValues != null) {
                for (int i = 0; i < inputValues.length; i++) {
                    valuesMap.put(inputValues[i], outputValues[i]);
                }
            }
        }

        return valuesMap;
    }

    /**
     * The limits are copied directly rather than passed as bounds, so they are not converted
     * again. Arrays and map are each copied when present, so uncommitted edits carry over; the
     * unit objects are shared.
     */
    public Characteristic2DFunction copy(){
        Characteristic2DFunction copy = new Characteristic2DFunction(inputMU, outputMU, null, null);
        copy.inputLowLimit = inputLowLimit;
        copy.inputHighLimit = inputHighLimit;
        copy.outputLowLimit = outputLowLimit;
        copy.outputHighLimit = outputHighLimit;

        if(inputValues != null && outputValues != null){
            copy.inputValues = Arrays.copyOf(inputValues, inputValues.length);
            copy.outputValues = Arrays.copyOf(outputValues, outputValues.length);
        }

        if(valuesMap != null) {
            copy.valuesMap = new TreeMap<>();
            for (Map.Entry<Double, Double> entry : valuesMap.entrySet()) {
                copy.valuesMap.put(entry.getKey(), entry.getValue());
            }
        }
        return copy;
    }
}
