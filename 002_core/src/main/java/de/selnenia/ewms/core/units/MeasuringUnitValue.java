/*
 * Pairs a measuring unit with a number, converts that pair into another unit and writes it as
 * "{muv:<unit id>:<value>}", which parse reads back.
 */
package de.selnenia.ewms.core.units;

public class MeasuringUnitValue {

	private final MeasuringUnit measuringUnit;
	private final double value;
	

	public MeasuringUnitValue(MeasuringUnit measuringUnit, double value) {
		this.measuringUnit = measuringUnit;
		this.value = value;
	}

	public MeasuringUnit getMeasuringUnit() {
		return this.measuringUnit;
	}
	
	public double getValue() {
		return this.value;
	}
	
	/**
	 * Returns a new value and leaves this one unchanged; the target unit throws
	 * IllegalArgumentException if the physical units differ.
	 */
	public MeasuringUnitValue convert(MeasuringUnit toMeasuringUnit) {
		return new MeasuringUnitValue(toMeasuringUnit, toMeasuringUnit.convert(value, this.measuringUnit));
	}
	
	@Override
	public String toString() {
		return String.format("{muv:%s:%s}", this.measuringUnit.getId(), Double.toString(this.value));
	}

	/**
	 * For example, "{muv:a / b:2.5}" splits into "{muv", "a / b" and "2.5}", which gives 2.5 in
	 * unit "a / b". Input with a different number of colons, a null string, or any other failure
	 * returns null. An unknown unit ID is resolved by getMeasuringUnit, which may return a
	 * placeholder unit.
	 */
	public static MeasuringUnitValue parse(String s) {
		try {
			String[] parts = s.split(":");
			if (parts.length != 3)
				throw new IllegalArgumentException();
			if (!"{muv".equals(parts[0]) || !parts[2].endsWith("}"))
				throw new IllegalArgumentException();
			MeasuringUnit unit = MeasuringUnit.getMeasuringUnit(parts[1]);
			double value = Double.parseDouble(parts[2].substring(0, parts[2].length() - 1));
			return new MeasuringUnitValue(unit, value);
		} catch (Exception e) {
			return null;
		}
	}
}
