/*
 * Holds the content of one table cell: a value object, its value unit, display unit and format,
 * and summary, locked and style-class flags. The object may be an IVarValue, a list of them, a
 * TimeIntervalStringValue array, a Number or plain text. Each getter reads it by its runtime type.
 * getVarValue aggregates lists through the variable's result aggregation, getDoubleValue falls
 * back to plain numbers, and the display getters convert from the value unit to the display unit.
 * compareTo puts summary cells after regular ones and compares numbers before text.
 */
package de.selnenia.ewms.core.fx.tables;

import de.selnenia.ewms.core.time.TimeIntervalStringValue;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public class VarTableCellData implements Comparable<Object> {

	private final VariableInstance instance;
	private final MeasuringUnitFormat displayUnitFormat;
	private final Object object;
	private final boolean lockedCell;
	private final boolean summary;
	
	/**
	 * Keeps insertion order and drops duplicates, so adding the same style class twice leaves one
	 * entry.
	 */
	private Collection<String> cellStyleClasses = new LinkedHashSet<>();
	
	private final MeasuringUnit displayUnit;
	private final MeasuringUnit valueUnit;
	
	/**
	 * Empty summary cell with no value; rows use it as a placeholder.
	 */
	public VarTableCellData(boolean summary) {
		
		this(de.selnenia.ewms.core.units.number.Number.DIMENSIONLESS,
				de.selnenia.ewms.core.units.number.Number.DIMENSIONLESS, null,
				null, summary);
	}
	
	public VarTableCellData(String value) {
		
		this(value, false);
	}
	
	public VarTableCellData(VariableInstance instance, String value) {
		
		this(instance, null, null, value, false, false);
	}
	
	/**
	 * The varargs array itself becomes the cell object, which is why getTimeIntervalStringValues
	 * can return it.
	 */
	public VarTableCellData(VariableInstance instance, TimeIntervalStringValue... values) {
		
		this(instance, null, null, values, false, false);
	}
	
	public VarTableCellData(String value, boolean summary) {
		
		this(de.selnenia.ewms.core.units.number.Number.DIMENSIONLESS,
				de.selnenia.ewms.core.units.number.Number.DIMENSIONLESS, null,
				value, summary);
	}
	
	public VarTableCellData(Double value, 
			MeasuringUnitFormat valueFormat) {
		
		this(value, valueFormat, false);
	}

	public VarTableCellData(Double value, MeasuringUnitFormat valueFormat, boolean summary) {

		this(de.selnenia.ewms.core.units.number.Number.DIMENSIONLESS,
				de.selnenia.ewms.core.units.number.Number.DIMENSIONLESS, valueFormat,
				value, summary);
	}

	/**
	 * Cell without a variable instance: the value unit comes from the argument, and the cell is
	 * never locked.
	 */
	public VarTableCellData(MeasuringUnit displayUnit, MeasuringUnit valueUnit,
			MeasuringUnitFormat displayUnitFormat, Object object,
			boolean summary) {
		
		this.instance = null;
		this.valueUnit = valueUnit;
		this.displayUnit = displayUnit;
		this.displayUnitFormat = displayUnitFormat;
		this.object = object;
		this.summary = summary;
		this.lockedCell = false;
	}

	public VarTableCellData(VariableInstance instance, MeasuringUnit displayUnit, 
			MeasuringUnitFormat displayUnitFormat, Object object, boolean lockedCell) {
		
		this(instance, displayUnit, displayUnitFormat, object, false, lockedCell);
	}
	
	/**
	 * The value unit is read from the instance's variable, so this constructor needs a non-null
	 * instance.
	 */
	public VarTableCellData(VariableInstance instance, MeasuringUnit displayUnit, 
			MeasuringUnitFormat displayUnitFormat, Object object, boolean summary,
			boolean lockedCell) {
		
		this.instance = instance;
		this.valueUnit = instance.getVariable().getMeasuringUnit();
		this.displayUnit = displayUnit;
		this.displayUnitFormat = displayUnitFormat;
		this.object = object;
		this.lockedCell = lockedCell;
		this.summary = summary;
	}
	
	public MeasuringUnit getDisplayUnit() {
		
		return displayUnit;
	}
	
	public MeasuringUnit getValueUnit() {
		
		return valueUnit;
	}
	
	public MeasuringUnitFormat getDisplayUnitFormat() {
		return displayUnitFormat;
	}

	public VariableInstance getInstance() {
		
		return instance;
	}
	
	public Object getObject() {
		
		return object;
	}
	
	public boolean isLockedCell() {

		return lockedCell;
	}
	
	public boolean isSummary() {
		
		return summary;
	}
	
	/**
	 * A one-element list is returned as is. Any other list, including an empty one, goes through
	 * the instance's result aggregation, which needs a non-null instance.
	 */
	public IVarValue getVarValue() {

		if (object instanceof IVarValue) {
			
			return (IVarValue) object;
		}
		else if (object instanceof ArrayList<?>) {
			
			@SuppressWarnings("unchecked")
			ArrayList<IVarValue> list = (ArrayList<IVarValue>) object;
			
			
			if (list.size() == 1) {
				
				return list.get(0);
			}
			
			return instance.getVariable().getResultAggregation()
					.aggregateAndConvert(list);
		}
		else {
			
			return null;
		}
	}

	public TimeIntervalStringValue[] getTimeIntervalStringValues() {
		
		return (object instanceof TimeIntervalStringValue[])
				? (TimeIntervalStringValue[]) object : null;
	}

	/**
	 * An IVarValue, whether direct or aggregated, takes precedence over a plain Number; text and
	 * arrays give null.
	 */
	public Double getDoubleValue() {
		
		IVarValue val = getVarValue();
		
		if (val != null) {
			
			return val.getValue();
		}
		else if (object instanceof Number) {
			
			return ((Number) object).doubleValue();
		}
		
		return null;
	}
	
	public Double getDisplayDoubleValue() {
		
		Double value = this.getDoubleValue();
		
		// Converts only when both units are present; otherwise the raw value is returned. For
		// example, 1500 in a smaller unit shown in a unit a thousand times larger would give 1.5.
		if (value != null && displayUnit != null && valueUnit != null) {
			
			return displayUnit.convert(value, valueUnit);
		}
		
		return value;
	}
	
	/**
	 * Has no null guards, unlike getDisplayDoubleValue: it needs a numeric value and both units,
	 * and unboxes the result to a primitive.
	 */
	public double getDisplayValue() {
		
		Double doubleValue = this.getDoubleValue();
		
		return displayUnit.convert(doubleValue, valueUnit);
	}

	public void addCellStyleClass(String styleClass) {
		
		cellStyleClasses.add(styleClass);
	}
	
	public Collection<String> getCellStyleClasses() {

		// Returns a read-only view of the live set, so classes added later show up in it.
		return Collections.unmodifiableCollection(cellStyleClasses);
	}
	
	@Override
	public String toString() {
		
		return object != null ? object.toString() : null;
	}
	
	/**
	 * Summary cells sort after non-summary cells, and a non-summary cell sorts before anything
	 * that isn't a VarTableCellData. Two cells of the same kind are then compared by value.
	 */
	@Override
	public int compareTo(Object o) {
		
		if (this.isSummary()) {
			
			if (!(o instanceof VarTableCellData)
					|| !(((VarTableCellData) o).isSummary())) {
				return 1;
			}
		}
		
		if (!(o instanceof VarTableCellData)) {
			
			return -1;
		}
		
		VarTableCellData vtcd = ((VarTableCellData) o);
		
		if (!this.isSummary()) {

			if (vtcd.isSummary()) {
				
				return -1;
			}
		}
		
		Object o1 = this.getObject();
		Object o2 = vtcd.getObject();
		
		Double d1 = null;
		Double d2 = null;
		
		// Only a direct IVarValue or Number counts as numeric here; lists and arrays fall through
		// to the text comparison.
		if (o1 instanceof IVarValue) {
			
			d1 = ((IVarValue) o1).getValue();
		}
		else if (o1 instanceof Number) {
			
			d1 = ((Number) o1).doubleValue();
		}
		
		if (o2 instanceof IVarValue) {
			
			d2 = ((IVarValue) o2).getValue();
		}
		else if (o2 instanceof Number) {
			
			d2 = ((Number) o2).doubleValue();
		}
		
		if (d1 != null && d2 != null) {
			
			return d1.compareTo(d2);
		}
		
		// Numbers come before non-numeric values; for example, 5.0 against "n/a" gives -1.
		if (d1 != null) {
			return -1;
		}
		else if (d2 != null) {
			
			return 1;
		}
		
		// A null object sorts before any non-null object; two null objects are equal.
		if (o1 == null) {
			
			return o2 == null ? 0 : -1;
		}
		else if (o2 == null) {
			
			return 1;
		}

		// The comparison is lexicographic, so "10" sorts before "9".
		return o1.toString().compareTo(o2.toString());
	}
}
