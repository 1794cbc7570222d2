/*
 * Takes new PLC measurement values per variable instance from the measurement pool, pushes them
 * into the rasterized in-memory values under their write lock, and queues them in a buffer that a
 * background persister thread writes to archive storage every writeRaster milliseconds. The worker
 * cycle runs canDoWork to fetch a batch and then the work task to push and buffer it, while the
 * persister thread swaps the buffered lists out and writes them in one transaction. Each storage
 * write also keeps the stored time range metadata up to date and, when a retention range is set,
 * deletes and compresses old clusters. The synchronizeWithRAWDB methods re-read raw measurements
 * for invalid intervals, aggregate them to the raster, and push and write them directly. doStop
 * stops the thread and writes whatever is still buffered.
 */
package de.selnenia.ewms.server.valueswriter;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.IStoredVarValue;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.worker.AbstractWorker;
import de.selnenia.ewms.core.worker.WorkerState;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.randomaccess.RADbTransaction;
import de.selnenia.ewms.server.model.IValuesWriter;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.rasterizedvalues.StoredValuesConverter;
import de.selnenia.ewms.server.storage.ArchiveStorage;
import de.selnenia.ewms.server.storage.MeasurementsStorage;
import de.selnenia.ewms.server.storage.TimeRangeMetadata;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.validation.constraints.NotNull;

import org.eclipse.fx.core.log.Logger;

public abstract class AbstractValuesWriter extends AbstractWorker implements IValuesWriter {
	private static Logger logger = Activator.getLoggerFactory().createLogger(AbstractValuesWriter.class.getName());

	protected final Raster raster;
	protected final RasterizedValues rasterizedValues;
	protected final ArchiveStorage storage;
	/**
	 * Retention width in milliseconds; when null, neither write trims old clusters nor does
	 * synchronizeWithRAWDB clamp its start.
	 */
	private final Long archiveValuesTsRange;

	/**
	 * Batch fetched by canDoWork and consumed by the work task; null or empty means a new batch is
	 * fetched on the next check.
	 */
	private Map<VariableInstance, ArrayList<ArchiveValue>> newPLCValues;
	/**
	 * Guarded by its own monitor and shared by the work task, the persister thread and doStop; the
	 * merge in the work task assumes each list is in time order.
	 */
	private final Map<VariableInstance, ArrayList<ArchiveValue>> writeBuffer = new HashMap<>();
	private final Thread writeThread;
	private final long writeRaster;

