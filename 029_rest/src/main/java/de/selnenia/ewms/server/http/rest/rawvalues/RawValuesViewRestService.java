/*
 * Exposes REST endpoints under rawvalues/view that estimate, build, query and remove custom
 * raw-values views, plus an admin call that re-synchronizes archives with the raw database.
 * prepare scales the global view's stored RAM and disk sizes to the requested number of raster
 * slots. create uses prepare as a gate, allocates a new storage index and starts a background task
 * that extracts measurements into it, compresses it, registers it as a rasterized view and waits
 * for it to reach Idle. The static progress map, keyed by that index, lets getViewState report the
 * extraction and compression phases before the rasterized view exists. Reported progress runs
 * 0–0.5 for extraction, 0.5–0.6 for compression and 0.6–1 for initialization.
 */
package de.selnenia.ewms.server.http.rest.rawvalues;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.rawvalues.RawValuesViewCreateRequest;
import de.selnenia.ewms.core.rawvalues.RawValuesViewDescriptor;
import de.selnenia.ewms.core.rawvalues.RawValuesViewPrepareCreateResponse;
import de.selnenia.ewms.core.rawvalues.RawValuesViewPrepareCreateResponseType;
import de.selnenia.ewms.core.rawvalues.RawValuesViewState;
import de.selnenia.ewms.core.rawvalues.RawValuesViewStateResponse;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.IStoredVarValue;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.randomaccess.RADbTransaction;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValuesState;
import de.selnenia.ewms.server.rasterizedvalues.StoredValuesConverter;
import de.selnenia.ewms.server.storage.ArchiveStorage;
import de.selnenia.ewms.server.storage.MeasurementsStorage;
import de.selnenia.ewms.server.storage.RawValuesCustomViewStorages;
import de.selnenia.ewms.server.storage.TimeRangeMetadata;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("rawvalues/view")
public class RawValuesViewRestService extends AuthenticatedRestService {

	private final Logger logger = Activator.getLoggerFactory().createLogger(RawValuesViewRestService.class.getName());
	
	/**
	 * Static, so every service instance shares it. An entry exists only while a create task runs.
	 * A value below 1 means extraction is under way; 1 means extraction is finished and
	 * compression is running.
	 */
	private static final Map<Integer, Double> extractStorageProgress = new ConcurrentHashMap<>();
	
	@POST
	@Path("/prepare")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public RawValuesViewPrepareCreateResponse prepare(RawValuesViewCreateRequest request) {
		
		Raster raster = request.getRaster();
		
		// Both ends are aligned to the raster so the slot count below divides evenly.
		long beginTimestamp = raster.getRasterBegin(request.getFrom().toEpochMilli());
		long endTimestamp = raster.getRasterEnd(request.getTo().toEpochMilli());
		
		long requestedIntervalLength = endTimestamp - beginTimestamp;
		// An empty or reversed range yields Error with zero size estimates.
		if (requestedIntervalLength <= 0) {
			return new RawValuesViewPrepareCreateResponse(RawValuesViewPrepareCreateResponseType.Error, 0, 0);
		}
		
		// Integer division counts raster slots. For example, a one-day range (86,400,000 ms) with
		// a 900,000 ms raster gives 96 values.
		long requestedTotalValues = requestedIntervalLength / raster.toMilli();
		
		RasterizedValues globalView = Server.getRawValuesViews().getGlobalView(); 
		// The read lock keeps the computation bounds and the cached archive metadata consistent
		// with each other while both are read.
		globalView.readLock();
		long globalViewTotalValues, globalViewArchValues;
		try {
			TimeRangeMetadata metadata = globalView.getArchiveStorage().getCachedMetadata();
			globalViewTotalValues = (globalView.getComputationBounds().getValuesEndTs() - globalView.getComputationBounds().getValuesStartTs()) / globalView.getRaster().toMilli();
			globalViewArchValues = (metadata.getTimeRangeEnd() - metadata.getTimeRangeBegin()) / globalView.getRaster().toMilli();
		} finally {
			globalView.readUnlock();
		}
		
		RawValuesViewDescriptor descr = globalView.getDescriptor();
		
		// The per-value cost of the global view is scaled by the requested count. For example, a
		// RAM size of 1,000,000 over 1,000 values with 96 requested values gives 96,000. Because
		// the arithmetic is in doubles, a zero global count gives infinity or NaN, which the long
		// cast turns into Long.MAX_VALUE or 0.
		long expectedRamSize = (long)(((double)descr.getRamSize() / (double)globalViewTotalValues) * (double)requestedTotalValues);
		long expectedHddSize = (long)(((double)descr.getHddSize() / (double)globalViewArchValues) * (double)requestedTotalValues);
		
		Runtime.getRuntime().gc();

		// The RAM estimate alone decides the outcome: above 2.88E10 it is rejected, above one
		// billion it gets a warning, otherwise Ok. The disk estimate is only reported.
		if (expectedRamSize > 2.88E10) {
			return new RawValuesViewPrepareCreateResponse(RawValuesViewPrepareCreateResponseType.Reject, expectedRamSize, expectedHddSize);
		}
		else if (expectedRamSize > 1 * 1000 * 1000 * 1000L) {
			return new RawValuesViewPrepareCreateResponse(RawValuesViewPrepareCreateResponseType.Warning, expectedRamSize, expectedHddSize);
		}
		
		return new RawValuesViewPrepareCreateResponse(RawValuesViewPrepareCreateResponseType.Ok, expectedRamSize, expectedHddSize);
	}
	
