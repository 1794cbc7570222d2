/*
 * Keeps the values of all variable instances on one raster for one view, over a moving time window
 * held in ComputationBounds. PLC values come from the archive at init or are pushed in later. They
 * are cut into raster slots, optionally validated, and stored in the var values cache. Each change
 * queues instance intervals on the computation stack, and the background worker drains its layers
 * to compute calculated, link and custom instances into the same cache. Readers take values
 * straight from the cache, or through the Sync variants, which poll until the stack has no missing
 * intervals for their range. The stack's read/write lock guards bounds, listeners and cache
 * rebuilds, and last-value listeners receive the final slot value of each instance after loads,
 * pushes and computation runs.
 */
package de.selnenia.ewms.server.rasterizedvalues;

import de.selnenia.ewms.core.rawvalues.RawValuesViewDescriptor;
import de.selnenia.ewms.core.rawvalues.RawValuesViewFutureTimeRange;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.IFutureTimeRange;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Aggregator;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValueValidator;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.Plausibility;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.worker.AbstractWorker;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.calculated.FormulaEvaluator;
import de.selnenia.ewms.server.custom.CustomAlgorithms;
import de.selnenia.ewms.server.model.IComputationBounds;
import de.selnenia.ewms.server.model.ICustomCalculationAlgorithm;
import de.selnenia.ewms.server.model.ILastValuesChangedListener;
import de.selnenia.ewms.server.model.VariableInstanceValuesValidator;
import de.selnenia.ewms.server.statistics.RasterizedValuesStatisticsInstance;
import de.selnenia.ewms.server.statistics.Statistics;
import de.selnenia.ewms.server.storage.ArchiveStorage;
import de.selnenia.ewms.server.storage.TimeRangeMetadata;
import de.selnenia.ewms.server.supplement.SupplementStorage;
import de.selnenia.ui.thread.NamedThreadFactory;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.eclipse.fx.core.log.Logger;

import lombok.SneakyThrows;

public class RasterizedValues {
	private static Logger logger = Activator.getLoggerFactory().createLogger(RasterizedValues.class.getName());
	/**
	 * Never below one, so each pool below gets at least one thread even if the runtime reports
	 * zero processors.
	 */
	private static final int CORES_COUNT = Math.max(Runtime.getRuntime().availableProcessors(), 1);
	/**
	 * Static pool shared by every view; the array form of getValues uses it to read many instances
	 * in parallel.
	 */
	private static final ExecutorService LOAD_DATA_EXECUTOR = Executors.newFixedThreadPool(Math.max(CORES_COUNT, 1),
			new NamedThreadFactory("load-data-thread-"));
	/**
	 * About 70% of the cores, floor one: with 8 cores (int)5.6 gives 5 threads. loadPLCValues runs
	 * its per-instance archive loads and its listener notification on this pool.
	 */
	private static final ExecutorService PUSH_PLC_VALUES_EXECUTOR = Executors.newFixedThreadPool(Math.max((int)(CORES_COUNT * 0.7), 1),
			new NamedThreadFactory("push-pls-values-thread-"));
	/**
	 * Computation pools are chosen per view type by getExecutorService; 80% of 8 cores gives 6
	 * threads.
	 */
	private static final ExecutorService REALTIME_VIEW_EXECUTOR = Executors.newFixedThreadPool(Math.max((int)(CORES_COUNT * 0.8), 1),
			new NamedThreadFactory("realtime-view-computation-thread-"));
	private static final ExecutorService GLOBAL_VIEW_EXECUTOR = Executors.newFixedThreadPool(Math.max((int)(CORES_COUNT * 0.8), 1),
			new NamedThreadFactory("global-view-computation-thread-"));
	/**
	 * Half the cores, floor one; it also serves any view type without its own pool.
	 */
	private static final ExecutorService CUSTOM_VIEW_EXECUTOR = Executors.newFixedThreadPool(Math.max(1, (int)(CORES_COUNT * 0.5)),
			new NamedThreadFactory("custom-view-computation-thread-"));

	/**
	 * Per-view pool used by the public pushPLCValues to notify last-value listeners without making
	 * the pushing caller wait.
	 */
	private final ExecutorService notifyListenersExecutor;

	/**
	 * Inclusive start and end of the window this view holds values for. AtomicLong lets readers
	 * see the current edges without taking the stack lock, and moving an edge also queues or drops
	 * work on the outer view's computation stack and cache.
	 */
	public class ComputationBounds implements IComputationBounds {
		private final AtomicLong valuesStartTs; //include
		private final AtomicLong valuesEndTs; //include

		public ComputationBounds(long valuesStartTs, long valuesEndTs) {
			super();
			this.valuesStartTs = new AtomicLong(valuesStartTs);
			this.valuesEndTs = new AtomicLong(valuesEndTs);
		}

		@Override
		public long getValuesStartTs() {
			return valuesStartTs.get();
		}

		@Override
		public long getValuesEndTs() {
			return valuesEndTs.get();
		}

		/**
		 * Moving the start forward only narrows the window, because the outer moveValuesStartTs
		 * has already trimmed the cache. Moving it back queues the newly uncovered range [new,
		 * old] for computation. If the new start reaches the end, the end is pulled to it so the
		 * window becomes empty instead of inverted: with [1000, 5000] moved to 6000, both edges
		 * end up at 6000.
		 */
		public void moveValuesStartTs(long newValuesStartTs) {
			if (valuesStartTs.get() < newValuesStartTs) {
				valuesStartTs.set(newValuesStartTs);
			} else
				if (newValuesStartTs < valuesStartTs.get()) {
					computationStack.addToComputationStack(newValuesStartTs, valuesStartTs.get(), this);
					valuesStartTs.set(newValuesStartTs);
				}
			if (newValuesStartTs >= valuesEndTs.get()) {
				this.valuesEndTs.set(valuesStartTs.get());
			}
		}

		/**
		 * An equal end does nothing. A later end asks the stack to extend its range so the new
		 * slots get computed. An earlier end removes cached values from the new end on. The stored
		 * end is changed only after that stack or cache work.
		 */
		public void setValuesEndTs(long newValuesEndTs) {
			long oldEndTs = valuesEndTs.get();
			if (newValuesEndTs == oldEndTs) {
				return;
			}else if (newValuesEndTs > oldEndTs) {
				computationStack.expandComputationStackRange(newValuesEndTs, this);
			} else {
				varValuesCache.clearCacheFromTimestamp(newValuesEndTs);
				logger.infof("Raster: %s. Reduce EndTs to %s",
						raster, LocalDateTime.ofInstant(Instant.ofEpochMilli(newValuesEndTs), ZoneId.systemDefault()));
			}
			valuesEndTs.set(newValuesEndTs);
		}

		@Override
		public String toString() {
			return String.format("[%s - %s]",
					Instant.ofEpochMilli(valuesStartTs.get()),
					Instant.ofEpochMilli(valuesEndTs.get()));
		}
	}

	/**
	 * Null until init finds a time range in the archive or the first pushPLCValues with
	 * updateValuesBounds creates it. markValuesInvalid, moveValuesStartTs and clearCache
	 * dereference it directly, so they rely on it being set.
	 */
	private ComputationBounds valuesBounds;

	/**
	 * Raster end of the newest PLC value seen so far. getFuture derives the window end from it,
	 * and getCurrentValuesSync reads the slot that ends here.
	 */
	private Long plcNow;
	/**
	 * Read from the database at construction for views without an index, and replaced by
	 * setFutureTimeRange. When enabled it pushes the window end beyond plcNow.
	 */
	private IFutureTimeRange futureTimeRange;

	/**
	 * Set by init; shutdown dereferences it, so init has to run first.
	 */
	private AbstractWorker computationWorker;
	private final ComputationStack computationStack;
	private final IVarValuesCache varValuesCache;
	private final FormulaEvaluator formulaEvaluator;

	private final Raster raster;
	private final RawValuesViewType type;
	private final Integer index;
	private final ArchiveStorage archiveStorage;
	/**
	 * Volatile because the worker thread writes it while other threads read it through getState.
	 */
	private volatile RasterizedValuesState state = RasterizedValuesState.New;
	private volatile double stateProgress = 0.0;
	/**
	 * Lazily computed sizes for getDescriptor. Every write-lock acquisition resets both to null,
	 * so they are recomputed after the next change.
	 */
	private Long ramCacheSize = null;
	private Long hddArchivSize = null;
	/**
	 * The invalidation listeners are called synchronously from pushPLCValues. Last-value listeners
	 * receive a map of final values on a pool thread.
	 */
	private final Set<IVarValuesInvalidatedListener> varValuesInvalidatedListeners = new HashSet<>();
	private final Collection<ILastValuesChangedListener> lastValuesChangedListener = new LinkedList<>();

