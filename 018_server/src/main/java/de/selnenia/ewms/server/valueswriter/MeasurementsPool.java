/*
 * Keeps a rolling window of measured values per variable instance in static tables, guarded by the
 * monitor of the values map, and tracks for each persister key how far each instance has been
 * handed out. appendValues checks each batch and splices it into the instance's list: it replaces
 * overlapping tail values and trims the head to POOL_WIDTH. Writers then pull with their key. The
 * plain getNewMeasurements returns the new values as they are. The raster form also refills a gap
 * before the pool from the raw measurements storage and aggregates one archive value per raster
 * interval. applyChanges runs or wakes the realtime and global writers.
 */
package de.selnenia.ewms.server.valueswriter;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.IStoredVarValue;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.model.VariableInstanceValuesValidator;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.rasterizedvalues.StoredValuesConverter;
import de.selnenia.ewms.server.storage.MeasurementsStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.fx.core.log.Logger;

/**
 * MeasurementsPool
 * 
 *         Пул измеренных значений
 */
public class MeasurementsPool {

	public static final Logger logger = Activator.getLoggerFactory().createLogger(MeasurementsPool.class.getName());
	
	/**
	 * Cached pool used only by applyChanges in synchronous mode, so that both writers can run at
	 * the same time on threads created on demand.
	 */
	private final static ExecutorService EXECUTORS = Executors.newCachedThreadPool();
	
	/**
	 * Ширина пула в миллисекундах, от конца последнего значения
	 */
	public static final long POOL_WIDTH = Math.max(
			Server.getConfig().getGlobalViewRaster().toMilli() + Server.getGlobalValuesWriter().getExecutionInterval() * 3, 
			Server.getRawValuesWriter().getExecutionInterval() * 2);
	

	/**
	 * Измеренные значения 
	 */
	private final static Map<VariableInstance, LinkedList<MeasuredValue>> MEASURED_VALUES = new HashMap<>();
	
	/**
	 * Конечные метки времени сохраненных значений для каждого получателя (persisterid)
	 */
	private final static Table<String, VariableInstance, Long> PERSISTED_END_TIMESTAMPS = HashBasedTable.create();
	
	/**
	 * Конечные метки времени первых несохраненных измеренных значений, для тех значений, 
	 * которые были подгружены из RawDB, для каждого получателя (persisterid)
	 */
	private final static Table<String, VariableInstance, Long> RESTORED_END_TIMESTAMPS = HashBasedTable.create();

	
	
