/*
 * Keeps a cache of model states for each variable instance, with one state per raster step counted
 * from the raster begin of the computation start, and turns parts of that cache into variable
 * values. Callers register stale ranges through addMissingInterval. A later calculate or
 * getModelValues first recomputes every pending range under the write lock, building each state
 * from the previous one, a prepared parameter and that step's dependency values. It then maps the
 * cached states to values under the read lock. Subclasses supply the parameter preparation, the
 * step function, the state collection and the default state-to-value mapping.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.characteristic.Characteristic2DDescriptor;
import de.selnenia.ewms.core.characteristic.Characteristic2DFunctions;
import de.selnenia.ewms.core.structure.PropertyDescriptor;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.custom.AlgorithmDescriptor;
import de.selnenia.ewms.core.variable.custom.AlgorithmParameter;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.custom.CustomAlgorithms;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.fx.core.log.Logger;

/**
 * This class is base for specific models which have model state at each
 * calculation time stamps of calculated variable
 *
 * @param <S>
 *            State value type
 * @param <P>
 *            Prepared parameters used for state calculation
 */
public abstract class StateModel<S,P> implements ICustomCalculationAlgorithm {

	private final Logger logger = Activator.getLoggerFactory().createLogger(StateModel.class.getName());
	/**
	 * One read-write lock guards both missingIntervals and STATES: extraction holds the read lock,
	 * while registering or recomputing ranges holds the write lock.
	 */
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();

	private final Raster raster;
	private final RasterizedValues rasterizedValues;
	/**
	 * Pending recomputation ranges for each model instance. An instance's entry is removed once
	 * all its ranges are computed, or as soon as one of them fails.
	 */
	private final Map<VariableInstance, TsIntervals> missingIntervals = new HashMap<>();

	private final AlgorithmDescriptor modelDescriptor;
	private final IDependencyManager dependencyManager;

	/**
	 * Cached states for each model instance; index i holds the state reached at the end of raster
	 * step i, counted from the raster begin of the computation start.
	 */
	private final Map<VariableInstance, IStateModelCollection<S>> STATES = new HashMap<>();

	public StateModel(RasterizedValues rasterizedValues, AlgorithmDescriptor modelDescriptor,
			IDependencyManager dependencyManager) {
		this.raster = rasterizedValues.getRaster();
		this.rasterizedValues = rasterizedValues;
		this.modelDescriptor = modelDescriptor;
		this.dependencyManager = dependencyManager;
	}

	public AlgorithmDescriptor getAlgorithmDescriptor() {
		return modelDescriptor;
	}

	public Raster getRaster() {
		return this.raster;
	}

	public RasterizedValues getRasterizedValues() {
		return this.rasterizedValues;
	}

	@SuppressWarnings("unchecked")
	public final <T> T getPropertyTypeValue(StructureObject object, PropertyDescriptor propertyDescriptor) {
		return (T) getPropertyTypeValue(object,
				propertyDescriptor.getPropertyGroupDescriptor().getKey(), propertyDescriptor.getKey());
	}

	@SuppressWarnings("unchecked")
	public final <T> T getPropertyTypeValue(StructureObject object, String groupKey, String propertyKey) {
		PropertyValue propertyValue = ORMCache.getPropertyValue(object, groupKey, propertyKey);
		if (propertyValue == null)
			return null;
		return (T) propertyValue.getTypeValue();
	}

	public final Characteristic2DFunctions getCharacteristic2DFunctions(VariableInstance instance,
			StructureObject structureObject,
			Characteristic2DDescriptor characteristic2DDescriptor) {
		return ORMCache.getCurvePoints(instance, structureObject, characteristic2DDescriptor);
	}

	/**
	 * Takes the write lock, so it waits for any running extraction or recomputation; the range is
	 * widened by the raster's begin and end functions before it is stored.
	 */
	public final void addMissingInterval(VariableInstance modelInstance, long fromTs, long toTs) {
		try {
			writeLock.lock();
			TsIntervals intervals = missingIntervals.get(modelInstance);
			if (intervals == null) {
				intervals = new TsIntervals();
				missingIntervals.put(modelInstance, intervals);
			}
			intervals.addInterval(raster.getRasterBegin(fromTs), raster.getRasterEnd(toTs));
		}
		finally {
			writeLock.unlock();
		}
	}

	/**
	 * Called once per computed range with the state just before fromTs, which is null when the
	 * range starts at the first step; its result is reused for every step of that range.
	 */
	protected abstract P prepareStateCalculation(S previousState,
												 VariableInstance modelVar,
												 Map<String, Object> dependencies,
												 long fromTs, long toTs) throws IllegalArgumentException;