	@SuppressWarnings("resource")
	public RasterizedValues(RawValuesViewType type, Integer index, Raster raster, ArchiveStorage archStorage) {
		super();
		this.type = type;
		this.index = index;
		this.raster = raster;
		this.archiveStorage = archStorage;
		if (index == null) {
			EntityManager em = Server.getEntityManagerFactory().createEntityManager();
			try {
				em.getTransaction().begin();
				this.futureTimeRange = em.find(RawValuesViewFutureTimeRange.class, type);
			} finally {
				// Nothing was changed, so rolling back just ends the transaction before the entity
				// manager is closed.
				em.getTransaction().rollback(); 
				em.close();
			}
		}
		this.varValuesCache = Server.getVarValuesCacheFactory().create(raster);
		this.computationStack = new ComputationStack(this);
		this.formulaEvaluator = new FormulaEvaluator(this);
		this.notifyListenersExecutor = Executors.newCachedThreadPool(new NamedThreadFactory(String.format("[%s] notify-lastvalueschanged-listeners-", type.name())));
	}

	/**
	 * Runs under the write lock so no reader sees a half-built window. It opens and compacts the
	 * archive. When the archive metadata has both a begin and an end, plcNow becomes the raster
	 * end of the newest archive time, the window runs from the raster begin of the oldest time to
	 * getFuture(plcNow), and every instance is loaded or queued for that range. The worker is
	 * created even when the archive is empty. The state returns to Idle and the lock is released
	 * even if opening fails.
	 */
	public void init() {
		long ts = System.nanoTime();
		writeLock();
		try {
			state = RasterizedValuesState.Initialization;
			boolean archiveStorageOpened = archiveStorage.open();
			if (!archiveStorageOpened) {
				throw new IllegalStateException("Could not initialize archive storage");
			}
			archiveStorage.compressDb();
			TimeRangeMetadata metadata = archiveStorage.getMetadata();
			if ((metadata.getTimeRangeBegin() != null) && (metadata.getTimeRangeEnd() != null)) {
				plcNow = raster.getRasterEnd(metadata.getTimeRangeEnd());
				long fromTs = raster.getRasterBegin(metadata.getTimeRangeBegin());
				long toTs = getFuture(plcNow);
				// by init: valuesBounds == null 
				valuesBounds = new ComputationBounds(fromTs, toTs);
				// valuesBounds has to exist before this call, because loadPLCValues passes it to
				// every layer it queues.
				loadPLCValues(ORMCache.getVariableInstances(), fromTs, toTs);
			}
			computationWorker = new ValuesComputationWorker(raster);
		} finally {
			state = RasterizedValuesState.Idle;
			writeUnlock();
			// The elapsed nanoTime is divided by 1_000_000 to log milliseconds. The view name gets
			// " - index" appended only when an index is set.
			logger.info(String.format("Initialization of %s done in %d ms",
					getType() + ((getIndex() != null) ? (" - " + getIndex()) : ""), (System.nanoTime() - ts) / 1_000_000));
		}

	}

	/**
	 * The worker is asked to stop without waiting for it, and the archive is closed right after.
	 */
	public void shutdown() {
		getComputationWorker().stopAsync();
		getArchiveStorage().close();
	}

	/**
	 * Drops all pending work and every cached value, then queues the whole current window again so
	 * everything is recomputed. The cumulative values cache of the formula evaluator is emptied as
	 * well. Clearing the stack before the cache and requeueing after it all happen under one write
	 * lock, so no computation runs in between.
	 */
	public void clearCache() {
		writeLock();
		try {
			computationStack.clearComputationStack();
			varValuesCache.clearCache();
			computationStack.addToComputationStack(valuesBounds.getValuesStartTs(), valuesBounds.getValuesEndTs(), valuesBounds);
			formulaEvaluator.getCumulativeValuesCache().clearCache();
		} finally {
			writeUnlock();
		}
	}

	public AbstractWorker getComputationWorker() {
		return computationWorker;
	}

	public ComputationStack getComputationStack() {
		return computationStack;
	}

	public RawValuesViewType getType() {
		return type;
	}

	public Integer getIndex() {
		return index;
	}

	public Raster getRaster() {
		return raster;
	}

	public RasterizedValuesState getState() {
		return state;
	}

	public double getStateProgress() {
		return stateProgress;
	}

	/**
	 * The window edges are read without the lock. The RAM and directory sizes are computed once
	 * under the read lock and reused until the next write lock resets them.
	 */
	public RawValuesViewDescriptor getDescriptor() {
		RawValuesViewDescriptor descriptor = new RawValuesViewDescriptor();
		descriptor.setId(getIndex());
		descriptor.setType(getType());
		descriptor.setName(getArchiveStorage().getName()!=null?getArchiveStorage().getName().toJson():null);
		descriptor.setRaster(getRaster());
		if (valuesBounds != null) {
			descriptor.setTimeRangeBegin(Instant.ofEpochMilli(valuesBounds.getValuesStartTs()));
			descriptor.setTimeRangeEnd(Instant.ofEpochMilli(valuesBounds.getValuesEndTs()));
		}
		readLock();
		try {
			if (ramCacheSize == null) {
				ramCacheSize = varValuesCache.getRAMSize();
			}
			descriptor.setRamSize(ramCacheSize);
			if (hddArchivSize == null) {
				hddArchivSize = FileUtils.sizeOfDirectory(new File(getArchiveStorage().getDbPath()));
			}
			descriptor.setHddSize(hddArchivSize);
		} finally {
			readUnlock();
		}
		return descriptor;
	}

	public ArchiveStorage getArchiveStorage() {
		return archiveStorage;
	}

	/**
	 * Queues the range for the whole stack, not for a single instance, and takes the write lock to
	 * do so.
	 */
	public void markValuesInvalidSync(long fromTs, long toTs) {
		writeLock();
		try {
			computationStack.addToComputationStack(fromTs, toTs, valuesBounds);
		} finally {
			writeUnlock();
		}
	}
	/**
	 * Queues the whole current window for one instance. Unlike markValuesInvalidSync, it takes no
	 * view lock here.
	 */
	public void markValuesInvalid(VariableInstance instance) {
		computationStack.addToComputationLayer(instance, valuesBounds.getValuesStartTs(), valuesBounds.getValuesEndTs(), valuesBounds);
	}

	/**
	 * The range is clipped to the window, then snapped to raster edges. With a window of [1000,
	 * 9000], fromTs 500 and toTs null, the range becomes [1000, 9000] before snapping. A range
	 * that ends up empty or inverted queues nothing.
	 */
	public void markValuesInvalid(VariableInstance instance, long fromTs, Long toTs) {
		fromTs = Math.max(valuesBounds.getValuesStartTs(), fromTs);
		fromTs = raster.getRasterBegin(fromTs);

		toTs = (toTs!=null)?Math.min(valuesBounds.getValuesEndTs(), toTs):valuesBounds.getValuesEndTs();
		toTs = raster.getRasterEnd(toTs);

		if (fromTs < toTs) {
			computationStack.addToComputationLayer(instance, fromTs, toTs, valuesBounds);
		}
	}

	/**
	 * A view without values yet has no window, so there is no range to load.
	 */
	public void loadPLCValues(Collection<VariableInstance> instances) {
		// a view without values yet has no bounds and nothing to load, as in updateComputationStack
		if (valuesBounds == null) {
			return;
		}
		loadPLCValues(instances, valuesBounds.getValuesStartTs(), valuesBounds.getValuesEndTs());
	}