	/**
	 * Добавить к уже имеющимся измеренным значениям новую порцию
	 * @param newValues
	 */
	public static void appendValues(Map<VariableInstance, List<MeasuredValue>> newValues){
		// The whole map is checked before the lock is taken and before anything is changed, so a
		// batch that fails the check leaves the pool untouched.
		checkTimeIntervals(newValues);
		
		// Every read and write of the values map and of both timestamp tables in this class
		// happens under this monitor.
		synchronized (MEASURED_VALUES) {
			for(Entry<VariableInstance, List<MeasuredValue>> entry : newValues.entrySet()){
				final VariableInstance instance = entry.getKey();
				final List<MeasuredValue> measuredValues = entry.getValue();
				
				// A null or empty list skips the instance without creating a pool entry, so stored
				// lists only start out non-empty.
				if(measuredValues == null || measuredValues.isEmpty()){
					continue;
				}
				
				LinkedList<MeasuredValue> values = null;
				
				values = MEASURED_VALUES.get(instance);
				if (values == null) {
					values = new LinkedList<>();
					MEASURED_VALUES.put(instance, values);
				}
				else {
					MEASURED_VALUES.remove(instance);
					MEASURED_VALUES.put(instance, values);
				}
				
				// выточить из исходного списка значения которые будут замещены новыми
				final LinkedList<MeasuredValue> addAfter = new LinkedList<>();
				// Pops stored values from the end while they end after the new batch starts. A
				// popped value that starts at or after the batch's end is kept in addAfter,
				// front-inserted to keep its order; any other popped value is dropped. Example:
				// stored [0,10),[10,20),[20,30) and new [10,20). [20,30) is kept because 20 <= 20,
				// the old [10,20) is dropped, and [0,10) stops the loop because 10 > 10 is false.
				if (!values.isEmpty()) {
					MeasuredValue lastValue = values.getLast();
					MeasuredValue firstNewValue = measuredValues.get(0);
					MeasuredValue lastNewValue  = measuredValues.get(measuredValues.size() - 1);
					while (lastValue != null && lastValue.getEndTimestamp() > firstNewValue.getStartTimestamp()) {
						values.removeLast();
						if (lastNewValue.getEndTimestamp() <= lastValue.getStartTimestamp()) {
							// за новыми значениями могут оставаться старые значения, которые нужно будет добавить в исходный список
							// иначе они будут потеряны в пуле
							addAfter.addFirst(lastValue);
						}
						lastValue = values.isEmpty() ? null : values.getLast();
					}
				}
				// The kept tail goes back after the new batch, so the list stays ordered by time.
				values.addAll(measuredValues);
				for (MeasuredValue tailValues : addAfter) {
					values.addLast(tailValues);
				}

				// отрезаем значения старше запаса в несколько интервалов обновления
				IStoredVarValue firstValue = values.getFirst(), lastValue = values.getLast();
				// Drops head values that start earlier than the last end minus POOL_WIDTH.
				// Example: with a width of 60000 and a last end of 100000, every value starting
				// before 40000 goes. The list can't become empty, because the last value always
				// passes the test.
				while (firstValue != null && firstValue.getStartTimestamp() < lastValue.getEndTimestamp() - POOL_WIDTH) {
					values.removeFirst();
					firstValue = values.isEmpty() ? null : values.getFirst();
				}
			}
		}
		
		
		
	}
	
	/**
	 * Запустить процесс обновления архивов
	 * @param syncExec
	 * @throws InterruptedException 
	 */
	public static void applyChanges(final boolean syncExec) throws InterruptedException, ExecutionException{
		
		
		// In synchronous mode both writers execute in parallel and the caller blocks until both
		// finish. A failure in either comes back as ExecutionException, with the realtime one
		// awaited first. Otherwise the writers are only woken and the call returns at once.
		if (syncExec) {
			final Future<?> realtimeFuture = EXECUTORS.submit(() -> Server.getRealtimeValuesWriter().execute());
			final Future<?> globalFuture = EXECUTORS.submit(() -> Server.getGlobalValuesWriter().execute());
			realtimeFuture.get();
			globalFuture.get();
		}
		else{
			Server.getRealtimeValuesWriter().wake();
			Server.getGlobalValuesWriter().wake();
		}
		
	}
	
	
	