	@POST
	@Path("/create")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult create(RawValuesViewCreateRequest request) {
		// Only Ok and Warning may proceed. Reject and Error both end here with an empty message,
		// before any storage is allocated.
		RawValuesViewPrepareCreateResponse prepare = prepare(request);
		if (prepare.getType() != RawValuesViewPrepareCreateResponseType.Ok && prepare.getType() != RawValuesViewPrepareCreateResponseType.Warning) {
			return new OperationResult(ResultType.UnexprectedError, "");
		}
		
		int index;
		try {
			// The returned index is the key used for the progress map, the storage lookup and the
			// view registry.
			index = RawValuesCustomViewStorages.createNew(request.getName(), request.getRaster());
		} catch (IOException e) {
			return new OperationResult(ResultType.UnexprectedError, e.getMessage());
		}
		
		Raster raster = request.getRaster();
		
		long from = raster.getRasterBegin(request.getFrom().toEpochMilli());
		long to = raster.getRasterEnd(request.getTo().toEpochMilli());
		
		ArchiveStorage storage = RawValuesCustomViewStorages.getStorage(index);
		
		// Seeded with 0 before the task starts, so an immediate getViewState call already reports
		// ExtractingDatabase.
		extractStorageProgress.put(index, 0d);
		CallableTask<Void> task = new CallableTask<Void>() {
			{
				// Instance initializer: the title is set when the task is constructed, before it
				// runs.
				updateTitle(String.format("Extract RAW Values to Random Access Database with %s Raster", request.getRaster().name()));
			}
			
			@Override
			public Void call() throws Exception {
				try {
					updateProgress(0, 1);
					
					if (!storage.open()) {
						String errMsg = String.format("Cannot open database at %s", storage.getDbPath());
						logger.error(errMsg);
						throw new Exception(errMsg);
					}
					updateMessage("Extracting RAW Values to Random Access Database");
					
					// The callback runs once per cluster with an overall progress fraction and
					// that cluster's values per variable. Each cluster is written and committed in
					// its own transaction.
					MeasurementsStorage.getInstance().readMeasurements(from, to, (progress, clusterMeasurements) -> {
						long globalMaxClusterValuesTo = Long.MIN_VALUE;
						
						RADbTransaction<TimeRangeMetadata> trx = storage.beginTransaction();
						try {
							for (Entry<VariableInstance, IVarValuesCollection> e : clusterMeasurements.entrySet()) {
								//convert RawValues -> ArchiveValue using PLC Aggregation rules
								VariableInstance instance = ORMCache.getVariableInstance(e.getKey().getId());
								// Variables unknown to the ORM cache, or with no values, are
								// skipped. The cluster bounds below take the first value's start
								// and the last value's end.
								List<MeasuredValue> convertValues = Arrays.asList(e.getValue().toArray(MeasuredValue[]::new));
								if (instance == null || convertValues.isEmpty()) {
									continue;
								}
								
								long clusterValuesFrom = raster.getRasterBegin(convertValues.get(0).getStartTimestamp());
								long clusterValuesTo = raster.getRasterEnd(convertValues.get(convertValues.size() - 1).getEndTimestamp());
								
								globalMaxClusterValuesTo = Math.max(clusterValuesTo, globalMaxClusterValuesTo);
								
								IVarValue[] convValues = StoredValuesConverter.convertStoredNoParameterValues(convertValues, clusterValuesFrom, clusterValuesTo, raster, instance.getResultPlcRawValueAggregation(),
										 	 false);
								
								ArrayList<ArchiveValue> archValues = new ArrayList<>(convValues.length);
								for (IVarValue val : convValues) {
									// Stored values keep their own bounds. Any other value is kept
									// only if valid, and its start is derived from its end.
									if (val instanceof IStoredVarValue) {
										IStoredVarValue stored = (IStoredVarValue) val;
										archValues.add(new ArchiveValue(stored.getStartTimestamp(), stored.getEndTimestamp(), stored.getValue(), stored.getQuality()));
									}
									else {
										if (val.isValid()) {
											long startTimestamp = raster.getRasterBegin(val.getEndTimestamp());
											// If aligning the end gives the end itself, one raster
											// step is subtracted so the interval is not empty.
											// With a 15-minute raster, an end of 10:15 gives a
											// start of 10:00.
											if (startTimestamp == val.getEndTimestamp()) {
												startTimestamp -= raster.toMilli();
											}
											archValues.add(new ArchiveValue(startTimestamp, val.getEndTimestamp(), val.getValue(), val.getQuality()));
										}
									}
								}
								
								// Checks that every value lies within the cluster bounds and does
								// not overlap the previous one. The end > 0 test skips the first
								// value. A violation throws, aborts the transaction and fails the
								// whole task.
								long end = 0;
								for (ArchiveValue val : archValues) {
									if (val.getStartTimestamp() < clusterValuesFrom || val.getEndTimestamp() > clusterValuesTo) {
										throw new IllegalArgumentException();
									}
									if (end > 0) {
										if (end > val.getStartTimestamp()) {
											throw new IllegalArgumentException();
										}
									}
									end = val.getEndTimestamp();
								}
								
								storage.saveValues(trx, 
										instance, 
										archValues);
							}
							
							//update DB period metadata
							trx.getMetadata().setTimeRangeBegin(raster.getRasterBegin(from));
							trx.getMetadata().setTimeRangeEnd(raster.getRasterEnd(to));
							
							// Before each commit, the metadata is set to the whole requested
							// range, not to this cluster's bounds.
							storage.commitTransaction(trx);
						}
						catch (Exception exc) {
							// The cause is wrapped in a RuntimeException because the callback
							// cannot throw checked exceptions. Progress for this cluster is then
							// never recorded.
							storage.abortTransaction(trx);
							logger.error("Error creating new raw values view", exc);
							throw new RuntimeException(exc);
						}
						
						// Recorded only after a successful commit. The task's own progress is
						// halved to fit the extraction phase.
						extractStorageProgress.put(index, progress);
						updateProgress(progress * 0.5, 1);
					});
					// Setting 1 switches getViewState to CompressDatabase at 0.5.
					extractStorageProgress.put(index, 1d);
					updateProgress(.5, 1);
					updateMessage("Compress DB");
					// The storage is compressed and closed before it is handed to the view
					// registry.
					storage.compressDb();
					storage.close();

					updateProgress(.6, 1);
					extractStorageProgress.put(index, 1d);
					updateMessage("Initialize RawValuesView as Rasterized Values");
					Server.getRawValuesViews().createCustomView(index, raster, storage);
					
					// Once the view is registered, the entry is removed so getViewState falls
					// through to the rasterized view's own state.
					extractStorageProgress.remove(index);
					
					RasterizedValues valuesView = Server.getRawValuesViews().getValuesView(RawValuesViewType.CustomView, index);
					valuesView.init();
					valuesView.getComputationWorker().startAsync();
					
					// Polls every 100 ms until the state reaches Idle or later in enum order,
					// mapping the view's progress onto 0.6–1.
					while (valuesView.getState().compareTo(RasterizedValuesState.Idle) < 0) {
						updateProgress(.6 + .4 * valuesView.getStateProgress(), 1);						
						Thread.sleep(100);
					}
					
					updateProgress(1, 1);
					updateMessage("Done.");
					
					return null;
				}
				finally {
					// Runs on both success and failure, so a failed extraction leaves no progress
					// entry behind.
					extractStorageProgress.remove(index);
				}
			}
		};
		
		// The task runs asynchronously and is removed from the task view when it finishes. create
		// returns Success with the index right away, before the extraction completes.
		TaskUtils.executeUITask(task).consumeResult((state, result) -> {
			TaskUtils.removeTaskFromView(task);
		});
		return new OperationResult(index, ResultType.Success, "Raw-Values View Created Successfully");
	}
	