	/**
	 * For each PLC instance the load end is clipped to the raster end of its structure object's
	 * removal time. With toTs 10000 and a removal end of 6000, loading stops at 6000, and a
	 * removal at or before fromTs skips the load. Loads run in parallel on the PLC pool and push
	 * their slots into the cache. An empty archive result is skipped unless the instance has a
	 * supplement strategy, since supplement values can still fill NaN slots. Every instance is
	 * queued over the full range whether or not it was loaded, so dependent values get recomputed.
	 */
	private void loadPLCValues(Collection<VariableInstance> instances, long fromTs, long toTs) {
		// The map exists only when last-value listeners are registered; the private pushPLCValues
		// fills it from several pool threads.
		Map<VariableInstance, IVarValue> lastChangedValues = (!lastValuesChangedListener.isEmpty()) ? new HashMap<>() : null;
		Collection<Future<?>> futures = new LinkedList<>();
		var executorService = PUSH_PLC_VALUES_EXECUTOR;
		for (VariableInstance instance: instances) {
			if (instance.getType() == VariableInstanceType.PLC) {
				StructureObject structureObject = instance.getStructureObject();
				Instant objectRemoved = structureObject.getRemoved();
				long loadToTs = objectRemoved!=null?Math.min(toTs, raster.getRasterEnd(objectRemoved.toEpochMilli())):toTs;
				if (fromTs < loadToTs) {
					futures.add(executorService.submit(() -> {
						ArrayList<ArchiveValue> archiveValues = archiveStorage.loadValues(instance, fromTs, loadToTs);
						if (!archiveValues.isEmpty() || instance.getSupplementValueStrategy()!=null) {
							pushPLCValues(instance, archiveValues, fromTs, loadToTs, lastChangedValues);
						}
					}));
				}
				// PLC instances are queued with the extra true argument, and non-PLC instances
				// without it, both here and in pushPLCValues.
				computationStack.addToComputationLayer(instance, fromTs, toTs, valuesBounds, true);
			} else {
				computationStack.addToComputationLayer(instance, fromTs, toTs, valuesBounds);
			}
		}
		// Waits for every load. A failed load is only logged, so the other instances still get
		// loaded and the method returns normally.
		futures.forEach(f -> { try{ f.get(); } catch (Exception e) { logger.error("Error pushing PLC Values", e);} });
		if (lastChangedValues != null) {
			if (!lastValuesChangedListener.isEmpty()) {
				executorService.submit(() -> {
					lastValuesChangedListener.parallelStream().forEach(listener -> {
					    try {
					    	listener.valuesChanged(lastChangedValues);
					    } catch (Exception exc) {
							logger.error("Error publisching last values changes", exc);
					    }
					});
				});
			}
		}
	}

	/**
	 * Works in two passes. The first pass adjusts the window and queues the span of each instance.
	 * The second pass converts and caches values for those spans only, so the clipping uses the
	 * adjusted window. With updateValuesBounds, the first push with values creates the window and
	 * queues it whole. archiveValuesRange trims data older than plcNow minus that range, and newer
	 * values move plcNow and the window end forward. Without updateValuesBounds the window has to
	 * exist already. Instances with empty lists are skipped in both passes.
	 */
	public void pushPLCValues(Map<VariableInstance, ArrayList<ArchiveValue>> instanceValues
			, Long archiveValuesRange
			, boolean updateValuesBounds) {
		if (instanceValues.isEmpty()) {
			return;
		}
		Map<VariableInstance, TsInterval> intervals = new HashMap<>();
		for (Map.Entry<VariableInstance, ArrayList<ArchiveValue>> entry : instanceValues.entrySet()) {
			VariableInstance instance = entry.getKey();
			ArrayList<ArchiveValue> values = entry.getValue();
			if (values.isEmpty()) {
				continue;
			}
			// The list is read as time-ordered: the first element gives the span start and the
			// last element gives its end.
			long firstPlcTs = raster.getRasterBegin(values.get(0).getStartTimestamp());
			long lastPlcTs = raster.getRasterEnd(values.get(values.size()-1).getEndTimestamp());

			if (updateValuesBounds) {
				if (valuesBounds == null) {
					setPlcNow(lastPlcTs);
					valuesBounds = new ComputationBounds(firstPlcTs, getFuture(lastPlcTs));
					computationStack.addToComputationStack(valuesBounds.getValuesStartTs(), valuesBounds.getValuesEndTs(), valuesBounds);
				}

				// Example: plcNow 100000, range 30000, window start 50000. Since 70000 is greater
				// than 50000, the start moves to the raster begin of 70000, and the span start of
				// this instance is raised to match.
				if ((archiveValuesRange != null)
						&& plcNow - archiveValuesRange > valuesBounds.getValuesStartTs()) {
					long newStartTs = raster.getRasterBegin(plcNow - archiveValuesRange);
					moveValuesStartTs(newStartTs);
					firstPlcTs = Math.max(firstPlcTs, newStartTs);
				}

				// Only values newer than plcNow move it and the window end. Pushing older values
				// leaves the end unchanged.
				if (lastPlcTs > plcNow) {
					setPlcNow(lastPlcTs);
					long valuesEndTs = getFuture(lastPlcTs);
					valuesBounds.setValuesEndTs(valuesEndTs);
				}
			} else {
				if (valuesBounds == null) throw new IllegalArgumentException("ValuesBounds is NULL. Set updateValuesBounds to TRUE.");
			}

			long changesStartTs = Math.max(firstPlcTs, valuesBounds.getValuesStartTs());
			long changesEndTs = Math.min(lastPlcTs, valuesBounds.getValuesEndTs());

			// An instance whose span lies entirely outside the window gets no interval, so the
			// second pass skips it as well.
			if (changesEndTs <= changesStartTs) {
				continue;
			}

			computationStack.addToComputationLayer(instance, changesStartTs, changesEndTs, valuesBounds, true);
			// The getter returns the listener set itself and holds the read lock only while
			// returning it, so the iteration here runs without that lock.
			for (IVarValuesInvalidatedListener invalidationListener: getOnVarValuesInvalidatedListeners()) {
				invalidationListener.valuesInvalidated(this, instance, changesStartTs, changesEndTs);
			}
			intervals.put(instance, new TsInterval(changesStartTs, changesEndTs));

		}

		Map<VariableInstance, IVarValue> lastChangedValues = !lastValuesChangedListener.isEmpty() ? new HashMap<>() : null;
		for (Map.Entry<VariableInstance, ArrayList<ArchiveValue>> entry : instanceValues.entrySet()) {
			VariableInstance instance = entry.getKey();
			ArrayList<ArchiveValue> archiveValues = entry.getValue();
			if (archiveValues.isEmpty()) {
				continue;
			}

			TsInterval interval = intervals.get(instance);
			if (interval == null) {
				continue;
			}
			long fromTs = interval.getFromTs();
			long toTs = interval.getToTs();

			pushPLCValues(instance, archiveValues, fromTs, toTs, lastChangedValues);
		}

		   // The pushing caller does not wait for the notification; each listener's exception is
		   // logged separately, so one listener's failure does not stop the others.
		   if (lastChangedValues != null) {
		       if (!lastValuesChangedListener.isEmpty()) {
		    	   notifyListenersExecutor.execute(() -> {
		    		   lastValuesChangedListener.parallelStream().forEach(listener -> {
		    			   try {
		    				   listener.valuesChanged(lastChangedValues);
		    			   } catch (Exception exc) {
		    				   logger.error("Error publishing last values changes", exc);
		    			   }
		    		   });
		    	   });
		       }
		   }
	}