	/**
	 * Проверить корректность меток времени
	 * @param newValues
	 */
	private static void checkTimeIntervals(Map<VariableInstance, List<MeasuredValue>> newValues){
		
		// Each list must be contiguous: every value must start exactly where the previous one
		// ends, and every value after the first must have start < end. Example: [0,10),[10,20)
		// passes; [0,10),[12,20) throws. Empty lists are skipped.
		for(List<MeasuredValue> values : newValues.values()){
			
			if(values.isEmpty()){
				continue;
			}
			
			Iterator<MeasuredValue> mvi = values.iterator();
			
			MeasuredValue prevValue = mvi.next();
			
			while(mvi.hasNext()){
				MeasuredValue value = mvi.next();
				
				if(prevValue.getEndTimestamp() != value.getStartTimestamp()){
					throw new IllegalArgumentException(
							String.format("Inconsistent measurements values timestamp for measured values %s und %s", prevValue, value));
				}
				
				if(value.getStartTimestamp() >= value.getEndTimestamp()){
					throw new IllegalArgumentException(String.format("Illegal time interval of value %s", value));
				}
				
				prevValue = value;
			}
		}
	}
	
	
	/**
	 * Получить все значения, которые не были сохранены (persistent) для данного persisterId
	 * @param persisterKey
	 * @return несохраненные значения по каждому instance
	 */
	public static Map<VariableInstance, IVarValuesCollection> getNewMeasurements(String persisterKey){

		// Instances with nothing new are left out, so an empty result means nothing to write for
		// this key.
		final Map<VariableInstance, IVarValuesCollection> allUnpersistedValues = new HashMap<>();
		
		synchronized (MEASURED_VALUES) {
			for(Entry<VariableInstance, LinkedList<MeasuredValue>> instanceValues : MEASURED_VALUES.entrySet()){
				
				final VariableInstance instance = instanceValues.getKey();
				final LinkedList<MeasuredValue> values = instanceValues.getValue();
				final LinkedList<MeasuredValue> unpersistedValues = new LinkedList<>();
				// The mark is the end timestamp of the newest value already handed out to this
				// key. Without a mark, the whole list is returned and the mark becomes the last
				// value's end, or 0 for an empty list.
				final Long persistedTs = PERSISTED_END_TIMESTAMPS.get(persisterKey, instance);
				long newPersistedTs = persistedTs != null ? persistedTs : 0;

				if(persistedTs == null){
					for(MeasuredValue mv : values){
						newPersistedTs = mv.getEndTimestamp();
						unpersistedValues.add(mv);
					}
				}
				else{
					// все с конца, пока не будет достигнутая сохраненная метка времени
					Iterator<MeasuredValue> descedingIterator = values.descendingIterator();
					// Walks from the newest value back to the first one that ends at or before the
					// mark. Example: mark 20 over [0,10),[10,20),[20,30),[30,40) returns the last
					// two, and the mark becomes 40.
					while(descedingIterator.hasNext()){
						MeasuredValue measuredValue = descedingIterator.next();
						
						if(measuredValue.getEndTimestamp() <= persistedTs){
							break;
						}
						
						unpersistedValues.addFirst(measuredValue);
						newPersistedTs = Math.max(newPersistedTs, measuredValue.getEndTimestamp());
					}
				}
				
				// The mark moves on as soon as values are handed out, so the caller must keep them
				// until they are stored; a second call would not return them again.
				PERSISTED_END_TIMESTAMPS.put(persisterKey, instance, newPersistedTs);
				
				if(!unpersistedValues.isEmpty()){
					allUnpersistedValues.put(instance, IVarValuesCollection.create(unpersistedValues));
				}
			}
			
		}
		
		return allUnpersistedValues;
	}
	
