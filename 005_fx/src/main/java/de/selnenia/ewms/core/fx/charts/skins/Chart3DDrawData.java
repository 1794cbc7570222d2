/*
 * Collects the data one 3D chart draw needs: the time range and raster, the point lists of each
 * variable series per structure object, the Z/W function pairs of each function series per
 * structure object, and an optional characteristic function keyed by an instant. Callers fill it
 * with the add and set methods, then read it back series by series. They call getStructureObjects
 * first and fetch the entry for each structure object it returns. Both tables are TreeBasedTables,
 * so series and structure objects must be mutually comparable and come back in sorted order.
 */
package de.selnenia.ewms.core.fx.charts.skins;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import de.selnenia.ewms.core.characteristic.Characteristic3DFunction;
import de.selnenia.ewms.core.charts.FunctionSeries3D;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ui.fx.charts.xyz.series.XYZFunctionSeries;
import de.selnenia.ui.fx.charts.xyz.series.XYZItem;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

public class Chart3DDrawData {

	private final Instant from;
	private final Instant to;
	private final ComplexRaster raster;
	private final Table<VarSeries3D, StructureObject, List<XYZItem>> varSeriesPoints = TreeBasedTable.create();
	private final Table<FunctionSeries3D, StructureObject, Pair<XYZFunctionSeries.ZFunction, XYZFunctionSeries.WFunction>> functionSeriesCalc = TreeBasedTable.create();
	/**
	 * Stays null until setCharacteristic3dFunctionEntry is called, so readers must handle a
	 * missing characteristic.
	 */
	private Map.Entry<Instant, Characteristic3DFunction> characteristic3dFunctionEntry = null;
	
	public Chart3DDrawData(ComplexRaster raster, Instant from, Instant to) {
		this.raster = raster;
		this.from = from;
		this.to = to;
	}
	
	public Instant getFrom() {
		return from;
	}
	
	public Instant getTo() {
		return to;
	}
	
	public ComplexRaster getRaster() {
		return raster;
	}
	
	public void addVarSeriesData(VarSeries3D series, StructureObject structureObject, List<XYZItem> points) {
		// Putting the same series and structure object again replaces the earlier point list.
		this.varSeriesPoints.put(series, structureObject, points);
	}

	public void addFunctionSeriesCalc(FunctionSeries3D series, StructureObject structureObject, Pair<XYZFunctionSeries.ZFunction, XYZFunctionSeries.WFunction> calc) {
		this.functionSeriesCalc.put(series, structureObject, calc);
	}
	
	public Collection<StructureObject> getStructureObjects(VarSeries3D series) {
		// Returns a live view of the series' row, sorted by structure object, and is empty for a
		// series that was never added.
		return this.varSeriesPoints.row(series).keySet();
	}
	
	public Collection<StructureObject> getStructureObjects(FunctionSeries3D series) {
		return this.functionSeriesCalc.row(series).keySet();
	}
	
	public List<XYZItem> getVarSeriesPoints(VarSeries3D series, StructureObject structureObject) {
		// Only call this for pairs listed by getStructureObjects: a missing pair gives null, and
		// Collections.unmodifiableList throws NullPointerException on null.
		return Collections.unmodifiableList(this.varSeriesPoints.get(series, structureObject));
	}
	
	public Pair<XYZFunctionSeries.ZFunction, XYZFunctionSeries.WFunction> getFunctionSeriesCalc(FunctionSeries3D series, StructureObject structureObject) {
		// Returns null when no calculation was stored for this pair.
		return this.functionSeriesCalc.get(series, structureObject);
	}

	public Map.Entry<Instant, Characteristic3DFunction> getCharacteristic3dFunctionEntry() {
		return characteristic3dFunctionEntry;
	}

	public void setCharacteristic3dFunctionEntry(Map.Entry<Instant, Characteristic3DFunction> entry) {
		this.characteristic3dFunctionEntry = entry;
	}
}
