/*
 * Describes one column of variable values: the variable instance, display unit, label as text and
 * as a node, complex raster and a realtime flag, all fixed at construction. The values collection
 * is the only field that can change. The six-argument constructor leaves it null so it can be
 * filled later through setValues, and the seven-argument one sets it at once.
 */
package de.selnenia.ewms.core.fx.tables;

import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import javafx.scene.Node;

public class VarValuesColumn {
	
	private final VariableInstance variableInstance;
	private final MeasuringUnit displayUnit;
	private final String labelText;
	private final Node labelNode;
	private final ComplexRaster raster;
	private final boolean isRealtimeValues;

	/**
	 * Stays null until setValues is called when the shorter constructor is used, so callers of
	 * getValues must handle null.
	 */
	private IVarValuesCollection values;

	public VarValuesColumn(VariableInstance variableInstance, MeasuringUnit displayUnit,
			String labelText, Node labelNode, ComplexRaster raster, boolean isRealtimeValues) {
		
		this(variableInstance, displayUnit, labelText, labelNode, raster,
				isRealtimeValues, null);
	}
	
	public VarValuesColumn(VariableInstance variableInstance, MeasuringUnit displayUnit,
			String labelText, Node labelNode, ComplexRaster raster,
			boolean isRealtimeValues, IVarValuesCollection values) {
		
		this.variableInstance = variableInstance;
		this.displayUnit = displayUnit;
		this.labelText = labelText;
		this.labelNode = labelNode;
		this.raster = raster;
		this.isRealtimeValues = isRealtimeValues;
		this.values = values;
	}

	public VariableInstance getVariableInstance() {
		
		return variableInstance;
	}

	public MeasuringUnit getDisplayUnit() {
		
		return displayUnit;
	}

	public String getLabelText() {
		
		return labelText;
	}
	
	public Node getLabelNode() {
		
		return labelNode;
	}

	public ComplexRaster getComplexRaster() {
		
		return raster;
	}
	
	public boolean isRealtimeValues() {
		
		return isRealtimeValues;
	}

	public IVarValuesCollection getValues() {
		
		return values;
	}
	
	public void setValues(IVarValuesCollection values) {
		this.values = values;
	}
}
