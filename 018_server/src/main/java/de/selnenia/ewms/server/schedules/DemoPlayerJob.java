/*
 * Replays stored measurements into the live measurement pipeline as a demo schedule job. start
 * builds a player positioned at the later of the job begin and the end of the realtime view's
 * values. Each run advances the player's clock by the schedule raster times ticksPerExecution and
 * collects the stored values ending in the elapsed span. Those values are appended to
 * MeasurementsPool and applied at once when syncApplyChanges is set. stop discards the player,
 * after which run does nothing.
 */
package de.selnenia.ewms.server.schedules;

import com.google.gson.GsonBuilder;

import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.model.ScheduleJobDefinition;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.storage.MeasurementsStorage;
import de.selnenia.ewms.server.valueswriter.MeasurementsPool;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.fx.core.log.Logger;
import org.osgi.service.component.annotations.Component;

@Component(service = ScheduleJobDefinition.class)
public class DemoPlayerJob extends ScheduleJobDefinition {
	private static final Logger logger = Activator.getLoggerFactory().createLogger(DemoPlayerJob.class.getName());

	/**
	 * Shared by every instance of this job; start replaces it and stop clears it.
	 */
	private static MeasurementsPlayer player = null;

	private static final Options defaultOptions = new Options();

	public DemoPlayerJob() {
		super("de.selnenia.ewms.server.schedules.demoplayerjob", "Play Measurements Values (DEMO) Job", defaultOptions.toString(), null);
	}

	@Override
	public void run(Schedule schedule, final Instant executionTimestamp) {
		if (player == null)
			return;

		Raster raster = schedule.getExecutionInterval().getRaster();
		if (raster == null)
			return;

		long currentTime = player.currentTime;
		// At least one raster step is taken even for a tick count of zero or less; for example, a
		// 900000 ms raster with 4 ticks moves the clock by 3600000 ms.
		long nextTime = currentTime + raster.toMilli() * Math.max(1, player.ticksPerExecution);

		Map<VariableInstance, List<MeasuredValue>> addMV = player.tick(nextTime);

		if (!addMV.isEmpty()) {
			MeasurementsPool.appendValues(addMV);
			if (player.syncApplyChanges) {
				try {
					MeasurementsPool.applyChanges(true);
				} catch (Exception e) {
					logger.error("Error applying Measurement Changes", e);
				}
			}
		}
	}

	@Override
	public void start(Schedule schedule) {
		super.start(schedule);

		String optionsStr = schedule.getOptions();
		Options options = defaultOptions;

		if (optionsStr != null && !optionsStr.isBlank()) {
			try {
				// Fields missing from the JSON keep their initializer values, because Gson builds
				// Options through its no-argument constructor; if parsing fails, the error is
				// logged and the defaults stay in use.
				options = Options.parse(optionsStr);
			} catch (Exception e) {
				logger.error("Error parsing options", e);
			}
		}

		// The job begin is a local date-time, interpreted in the JVM's default zone.
		Instant beginTs = ZonedDateTime.of(schedule.getJobBegin(), ZoneId.systemDefault()).toInstant();
		RasterizedValues.ComputationBounds realtimeBounds = Server.getRawValuesViews().getRealtimeView().getComputationBounds();
		Instant realtimeEnd = realtimeBounds != null ? Instant.ofEpochMilli(realtimeBounds.getValuesEndTs()) : beginTs;
		Instant initTime = realtimeEnd.isAfter(beginTs) ? realtimeEnd : beginTs;
		player = new MeasurementsPlayer(options.getTicksPerExecution(), options.isSyncApplyChanges(), initTime);
	}

	@Override
	public void stop(Schedule schedule) {
		super.stop(schedule);
		player = null;
	}

	private static class Options {
		private static final GsonBuilder builder = new GsonBuilder();

		private int ticksPerExecution = 1;
		private boolean syncApplyChanges = true;

		public Options() {
		}

		public int getTicksPerExecution() {
			return ticksPerExecution;
		}

		public boolean isSyncApplyChanges() {
			return syncApplyChanges;
		}

		public static Options parse(String text) {
			return builder.create().fromJson(text, Options.class);
		}

		@Override
		public String toString() {
			return builder.create().toJson(this);
		}
	}

	private static class MeasurementsPlayer {
		private final int ticksPerExecution;
		private final boolean syncApplyChanges;
		
