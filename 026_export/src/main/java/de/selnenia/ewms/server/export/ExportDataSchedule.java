/*
 * Runs one export profile as a periodic worker: each run takes and clears the intervals a
 * VarValuesInvalidatedTracker has collected per variable, hands them to an IExportDataWriter with
 * the profile's raster and slice size, and puts back what the writer reports as not written, or
 * everything if it throws. canDoWork only peeks at the tracker, while the work task clears it, so
 * invalidations that arrive during an export go into the tracker's fresh map and are merged with
 * any requeued intervals.
 */
package de.selnenia.ewms.server.export;

import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.worker.AbstractWorker;
import de.selnenia.ewms.server.export.bundle.Activator;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.fx.core.log.Logger;

public class ExportDataSchedule extends AbstractWorker {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(ExportDataSchedule.class.getName());	

	private final RasterizedValues rasterizedValues;
	private final ExportDataProfile exportJob;
	private final VarValuesInvalidatedTracker invalidationTracker;
	private final DataWriterContainer<?> dataWriterContainer;
	
	public ExportDataSchedule(RasterizedValues rasterizedValues, ExportDataProfile exportProfile, IExportDataWriter<?> dataWriter, VarValuesInvalidatedTracker invalidationTracker) {
		// The worker name embeds the profile's numeric id, and the execution interval is handed
		// over in milliseconds.
		super(String.format("com.eos.server.export.exportdataprofile.%d", exportProfile.getId()), 
			  exportProfile.getLocalName(),
			  exportProfile.getExecutionInterval().toMilli(), 
			  true);

		this.rasterizedValues = rasterizedValues;
		this.exportJob = exportProfile;
		// The options text is parsed once here and reused for every run, so later changes to the
		// profile's options are not seen by this schedule.
		this.dataWriterContainer = new DataWriterContainer<>(exportProfile.getDataWriterOptions(), dataWriter);
		this.invalidationTracker = invalidationTracker;
	}
	
	public ExportDataProfile getExportJob() {
		return this.exportJob;
	}
	
	public VarValuesInvalidatedTracker getInvalidationTracker() {
		return invalidationTracker;
	}
	
	@Override
	protected boolean doStart() {
		return true;
	}

	@Override
	protected boolean canDoWork() {
		// Passing false leaves the pending intervals in the tracker; the copy it returns serves
		// only this emptiness test.
		return !invalidationTracker.getInvalidatedIntervals(false).isEmpty();
	}

	@Override
	protected Callable<Void> createWorkTask() {
		return () -> {
			// Passing true takes the intervals and empties the tracker, so from here on this task
			// owns them until they are written or handed back.
			Map<VariableInstance, TsIntervals> invalidatedIntervals = invalidationTracker.getInvalidatedIntervals(true);
			if (invalidatedIntervals.isEmpty())
				return null;
			
			try {
				Map<VariableInstance, TsIntervals> stillIvalidIntervals = this.dataWriterContainer.export(exportJob.getLocalName(), this.rasterizedValues, exportJob.getDataRaster(), exportJob.getDataSliceSize(), invalidatedIntervals);
				// A null or empty result means the writer wrote everything; otherwise the
				// leftovers are merged back and picked up on a later run.
				if (stillIvalidIntervals != null && !stillIvalidIntervals.isEmpty()) 
					invalidationTracker.addInvalidatedIntervals(stillIvalidIntervals);
				
				// updated the last execution timestamp, if we didn't get an exception
				exportJob.setLastExecution(Instant.ofEpochMilli(this.getLastExecution()));
			}
			catch(Exception exc) {
				// On any exception the profile's last execution time is left unchanged.
				logger.errorf("Error during export data on schedule '%s': %s", exc, exportJob.getLocalName(), exc.getMessage());
				
				// keep the intervals so they are exported on the next run
				invalidationTracker.addInvalidatedIntervals(invalidatedIntervals);
			}			
			
			return null;
		};
	}

	@Override
	protected void doStop() {		
	}

	/**
	 * Binds the parsed options and the writer to the same type O, so options produced by a writer
	 * are only passed back to that writer.
	 */
	private static class DataWriterContainer<O> {
		private final O options;
		private final IExportDataWriter<O> writer;
		
		public DataWriterContainer(String optionsText, IExportDataWriter<O> writer) {
			this.options = writer.parseOptions(optionsText);
			this.writer = writer;
		}
		
		public Map<VariableInstance, TsIntervals> export(String jobName, RasterizedValues rasterizedValues, ComplexRaster dataRaster, ComplexRaster dataSliceSize, Map<VariableInstance, TsIntervals> invalidatedIntervals) throws Exception {
			return writer.export(jobName, options, rasterizedValues, dataRaster, dataSliceSize, invalidatedIntervals);
		}		
	}
}