	@GET
	@Path("/get_state/view_type={view_type}&view_index={view_index: [^/]*}")
	@Produces(MediaType.APPLICATION_JSON)
	public RawValuesViewStateResponse getViewState(@PathParam("view_type") RawValuesViewType type, 
			  			   					   	   @PathParam("view_index") Integer index) {
		// A custom view still being extracted or compressed is answered from the progress map,
		// because it has no rasterized view yet.
		if (type == RawValuesViewType.CustomView) {
			Double storageProgress = extractStorageProgress.get(index);
			if (storageProgress != null) {
				if (storageProgress < 1) {
					return new RawValuesViewStateResponse(RawValuesViewState.ExtractingDatabase, storageProgress * 0.5);
				}
				else {
					return new RawValuesViewStateResponse(RawValuesViewState.CompressDatabase, 0.5);
				}
			}
		}
		
		RasterizedValues valuesView = Server.getRawValuesViews().getValuesView(type, index);
		if (valuesView == null) {
			// An unknown type/index pair yields a null response.
			return null;
		}
		
		RasterizedValuesState rvState = valuesView.getState();
		double rvProgress = valuesView.getStateProgress();
		
		// Initialization is offset into 0.6–1 to continue the creation scale. InProgress reports
		// the raw progress without an offset. Any other state yields null.
		switch (rvState) {
		case New:
			return new RawValuesViewStateResponse(RawValuesViewState.Initialization, 0.6);
		case Initialization:
			return new RawValuesViewStateResponse(RawValuesViewState.Initialization, 0.6 + rvProgress * 0.4);
		case InProgress:
			return new RawValuesViewStateResponse(RawValuesViewState.UpdateView, rvProgress);
		case Idle:
			return new RawValuesViewStateResponse(RawValuesViewState.Idle, 1.0);
		default:
			return null;
		}
	}
	
