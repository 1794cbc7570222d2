/*
 * Loads one column's data for a structure object between two instants on a time raster, returning
 * a sorted map; the boolean is a reload flag.
 */
package de.selnenia.ewms.core.fx.tables;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import java.time.Instant;
import java.util.SortedMap;

public interface LoadCustomColumnDataCallback {
	SortedMap<Comparable<?>, ?> loadData(StructureObject so, Column depColumn, Instant from, Instant to, ComplexRaster timeRaster, boolean reload);
}