	/**
	 * Получить все значения, которые не были сохранены (persistent) для данного persisterId
	 * @param persisterKey
	 * @param raster
	 * @return несохраненные значения, сгруппированные по raster, по каждому instance
	 */
	public static Map<VariableInstance, ArrayList<ArchiveValue>> getNewMeasurements(String persisterKey, final Raster raster){
		final Map<VariableInstance, LinkedList<MeasuredValue>> allUnpersistedValues = new HashMap<>();
	
		// The smallest gap start and the largest gap end over all instances, so that one storage
		// read covers every gap.
		long minPersistedTs = Long.MAX_VALUE;
		long maxValuesStartTs = Long.MIN_VALUE;
		final Map<VariableInstance, TsInterval> rawValuesSearchIntervals = new HashMap<>();
		
		synchronized (MEASURED_VALUES) {
			for(Entry<VariableInstance, LinkedList<MeasuredValue>> instanceValues : MEASURED_VALUES.entrySet()){
				
				final VariableInstance instance = instanceValues.getKey();
				final LinkedList<MeasuredValue> values = instanceValues.getValue();
				final LinkedList<MeasuredValue> unpersistedValues = new LinkedList<>();
				
				Long persistedTs = PERSISTED_END_TIMESTAMPS.get(persisterKey, instance);
				long newPersistedTs = persistedTs != null ? persistedTs : 0;

				if(persistedTs == null){
					for(MeasuredValue mv : values){
						// On the first call the mark is only the raster begin of the last value's
						// end. The last, possibly partial, interval is therefore collected and
						// aggregated again on the next call.
						newPersistedTs = raster.getRasterBegin(mv.getEndTimestamp());
						unpersistedValues.add(mv);
					}
				}
				else{
					// все с конца, пока не будет достигнутая сохраненная метка времени
					Iterator<MeasuredValue> descedingIterator = values.descendingIterator();
					// If the mark already reaches the last value's end, nothing is collected and
					// the mark is written back unchanged.
					if (values.isEmpty() || persistedTs < values.getLast().getEndTimestamp()) {
						// сохраненная метка времени выравнивается на начало raster'а
						persistedTs = raster.getRasterBegin(persistedTs);
						// The mark was aligned down to its raster begin, so every value of the
						// interval that was written partly is collected again and the interval is
						// re-aggregated in full.
						while(descedingIterator.hasNext()){
							MeasuredValue measuredValue = descedingIterator.next();
							
							if(measuredValue.getEndTimestamp() <= persistedTs){
								break;
							}
							
							unpersistedValues.addFirst(measuredValue);
							newPersistedTs = Math.max(newPersistedTs, measuredValue.getEndTimestamp());
							
							// проверяем, нет ли пропуска между сохраненной меткой времени и первым значением пула
							if (!descedingIterator.hasNext() 
							&&  persistedTs < measuredValue.getStartTimestamp()) {
								
								// The oldest pool value still ends after the mark but starts after
								// it, so the values in between are no longer in the pool.
								final Long restoredEndTimestamp = RESTORED_END_TIMESTAMPS.get(persisterKey, instance);
								
								// RESTORED_END_TIMESTAMPS holds the gap end already requested for
								// this key. The same gap is queried once, not again on every call,
								// until a gap with a later start appears.
								if (restoredEndTimestamp == null || restoredEndTimestamp < measuredValue.getStartTimestamp()){
									RESTORED_END_TIMESTAMPS.put(persisterKey, instance, measuredValue.getStartTimestamp());
									// The gap runs from the aligned mark to the start of the
									// oldest pool value.
									final TsInterval rawSearchInterval = new TsInterval(persistedTs, measuredValue.getStartTimestamp());
									rawValuesSearchIntervals.put(instance, rawSearchInterval);
									
									// для быстроты всегда дотягиваем самый широкий интервал
									minPersistedTs = Math.min(minPersistedTs, persistedTs);
									maxValuesStartTs = Math.max(maxValuesStartTs, measuredValue.getStartTimestamp());
								}
							}
						}
					}
				}
				
				PERSISTED_END_TIMESTAMPS.put(persisterKey, instance, newPersistedTs);
				
				if(!unpersistedValues.isEmpty()){
					allUnpersistedValues.put(instance, unpersistedValues);
				}
			}
		}
		
		// The storage read and the merge happen outside the lock, so appendValues is not blocked
		// during the query.
		if (!rawValuesSearchIntervals.isEmpty()) {
			try {
				final long ts = System.nanoTime();
				
				// из сырой БД запрашиваем значения за обнаруженные интервалы, 
				// которые соответствуют отсутствующим в пуле значениям
				final Map<VariableInstance, LinkedList<MeasuredValue>> restoredRawValues = new HashMap<>();
				// One read covers the widest interval; each instance's own gap interval then
				// filters its values.
				for (Entry<VariableInstance, IVarValuesCollection> rawMeasurements : MeasurementsStorage.getOrCreateInstance()
						.readMeasurements(minPersistedTs, maxValuesStartTs, rawValuesSearchIntervals.keySet()).entrySet()) {
					final VariableInstance instance = rawMeasurements.getKey();
					final LinkedList<MeasuredValue> instanceUnpersistedValues = allUnpersistedValues.get(instance);
					final LinkedList<MeasuredValue> rawValues = new LinkedList<>();
					for (IVarValue rv : rawMeasurements.getValue()) {
						rawValues.add((MeasuredValue) rv);
					}
					final TsInterval missingInterval = rawValuesSearchIntervals.get(instance);
					
					// добавляем в начало списка несохраненных значений только недостающие значения
					// и запоминаем в отдельный список
					
					final Iterator<MeasuredValue> descedingIterator = rawValues.descendingIterator();
					final MeasuredValue firstUnpersistedValue = instanceUnpersistedValues.getFirst();
					LinkedList<MeasuredValue> restoredInstanceRawValues = null;
					
					// Walks the raw values from newest to oldest and stops at the first one that
					// ends at or before the gap start. Values ending after the first collected
					// value's start would overlap it and are skipped. The others are prepended,
					// which keeps ascending order. Example: gap [120000,180000) with the first
					// value starting at 180000: [180000,190000) is skipped, [170000,180000) is
					// added and [110000,120000) stops the walk.
					while (descedingIterator.hasNext()) {
						final MeasuredValue mv = descedingIterator.next();
						
						if(mv.getEndTimestamp() <= missingInterval.getFromTs()){
							break;
						}
						
						// не пересекаемся со значениям, уже имеющимися в пуле (с первого не сохраненного)
						if (mv.getEndTimestamp() > firstUnpersistedValue.getStartTimestamp()) {
							continue;
						}
						
						instanceUnpersistedValues.addFirst(mv);
						
						if (restoredInstanceRawValues == null) {
							restoredInstanceRawValues = new LinkedList<>();
							restoredRawValues.put(instance, restoredInstanceRawValues);
						}
						restoredInstanceRawValues.addFirst(mv);
					}
				}
				
				// по каждому варианту добавляем в начало пула восстановленные значения,
				// которые заканчиваются раньше первого значения пула
				
				if (!restoredRawValues.isEmpty()) {
					// The pool may have changed while the lock was released, so only restored
					// values ending at or before its current first start are prepended, newest
					// first, to keep order.
					synchronized (MEASURED_VALUES) {
						for (Entry<VariableInstance, LinkedList<MeasuredValue>> entry : restoredRawValues.entrySet()) {
							final VariableInstance instance = entry.getKey();
							final LinkedList<MeasuredValue> restoredMeasurements = entry.getValue();
							final LinkedList<MeasuredValue> poolMeasurements = MEASURED_VALUES.get(instance);
							if (poolMeasurements == null || poolMeasurements.isEmpty()) {
								continue;
							}
							
							final long firstTs = poolMeasurements.getFirst().getStartTimestamp();
							final Iterator<MeasuredValue> descedingIterator = restoredMeasurements.descendingIterator();
							while (descedingIterator.hasNext()) {
								final MeasuredValue mv = descedingIterator.next();
								if (mv.getEndTimestamp() <= firstTs) {
									poolMeasurements.addFirst(mv);
								}
							}
						}
					}
				}
				
				
				final TsInterval fillInterval = new TsInterval(minPersistedTs, maxValuesStartTs);
				// A fill that takes longer than 100 ms is logged as a warning.
				final long timeMs = (System.nanoTime() - ts) / 1_000_000;
				if (timeMs > 100) {
					logger.warningf("%s: measurement pool outranged. %s interval filled over RAW DB in %d ms", persisterKey, fillInterval, timeMs);
				}
			}
			catch (Exception exc) {
				// Raw DB failures are logged and swallowed; instances with an unfilled gap are held
				// back with their marks reset, the other collected values are still rasterized and returned.
				logger.error("Error searching new measurents in RAW db", exc);
				// Setting the mark back to the gap start and removing the restored mark makes the
				// next call detect the same gap and query it again.
				synchronized (MEASURED_VALUES) {
					for (Entry<VariableInstance, TsInterval> gapEntry : rawValuesSearchIntervals.entrySet()) {
						PERSISTED_END_TIMESTAMPS.put(persisterKey, gapEntry.getKey(), gapEntry.getValue().getFromTs());
						RESTORED_END_TIMESTAMPS.remove(persisterKey, gapEntry.getKey());
						allUnpersistedValues.remove(gapEntry.getKey());
					}
				}
			}
		}
		
		final Map<VariableInstance, ArrayList<ArchiveValue>> allWriteValues = new HashMap<>();
		
		for(Entry<VariableInstance, LinkedList<MeasuredValue>> instanceValues : allUnpersistedValues.entrySet()){
			
			final VariableInstance instance = instanceValues.getKey();
			final LinkedList<MeasuredValue> unpersistedValues = instanceValues.getValue();
			final ArrayList<ArchiveValue> writeValues = new ArrayList<>();
			
			/*
			 * Сгруппировать значения по интервалам кратным raster-у
			 */
			final Aggregation aggr = instance.getResultPlcRawValueAggregation(); 
			// An instance without an aggregation ends the whole call with an exception, after the
			// marks for all instances have already moved.
			if(aggr == null){
				throw new IllegalArgumentException("Trying to write archive value for instance without plc raw value aggregation property");
			}
			
			// начальный ts обрезается на границе raster'а
			long toTs = raster.getRasterEnd(unpersistedValues.getFirst().getEndTimestamp());
			// Each group covers one raster interval: the one containing the end of its first
			// value. firstTs is that first value's start and becomes the archive value's start.
			long fromTs = toTs - raster.toMilli();
			long firstTs = unpersistedValues.getFirst().getStartTimestamp();
			
			final ArrayList<MeasuredValue> oneRasterValues = new ArrayList<>();
			// A value ending beyond the current interval closes the group and opens the interval
			// that contains its own end. A value is never split, so a value crossing a boundary
			// belongs to the interval where it ends.
			for(MeasuredValue mv : unpersistedValues){
				if(mv.getEndTimestamp() > toTs){
					addRasterizedValue(writeValues, oneRasterValues, instance, raster, fromTs, toTs, firstTs, aggr);
					oneRasterValues.clear();
					
					// разбиваем на интервалы, кратные raster-у
					toTs = raster.getRasterEnd(mv.getEndTimestamp());
					fromTs = toTs - raster.toMilli();
					firstTs = mv.getStartTimestamp();
				}
				oneRasterValues.add(mv);
			}
			// Flushes the last group, which the loop never closes.
			addRasterizedValue(writeValues, oneRasterValues, instance, raster, fromTs, toTs, firstTs, aggr);
			
			allWriteValues.put(instance, writeValues);
		}
		
		return allWriteValues;
	}