	/**
	 * Converts archive values into raster slots over [fromTs, toTs] using the instance's result
	 * aggregation. The raw slots are always stored under "#PLC key". When the instance has a
	 * supplement strategy or result bounds, a copy is also stored under the default key, validated
	 * if a validator applies. Timings go to the statistics counters, with slot counts computed as
	 * range divided by raster millis.
	 */
	@SneakyThrows
	@SuppressWarnings("resource")
	private void pushPLCValues(VariableInstance instance, ArrayList<ArchiveValue> archiveValues, long fromTs, long toTs, Map<VariableInstance, IVarValue> lastChangedValues) {

		Aggregation aggr = instance.getVariable().getResultAggregation();
		List<SupplementValue> supplementValues = null;

		long startTs = System.nanoTime();
		if (instance.getSupplementValueStrategy() != null) {
			long ts = System.nanoTime();
			supplementValues = loadSupplementValues(instance, aggr, fromTs, toTs);
			Statistics.SUPPLEMENT.increment(System.nanoTime() - ts, (toTs - fromTs) / raster.toMilli());
		}

		IVarValueValidator validator = createValidator(instance, supplementValues, aggr, fromTs, toTs);
		long ts = System.nanoTime();
		IVarValuesCollection result = null;

		@SuppressWarnings("resource")
		IVarValuesCollection rawResult = StoredValuesConverter.convertStoredNoParameterValues(archiveValues, fromTs, toTs, raster, aggr, false, null);
		// When neither a supplement strategy nor result bounds are set, result stays null and only
		// the "#PLC key" slots are written. getValues reads exactly that key for such instances.
		if ((instance.getSupplementValueStrategy() != null) || (instance.getResultValuesBounds() != null)) {
			if (validator != null) {
				// The validator is applied by collecting the raw slots into a collection built
				// with it.
				try (IVarValuesCollection valCollection = new IVarValuesCollection(validator)) {
					valCollection.addAll(rawResult);
					result	= valCollection;
				}
			} else {
				result = rawResult;
			}
		}
		Statistics.ARCHIVE.increment(System.nanoTime() - ts, rawResult.size());

		ts = System.nanoTime();

		varValuesCache.push(instance, "#PLC key", rawResult);
		if (result != null) {
			varValuesCache.push(instance, result);
		}

		Statistics.RAM_CACHE_WRITE.increment(System.nanoTime() - ts, (toTs - fromTs) / getRaster().toMilli());
		Statistics.TOTAL.increment(System.nanoTime() - startTs, (toTs - fromTs) / getRaster().toMilli());

		// Only a push that reaches the current window end supplies a last value. Access is
		// synchronized because loadPLCValues calls this from several pool threads that share one
		// map.
		if ((lastChangedValues != null) && (toTs == getComputationBounds().getValuesEndTs())) {
			synchronized (lastChangedValues) {
				if (result != null) {
					lastChangedValues.put(instance, result.getLast().copy());
				} else {
					lastChangedValues.put(instance, rawResult.getLast().copy());
				}
			}
		}

		RasterizedValuesStatisticsInstance.INSTANCE.addNanos(instance, System.nanoTime() - startTs);

	}

	/**
	 * Rebuilds the stack after a model change. A snapshot of the missing intervals is taken, the
	 * stack is cleared, and every interval is re-added except those of removed instances.
	 * Instances whose dependency tree changed are queued over the whole window, which happens only
	 * when a window exists. Removed instances lose their cached and cumulative values, and changed
	 * ones lose their cumulative values, so formulas start over.
	 */
	public void updateComputationStack(Set<VariableInstance> removedInstances,
			Set<VariableInstance> changedDepTreeInstances) {
		Map<VariableInstance, TsIntervals> missingIntervals = computationStack.getAllMissingIntervals();
		IComputationBounds bounds = getComputationBounds();
		computationStack.clearComputationStack();
		for (Map.Entry<VariableInstance, TsIntervals> entry: missingIntervals.entrySet()) {
			VariableInstance instance = entry.getKey();
			if (removedInstances.contains(instance)) {
				continue;
			}
			for (TsInterval interval: entry.getValue().getIntervals()) {
				computationStack.addToComputationLayer(instance, interval.getFromTs(), interval.getToTs(), bounds);
			}
		}

		if (bounds != null) {
			for (VariableInstance changedInstance : changedDepTreeInstances) {
				computationStack.addToComputationLayer(changedInstance,
						bounds.getValuesStartTs(), bounds.getValuesEndTs(), bounds);
			}
		}

		for (VariableInstance instance: removedInstances) {
			varValuesCache.clearCacheForInstance(instance);
			formulaEvaluator.getCumulativeValuesCache().clearCacheForInstance(instance);
		}

		for (VariableInstance instance: changedDepTreeInstances) {
			formulaEvaluator.getCumulativeValuesCache().clearCacheForInstance(instance);
		}

	}

	/**
	 * The cache is trimmed before the bounds move. Moving the start back queues the uncovered
	 * range for computation.
	 */
	public void moveValuesStartTs(long valuesStartTs) {
		varValuesCache.clearCacheToTimestamp(valuesStartTs);
		valuesBounds.moveValuesStartTs(valuesStartTs);
	}

	public Long getPlcNow() {
		return plcNow;
	}

	protected void setPlcNow(long plcNow) {
		this.plcNow = plcNow;
	}

	/**
	 * Window end: the raster end of the future range's end when one is set and enabled, otherwise
	 * the raster end of plcNow itself.
	 */
	protected long getFuture(long plcNow) {
		if (futureTimeRange!=null && futureTimeRange.isEnabled()) {
			long endTs = futureTimeRange.getEndTimestamp(plcNow);
			return raster.getRasterEnd(endTs);
		}
		return raster.getRasterEnd(plcNow);
	}

	public IFutureTimeRange getFutureTimeRange() {
		readLock();
		try {
			return futureTimeRange;
		} finally {
			readUnlock();
		}
	}

	/**
	 * Changing the range recomputes the window end at once, under the write lock. A later end
	 * queues the new slots, and an earlier end trims the cache. Nothing changes before plcNow and
	 * the window exist.
	 */
	public void setFutureTimeRange(IFutureTimeRange futureTimeRange) {
		writeLock();
		try {
			this.futureTimeRange = futureTimeRange;
			if ((getComputationBounds() != null) && (getPlcNow() != null)) {
				long newEndTs = getFuture(getPlcNow());
				getComputationBounds().setValuesEndTs(newEndTs);
			}
		} finally {
			writeUnlock();
		}
	}

	public ComputationBounds getComputationBounds() {
		return valuesBounds;
	}

	/**
	 * Returns null while no window exists.
	 */
	public TimeRange getComputationTimeRange() {
		readLock();
		try {
			ComputationBounds bounds = getComputationBounds();
			if (bounds == null) {
				return null;
			}
			return new TimeRange(
					Instant.ofEpochMilli(getComputationBounds().getValuesStartTs()),
					Instant.ofEpochMilli(getComputationBounds().getValuesEndTs()));
		} finally {
			readUnlock();
		}
	}

	@SneakyThrows
	public IVarValuesCollection getValues(VariableInstance instance, Instant utcFrom, Instant utcTo) {
	    if (instance.getVariable() == null) {
	    	throw new IllegalStateException(String.format("Variable Instance (%d) has no assigned Variable and probalby not initialized!", instance.getId()));
	    }

	    String cacheKey = "#default key";
	    if (instance.getType() == VariableInstanceType.PLC) {
	    	if ( (instance.getSupplementValueStrategy() == null)
	         && (instance.getResultValuesBounds() == null)) {
	     		cacheKey = "#PLC key";
	    	}
	    }

		long fromTs = raster.getRasterBegin(utcFrom.toEpochMilli());
		long toTs = raster.getRasterEnd(utcTo.toEpochMilli());

		// Without cached archive metadata or a begin time, the whole request is answered with NaN.
		TimeRangeMetadata metadata = archiveStorage.getCachedMetadata();
		if ((metadata != null) && (metadata.getTimeRangeBegin() != null)) {

			long ramRequestFrom = Math.max(fromTs, raster.getRasterBegin(metadata.getTimeRangeBegin().longValue()));
			long ramRequestTo = Math.min(toTs, raster.getRasterEnd(varValuesCache.getLastValueTs()));

			if (ramRequestTo <= ramRequestFrom ) {
				return IVarValuesCollection.createNaN(fromTs, toTs, raster);
			}
			if ((ramRequestFrom == fromTs) && (ramRequestTo == toTs)) {
				return varValuesCache.get(instance, cacheKey, fromTs, toTs);
			}

			int size = (int)((toTs - fromTs) / raster.toMilli());

			try (IVarValuesCollection result = new IVarValuesCollection()) {

				Iterator<IVarValue> cacheValuesIterator = null;
				if (ramRequestFrom < ramRequestTo) {
					cacheValuesIterator = varValuesCache.get(instance, cacheKey, ramRequestFrom, ramRequestTo).iterator();
				}

	            // Example with step 10, request [0, 40] and cache part [10, 30]: size is 4, and
	            // the slot ends are 10, 20, 30, 40. 10 is not after 10, so it is NaN; 20 and 30
	            // come from the cache iterator in order; 40 is NaN.
	            for (int i = 0; i < size; i++) {
	            	long ts = fromTs + raster.toMilli() * (i + 1);
	            	if ((ts > ramRequestFrom) && (ts <= ramRequestTo)) {
	            		result.add(cacheValuesIterator.next());
	            	}else {
	            		result.add(VarValue.nan(ts));
	            	}
	            }
	            return result;
			}
		}

		return IVarValuesCollection.createNaN(fromTs, toTs, raster);
	}

