/*
 * Models a physical quantity by key, display name and aggregation mode, and holds the measuring
 * units registered for it. The measuringUnits map is the full set of units, and
 * predefinedMeasuringUnits marks which of them are fixed; anything in the first but not the second
 * counts as dynamic and can be cleared by the registry. A per-usage-domain map picks the preferred
 * unit, falling back to the DEFAULT domain. Instances are resolved by key through
 * PhysicalUnitRegistry, with unknown keys turned into a logged placeholder. toDefinition copies
 * the state into a persistable PhysicalUnitDefinition.
 */
package de.selnenia.ewms.core.units;

import de.selnenia.ewms.core.bundle.Activator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javafx.util.StringConverter;

import javax.persistence.Column;

import org.eclipse.fx.core.log.Logger;

public class PhysicalUnit implements Comparable<Object>{
	
	private static final Logger logger = Activator.createLogger(PhysicalUnit.class);
	
	/**
	 * Converts by key in both directions; fromString goes through getPhysicalUnit, so an
	 * unregistered key yields a placeholder unit rather than null.
	 */
	public static final StringConverter<PhysicalUnit> CONVERTER =  new StringConverter<PhysicalUnit>() {
		
		@Override
		public String toString(PhysicalUnit object) {
			if (object == null) return null;
			return object.getKey();
		}
		
		@Override
		public PhysicalUnit fromString(String idString) {
			if (idString == null) return null;
			return getPhysicalUnit(idString);
		}
	};		
		
	private final String key;
	private final String name;
	private final Aggregation aggregation;
	/**
	 * Marks which units are predefined; entries added here are not put into measuringUnits, so
	 * callers must also call addMeasuringUnit for them to appear in getMeasuringUnits.
	 */
	private final Map<String, MeasuringUnit> predefinedMeasuringUnits = new TreeMap<>();
	private final Map<String, MeasuringUnit> measuringUnits = new TreeMap<>();	
	private final Map<UsageDomain, MeasuringUnit> domainMeasurementUnits = new HashMap<>();

	protected PhysicalUnit(String key, String name, Aggregation aggregation) {
		this.key = key;
		this.name = name; 
		this.aggregation = aggregation;
	}


	public final String getKey() {
		return key;
	}

	public final String getName() {
		return name;
	}

	@Column(name="aggregation", nullable=false)
	public final Aggregation getAggregation() {
		return aggregation;
	}

	/**
	 * The owner check compares references, so a unit bound to another PhysicalUnit instance with
	 * the same key is rejected; a second call for the same domain replaces the earlier unit.
	 */
	public void setDomainMeasurementUnit(UsageDomain domain, MeasuringUnit measuringUnit) {
		if (measuringUnit == null || measuringUnit.getPhysicalUnit() != this)
			throw new IllegalArgumentException();
		domainMeasurementUnits.put(domain, measuringUnit);
	}

	public MeasuringUnit getMeasuringUnit(UsageDomain domain) {
		MeasuringUnit measurementUnit = domainMeasurementUnits.get(domain);
		// Fallback to the DEFAULT domain; the result is still null if neither the domain nor
		// DEFAULT has been set.
		if (measurementUnit == null) measurementUnit = domainMeasurementUnits.get(UsageDomains.DEFAULT);
		return measurementUnit;
	}
	
	public boolean containsMeasuringUnit(String key) {
		return measuringUnits.containsKey(key);
	}
	
	public MeasuringUnit getMeasuringUnit(String key) {
		return measuringUnits.get(key);
	}

	public MeasuringUnit getPredefinedMeasuringUnit(String key) {
		return predefinedMeasuringUnits.get(key);
	}

	public Collection<MeasuringUnit> getPredefinedMeasuringUnits() {
		return Collections.unmodifiableCollection(predefinedMeasuringUnits.values());
	}

	public Collection<MeasuringUnit> getDynamicMeasuringUnits() {
		ArrayList<MeasuringUnit> dynamicMUs = new ArrayList<>(measuringUnits.values());
		// Removal relies on MeasuringUnit.equals; the result is a copy, so later map changes do
		// not show through it.
		dynamicMUs.removeAll(predefinedMeasuringUnits.values());
		return Collections.unmodifiableCollection(dynamicMUs);
	}
	
	public Collection<MeasuringUnit> getMeasuringUnits() {
		return Collections.unmodifiableCollection(measuringUnits.values());
	}

	void clearDynamicMeasuringUnits() {
		// The dynamic set is snapshotted before removing, so both removals iterate a stable list
		// while the maps change; dynamic units are also dropped from the global
		// MeasuringUnit.UNITS map.
		Collection<MeasuringUnit> dynamicMeasuringUnits = getDynamicMeasuringUnits();
		dynamicMeasuringUnits.forEach(mu -> measuringUnits.remove(mu.getKey()));
		dynamicMeasuringUnits.forEach(mu -> MeasuringUnit.UNITS.remove(mu.getKey()));
	}
	
	void addPredefinedMeasuringUnit(MeasuringUnit measuringUnit) {
		predefinedMeasuringUnits.put(measuringUnit.getKey(), measuringUnit);
	}
	
	void addMeasuringUnit(MeasuringUnit measuringUnit) {
		measuringUnits.put(measuringUnit.getKey(), measuringUnit);
	}


	public static PhysicalUnit getPhysicalUnit(String key) {
		if (key == null) return null;
		PhysicalUnit unit = PhysicalUnitRegistry.getPhysicalUnit(key);
		// A miss logs an error and returns a fresh placeholder on every call; the placeholder is
		// not added to the registry.
		if (unit == null) {
			logger.errorf("Cannot find physical unit.", new Exception(String.format("Unknown physical unit ID %s", key)));
			return toUnknownPhysicalUnit(key);
		}
		return unit;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PhysicalUnit)) return false;
		// Equality is by key; a unit with a null key equals only itself, and hashCode follows the
		// same split.
		if (this.getKey() == null) {
			if (this == obj) return true;
			return false;
		}
		return this.getKey().equals(((PhysicalUnit)obj).getKey());
	}

	
	@Override
	public int hashCode() {
		if (this.getKey() == null) return super.hashCode();
		return PhysicalUnit.class.hashCode() + 17*this.getKey().hashCode();
	}

	@Override
	public int compareTo(Object o) {
		if (o == null) return 1;
		// Ordering compares the "name (key)" text from toString, so units sort by name first; the
		// argument may be any object, compared by its own toString.
		return this.toString().compareTo(o.toString());
	}

	@Override
	public String toString() {
		return String.format("%s (%s)", this.name, this.key);
	}	
	
	public PhysicalUnitDefinition toDefinition() {
		PhysicalUnitDefinition pud = new PhysicalUnitDefinition();
		pud.setKey(this.getKey());
		pud.setName(this.getName());
		pud.setAggregation(this.getAggregation());
		for (Map.Entry<UsageDomain, MeasuringUnit> entry : this.domainMeasurementUnits.entrySet())
			pud.getDomainMeasurementUnitsIds().put(entry.getKey(), entry.getValue().getId()); 		
		return pud;
	}
	
	public static final PhysicalUnit toUnknownPhysicalUnit(String key) {
		// The key must be non-null; it is trimmed and inner spaces become underscores, e.g. " kilo
		// watt " gives the name "Unknown_kilo_watt".
		return new PhysicalUnit(key, "Unknown_" + key.trim().replace(" ", "_"), Aggregation.Avg);
	}

	
}