	/**
	 * Called only when no collection exists yet for the instance, with the number of raster steps
	 * from the computation start to the end of the first range computed.
	 */
	protected abstract IStateModelCollection<S> createStateCollection(long size);

	/**
	 * Produces the state for the step ending at ts from the previous state, which is null at the
	 * first step, and from that step's dependency values keyed by instance.
	 */
	protected abstract S getNextState(VariableInstance modelVar,
									  P parameter,
									  S previousState,
									  long ts,
									  Map<String, Object> dependencies,
									  Map<VariableInstance, IVarValue> depInstanceValues);

	/**
	 * A null result makes calculate return NaN values instead of computing anything.
	 */
	protected abstract IModelStateValueMapping<S> getDefaultModelValuesExtractor();

	/**
	 * Runs with the write lock held. A state is appended when its index equals the cache size and
	 * replaced when the index is smaller. A larger index means earlier states were never computed,
	 * so the method stops with an exception.
	 */
	private final void calculateModelValues(VariableInstance modelInstance, long fromTs, long toTs) throws Exception {
		long beginTimestamp = raster.getRasterBegin(rasterizedValues.getComputationBounds().getValuesStartTs());

		IStateModelCollection<S> states = STATES.get(modelInstance);
		if (states == null) {
			states = createStateCollection((toTs - beginTimestamp) / raster.toMilli());
			STATES.put(modelInstance, states);
		}

		// Collect dependencies
		Map<String, Object> dependencies = new HashMap<>();
		// Parameters whose dependency resolves to null are left out, so subclasses see absent keys
		// rather than null values.
		for (AlgorithmParameter param : modelDescriptor.getParameters()) {
			Object dep = CustomAlgorithms.getDependency(modelInstance, param);
			if (dep != null)
				dependencies.put(param.getKey(), dep);
		}

		// Get all dependent instances values
		HashMap<VariableInstance, IVarValue[]> allDepInstanceValues = new HashMap<>();
		// Values are fetched once for the whole range, for dependent instances and for
		// VariableInstance parameters; an instance found both ways keeps one entry.
		for (VariableInstance dep : dependencyManager.getDependentOn(modelInstance)) {
			allDepInstanceValues.put(dep,
					rasterizedValues.getValues(dep, Instant.ofEpochMilli(fromTs), Instant.ofEpochMilli(toTs)).toArray());
		}
		for (Object dep : dependencies.values()) {
			if (dep instanceof VariableInstance) {
				VariableInstance depInstance = (VariableInstance) dep;
				allDepInstanceValues.put(depInstance, rasterizedValues
						.getValues(depInstance, Instant.ofEpochMilli(fromTs), Instant.ofEpochMilli(toTs)).toArray());
			}
		}

		// Reused across steps: each step overwrites every key with that step's value, so
		// getNextState should not keep a reference to the map.
		HashMap<VariableInstance, IVarValue> depInstanceValues = new HashMap<>(allDepInstanceValues.size() + 1);

		P parameter = null;
		for (long ts = fromTs, valueIndex = 0; ts < toTs; valueIndex++) {

			// Example: with a 60000 ms raster, beginTimestamp 0, fromTs 120000 and toTs 300000,
			// the loop runs stateIndex 2, 3 and 4 and reads states 1, 2 and 3 as previous states.
			int stateIndex = (int) ((ts - beginTimestamp) / raster.toMilli());
			S previousState = null;

			// Get previous state
			if (stateIndex > 0)
				previousState = states.get(stateIndex - 1);

			// Preparing static parameter for state calculation
			if (ts == fromTs)
				parameter = prepareStateCalculation(previousState, modelInstance, dependencies, fromTs, toTs);

			// The timestamp is advanced before getNextState, so each state carries the end of its
			// step: 180000, 240000 and 300000 in the example, the same timestamps
			// extractModelValues uses.
			ts += raster.toMilli();

			// Store all current values
			for (Map.Entry<VariableInstance, IVarValue[]> depEntry : allDepInstanceValues.entrySet()) {
				// valueIndex counts steps from fromTs, so the fetched arrays are read as one value
				// per raster step in order.
				depInstanceValues.put(depEntry.getKey(), depEntry.getValue()[(int) valueIndex]);
			}

			// Calculate new state
			S nextState = getNextState(modelInstance, parameter, previousState, ts, dependencies, depInstanceValues);

			// Add new state to cache collection
			if (stateIndex == states.size())
				states.add(nextState);
			else if (stateIndex < states.size())
				states.set(stateIndex, nextState);
			else
				throw new Exception("Missing Calculation Sates");
		}
	}