	/**
	 * Returns the values of the instance converted to the given measuring unit.
	 */
	@SneakyThrows
	public IVarValuesCollection getValues(VariableInstance instance, MeasuringUnit measuringUnit, Instant utcFrom, Instant utcTo) {
		MeasuringUnit instanceMU = instance.getVariable().getMeasuringUnit();
		IVarValuesCollection values = getValues(instance, utcFrom, utcTo);
		if (instanceMU.equals(measuringUnit)) {
			return values;
		}
		// Non-finite values such as NaN pass through unchanged, and finite ones are converted from
		// the instance's unit into the requested unit.
		try (IVarValuesCollection muValues = new IVarValuesCollection()) {
			for (IVarValue iVal: values) {
				if (Double.isFinite(iVal.getValue())) {
					muValues.add( iVal.copy(measuringUnit.convert(iVal.getValue(), instanceMU)) );
				} else {
					muValues.add( iVal );
				}
			}
			return muValues;
		}

	}

	/**
	 * Convenient when we need synchronized a lot of instances 
	 * @param instances Target instances
	 * @param from Start timestamp
	 * @param to End timestamp
	 * @return Values per instance
	 */
	public IVarValuesCollection[] getValues(VariableInstance[] instances, Instant from, Instant to) {
		// A null entry in instances leaves a null at the same position in the result. Futures are
		// awaited in array order, and the first failing read is logged and ends the wait with an
		// unchecked exception.
		IVarValuesCollection[] result = new IVarValuesCollection[instances.length];
		@SuppressWarnings("unchecked")
		Future<?>[] futures = new Future[instances.length];
		for (int i=0; i< instances.length; i++) {
			if (instances[i] == null) {
				continue;
			}
			final int index = i;
			futures[index] = LOAD_DATA_EXECUTOR.submit(() -> {
				result[index] = getValues(instances[index], from, to);
			});
		}
		for (int i=0; i< instances.length; i++) {
			if (futures[i] != null) {
				try {
					futures[i].get();
				} catch(Exception e) {
					logger.error("Error reading data in Multithread mode", e);
					throw new NullPointerException("Error reading data in Multithread mode");
				}
			}
		}
		return result;
	}

	public IVarValuesCollection getValues(VariableInstance instance, Instant utcFrom, Instant utcTo,
			ComplexRaster raster) {
		IVarValuesCollection internalRasterValues;
		internalRasterValues = getValues(instance, utcFrom, utcTo);
		// Aggregates into the coarser complex raster with the variable's result aggregation only
		// when the complex raster's base raster differs from this view's raster.
		if (raster != null && raster.getRaster() != this.raster) {
			// aggregate
			return IVarValuesCollection.create(Aggregator.aggregate(internalRasterValues.toArray(), this.raster, raster,
					instance.getVariable().getResultAggregation()));
		} else {
			// no aggregation
			return internalRasterValues;
		}
	}

	/**
	 * Calls forced compute values (getValues) for VariableInstance.
	 * If necessary firstly wait end of computation (getValues).
	 * @param instance Target instance
	 * @param utcFrom Start timestamp
	 * @param utcTo End timestamp
	 * @return Archived or computed values
	 * @throws InterruptedException
	 */
	public IVarValuesCollection getValuesSync(VariableInstance instance, Instant utcFrom, Instant utcTo) throws InterruptedException {
		return getValuesSync(new VariableInstance[] {instance}, utcFrom, utcTo)[0];
	}

	/**
	 * Holds the stack read lock. For each instance, it waits until the instance's layer has no
	 * missing interval that intersects the request, then reads under the layer's read lock. The
	 * worker writes a layer under its write lock, so the values read cannot be replaced mid-read.
	 * A null layer counts as not ready. Between polls the stack read lock is released for 10 ms so
	 * that writers and the worker can make progress.
	 */
	public IVarValuesCollection[] getValuesSync(VariableInstance[] instances, Instant utcFrom, Instant utcTo) throws InterruptedException {

		readLock();
		try {
			IVarValuesCollection[] instancesValues = new IVarValuesCollection[instances.length];
			for (int i=0; i < instances.length; i++) {
				VariableInstance instance = instances[i];

				ComputationLayer layer = null;
				try {
					while (true) {
						layer = computationStack.getComutationLayer(instance);
						if (layer != null) {
							layer.readLock();
							TsIntervals intervals = layer.getMissingIntervals(instance);
							if ((intervals == null) || (!intervals.hasIntersections(utcFrom.toEpochMilli(), utcTo.toEpochMilli())) ) {
								instancesValues[i] = getValues(instance, utcFrom, utcTo);
								break;
							}
							layer.readUnlock();
							layer = null;
						}
						readUnlock();
						try {
							Thread.sleep(10);
						} finally {
							readLock();
						}
					}
				} finally {
					if (layer != null) {
						layer.readUnlock();
					}
				}
			}

			return instancesValues;
		} finally {
			readUnlock();
		}

	}

	public IVarValuesCollection getValuesSync(VariableInstance instance, Instant utcFrom, Instant utcTo,
			ComplexRaster raster) throws InterruptedException {
		return getValuesSync(instance, utcFrom, utcTo, raster, instance.getVariable().getResultAggregation());
	}

	public IVarValuesCollection getValuesSync(VariableInstance instance, Instant utcFrom, Instant utcTo,
			ComplexRaster complexRaster, Aggregation aggregation) throws InterruptedException {
		// Waits for computed values on this view's raster first, then aggregates when the complex
		// raster differs. The aggregation argument, if not null, overrides the variable's own.
		IVarValuesCollection internalRasterValues = getValuesSync(instance, utcFrom, utcTo);
		if (complexRaster != null && complexRaster.getRaster() != raster) {
			// aggregate
			return IVarValuesCollection.create(Aggregator.aggregate(
					internalRasterValues.toArray(),
					raster, complexRaster,
					(aggregation != null) ? aggregation : instance.getVariable().getResultAggregation()));
		} else {
			// no aggregation
			return internalRasterValues;
		}
	}

	/**
	 * Convenient when we need synchronized a lot of instances 
	 * @param instances Target instances
	 * @return Last actual values
	 * @throws InterruptedException
	 */
	public IVarValuesCollection[] getCurrentValuesSync(VariableInstance[] instances) throws InterruptedException {
		readLock();
		try {
			long to = getPlcNow();
			long from = to - raster.toMilli();
			Instant utcFrom = Instant.ofEpochMilli(from);
			Instant utcTo = Instant.ofEpochMilli(to);
			IVarValuesCollection[] instancesValues = new IVarValuesCollection[instances.length];
			for (int i=0; i < instances.length; i++) {
				VariableInstance instance = instances[i];
				ComputationLayer layer = null;
				try {
					while (true) {
						layer = computationStack.getComutationLayer(instance);
						if (layer != null) {
							layer.readLock();
							TsIntervals intervals = layer.getMissingIntervals(instance);
							if ((intervals == null) || (!intervals.hasIntersections(utcFrom.toEpochMilli(), utcTo.toEpochMilli())) ) {
								instancesValues[i] = getValues(instance, utcFrom, utcTo);
								break;
							}
							layer.readUnlock();
							layer = null;
						}
						readUnlock();
						try {
							Thread.sleep(10);
						} finally {
							readLock();
						}
					}
				} finally {
					if (layer != null) {
						layer.readUnlock();
					}
				}
			}
			return instancesValues;
		} finally {
			readUnlock();
		}
	}

	/**
	 * Uses the archive's cached end instead of plcNow and does not wait for pending computation.
	 */
	public IVarValue getLastValue(VariableInstance instance) {
		long to = archiveStorage.getCachedMetadata().getTimeRangeEnd();
		long from = to - raster.toMilli();
		IVarValuesCollection lastValues = getValues(instance, Instant.ofEpochMilli(from), Instant.ofEpochMilli(to));
		return lastValues.getFirst();
	}

	public IVarValue getCurrentValueSync(VariableInstance instance) throws InterruptedException {
		return getCurrentValueSync(new VariableInstance[] {instance})[0];
	}

	public IVarValue[] getCurrentValueSync(VariableInstance[] instances) throws InterruptedException {
		IVarValuesCollection[] values = getCurrentValuesSync(instances);
		IVarValue[] lastValues = new IVarValue[instances.length];
		for (int i=0; i < instances.length; i++) {
			lastValues[i] = values[i].getFirst();
		}
		return lastValues;
	}

