/*
 * Validates and imports PLC measurements and predicted values into the raw measurements storage,
 * then optionally resynchronizes the global and realtime views. Each import first checks every
 * instance and value, so a bad value throws before anything is stored. It then collects
 * per-instance time intervals and the overall min and max timestamps, which decide whether
 * anything is stored and which ranges the view writers must refresh. Predicted values are imported
 * while holding the global view's write lock, and only values starting at or after its PLC "now"
 * are kept.
 */
package de.selnenia.ewms.server.db.rawmeasurements;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMap;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.storage.MeasurementsStorage;
import de.selnenia.ewms.server.storage.TimeRangeMetadata;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

public class MeasurementsStorageUtils {
	
	public static void importMeasurements(VarInstanceValuesCollectionMap request, boolean syncArchiveStorages) throws Exception {
		// Values may end at most one 15-second raster period after the current wall-clock time.
		final long maxEndTs = Instant.now().toEpochMilli() + Raster.Second_15.toMilli();
		importMeasurements(maxEndTs, request.getBackingMap(), syncArchiveStorages);	
	}

	/**
	 * Lower bound for value start timestamps, in epoch milliseconds UTC.
	 */
	private static final long TS_1990 = ZonedDateTime.of(1990, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();

	public static void importMeasurements(long maxImportValueEndTs, Map<VariableInstance, IVarValuesCollection> importValues, boolean syncArchiveStorages) throws Exception {
		if (importValues.isEmpty())
			return;

		// Validation pass: the whole batch is checked before any interval is built or anything is
		// stored.
		for (Map.Entry<VariableInstance, IVarValuesCollection> entry : importValues.entrySet()) {
			int instanceId = entry.getKey().getId();
			VariableInstance instance = ORMCache.getVariableInstance(instanceId);
			checkPLCVariableInstance(instanceId, instance);

			MeasuredValue prevMV = null;
			IVarValuesCollection values = entry.getValue();
			for (IVarValue val : values) {
				checkMeasuredValue(maxImportValueEndTs, prevMV, val);
				prevMV = (MeasuredValue)val;
			}
		}

		// These start inverted, so if every collection is empty they stay that way and the check
		// below returns early.
		long maxTs = Long.MIN_VALUE, minTs = Long.MAX_VALUE;
		Map<VariableInstance, TsIntervals> importedIntervals = new HashMap<>();
		for (Map.Entry<VariableInstance, IVarValuesCollection> entry : importValues.entrySet()) {
			VariableInstance instance = entry.getKey();
			IVarValuesCollection values = entry.getValue();

			TsIntervals importedInstanceIntervals = importedIntervals.get(instance);
			if (importedInstanceIntervals == null) {
				importedInstanceIntervals = new TsIntervals();
				importedIntervals.put(instance, importedInstanceIntervals);
			}

			for (IVarValue vv : values) {
				MeasuredValue mv = (MeasuredValue)vv;
				importedInstanceIntervals.addInterval(mv.getStartTimestamp(), mv.getEndTimestamp());

				minTs = Math.min(minTs, mv.getStartTimestamp());
				maxTs = Math.max(maxTs, mv.getEndTimestamp());
			}
		}

		// Every checked value has a positive span, so this only returns when no values were
		// present at all.
		if (maxTs <= minTs)
			return;

		MeasurementsStorage.getOrCreateInstance().storeMeasurements(importValues);

		if (!syncArchiveStorages)
			return;

		// The caller's map is emptied only when views are synced; without syncing it is left as
		// passed.
		importValues.clear();

		// Sync global view
		Server.getGlobalValuesWriter().synchronizeWithRAWDB(importedIntervals, true);
		
		// Sync realtime view
		TimeRangeMetadata realtimeMeta = Server.getRawValuesViews().getRealtimeView().getArchiveStorage().getCachedMetadata();
		Raster realtimeRaster = Server.getRawValuesViews().getRealtimeView().getRaster();
		// Window width in milliseconds is the configured count of raster periods; for example, a
		// raster of 15000 ms and a width of 240 gives 3,600,000 ms.
		long realtimeWidth = Server.getConfig().getRealtimeViewWindowWidth() * realtimeRaster.toMilli();

		TsInterval realtimeInterval;
		// With no stored realtime range, the interval covers the imported range aligned to the
		// raster, with its start pulled forward to at most one window width before the end.
		if (realtimeMeta == null || realtimeMeta.getTimeRangeBegin() == null || realtimeMeta.getTimeRangeEnd() == null) {
			long endTs = realtimeRaster.getRasterEnd(maxTs);		
			long startTs = realtimeRaster.getRasterBegin(minTs);

			if (startTs < endTs - realtimeWidth)
				startTs = realtimeRaster.getRasterBegin(endTs - realtimeWidth);

			realtimeInterval = new TsInterval(startTs, endTs);
		}
		else {
			// Otherwise the interval is the union of the stored range and the aligned imported
			// range, again clamped so it spans no more than one window width.
			long endTs = Math.max(realtimeMeta.getTimeRangeEnd(), realtimeRaster.getRasterEnd(maxTs));		
			long startTs = Math.min(realtimeMeta.getTimeRangeBegin(), realtimeRaster.getRasterBegin(minTs));

			if (startTs < endTs - realtimeWidth)
				startTs = realtimeRaster.getRasterBegin(endTs - realtimeWidth);
		
			realtimeInterval = new TsInterval(startTs, endTs);			
		}

		Map<VariableInstance, TsIntervals> realtimeInstanceIntervals = new HashMap<>();
		for (Map.Entry<VariableInstance, TsIntervals> entry : importedIntervals.entrySet()) {
			VariableInstance instance = entry.getKey();
			TsIntervals intervals = entry.getValue();

			TsIntervals realtimeIntervals = new TsIntervals();

			// Only the parts of each imported interval that fall inside the realtime interval are
			// passed on; instances with no overlap are left out of the realtime sync.
			for (TsInterval interval : intervals.getIntervals()) {
				TsInterval intersectInterval = interval.getIntersectInterval(realtimeInterval);
				if (intersectInterval != null)
					realtimeIntervals.addInterval(intersectInterval);
			}
			
			if (!realtimeIntervals.isEmpty())
				realtimeInstanceIntervals.put(instance, realtimeIntervals);
		}

		// Sync imported intervals inside the realtime view window
		if (!realtimeInstanceIntervals.isEmpty())
			Server.getRealtimeValuesWriter().synchronizeWithRAWDB(realtimeInstanceIntervals, true);
		
		// Drop instance intervals cache map
		importedIntervals.clear();
	}


	/**
	 * Stores only values starting at or after the global view's PLC "now", under its write lock;
	 * the finally block releases the lock on every return and on exceptions.
	 */
	public static void importPredictedValues(Map<VariableInstance, IVarValuesCollection> values, boolean syncArchiveStorages) throws Exception {
		if (values.isEmpty())
			return;

		RasterizedValues globalView = Server.getRawValuesViews().getGlobalView();
		try {
			globalView.writeLock();

			Long plcNow = globalView.getPlcNow();
			// Without a PLC "now" nothing is imported and the caller's map is left untouched.
			if (plcNow == null)
				return;

			long maxTs = Long.MIN_VALUE, minTs = Long.MAX_VALUE;
			Map<VariableInstance, TsIntervals> importedIntervals = new HashMap<>();
			Map<VariableInstance, IVarValuesCollection> futureValues = new HashMap<>();
			for (Map.Entry<VariableInstance, IVarValuesCollection> entry : values.entrySet()) {
				int instanceId = entry.getKey().getId();
				VariableInstance instance = ORMCache.getVariableInstance(instanceId);
				checkPLCVariableInstance(instanceId, instance);

				IVarValuesCollection instanceValues = entry.getValue();

				try (IVarValuesCollection futureInstanceValues = new IVarValuesCollection();) {
					TsIntervals importedInstanceIntervals = importedIntervals.get(instance);
					if (importedInstanceIntervals == null) {
						importedInstanceIntervals = new TsIntervals();
						importedIntervals.put(instance, importedInstanceIntervals);
					}

					MeasuredValue prevVal = null;
					for (IVarValue vv : instanceValues) {
						// No upper limit on end time here, since predicted values lie in the
						// future.
						checkMeasuredValue(Long.MAX_VALUE, prevVal, vv);
						MeasuredValue mv = (MeasuredValue)vv;

						// Values that start before PLC "now" are skipped and do not become
						// prevVal, so ordering is checked against the last kept value.
						if (mv.getStartTimestamp() < plcNow)
							continue;

						if (prevVal != null && mv.getStartTimestamp() < prevVal.getEndTimestamp())
							throw new IllegalStateException();

						importedInstanceIntervals.addInterval(mv.getStartTimestamp(), mv.getEndTimestamp());
						futureInstanceValues.add(mv);
						prevVal = mv;

						minTs = Math.min(minTs, mv.getStartTimestamp());
						maxTs = Math.max(maxTs, mv.getEndTimestamp());
					}

					futureValues.put(instance, futureInstanceValues);
				}
			}

			// Returns without storing when no value was at or after PLC "now".
			if (maxTs <= minTs)
				return;

			MeasurementsStorage.getOrCreateInstance().storeMeasurements(futureValues);
			// Unlike importMeasurements, the caller's map is cleared whether or not the views are
			// synced.
			values.clear();

			if (!syncArchiveStorages)
				return;

			// Sync global view
			Server.getGlobalValuesWriter().synchronizeWithRAWDB(importedIntervals, false);

			// Drop instance intervals cache map
			importedIntervals.clear();
		}
		finally {
			globalView.writeUnlock();
		}
	}

	/**
	 * Rejects ids the ORM cache does not know and instances that are not of PLC type.
	 */
	private static void checkPLCVariableInstance(int id, VariableInstance instance) throws IllegalArgumentException {
		if (instance == null)
			throw new IllegalArgumentException(String.format("Variable instance with id=%d not found", id));

		if (instance.getType() != VariableInstanceType.PLC)
			throw new IllegalArgumentException(String.format("Variable instance %s is not of PLC type", instance));
		
	}

	/**
	 * Each value must be a MeasuredValue with a positive span, must end no later than maxEndTs,
	 * must start no earlier than 1990, and must not overlap the previous value. Touching is
	 * allowed: after [0, 10] a value starting at 10 passes, while one starting at 9 throws.
	 */
	private static void checkMeasuredValue(long maxEndTs, MeasuredValue prevMV, IVarValue val) throws IllegalArgumentException {
		if (!(val instanceof MeasuredValue))
			throw new IllegalArgumentException(String.format("Values %s is not of MeasuredValue type", val));

		MeasuredValue mv = (MeasuredValue)val;
		if (mv.getEndTimestamp() - mv.getStartTimestamp() <= 0)
			throw new IllegalArgumentException(String.format("Value %s timespan check error", mv));

		if (mv.getEndTimestamp() > maxEndTs)
			throw new IllegalArgumentException(String.format("Value %s to far in future", mv));

		if (mv.getStartTimestamp() < TS_1990)
			throw new IllegalArgumentException(String.format("Value %s is before 1990", mv));

		if (prevMV != null && prevMV.getEndTimestamp() > mv.getStartTimestamp())
			throw new IllegalArgumentException(String.format("Timesequence error at %s - %s", prevMV, mv));
	}

}