	@GET
	@Path("/get/view_type={view_type}&view_index={view_index: [^/]*}")
	@Produces(MediaType.APPLICATION_JSON)
	public RawValuesViewDescriptor getView(@PathParam("view_type") RawValuesViewType type, 
							 			   @PathParam("view_index") Integer index) {
		// A null result means no view exists for the given type and index.
		RasterizedValues valuesView = Server.getRawValuesViews().getValuesView(type, index);
		if (valuesView == null) {
			return null;
		}
		
		return valuesView.getDescriptor();
	}
	
	@GET
	@Path("/remove/custom_view_index={view_index: [^/]*}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult removeView(@PathParam("view_index") Integer index) {
		
		// Only custom views can be removed. Order matters: the view is shut down and its worker
		// terminated before it is unregistered and its storage deleted.
		RasterizedValues valuesView = Server.getRawValuesViews().getValuesView(RawValuesViewType.CustomView, index);
		if (valuesView == null) {
			return new OperationResult(ResultType.UnexprectedError, "View not found");
		}
		
		try {
			valuesView.shutdown();
			valuesView.getComputationWorker().terminate();
			Server.getRawValuesViews().removeCustomView(index);
			RawValuesCustomViewStorages.delete(index);
			return OperationResult.SUCCESS;
		}
		catch (Exception exc) {
			// Any failure along the way is logged and returned as an error. Steps already done are
			// not undone.
			logger.error("Error deleting Custom View " + index, exc);
			return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
		}
	}
	
	@GET
	@Path("/get/view_type={view_type}")
	@Produces(MediaType.APPLICATION_JSON)
	public RawValuesViewDescriptor[] getViews(@PathParam("view_type") RawValuesViewType type) {
		// Returns one descriptor for each view of the given type, in the order the registry
		// returns them.
		return Server.getRawValuesViews().getValuesViews(type).stream().map(rv -> rv.getDescriptor()).toArray(RawValuesViewDescriptor[]::new);
	}

	@GET
	@Path("/synchronize_archives_with_raw_db/from={from}&to={to}")
	public OperationResult synchronizeArchivesWithRAWDB(@PathParam("from") long fromTs, @PathParam("to") long toTs) {
		// Admin only. The path values are epoch milliseconds; the global writer is synchronized
		// first, then the realtime writer.
		if (!getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}
		
		try {
			Instant from = Instant.ofEpochMilli(fromTs);
			Instant to = Instant.ofEpochMilli(toTs);
			Server.getGlobalValuesWriter().synchronizeWithRAWDB(from, to);
			Server.getRealtimeValuesWriter().synchronizeWithRAWDB(from, to);
			return OperationResult.SUCCESS;
		}
		catch (Exception exc) {
			logger.error("Error synchronizing archives with RAW DB", exc);
			return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
		}
	}
}