	/**
	 * Returns the last valid (non-NaN) value of the instance no older than the given age.
	 * @param instance target VariableInstance
	 * @param maxAge maximum age of oldest value (in milliseconds)
	 * @return if there are valid values, the newest one will be returned. Else - a NaN value
	 */
	public IVarValue getLastValidValue(VariableInstance instance, long maxAge) {

		long rangeMillis = raster.toMilli() * 24 * 30;

		TimeRangeMetadata metadata = archiveStorage.getCachedMetadata();
		long startTo = metadata.getTimeRangeEnd();
		long minTo = Math.max(startTo - maxAge, metadata.getTimeRangeBegin());
		long to = startTo;
		long from = Math.max(minTo, to - rangeMillis);
		while (to > minTo) {
			IVarValuesCollection lastValues = getValues(instance, Instant.ofEpochMilli(from), Instant.ofEpochMilli(to));
			IVarValue candidate = null;
			for (IVarValue val: lastValues) {
				if (val.isValid()) {
					candidate = val;
				}
			}
			if (candidate != null) {
				return candidate;
			}
			if (from <= metadata.getTimeRangeBegin()) {
				return new VarValue(
						from + raster.toMilli(),
						Double.NaN,
						-1,
						Plausibility.Missing,
						ValueSource.NaN);
			}
			to = from;
			from = Math.max(minTo, to - rangeMillis);
		}

		return new VarValue(
				startTo,
				Double.NaN,
				-1,
				Plausibility.Missing,
				ValueSource.NaN);
	}

	/**
	 * The range starts one step before the raster end of plcNow minus maxAge, but not before the
	 * window start, and the method waits for computation through getValuesSync. Each collection
	 * has to be non-empty: without a valid value, the result is NaN at the end of the last slot.
	 */
	public IVarValue[] getLastValidValueSync(VariableInstance[] instances, long maxAge) throws InterruptedException {
		long to = getPlcNow();
		long from = Math.max(getComputationBounds().getValuesStartTs(),
				raster.getRasterEnd( to - maxAge ) - raster.toMilli());
		IVarValuesCollection[] values = getValuesSync(instances, Instant.ofEpochMilli(from), Instant.ofEpochMilli(to));
		IVarValue[] result = new IVarValue[instances.length];
		for (int i=0; i<instances.length; i++) {
			IVarValuesCollection iValues = values[i];
			IVarValue candidate = null;
			IVarValue lastValue = null;
			for (IVarValue val: iValues) {
				if (val.isValid()) {
					candidate = val;
				}
				lastValue = val; 
			}
			if (candidate != null) {
				result[i] = candidate;
			} else {
				result[i] = VarValue.nan(lastValue.getEndTimestamp());
			}
		}
		return result;
	}

	/**
	 * Loads the supplement values of the slot that contains ts and returns the last one, or null
	 * when there are none.
	 */
	public SupplementValue getSupplementValue(VariableInstance instance, Instant ts, Integer selector) {
		long to = raster.getRasterEnd(ts.toEpochMilli());
		long from = to - raster.toMilli();
		ArrayList<SupplementValue> supplementValues = SupplementStorage.getInstance().loadValues(instance, selector, from, to);
		if (supplementValues.size() == 0) {
			return null;
		}
		return supplementValues.get(supplementValues.size()-1);
	}

	/**
	 * Only instances with Unrasterized supplement values are accepted. The slot read is the one
	 * ending at the archive's cached end.
	 */
	public SupplementValue getLastSupplementValue(VariableInstance instance, Integer selector) {
		if (instance.getSupplementValueStrategy() != SupplementValueStrategy.Unrasterized) {
			throw new IllegalArgumentException(String.format("Instance %s not of unrasterized type", instance.getFullName()));
		}
		long to = archiveStorage.getCachedMetadata().getTimeRangeEnd();
		long from = to - raster.toMilli();
		ArrayList<SupplementValue> supplementValues = SupplementStorage.getInstance().loadValues(instance, selector, from, to);
		if (supplementValues.size() == 0) {
			return null;
		}
		return supplementValues.get(supplementValues.size()-1);
	}

	/**
	 * Waits until the instance's layer has no missing intervals at all, not just near the newest
	 * slot, and checks every 500 ms. Unlike getValuesSync, it keeps the stack read lock across its
	 * sleeps.
	 */
	public SupplementValue getLastSupplementValueSync(VariableInstance instance, Integer selector) throws InterruptedException {
		ComputationLayer layer = null; 
		try {
			computationStack.readLock();
			while (true) {
				layer = computationStack.getComutationLayer(instance);
				if (layer != null) {
					layer.readLock();
					TsIntervals intervals = layer.getMissingIntervals(instance);
					if ((intervals == null) || (intervals.isEmpty()) ) {
						return getLastSupplementValue(instance, selector);
					}
					layer.readUnlock();
					layer = null;
				}
				Thread.sleep(500);
			}
		} finally {
			if (layer != null) {
				layer.readUnlock();
			}
			computationStack.readUnlock();
		}
	}

	/**
	 * For each instance accepted by the filter, it collects gaps between valid slots. ts tracks
	 * the end of the last valid slot, and a valid slot's begin is its raster end minus one step.
	 * With step 10, aligned request [0, 50] and valid slots ending at 20 and 30, the gaps are [0,
	 * 10] and [30, 50]. Only instances with gaps appear in the map.
	 */
	public Map<VariableInstance, TsIntervals> getInvalidValuesIntervals(
			Instant from,
			Instant to,
			Function<VariableInstance, Boolean> filter) {
		Map<VariableInstance, TsIntervals> invalidValuesIntervals = new HashMap<>();
		readLock();
		try {
			for (VariableInstance instance: Collections.unmodifiableCollection(ORMCache.getVariableInstances())) {
				if (filter.apply(instance).booleanValue()) {
					long ts = raster.getRasterBegin(from.toEpochMilli());
					TsIntervals intervals = new TsIntervals();
					IVarValuesCollection values = getValues(instance, from, to);
					for (IVarValue val: values) {
						if (val.isValid()) {
							long valBegin = raster.getRasterEnd(val.getEndTimestamp()) - raster.toMilli();
							if (ts < valBegin) {
								TsInterval interval = new TsInterval(raster.getRasterBegin(ts), valBegin);
								intervals.getIntervals().add(interval);
							}
							ts = val.getEndTimestamp();
						}
					}
					if (ts < raster.getRasterEnd(to.toEpochMilli())) {
						intervals.getIntervals().add(new TsInterval(raster.getRasterBegin(ts), raster.getRasterEnd(to.toEpochMilli())));
					}
					if (!intervals.isEmpty()) {
						invalidValuesIntervals.put(instance, intervals);
					}
				}
			}
			return invalidValuesIntervals;
		} finally {
			readUnlock();
		}
	}


	/**
	 * All view locking delegates to the stack's lock, so view operations and the worker exclude
	 * each other through it.
	 */
	public void readLock() {
		computationStack.readLock();
	}

	public void readUnlock() {
		computationStack.readUnlock();
	}

	public void writeLock() {
		computationStack.writeLock();
		// cached sizes are recomputed on the next descriptor request
		hddArchivSize = null;
		ramCacheSize = null;
	}

	public void writeUnlock() {
		computationStack.writeUnlock();
	}

	/**
	 * The size caches are reset only when the lock was actually taken.
	 */
	public boolean tryWriteLock() {
		boolean result = computationStack.tryWriteLock();
		if (result) {
			hddArchivSize = null;
			ramCacheSize = null;
		}
		return result;
	}

