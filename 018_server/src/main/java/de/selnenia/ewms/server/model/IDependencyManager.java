package de.selnenia.ewms.server.model;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import de.selnenia.ewms.core.characteristic.Characteristic2DDescriptor;
import de.selnenia.ewms.core.structure.PropertyDescriptor;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells which inputs a calculated variable instance depends on; every default reports none.
 */
public interface IDependencyManager {

	/**
	 * Method returns all dependencies for specified variable instance.
	 * @param instance Instance for which dependencies must be calculated.
	 * @return All dependencies of instance.
	 */
	public default Set<VariableInstance> getDependentOn(VariableInstance instance) { return new HashSet<>(); }

	/**
	 * Property dependencies of {@link VariableInstance}
	 * @param variableInstance variable for which dependencies should be calculated
	 * @return Multimap (not null) of {@link StructureObject} and {@link PropertyDescriptor}. Where key is a object, and values is a property descriptor.
	 */
	public default Multimap<StructureObject, PropertyDescriptor> getPropertyDependencies(VariableInstance variableInstance) {
		return HashMultimap.create();
	}

	/**
	 * Characteristic 2D dependencies of {@link VariableInstance}
	 * @param variableInstance variable for which dependencies should be calculated
	 * @return Multimap (not null) of {@link StructureObject} and {@link Characteristic2DDescriptor}. Where key is a object, and values is a C2D descriptor.
	 */
	public default Multimap<StructureObject, Characteristic2DDescriptor> getCharacteristic2DDependencies(VariableInstance variableInstance) {
		return HashMultimap.create();
	}

	/**
	 * Widens the changed range outward to whole raster periods, from the start of the period
	 * holding argsChangedFromTs to the end of the one holding argsChangedToTs.
	 */
	public default TsInterval getDependentInterval(RasterizedValues rasterizedValues, VariableInstance instance, long argsChangedFromTs, long argsChangedToTs) {
		Raster raster = rasterizedValues.getRaster();
		return new TsInterval(raster.getRasterBegin(argsChangedFromTs), raster.getRasterEnd(argsChangedToTs));
	};
}