	/**
	 * Uses the subclass's default state-to-value mapping, or returns NaN values over the range
	 * when the subclass provides no mapping.
	 */
	@Override
	public final IVarValuesCollection calculate(VariableInstance modelInstance, long fromTs, long toTs)
			throws Exception {
		Raster valuesRaster = rasterizedValues.getRaster();

		IModelStateValueMapping<S> defaultModelValuesExtractor = getDefaultModelValuesExtractor();
		if (defaultModelValuesExtractor != null) {
			return getModelValues(modelInstance, defaultModelValuesExtractor, fromTs, toTs);
		}
		return IVarValuesCollection.createNaN(fromTs, toTs, valuesRaster);
	}

	/**
	 * A read lock cannot be upgraded, so the method drops it and tries the write lock without
	 * blocking; if another thread holds it, it sleeps 10 ms. After each round it retakes the read
	 * lock and rereads the map, because another thread may have handled the ranges meanwhile.
	 */
	private final IVarValuesCollection computeAndExtractModelValues(VariableInstance modelInstance,
			IModelStateValueMapping<S> modelStateValuesMapping,
			long fromTs, long toTs)
			throws Exception {
		try {
			readLock.lock();

			// Check if intervals are missing
			TsIntervals missingInstanceIntervals = missingIntervals.get(modelInstance);
			while (missingInstanceIntervals != null) {
				readLock.unlock();
				if (writeLock.tryLock()) {
					while (!missingInstanceIntervals.isEmpty()) {
						// Ranges are computed one at a time, and each one is removed only after
						// its computation succeeds.
						TsInterval interval = missingInstanceIntervals.getIntervals().iterator().next();
						try {
							calculateModelValues(modelInstance, interval.getFromTs(), interval.getToTs());
							missingInstanceIntervals.getIntervals().remove(interval);
						}
						catch (Exception exc) {
							// On failure every remaining range of the instance is discarded rather
							// than kept for a retry, and the exception goes on to the caller.
							logger.error(
									String.format("Error calculating %s for interval %s",
											modelInstance.getFullName(), interval.toString()),
									exc);
							// remove missing intervals
							missingIntervals.remove(modelInstance);
							writeLock.unlock();
							throw exc;
						}
					}
					// Clearing the entry ends the outer loop once the read lock is retaken and the
					// map is read again.
					missingIntervals.remove(modelInstance);
					writeLock.unlock();
				}
				else {
					try {
						Thread.sleep(10);
					}
					catch (InterruptedException e) {
						logger.error("Thread sleep error", e);
					}
				}
				readLock.lock();
				missingInstanceIntervals = missingIntervals.get(modelInstance);
			}
			return extractModelValues(modelInstance, modelStateValuesMapping, fromTs, toTs);
		}
		finally {
			try {
				// An error while releasing the read lock is logged, not thrown, so it does not
				// replace the method's result or exception.
				readLock.unlock();
			}
			catch (Exception exc) {
				logger.error(String.format("Error ocured during unlocking read-lock of state model %s",
						modelDescriptor), exc);
			}
		}
	}

	/**
	 * Example: beginTimestamp 0, a 60000 ms raster, fromTs 120000 and toTs 300000 give index 2 and
	 * size 3, so at least 5 cached states are needed, mapped at 180000, 240000 and 300000.
	 */
	private final IVarValuesCollection extractModelValues(VariableInstance modelInstance,
			IModelStateValueMapping<S> modelValuesExtractor,
			long fromTs,
			long toTs)
			throws Exception {

		IStateModelCollection<S> states = STATES.get(modelInstance);
		long beginTimestamp = raster.getRasterBegin(rasterizedValues.getComputationBounds().getValuesStartTs());

		// Integer division drops a partial raster step at the end of the range.
		int size = (int) ((toTs - fromTs) / raster.toMilli());
		int index = (int) ((fromTs - beginTimestamp) / raster.toMilli());

		if (states == null || states.size() < index + size)
			throw new Exception(String.format("States for %s not initialized", modelInstance.getFullName()));

		try (IVarValuesCollection values = new IVarValuesCollection()) {
			for (int i = 0; i < size; i++) {
				S state = states.get(index + i);
				IVarValue value = modelValuesExtractor.extract(state, fromTs + (i + 1) * raster.toMilli());
				values.add(value);
			}
			return values;
		}
	}

	/**
	 * Lets callers use a mapping other than the default; pending ranges are recomputed first,
	 * exactly as for calculate.
	 */
	public final IVarValuesCollection getModelValues(VariableInstance modelInstance,
			IModelStateValueMapping<S> modelStateValueMapping, long fromTs, long toTs) throws Exception {
		return computeAndExtractModelValues(modelInstance, modelStateValueMapping, fromTs, toTs);
	}
}