	/**
	 * Loads supplement values for the range. A Rasterized list whose newest value ends at or
	 * before fromTs is emptied, since nothing in it falls inside the range. For Last or LastValid
	 * aggregation on a Rasterized, non-None instance whose range starts after the window start,
	 * the code looks for the first value that does not end before fromTs. If that value starts
	 * exactly at fromTs, the valid cached value of the previous slot is added as a supplement
	 * value covering [fromTs - step, fromTs]. It goes at the front, or replaces the last value
	 * that ended before fromTs.
	 */
	private List<SupplementValue> loadSupplementValues(VariableInstance instance, Aggregation aggr, long fromTs, long toTs) {
		List<SupplementValue> supplementValues = SupplementStorage.getInstance().loadValues(instance, fromTs, toTs);
		if (instance.getSupplementValueStrategy() == SupplementValueStrategy.Rasterized
				&& (!supplementValues.isEmpty()) && supplementValues.get(supplementValues.size()-1).getEndTimestamp() <= fromTs) {
			supplementValues.clear();
		}
		if (supplementValues != null &&
				(aggr == Aggregation.Last || aggr == Aggregation.LastValid) &&
						!supplementValues.isEmpty() &&
						instance.getSupplementValueStrategy() == SupplementValueStrategy.Rasterized &&
						instance.getType() != VariableInstanceType.None && fromTs > getComputationBounds().getValuesStartTs()) {
			// Add перед значение для корректной обработки slice
			int insertIndex = -1;
			int svSize = supplementValues.size();
			while ((insertIndex + 1 < svSize) && (supplementValues.get(insertIndex + 1).getEndTimestamp() < fromTs)) {
				insertIndex ++;
			}
			if ((insertIndex + 1 < svSize) && (supplementValues.get(insertIndex + 1).getStartTimestamp() == fromTs)) {
				// берем значение перед кумулятивным для корректной обработки slice
				Instant firstValueFromTs = Instant.ofEpochMilli(fromTs - raster.toMilli());
				Instant firstValueToTs = Instant.ofEpochMilli(fromTs);
				IVarValue preValue = getValues(instance, firstValueFromTs, firstValueToTs).getFirst();
				if (preValue.isValid()) {
					SupplementValue sv = new SupplementValue(firstValueFromTs.toEpochMilli(),
							firstValueToTs.toEpochMilli(), preValue.getValue(), -1, -1);
					if (insertIndex == -1) {
						supplementValues.add(0, sv);
					} else {
						supplementValues.set(insertIndex, sv);
					}
				}
			}
		}
		return supplementValues;
	}

	/**
	 * Checked in this order: non-empty supplement values use the supplement validator, result
	 * bounds use the instance validator, and otherwise there is no validator.
	 */
	private IVarValueValidator createValidator(VariableInstance instance, List<SupplementValue> supplementValues, Aggregation aggr, long fromTs, long toTs) {
		IVarValueValidator validator;
		if (supplementValues != null && !supplementValues.isEmpty()) {
			validator = new SupplementValuesHackValidator(instance, supplementValues, fromTs, toTs, getRaster(), instance.getSupplementValueStrategy(), aggr);
		} else if (instance.getResultValuesBounds() != null) {
			validator = new VariableInstanceValuesValidator(instance);
		} else {
			validator = null;
		}
		return validator;
	}

	@SneakyThrows
	private IVarValuesCollection getVisibleRasterizedValues(VariableInstance instance, long fromTs, long toTs) throws Exception {
		IVarValuesCollection result;
		StructureObject object = instance.getStructureObject();
		Long removedTs = object.getRemoved() != null ?
				Long.valueOf(raster.getRasterEnd(object.getRemoved().toEpochMilli())) : null;

		if (removedTs == null || removedTs > fromTs) {
			if (removedTs!=null && removedTs < toTs) {
				long ts = fromTs;
				try (IVarValuesCollection values = new IVarValuesCollection()) {
					IVarValuesCollection intervalValues = getRasterizedValues(instance, ts, removedTs);
					if (intervalValues==null) {
						return null;
					}
					values.addAll(intervalValues);
					ts = removedTs;
					while (ts < toTs) {
						ts += raster.toMilli();
						values.add(VarValue.nan(ts));
					}
					result = values;
				}
			} else {
				result = getRasterizedValues(instance, fromTs, toTs);
			}
		} else {
			result = IVarValuesCollection.createNaN(fromTs, toTs, raster);
		}
		long ts = System.nanoTime();
		if (result != null) {
			varValuesCache.push(instance, result);
		} else {
			varValuesCache.resetValues(instance, toTs);
		}
		Statistics.RAM_CACHE_WRITE.increment(System.nanoTime() - ts, (toTs - fromTs) / getRaster().toMilli());
		return result;
	}

	@SneakyThrows
	private IVarValuesCollection getRasterizedValues(VariableInstance instance, long fromTs, long toTs) throws Exception {
		long ts = System.nanoTime(); // TODO support multy layer/thread total amount
		long startTs = ts;
		IVarValuesCollection result;
		if (raster.compareTo(Raster.Hour) <= 0) {
			Aggregation aggr = instance.getVariable().getResultAggregation();
			result = null;
			List<SupplementValue> supplementValues = null;

			if (instance.getSupplementValueStrategy() != null) {
				ts = System.nanoTime();
				supplementValues = loadSupplementValues(instance, aggr, fromTs, toTs);
				Statistics.SUPPLEMENT.increment(System.nanoTime() - ts, (toTs - fromTs) / raster.toMilli());
			}
			IVarValueValidator validator = createValidator(instance, supplementValues, aggr, fromTs, toTs);

			if (instance.getType() == VariableInstanceType.PLC) {
				result = varValuesCache.get(instance, "#PLC key", fromTs, toTs);
				if ((instance.getSupplementValueStrategy() == null)
						&& (instance.getResultValuesBounds() == null)) {
					// no validation needed
					return result;
				} else {
					if (validator != null) {
						try (IVarValuesCollection valCollection = new IVarValuesCollection(validator)) {
							valCollection.addAll(result);
							result	= valCollection;
						}
					}
				}
			} else
				if (instance.getType() == VariableInstanceType.Calculated) {
					try {
						ts = System.nanoTime();

						result = formulaEvaluator.evaluate(instance, fromTs, toTs, validator);

						Statistics.CALCULATED.increment(System.nanoTime() - ts, (toTs - fromTs) / getRaster().toMilli());
					} catch (Exception exc) {
						logger.error(String.format("Error computing calculated variable %s / %s with formula = '%s'. Unexpected exception occurred.",
								ORMCache.getVariableName(instance.getVariable()), instance.getStructureObject(),
								instance.getResultCalculationFormula()),
								exc);
					}
				} else
					if (instance.getType() == VariableInstanceType.Link ) {

						if (instance.getLink() != null) {

							ts = System.nanoTime();
							result = varValuesCache.get(instance.getLink(), fromTs, toTs);
							Statistics.RAM_CACHE_READ.increment(System.nanoTime() - ts, result.size());
						} else {
							logger.error(String.format("%s link instance defines no link reference",
									instance.getFullName()));
						}
					} else
						if (instance.getType() == VariableInstanceType.Custom ) {
							ICustomCalculationAlgorithm algorithm = CustomAlgorithms.getAlgorithm(instance.getResultCustomAlgorithmId(), this);
							if (algorithm == null) {
								logger.info(
										String.format("Trying to Compute Data for Custom Variable: %s / %s with anknown algorithm id %s",
										ORMCache.getVariableName(instance.getVariable()), instance.getStructureObject(),
										instance.getCustomAlgorithmId()));
							} else {
								try {

									ts = System.nanoTime();
									result = algorithm.calculate(instance, fromTs, toTs);
									Statistics.CUSTOM.increment(System.nanoTime() - ts, result.size());


								} catch (Exception exc) {
									logger.error(
										String.format("Error caculating custom variable %s / %s:",
										ORMCache.getVariableName(instance.getVariable()), instance.getStructureObject()),
										exc);
								}
							}
						} else {
							result = null;
					}
			// When nothing was produced but the instance has a supplement strategy, NaN slots are
			// created. If supplement values or a validator exist, the slots pass through the
			// validator so it can fill them. With step 10 and range [0, 30], the slots are stamped
			// 10, 20 and 30.
			if (result == null && supplementValues != null) {
				ts = System.nanoTime();
				if (validator == null && supplementValues.isEmpty()) {
					result = IVarValuesCollection.createNaN(fromTs, toTs, raster);
				} else {
					try {
						result = new IVarValuesCollection(validator);
						long supplTs = fromTs + raster.toMilli();
						while (supplTs <= toTs) {
							result.add(VarValue.nan(supplTs));
							supplTs += raster.toMilli();
						}
					} finally {
						result.close();
					}
				}
				Statistics.SUPPLEMENT.increment(System.nanoTime() - ts, 0);
			}
		} else {
			throw new IllegalArgumentException("Maximal computing raster is Raster.Hour");
		}
		Statistics.TOTAL.increment(System.nanoTime() - startTs, (toTs - fromTs) / getRaster().toMilli());
		return result;
	}

