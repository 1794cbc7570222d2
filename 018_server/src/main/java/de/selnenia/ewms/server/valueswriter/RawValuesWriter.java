/*
 * Worker that moves new measured values from the pool into the raw measurements storage, using its
 * worker id as the persister key. canDoWork fetches a batch only when the buffer is empty. The
 * work task stores the buffer and then clears it. The storage is started and stopped together with
 * the worker.
 */
package de.selnenia.ewms.server.valueswriter;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.worker.AbstractWorker;
import de.selnenia.ewms.server.db.rawmeasurements.RawDB;
import de.selnenia.ewms.server.storage.MeasurementsStorage;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * RawValuesWriter
 * 
 *         Сервис - RAW архив
 */
public class RawValuesWriter extends AbstractWorker{
	
	
	/**
	 * Буффер для записи
	 */
	private Map<VariableInstance, IVarValuesCollection> toWrite;

	private final RawDB storage;

	public RawValuesWriter(long executionInterval){
		super("de.selnenia.ewms.server.valueswriter.raw", "RAW Values Writer", executionInterval, false);
		
		this.storage = MeasurementsStorage.getOrCreateInstance();
	}
	
	@Override
	protected boolean doStart() {
		return this.storage.start();
	}
	
	@Override
	protected boolean canDoWork(){
		// If storing threw before the clear, the buffer is still filled and is retried as it is.
		// Fetching instead would lose it, because the pool marks have already moved past those
		// values.
		if(toWrite == null || toWrite.isEmpty()){
			toWrite = MeasurementsPool.getNewMeasurements(getId());
		}
		
		return !toWrite.isEmpty();
	}

	@Override
	protected Callable<Void> createWorkTask() {
		return this.workTask;
	}

	@Override
	protected void doStop() {
		this.storage.stop();
	}
	 
	/**
	 * Таск записи
	 */
	private final Callable<Void> workTask = new Callable<Void>() {
		
		@Override
		public Void call() throws Exception {
			
			RawValuesWriter.this.storage.storeMeasurements(toWrite);
			RawValuesWriter.this.toWrite.clear();
			
			return null;
		}
	};


}