	public AbstractValuesWriter(String workerId, String workerName, @NotNull ArchiveStorage storage,
			@NotNull RasterizedValues rasterizedValues, Long archiveValuesTsRange) {
		super(workerId, workerName, 10000L, false);
		this.raster = rasterizedValues.getRaster();
		this.rasterizedValues = rasterizedValues;
		this.storage = storage;
		this.archiveValuesTsRange = archiveValuesTsRange;
		// Realtime view raster times 32, clamped between the 10-second and 1-minute rasters: a
		// 1-second raster gives 32 seconds, a 5-second raster gives 160 seconds and is capped to
		// one minute, and a very fine raster is raised to 10 seconds.
		writeRaster = Math.max(Raster.Second_10.toMilli(),
				Math.min(Server.getConfig().getRealtimeViewRaster().toMilli() * 32L, Raster.Minute_1.toMilli()));
		// Started by the constructor and runs until interrupted; doStop relies on the interrupt to
		// end it.
		writeThread = new Thread(() -> {
			while (!Thread.interrupted()) {
				// The lists are moved out of the buffer rather than copied, and the buffer is
				// cleared, so storage is written outside the lock while the work task starts fresh
				// lists.
				final Map<VariableInstance, ArrayList<ArchiveValue>> toWrite = new HashMap<>();
				synchronized (writeBuffer) {
					if (!writeBuffer.isEmpty()) {
						for (Map.Entry<VariableInstance, ArrayList<ArchiveValue>> entry : writeBuffer.entrySet()) {
							final ArrayList<ArchiveValue> values = entry.getValue();
							if (!values.isEmpty()) {
								toWrite.put(entry.getKey(), values);
							}
						}
						writeBuffer.clear();
					}
				}
				// The buffer has already been cleared at this point, so a batch drained while the
				// worker is not Running is not written.
				if (getState() == WorkerState.Running && !toWrite.isEmpty()) {
					writeArchiveValues(toWrite, true);
				}
				try {
					Thread.sleep(writeRaster);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, String.format("%s persister thread", workerName));
		writeThread.start();
	}

	/**
	 * Saves every instance's values in one transaction while tracking the earliest start and
	 * latest end, updates the metadata bounds, commits, then removes old clusters and compresses.
	 * It returns that span even when the write fails; an empty map returns a span whose start is
	 * Long.MAX_VALUE and whose end is Long.MIN_VALUE.
	 */
	private TsInterval writeArchiveValues(Map<VariableInstance, ArrayList<ArchiveValue>> toWrite,
			boolean updateValuesBounds) {
		final RADbTransaction<TimeRangeMetadata> trx = storage.beginTransaction();
		long maxEndTimestamp = Long.MIN_VALUE;
		long minStartTimestamp = Long.MAX_VALUE;
		try {
			final TimeRangeMetadata metadata = trx.getMetadata();
			Long deleteClustersUpToTs = null;

			long startNano, ts;
			long storageNano = 0L, removeOldClustersNano = 0L, commitNano = 0L, compressNano = 0L;
			boolean clustersRemoved = false;

			startNano = ts = System.nanoTime();
			for (Map.Entry<VariableInstance, ArrayList<ArchiveValue>> instanceValues : toWrite.entrySet()) {
				final VariableInstance instance = instanceValues.getKey();

				for (IStoredVarValue sv : instanceValues.getValue()) {
					maxEndTimestamp = Math.max(maxEndTimestamp, sv.getEndTimestamp());
					minStartTimestamp = Math.min(minStartTimestamp, sv.getStartTimestamp());
				}
				storage.saveValues(trx, instance, instanceValues.getValue());
			}
			storageNano += System.nanoTime() - ts;

			if (updateValuesBounds) {
				// Trimming is considered only when the raster end of the newest value minus the
				// retention range lies past the current stored begin.
				if (archiveValuesTsRange != null && metadata.getTimeRangeBegin() != null
						&& raster.getRasterEnd(maxEndTimestamp) - archiveValuesTsRange > metadata.getTimeRangeBegin()) {
					final long expectedNewStartTs = raster.getRasterEnd(maxEndTimestamp) - archiveValuesTsRange;

					// may remove data only if remove 1 cluster
					if (expectedNewStartTs - metadata.getTimeRangeBegin() > storage.getEntityDescriptor()
							.getClusterWidth(null, null)) {
						// The cut is taken only when the begin would move by more than one cluster
						// width: with a begin of 0 and a width of 100, a new start of 150 trims,
						// but 80 does not.
						deleteClustersUpToTs = maxEndTimestamp - archiveValuesTsRange;
						metadata.setTimeRangeBegin(expectedNewStartTs);
					}
				}

				// On the first write, both bounds are set from this batch, rounded outward to the
				// raster; later writes only widen them.
				if (metadata.getTimeRangeBegin() == null && metadata.getTimeRangeEnd() == null) {
					metadata.setTimeRangeBegin(raster.getRasterBegin(minStartTimestamp));
					metadata.setTimeRangeEnd(raster.getRasterEnd(maxEndTimestamp));
				} else {
					if (maxEndTimestamp > metadata.getTimeRangeEnd()) {
						metadata.setTimeRangeEnd(raster.getRasterEnd(maxEndTimestamp));
					}
					if (minStartTimestamp < metadata.getTimeRangeBegin()) {
						final long newBegin = raster.getRasterBegin(minStartTimestamp);
						metadata.setTimeRangeBegin(newBegin);
					}
				}
			}

			ts = System.nanoTime();
			// Cluster deletion and compression run after the commit, outside the transaction.
			storage.commitTransaction(trx);
			commitNano += System.nanoTime() - ts;

			if (deleteClustersUpToTs != null) {
				ts = System.nanoTime();
				clustersRemoved |= storage.deleteClusters(deleteClustersUpToTs);
				removeOldClustersNano += System.nanoTime() - ts;				
			}

			// ts is reset here, so the total measured below runs up to this point and does not
			// include compression time.
			ts = System.nanoTime();
			if (clustersRemoved) {
				// shrink database file
				storage.compressDb();
				compressNano += System.nanoTime() - ts;
			}

			// Warns in debug mode, when the write took longer than half of writeRaster, or when
			// compression took over 15 seconds (15e9 ns).
			if (Server.getConfig().isDebug()
					|| (ts-startNano)/1000000.0 > (writeRaster / 2)
					|| (compressNano > 15000000000L)) {
				String warning = String.format("Write operation for storage in [%s] raster done in %.2f ms. " +
						"Write interval is %d ms\r\n", raster, (ts-startNano)/1000000.0, writeRaster);
				warning += String.format("\t\t%.2f ms for storage\r\n", storageNano/1000000.0);
				warning += String.format("\t\t%.2f ms for remove old clusters \r\n", removeOldClustersNano/1000000.0);
				warning += String.format("\t\t%.2f ms for commit", commitNano/1000000.0);
				if (clustersRemoved) {
					warning += String.format("\r\n\t\t%.2f ms for compress db on cluster remove", compressNano/1000000.0);
				}
				logger.warning(warning);
			}
		} catch (Exception exc) {
			logger.error("Error writing high res archive values to persistent storage", exc);
			storage.abortTransaction(trx);
		}
		return new TsInterval(minStartTimestamp, maxEndTimestamp);
	}

	/**
	 * Rounds the range outward to the raster, clamps its start to the retention window measured
	 * from the later of the requested end and the stored end, then walks it in raw-cluster-sized
	 * steps. For example, with 60-second steps starting at 10 s, the steps end at 60, 120 and so
	 * on, with the last one capped at toTs. Each step resyncs only the PLC instances that have
	 * invalid intervals.
	 */
	public void synchronizeWithRAWDB(Instant from, Instant to) {
		if (!from.isBefore(to)) {
			throw new IllegalArgumentException();
		}
		long fromTs = raster.getRasterBegin(from.toEpochMilli());
		long toTs = raster.getRasterEnd(to.toEpochMilli());
		if (archiveValuesTsRange != null) {
			long maxToTs = toTs;
			TimeRangeMetadata metadata = storage.getCachedMetadata();
			if (metadata != null && metadata.getTimeRangeEnd() != null) {
				maxToTs = Math.max(maxToTs, metadata.getTimeRangeEnd());
			}
			fromTs = Math.max(fromTs, raster.getRasterBegin(maxToTs - archiveValuesTsRange));
		}
		if (toTs <= fromTs) {
			// 0 length or negative length, do nothing
			return;
		}

		// We split operation into several steps to release write lock for realtime
		final Raster step = Server.getConfig().getRawValuesClusterSize();

		long stepBegin = fromTs;
		long stepEnd = Math.min(toTs, step.getRasterEnd(fromTs));
		if (stepEnd == fromTs) {
			// protection from infinity loop
			stepEnd += step.toMilli();
		}
		// Each step takes and releases the rasterized-values write lock separately inside the
		// overload it calls.
		while (stepBegin < toTs) {
			final Map<VariableInstance, TsIntervals> invalidValuesIntervals = rasterizedValues
					.getInvalidValuesIntervals(Instant.ofEpochMilli(stepBegin), Instant.ofEpochMilli(stepEnd),
							i -> i.getType() == VariableInstanceType.PLC);
			if (!invalidValuesIntervals.isEmpty()) {
				logger.debugf("Synchronize archive with RAW DB from %s to %s", Instant.ofEpochMilli(stepBegin),
						Instant.ofEpochMilli(stepEnd));
				synchronizeWithRAWDB(invalidValuesIntervals, true);
			}

			stepBegin = stepEnd;
			stepEnd = Math.min(toTs, stepEnd + step.toMilli());
		}
	}

	/**
	 * Holds the write lock for the whole operation and reads raw measurements for all instances
	 * over one span covering every interval, not interval by interval. Each instance's values are
	 * aggregated to the raster, pushed into the rasterized values and written straight to storage,
	 * without going through the buffer.
	 */
	public void synchronizeWithRAWDB(Map<VariableInstance, TsIntervals> instanceIntervals, boolean updateValuesBounds) {
		rasterizedValues.writeLock();
		try {
			final Set<VariableInstance> instances = instanceIntervals.keySet();
			long fromTs = Long.MAX_VALUE, toTs = Long.MIN_VALUE;
			for (TsIntervals intervals : instanceIntervals.values()) {
				for (TsInterval interval : intervals.getIntervals()) {
					fromTs = Math.min(fromTs, interval.getFromTs());
					toTs = Math.max(toTs, interval.getToTs());
				}
			}
			// An empty map leaves fromTs at Long.MAX_VALUE and toTs at Long.MIN_VALUE, so it
			// returns here; the finally block still unlocks.
			if (fromTs >= toTs) {
				return;
			}
			fromTs = raster.getRasterBegin(fromTs);
			toTs = raster.getRasterEnd(toTs);
			final Map<VariableInstance, IVarValuesCollection> measurementValues = MeasurementsStorage.getOrCreateInstance()
					.readMeasurements(fromTs, toTs, instances);
			final Map<VariableInstance, ArrayList<ArchiveValue>> archiveValues = new HashMap<>();
			for (Map.Entry<VariableInstance, IVarValuesCollection> entry : measurementValues.entrySet()) {
				// The instance used as the key and for its aggregation setting is the one looked
				// up in ORMCache by id, not the key returned by the read.
				final VariableInstance instance = ORMCache.getVariableInstance(entry.getKey().getId());
				if (entry.getValue().isEmpty()) {
					continue;
				}
				final List<MeasuredValue> mvValues = Arrays.asList(entry.getValue()
						.toArray(l -> new MeasuredValue[l]));
				final IVarValue[] aggregatedValues = StoredValuesConverter.convertStoredNoParameterValues(mvValues, fromTs, toTs, raster,
						instance.getResultPlcRawValueAggregation(), false);
				final ArrayList<ArchiveValue> instanceArchiveValues = new ArrayList<>();
				for (IVarValue val : aggregatedValues) {
					if (val instanceof IStoredVarValue) {
						final IStoredVarValue mv = (IStoredVarValue) val;
						instanceArchiveValues.add(new ArchiveValue(mv.getStartTimestamp(), mv.getEndTimestamp(),
								mv.getValue(), mv.getQuality()));
					} else if (val.isValid()) {
						// A valid value that is not a stored value gets the raster slot that ends
						// at its end timestamp: with a 60000 ms raster, an end of 130000 starts at
						// 120000, while an end of 120000 lies on a boundary and steps back to
						// 60000. Invalid values of this kind are dropped.
						long startTimestamp = raster.getRasterBegin(val.getEndTimestamp());
						if (startTimestamp == val.getEndTimestamp()) {
							startTimestamp -= raster.toMilli();
						}
						instanceArchiveValues.add(new ArchiveValue(startTimestamp, val.getEndTimestamp(),
								val.getValue(), val.getQuality()));
					}
				}
				if (!instanceArchiveValues.isEmpty()) {
					archiveValues.put(instance, instanceArchiveValues);
				}
			}
			if (!archiveValues.isEmpty()) {
				// The values are pushed into memory before they are written to storage.
				rasterizedValues.pushPLCValues(archiveValues, archiveValuesTsRange, updateValuesBounds);
				writeArchiveValues(archiveValues, updateValuesBounds);
			}
		} catch (Exception exc) {
			logger.error("Error writing scheduled values to persistent storage", exc);
		} finally {
			rasterizedValues.writeUnlock();
		}
	}

	@Override
	protected final boolean doStart() {
		return true;
	}

	@Override
	protected final boolean canDoWork() {
		// track new measurements
		if (newPLCValues == null || newPLCValues.isEmpty()) {
			newPLCValues = MeasurementsPool.getNewMeasurements(getId(), raster);
		}
		return !newPLCValues.isEmpty();
	}

	@Override
	protected final Callable<Void> createWorkTask() {
		return () -> {
			Map<VariableInstance, ArrayList<ArchiveValue>> plcValues;
			try {
				rasterizedValues.writeLock();
				// If the push fails, the error is rethrown after the finally block has cleared
				// newPLCValues, so that batch is neither retried nor buffered.
				rasterizedValues.pushPLCValues(newPLCValues, archiveValuesTsRange, true);
			} catch (Exception exc) {
				logger.error("Error writing scheduled values to persistent storage", exc);
				throw exc;
			} finally {
				plcValues = newPLCValues;
				newPLCValues = null;
				rasterizedValues.writeUnlock();
			}
			// The computation worker is woken only after the write lock has been released.
			rasterizedValues.getComputationWorker().wake();
			synchronized (writeBuffer) {
				for (Map.Entry<VariableInstance, ArrayList<ArchiveValue>> entry : plcValues.entrySet()) {
					if (entry.getValue().isEmpty()) {
						continue;
					}
					// Trailing buffered values that end after the first new value starts are
					// removed before appending: with buffered ends of 10, 20 and 30 and a new
					// start of 20, only 30 is removed, because 20 is not greater than 20.
					final ArrayList<ArchiveValue> writeValues = writeBuffer.get(entry.getKey());
					if (writeValues == null) {
						// The batch's own list is stored and later appended to, so the buffer
						// takes ownership of it.
						writeBuffer.put(entry.getKey(), entry.getValue());
					} else {
						final ArchiveValue firstValue = entry.getValue().get(0);
						// drop buffered values overlapping the new ones
						for (int i = writeValues.size() - 1; i >= 0; i--) {
							if (writeValues.get(i).getEndTimestamp() > firstValue.getStartTimestamp()) {
								writeValues.remove(i);
							} else {
								break;
							}
						}
						writeValues.addAll(entry.getValue());
					}
				}
				return null;
			}
		};
	}

	@Override
	protected final void doStop() {
		writeThread.interrupt();
		// the values the persister thread has not written yet are written now, else they are lost
		try {
			writeThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Unlike the persister thread, this final drain writes regardless of the worker state.
		final Map<VariableInstance, ArrayList<ArchiveValue>> toWrite = new HashMap<>();
		synchronized (writeBuffer) {
			for (Map.Entry<VariableInstance, ArrayList<ArchiveValue>> entry : writeBuffer.entrySet()) {
				if (!entry.getValue().isEmpty()) {
					toWrite.put(entry.getKey(), entry.getValue());
				}
			}
			writeBuffer.clear();
		}
		if (!toWrite.isEmpty()) {
			writeArchiveValues(toWrite, true);
		}
	}
}