	/**
	 * если значений несколько, добавляет вырезанное по raster значение в массив выходных значений archiveValues
	 * @param archiveValues
	 * @param rasterValues
	 * @param instance
	 * @param aggr
	 */
	private static void addRasterizedValue(
			final ArrayList<ArchiveValue> archiveValues, 
			final ArrayList<MeasuredValue> rasterValues, 
			final VariableInstance instance, 
			final Raster raster, 
			final long fromTs, 
			final long toTs, 
			final long firstTs, 
			final Aggregation aggr) {
		// Several values are validated against the instance and merged by the converter into one
		// value over [fromTs,toTs). The archive value starts at firstTs, not at the raster begin,
		// and ends where the aggregate ends. A single value is copied unchanged, and an empty
		// group adds nothing.
		if (rasterValues.size() > 1) {
			RasterizedValues.validateResult(rasterValues.toArray(new IVarValue[] {}), new VariableInstanceValuesValidator(instance));
			
			// склеить это все через конвертер по предустановлееному raster
			final IVarValue aggregatedValue = StoredValuesConverter.convertStoredNoParameterValues(rasterValues, fromTs, toTs, raster, aggr, false)[0];
			archiveValues.add( 
					new ArchiveValue( 
							firstTs, 
							aggregatedValue.getEndTimestamp(), 
							aggregatedValue.getValue(), 
							aggregatedValue.getQuality()));
		}
		else if (rasterValues.size() == 1) {
			final MeasuredValue oneRasterValue = rasterValues.get(0);
			archiveValues.add( 
					new ArchiveValue( 
							oneRasterValue.getStartTimestamp(), 
							oneRasterValue.getEndTimestamp(), 
							oneRasterValue.getValue(), 
							oneRasterValue.getQuality()));
		}
		// иначе - ничего
	}
	
	/**
	 * Удалить значения для instance
	 * @param instance
	 */
	public static void removeValues(VariableInstance instance){

		synchronized (MEASURED_VALUES) {
			MEASURED_VALUES.remove(instance);
			
			// The column keys are copied first, because Guava's column view is live and removing
			// entries while iterating it would change the view being iterated.
			final Collection<String> keys = new HashSet<>(PERSISTED_END_TIMESTAMPS.column(instance).keySet());
			for(String key : keys){
				PERSISTED_END_TIMESTAMPS.remove(key, instance);
			}
		}
	}
}