	/**
	 * Replaces each element in place with its validated value. A null array is ignored, but the
	 * validator has to be non-null.
	 */
	public static void validateResult(IVarValue[] values, IVarValueValidator validator) {
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			// validate by VariableInstance
			values[i] = validator.validate(values[i]);
		}
	}

	public void addOnVarValuesInvalidatedListener(IVarValuesInvalidatedListener listener) {
		writeLock();
		try {
			varValuesInvalidatedListeners.add(listener);
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Collection<IVarValuesInvalidatedListener> getOnVarValuesInvalidatedListeners() {
		readLock();
		try {
			return varValuesInvalidatedListeners;
		} finally {
			readUnlock();
		}
	}

	public void removeOnVarValuesInvalidatedListener(IVarValuesInvalidatedListener listener) {
		writeLock();
		try {
			varValuesInvalidatedListeners.remove(listener);
		} finally {
			writeUnlock();
		}
	}

	public void addOnLastValuesChangesListener(ILastValuesChangedListener listener) {
		writeLock();
		try {
			this.lastValuesChangedListener.add(listener);
		} finally {
			writeUnlock();
		}
	}

	public void removeOnLastValuesChangedListener(ILastValuesChangedListener listener) {
		writeLock();
		try {
			this.lastValuesChangedListener.remove(listener);
		} finally {
			writeUnlock();
		}
	}

	/**
	 * The CustomView name includes the archive's cached time range. Types not listed get null.
	 */
	private String getComputationWorkerName() {
		switch (type) {
		case RealtimeView:
			return String.format("Realtime view computation worker [%s]", raster.name());
		case GlobalView:
			return String.format("Global view computation worker [%s]", raster.name());
		case CustomView:
			TimeRangeMetadata metadata = archiveStorage.getCachedMetadata();
			return String.format("Raw Values View computation worker [%s] (%s - %s)", raster.name(),
					Instant.ofEpochMilli(metadata.getTimeRangeBegin()), Instant.ofEpochMilli(metadata.getTimeRangeEnd()));
		default:
			return null;
		}
	}

	/**
	 * Types without their own pool share the custom-view pool.
	 */
	private ExecutorService getExecutorService() {
		switch (getType()) {
		case RealtimeView:
			return REALTIME_VIEW_EXECUTOR;
		case GlobalView:
			return GLOBAL_VIEW_EXECUTOR;
		case CustomView:
			return CUSTOM_VIEW_EXECUTOR;
		default:
			return CUSTOM_VIEW_EXECUTOR;
		}
	}

	public void destroy() {
		varValuesCache.destroy();
	}


	/**
	 * Background worker of this view. canDoWork lets it run only while the stack holds work, and
	 * each task computes every layer that has intervals, in stack order.
	 */
	private class ValuesComputationWorker extends AbstractWorker {

		private final Logger logger = Activator.getLoggerFactory().createLogger(ValuesComputationWorker.class.getName());

		public ValuesComputationWorker(Raster raster) {
			super("de.selnenia.ewms.server.computationworker." + getType().name() + ((index != null) ? ("." + index) : ""),
					getComputationWorkerName(),
					1000, false);
		}

		@Override
		protected boolean doStart() {
			return true;
		}

		@Override
		protected void doStop() {
		}

		@Override
		protected boolean canDoWork() {
			return !getComputationStack().isEmpty();
		}

		@Override
		protected Callable<Void> createWorkTask() {
			return new Callable<Void>() {

				// Shared by all instance tasks of one run and turned into the view's
				// stateProgress.
				private volatile int progress = 0;

				private void updateProgress(double progress) {
					stateProgress = progress;
				}

				// Holds the layer's write lock for the whole layer, so Sync readers of its
				// instances wait. Each instance is looked up again by id so the current model
				// object is used. Its missing intervals are clipped to the current window and
				// computed into the cache in parallel. The layer is cleared only if every instance
				// succeeded. Otherwise each failure is logged, one is rethrown, and the layer
				// keeps its missing intervals.
				private void computeLayer(ComputationLayer layer,
						Map<VariableInstance, IVarValue> lastChangedValues,
						int intervalsCount,
						ExecutorService executorService) throws Exception {
					layer.writeLock();
					try {
						Collection<Future<?>> futures = new LinkedList<>();
						Map<VariableInstance, Exception> exceptions = Collections.synchronizedMap(new LinkedHashMap<>());
						for (Map.Entry<VariableInstance, TsIntervals> entry: layer.getAllMissingIntervals()) {
							VariableInstance instance = ORMCache.getVariableInstance(entry.getKey().getId());
							TsIntervals missingData = entry.getValue();
							futures.add(executorService.submit(() -> {
								long getInstanceValuesDurationTs = System.nanoTime();
								try {
									for (TsInterval interval: missingData.getIntervals()) {
										long fromTs = Math.max(interval.getFromTs(), getComputationBounds().getValuesStartTs());
										long toTs = Math.min(interval.getToTs(), getComputationBounds().getValuesEndTs());
										if (toTs <= fromTs) {
											continue;
										}
										IVarValuesCollection values = getVisibleRasterizedValues(instance, fromTs, toTs);
										if (lastChangedValues != null) {
											// The unclipped interval end is compared, so only work
											// that reaches the window end supplies a last value; a
											// null result is reported as NaN at that end.
											if (interval.getToTs() == getComputationBounds().getValuesEndTs()) {
												synchronized (lastChangedValues) {
													if (values != null) {
														lastChangedValues.put(instance, values.getLast().copy());
													} else {
														lastChangedValues.put(instance, VarValue.nan(interval.getToTs()));
													}
												}
											}
										}
									}
								} catch (Exception exc) {
									exceptions.put(instance, exc);
								}
								RasterizedValuesStatisticsInstance.INSTANCE.addNanos(
										instance, System.nanoTime() - getInstanceValuesDurationTs);
								// Dividing by intervalsCount + 1 keeps intermediate progress below
								// 1.0 until the run sets it to 1.0 itself.
								updateProgress((double)progress++ / (intervalsCount+1));
							}));
						}
						for (Future<?> future: futures) {
							future.get();
						}

						if (exceptions.isEmpty()) {
							layer.clear();
						} else {
							exceptions.entrySet().forEach(e -> {
								logger.error(String.format("Error while computing values for %s",
										e.getKey().getFullName()), e.getValue());
							});
							throw exceptions.values().stream().findAny().get();
						}
					} finally {
						layer.writeUnlock();
					}
				}

				// Holds the stack read lock for the whole run, so pushes and window changes made
				// under the write lock wait until it finishes. The state shows InProgress unless
				// initialization is still running, and it returns to Idle even after an error. An
				// error stops the remaining layers, is reported through error and ends the task.
				@Override
				public Void call() throws Exception {

					Map<VariableInstance, IVarValue> lastChangedValues = (!lastValuesChangedListener.isEmpty())
							? new HashMap<>() : null;

					long ts = System.nanoTime();
					computationStack.readLock();
					final ExecutorService executorService = getExecutorService();
					if (state != RasterizedValuesState.Initialization) {
						state = RasterizedValuesState.InProgress;
					}
					progress = 0;
					int intervalsCount = 0;
					try {
						Collection<ComputationLayer> layers = computationStack.getComputationLayers();
						List<ComputationLayer> computationLayers = new LinkedList<>();
						for (ComputationLayer layer: layers) {
							if (layer.intervals() > 0) {
								intervalsCount += layer.intervals();
								computationLayers.add(layer);
							}
						}
						if (!computationLayers.isEmpty()) {
							updateProgress(0);
							for (ComputationLayer layer:  computationLayers) {
								computeLayer(layer, lastChangedValues, intervalsCount, executorService);
							}
							updateProgress(1.0);
						}
					} catch (Exception exc) {
						logger.error(String.format("Common error while values computation"), exc);
						error(exc.getMessage(), 1);
						return null;
					} finally {
						state = RasterizedValuesState.Idle;
						computationStack.readUnlock();
					}

					long computationDurationMilli = (System.nanoTime() - ts)/1_000_000;
					// Example: with a 2000 ms step the warning fires above 1000 ms, and with a
					// 60000 ms step it fires above 5000 ms.
					if (computationDurationMilli > raster.toMilli() / 2
							|| computationDurationMilli > 5_000) {
						// log if over 50% of raster duration or over 5 seconds
						logger.warning(String.format(
								"Computation for %d intervals of [%s] raster done in %.3f sek.",
								intervalsCount, raster, computationDurationMilli/1000.));
					}

					// Listeners are notified after the lock is released, on the view's computation
					// pool, so the worker does not wait for them.
					if ((lastChangedValues != null) && !lastValuesChangedListener.isEmpty()) {
						executorService.submit(() -> {
							lastValuesChangedListener.parallelStream().forEach(listener -> {
							    try {
							    	listener.valuesChanged(lastChangedValues);
							    } catch (Exception exc) {
									logger.error("Error publisching last values changes", exc);
							    }
							});
						});
					}

					return null;
				}

			};
		}

	}

}
