/*
 * Keeps a static registry of custom calculation algorithm factories keyed by descriptor id. It
 * also caches the algorithms those factories create, one per id and rasterized values object.
 * Factories must be registered with addAlgorithm before lookups can find them, and getAlgorithm
 * then creates each algorithm on first request and reuses it. The helper methods resolve a
 * parameter of a variable instance to what that instance depends on. They check the instance's
 * cached explicit dependencies before the dependency maps held by ORMCache.
 */
package de.selnenia.ewms.server.custom;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.dependencies.DependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.PropertyReferenceDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableReferenceDependencyKey;
import de.selnenia.ewms.core.variable.custom.AlgorithmDescriptor;
import de.selnenia.ewms.core.variable.custom.AlgorithmParameter;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.model.ICustomCalculationAlgorithm;
import de.selnenia.ewms.server.model.ICustomCalculationAlgorithmFactory;
import de.selnenia.ewms.server.model.StateModel;
import de.selnenia.ewms.server.model.StateModelDependencyManager;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.fx.core.log.Logger;

public class CustomAlgorithms {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(CustomAlgorithms.class.getName());
	
	public static final String EXTENSION_POINT_ID = "de.selnenia.ewms.server.variable.customcalculation";
	
	/**
	 * A TreeMap keeps factories sorted by id, so getAlgorithmDescriptors returns them in id order.
	 * Registering a second factory with the same id replaces the first.
	 */
	private static final Map<String, ICustomCalculationAlgorithmFactory> ALGORITHM_FACTORIES = new TreeMap<>();
	/**
	 * Cache of created algorithms, one per pair of algorithm id and rasterized values object.
	 */
	private static final Table<String, RasterizedValues, ICustomCalculationAlgorithm> ALGORITHMS = HashBasedTable.create();

	public static void addAlgorithm(ICustomCalculationAlgorithmFactory algorithmFactory) {
		ALGORITHM_FACTORIES.put(algorithmFactory.getAlgorithmDescriptor().getId(), algorithmFactory);
	}

	public static ICustomCalculationAlgorithmFactory getAlgorithmFactory(String id) {
		if (id == null) {
			return null;
		}
		return ALGORITHM_FACTORIES.get(id);
	}

	/**
	 * Returns the cached algorithm for this pair, or creates one through the factory and caches
	 * it. An unknown or null id gives null and caches nothing.
	 */
	public static ICustomCalculationAlgorithm getAlgorithm(String id, RasterizedValues rasterizedValues) {

		ICustomCalculationAlgorithm alg = ALGORITHMS.get(id, rasterizedValues);
		if (alg != null) {
			return alg;
		}

		ICustomCalculationAlgorithmFactory factory = getAlgorithmFactory(id);
		if (factory == null) {
			return null;
		}

		alg = factory.create(rasterizedValues);
		// A mismatched dependency manager is only logged, and the algorithm is still cached and
		// returned.
		if (alg instanceof StateModel && !(factory.getDependencyManager() instanceof StateModelDependencyManager)) {
			logger.error("StateModel should have DependencyManager of StateModelDependencyManager instance");
		}

		ALGORITHMS.put(id, rasterizedValues, alg);
		return alg;
	}

	public static AlgorithmDescriptor getAlgorithmDescriptor(String id) {
		final ICustomCalculationAlgorithmFactory alg = getAlgorithmFactory(id);
		if (alg == null) {
			return null;
		}
		return alg.getAlgorithmDescriptor();
	}

	public static AlgorithmDescriptor[] getAlgorithmDescriptors() {
		ArrayList<AlgorithmDescriptor> descriptors = new ArrayList<>();
		for (ICustomCalculationAlgorithmFactory alg : ALGORITHM_FACTORIES.values()) {
			descriptors.add(alg.getAlgorithmDescriptor());
		}
		return descriptors.toArray(new AlgorithmDescriptor[0]);
	}

	/**
	 * Returns the first unique match. It tries the single cached explicit dependency whose key
	 * equals the parameter key, with null matching null. Next it tries a single variable reference
	 * dependency, then a single property reference dependency. Zero or several matches in the
	 * ORMCache maps fall through and end in null, while two matching cached dependencies throw.
	 */
	public static Object getDependency(VariableInstance instance, AlgorithmParameter param) {

		// 1. Try from cached dependencies
		VariableInstance dependency = null;
		String key = param.getKey();		
		for (VariableInstanceExplicitDependency dep : instance.getCachedDependencies()) {
			if ((key == null && dep.getKey() == null) || (key != null && key.equals(dep.getKey()))) {
				if (dependency != null) {
					throw new IllegalArgumentException(String.format("Illegal number of dependencies '%s' key", key));
				}
				dependency = dep.getDependentOn();
			}
		}
		if (dependency != null) {
			return dependency;
		}

		// 2. Try from system dependency map
		Collection<Object> deps = ORMCache.getDependencies(instance, new VariableReferenceDependencyKey(key));
		if (deps != null && deps.size() == 1) {
			return deps.iterator().next();
		}

		// 3. Try property dependencies
		deps = ORMCache.getDependencies(instance, new PropertyReferenceDependencyKey(key));
		if (deps != null && deps.size() == 1) {
			return deps.iterator().next();
		} else {

			return null;
		}
	}

	/**
	 * Uses the same first step as getDependency, but its only fallback is the variable reference
	 * map. There ORMCache decides uniqueness, and property references are not consulted.
	 */
	public static VariableInstance getUniqueVariableInstanceDependency(VariableInstance instance,
			AlgorithmParameter param) {

		// 1. Try from cached dependencies
		VariableInstance dependency = null;
		String key = param.getKey();
		for (VariableInstanceExplicitDependency dep : instance.getCachedDependencies()) {
			if ((key == null && dep.getKey() == null) || (key != null && key.equals(dep.getKey()))) {
				if (dependency != null) {
					throw new IllegalArgumentException(String.format("Illegal number of dependencies '%s' key", key));
				}
				dependency = dep.getDependentOn();
			}
		}
		if (dependency != null) {
			return dependency;
		}

		// 2. Try from system dependency map
		return ORMCache.getUniqueVariableInstanceDependency(instance, new VariableReferenceDependencyKey(key));
	}

	public static VariableInstance[] getUniqueVariableInstanceDependencies(VariableInstance instance,
			AlgorithmParameter... params) {
		// Builds one variable reference key per parameter in the same order and leaves the lookup
		// to ORMCache. Cached explicit dependencies are not checked here.
		DependencyKey[] keys = new DependencyKey[params.length];
		for (int i = 0; i < params.length; i++) {
			keys[i] = new VariableReferenceDependencyKey(params[i].getKey());
		}
		return ORMCache.getUniqueVariableInstanceDependencies(instance, keys);
	}

}
