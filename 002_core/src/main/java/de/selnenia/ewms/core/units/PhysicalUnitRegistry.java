/*
 * Keeps global, static tables of physical units by key. On class load it asks every
 * IPhysicalUnitsProvider service for its units and puts each one into both the predefined and the
 * full table. Units added later via addPhysicalUnit go only into the full table.
 * cleadDynamicDefinitions later removes them and clears every unit's dynamic measuring units. A
 * failure while loading providers is printed, and the tables keep whatever was loaded before it.
 */
package de.selnenia.ewms.core.units;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.fx.core.ServiceUtils;

public class PhysicalUnitRegistry {
	
	/**
	 * Both maps are TreeMaps, so the returned collections iterate in key order; a later provider's
	 * unit replaces an earlier one with the same key.
	 */
	private static final Map<String, PhysicalUnit> PREDEFINED_UNITS = new TreeMap<>();
	private static final Map<String, PhysicalUnit> UNITS = new TreeMap<>();

	
	static {
		/**
		 * 
		 * initialize predefined quantity and units from PhysicalUnitsProvider extenders
		 */
		try {
			for (IPhysicalUnitsProvider puProvider : ServiceUtils.getServiceList(IPhysicalUnitsProvider.class)) {
				for (PhysicalUnit unit : puProvider.getPhysicalUnits()) {
					PREDEFINED_UNITS.put(unit.getKey(), unit);
					UNITS.put(unit.getKey(), unit);
				}
			}
		} catch (Exception exc) {exc.printStackTrace();}
	}	

	public static Collection<PhysicalUnit> getPredefinedPhysicalUnits() {
		return Collections.unmodifiableCollection(PREDEFINED_UNITS.values());
	}

	public static PhysicalUnit getPredefinedPhysicalUnit(String key) {
		return PREDEFINED_UNITS.get(key);
	}
	

	public static PhysicalUnit getPhysicalUnit(String key) {
		return UNITS.get(key);
	}
	
	public static boolean containsPhysicalUnit(String key) {
		return UNITS.containsKey(key);
	}	
	
	static void addPhysicalUnit(PhysicalUnit physicalUnit) {
		UNITS.put(physicalUnit.getKey(), physicalUnit);
	}	

	public static Collection<PhysicalUnit> getPhysicalUnits() {
		return Collections.unmodifiableCollection(UNITS.values());
	}

	
	
	/**
	 * Removal is deferred to a second pass because removing from UNITS while iterating its values
	 * would break the iteration.
	 */
	public static void cleadDynamicDefinitions() {
		List<PhysicalUnit> removeUnits = new LinkedList<>();
		for (PhysicalUnit pu : UNITS.values()) {
			if (!PREDEFINED_UNITS.containsKey(pu.getKey()))
				removeUnits.add(pu);
			pu.clearDynamicMeasuringUnits();
		}
		removeUnits.stream().forEach(pu -> UNITS.remove(pu.getKey()));
	}

	

	

}