		private long currentTime;
		private Long clusterEndTs = null;
		/**
		 * Cluster size from the server configuration; readCluster loads one cluster length of
		 * stored values ending at clusterEndTs.
		 */
		private final Raster raster = Server.getConfig().getRawValuesClusterSize();
		/**
		 * Per instance, the first value found beyond a tick's end; it has already been taken from
		 * the iterator, so it is held here and emitted in a later tick.
		 */
		private Map<VariableInstance, MeasuredValue> pendingValuesBuffer = new HashMap<VariableInstance, MeasuredValue>();
		private Map<VariableInstance, Iterator<IVarValue>> clusterIterators;		

		public MeasurementsPlayer(final int ticksPerExecution, final boolean syncApplyChanges, final Instant initTime) {
			this.ticksPerExecution = ticksPerExecution;
			this.syncApplyChanges = syncApplyChanges;
			this.currentTime = initTime.toEpochMilli();
			this.clusterEndTs = raster.getRasterEnd(initTime.toEpochMilli());
			readCluster();
		}
		
		private void readCluster() {
			long clusterFromTs = clusterEndTs - raster.toMilli();
			try {
				// If the read throws, the error is logged and the previous cluster's iterators
				// stay in place.
				Map<VariableInstance, IVarValuesCollection> valuesMap = MeasurementsStorage.getInstance().readMeasurements(clusterFromTs, clusterEndTs);

				clusterIterators = new HashMap<>();
				
				for (Map.Entry<VariableInstance, IVarValuesCollection> iv : valuesMap.entrySet()) {
					clusterIterators.put(iv.getKey(), iv.getValue().iterator());
				}

			} catch (Exception e) {
				logger.error("Error reading clusters", e);
			}
		}
		
		private void readValues(final long upToTs, final Map<Integer, VariableInstance> allowedInstances, final Map<VariableInstance, List<MeasuredValue>> addMV) {
			//Read all values (starting from currentTime up to upToTs) for all variables
			//Skip values which have disabled or not existing instances
			//Stop when no values left or there are values beyond upToTs
			for(Map.Entry<VariableInstance, Iterator<IVarValue>> entry: player.clusterIterators.entrySet()) {
				// Cluster entries are matched to current cache instances by id, so instances
				// absent from ORMCache are skipped and results are keyed by the cached objects.
				final VariableInstance instance = allowedInstances.get(entry.getKey().getId());
				if (instance == null) continue;
				
				//check pending buffer, copy value if exists
				MeasuredValue pendingValue = pendingValuesBuffer.get(instance);
				if (pendingValue != null) {
					// While the buffered value still lies beyond upToTs, the instance is skipped
					// and its iterator is not advanced.
					if (pendingValue.getEndTimestamp() > upToTs) continue;
					
					List<MeasuredValue> mvList = addMV.get((instance));
					if (mvList == null) {
						mvList = new ArrayList<>();
						addMV.put(instance, mvList);
					}
					mvList.add(pendingValue);
					
					pendingValuesBuffer.remove(instance);
				}
				
				//read (and copy) all values for instance from current cluster iterator
				Iterator<IVarValue> iterator = entry.getValue();
				while(iterator.hasNext()) {
					MeasuredValue mv = (MeasuredValue) iterator.next();
					// Example: with currentTime 1000 and upToTs 2000, values ending at 900, 1500
					// and 2500 are dropped, added and buffered in turn, and then the loop stops.
					if (mv.getEndTimestamp() > currentTime) {
						if (mv.getEndTimestamp() <= upToTs) {
							List<MeasuredValue> mvList = addMV.get(instance);
							if (mvList == null) {
								mvList = new ArrayList<>();
								addMV.put(instance, mvList);
							}
							mvList.add(mv);
						} else {
							pendingValuesBuffer.put(instance, mv);
						}
						// Stopping at the first value that reaches upToTs leaves the following
						// values in the iterator for the next tick.
						if (mv.getEndTimestamp() >= upToTs) {
							break;
						}
					}					
				}
			}
		}
		
		private Map<VariableInstance, List<MeasuredValue>> tick(final long toTs) {
			final Map<Integer, VariableInstance> instances = new HashMap<>();
			// The instance map is rebuilt from ORMCache on every tick, so changes to the cached
			// instances take effect on the next run.
			ORMCache.getVariableInstances().stream().forEach((i) -> instances.put(i.getId(), i));
			final Map<VariableInstance, List<MeasuredValue>> addMV = new HashMap<>();
			
			readValues(toTs, instances, addMV);
			// Moves through each following cluster until one reaches toTs, so a tick spanning
			// several clusters collects values from all of them.
			while (clusterEndTs < toTs) {
				clusterEndTs = clusterEndTs + raster.toMilli();
				readCluster();
				readValues(toTs, instances, addMV);
			}
			
			// currentTime moves to toTs even when nothing was found, so the next run continues
			// from here.
			currentTime = toTs;
			
			return addMV;
		}
	}
}
