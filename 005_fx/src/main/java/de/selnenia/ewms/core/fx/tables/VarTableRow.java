/*
 * Models one row of a variable table, keyed by a time interval and a structure object. The row
 * holds one observable cell property for each (column, structure object) pair, indexed both by
 * Column and by column key. getColumnValueProperty creates cells on first use. It seeds a
 * placeholder on summary rows and, for editable columns, adds a listener that reports later value
 * changes to the CellEditCallback. setColumnValue builds each VarTableCellData from the column's
 * units and format. Rows sort by interval end, or by structure object when there is no end.
 */
package de.selnenia.ewms.core.fx.tables;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.VariableInstance;

import java.time.Instant;
import java.util.ArrayList;

import javafx.beans.property.SimpleObjectProperty;

public class VarTableRow implements Comparable<Object>{
	
	private final Instant intervalBegin;
	private final Instant intervalEnd;
	private final StructureObject structureObject;
	/**
	 * Guava table keyed by column, then by structure object.
	 */
	private final Table<Column, StructureObject, SimpleObjectProperty<VarTableCellData>> columnValues = HashBasedTable.create();
	/**
	 * Holds the same property objects as columnValues, so a change through either index shows in
	 * both; only columns with a non-empty key are listed here.
	 */
	private final Table<String, StructureObject, SimpleObjectProperty<VarTableCellData>> columnKeyValues = HashBasedTable.create();
	private final boolean summary;
	
	/**
	 * While this is null, changes are not reported. The listener reads the field at change time,
	 * so setting it later also applies to cells that already exist.
	 */
	private CellEditCallback editCallback;

	public VarTableRow(Instant intervalBegin, Instant intervalEnd, StructureObject structureObject) {
		
		this(intervalBegin, intervalEnd, structureObject, false);
	}
	
	public VarTableRow(Instant intervalBegin, Instant intervalEnd, StructureObject structureObject, boolean summary) {
		
		this.intervalBegin = intervalBegin;
		this.intervalEnd = intervalEnd;
		this.structureObject = structureObject;
		this.summary = summary;
	}
	
	public Instant getIntervalBegin() {
		return intervalBegin;
	}
	
	public Instant getIntervalEnd() {
		return intervalEnd;
	}
	
	public StructureObject getStructureObject() {
		return structureObject;
	}
	
	public void setCellEditCallback(CellEditCallback cellEditCallback) {
		this.editCallback = cellEditCallback;
	}
	
	/**
	 * The summary flag comes from the row. Each call replaces the property's value, which on
	 * editable columns counts as an edit once the cell holds a real value.
	 */
	public void setColumnValue(Column column, StructureObject structureObject, VariableInstance instance, Object value) {
		SimpleObjectProperty<VarTableCellData> valueProperty = this.getColumnValueProperty(column, structureObject);
			
		if (instance != null) {
			valueProperty.set(new VarTableCellData(instance, column.getResultDisplayMeasuringUnit(),
					column.getMeasuringUnitFormat(), value, this.isSummary(), false));
		}
		else {
			valueProperty.set(new VarTableCellData(column.getResultDisplayMeasuringUnit(),
					column.getResultValueMeasuringUnit(), column.getMeasuringUnitFormat(), value,
					this.isSummary()));
		}
	}
	
	@Override
	public int compareTo(Object o) {
		if (!(o instanceof VarTableRow)) {
			return -1;
		}
		
		VarTableRow vtr = (VarTableRow) o;
		
		// Rows with an interval end are compared only by that end, so two rows ending at the same
		// instant compare equal whatever their objects.
		if (intervalEnd != null) {
			return intervalEnd.compareTo(vtr.intervalEnd);
		}
		
		return structureObject.compareTo(vtr.structureObject);
	}

	public SimpleObjectProperty<VarTableCellData> getColumnValueProperty(Column column, StructureObject structureObject) {
		SimpleObjectProperty<VarTableCellData> valueProperty = columnValues.get(column, structureObject);
		
		if (valueProperty == null) {
			valueProperty = new SimpleObjectProperty<VarTableCellData>();
			// One placeholder per property; the listener compares against it by identity to tell
			// the first fill from an edit.
			final VarTableCellData placeholder = this.isSummary() ? new VarTableCellData(true) : null;
			
			if (this.isSummary()) {
				
				valueProperty.set(placeholder);
			}
			
			if (column.isEditable()) {
				valueProperty.addListener((observable, oldValue, newValue) -> {
					
					VarTableCellData ov = oldValue;
					VarTableCellData nv = newValue;
					
					// The first value set (oldValue null or the summary placeholder) is the initial
					// fill and is not reported as an edit.
					if (editCallback != null && ov != null && ov != placeholder) {
						// For unrasterized variables the interval bounds are passed as null, so
						// the edit is not tied to this row's interval. The instance is taken from
						// the new cell value.
						boolean unrasterized = nv.getInstance().getSupplementValueStrategy() == SupplementValueStrategy.Unrasterized;
						
						editCallback.onEdit(column, nv.getInstance(), unrasterized ? null : intervalBegin, unrasterized ? null : intervalEnd, 
								column.getSupplementValuesSelector(), nv.getObject());
					}
					
				});
			}
			
			columnValues.put(column, structureObject, valueProperty);
			
			// Columns without a key can be reached only through the Column overloads.
			if (!column.isKeyEmpty()) {
				
				columnKeyValues.put(column.getKey(), structureObject, valueProperty);
			}
		}
		
		return valueProperty;
	}

	public VarTableCellData getColumnValue(Column column, StructureObject structureObject) {
		SimpleObjectProperty<VarTableCellData> valueProperty = columnValues.get(column, structureObject);
		
		return valueProperty != null ? valueProperty.get() : null;
	}

	public VarTableCellData getColumnValue(String columnKey, StructureObject structureObject) {
		
		SimpleObjectProperty<VarTableCellData> prop = columnKeyValues.get(columnKey, structureObject);
		
		return prop != null ? prop.getValue() : null;
	}
	
	/**
	 * Returns the cells of every structure object under the key, or an empty array for an unknown
	 * key; cells whose property was created but never set appear as null entries.
	 */
	public VarTableCellData[] getColumnValues(String columnKey) {
		
		ArrayList<VarTableCellData> values = new ArrayList<>();
		
		for (SimpleObjectProperty<VarTableCellData> prop : columnKeyValues.row(columnKey).values()) {
			
			if (prop != null) {
				values.add(prop.get());
			}
		}
		
		return values.toArray(l -> new VarTableCellData[l]);
	}
	
	public boolean isSummary() {
		
		return summary;
	}
	
	/**
	 * Called with the edited column, the instance, the interval bounds or nulls, the column's
	 * supplement selector and the new cell object.
	 */
	interface CellEditCallback {
		
		void onEdit(Column column, VariableInstance instance,
				Instant intervalBegin, Instant intervalEnd,
				Integer supplementValuesSelector, Object object);
	}
}
