/*
 * Serves export data profiles as JSON REST calls under export/data_profile and lets an admin
 * trigger a re-export. The CRUD calls are scoped to a transaction number trx and record successful
 * saves and deletes in the TransactionChangeset. Delete loads the profile itself, so the changeset
 * receives the full entity. exportData takes these steps: it finds the schedule for the requested
 * profile in the export server component, clamps the requested span to the range the profile's
 * values view can compute, marks that span invalidated for each variable instance the profile
 * listens to, and wakes the schedule.
 */
package de.selnenia.ewms.server.http.rest.export;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.core.export.ExportDataRequest;
import de.selnenia.ewms.core.export.ExportDataWriterDescriptor;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.export.ExportDataSchedule;
import de.selnenia.ewms.server.export.ExportDataWriters;
import de.selnenia.ewms.server.export.VarValuesInvalidatedTracker;
import de.selnenia.ewms.server.export.component.ExportDataServerComponent;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

/**
 * Defines the REST service endpoint for ExportDataProfile datapool handling.
 */
@Secured
@Path("export/data_profile")
public class ExportDataProfileRestService extends AbstractRestService<ExportDataProfile> {
    private final Logger logger = Activator.getLoggerFactory().createLogger(ExportDataProfileRestService.class.getName());

    public ExportDataProfileRestService() {
        super(ExportDataProfile.class, new ExportDataProfile[0]);
    }

    @GET
    @Path("/get/trx={trx}&id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ExportDataProfile get(@PathParam("trx") int trx, @PathParam("id") int id) {
        return getGeneric(trx, id);
    }

    @GET
    @Path("/get_all/trx={trx}")
    @Produces(MediaType.APPLICATION_JSON)
    public ExportDataProfile[] getAll(@PathParam("trx") int trx) {
        return getAllGeneric(trx);
    }

    @GET
    @Path("/get_available_data_writers")
    @Produces(MediaType.APPLICATION_JSON)
    public ExportDataWriterDescriptor[] getAvailableExportDataWriters() {
        // Lists the writers known to ExportDataWriters and needs neither a transaction nor admin
        // rights.
        return ExportDataWriters.getDescriptors();
    }

    @POST
    @Path("/export_data")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult exportData(ExportDataRequest request) {
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        try {
            // The component is fetched by its registered name and cast; if it is absent or of
            // another type, the resulting exception ends in the catch below.
            ExportDataServerComponent serverComponent = (ExportDataServerComponent) Server.getServerComponent("com.eos.server.export");
            ExportDataSchedule schedule = serverComponent.getSchedule(request.getProfile());
            ExportDataProfile exportJob = schedule.getExportJob();
            // The schedule owns both the profile and its invalidation tracker, and the tracker is
            // filled below before the schedule is woken.
            VarValuesInvalidatedTracker invalidatedTracker = schedule.getInvalidationTracker();

            // Check time range.
            RasterizedValues rasterizedValues = Server.getRawValuesViews().getValuesView(exportJob.getDataSourceValuesViewType(), exportJob.getDataSourceValuesViewIndex());
            TimeRange availableTimeRange = rasterizedValues.getComputationTimeRange();
            // A null from, or one not after the range start, falls back to the start, and to is
            // handled the same way against the range end. Example: a range of 00:00 to 12:00 and a
            // request of 06:00 to null gives 06:00 to 12:00.
            Instant from = request.getFrom() != null && request.getFrom().isAfter(availableTimeRange.getFrom()) ? request.getFrom() : availableTimeRange.getFrom();
            Instant to = request.getTo() != null && request.getTo().isBefore(availableTimeRange.getTo()) ? request.getTo() : availableTimeRange.getTo();

            Map<VariableInstance, TsIntervals> invalidatedIntervals = new HashMap<VariableInstance, TsIntervals>();
            // Each cached variable instance accepted by the profile's invalidation listener gets
            // its own TsIntervals holding the single span from..to, and other instances are left
            // out of the map.
            for (VariableInstance instance : ORMCache.getVariableInstances()) {
                if (exportJob.applyInvalidationListener(instance)) {
                    TsIntervals intervals = new TsIntervals();
                    intervals.addInterval(from, to);
                    invalidatedIntervals.put(instance, intervals);
                }
            }

            // The intervals are handed over before wake(), so they are already in the tracker when
            // the schedule is woken.
            invalidatedTracker.addInvalidatedIntervals(invalidatedIntervals);
            schedule.wake();
            return OperationResult.SUCCESS;

        } catch (Exception exc) {
            logger.errorf("Error exporting data", exc);
            // Any failure while resolving the component, schedule or values view is returned as an
            // error result carrying the exception message, instead of being propagated.
            return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
        }
    }

    @POST
    @Path("/save_or_update/trx={trx}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult saveOrUpdate(@PathParam("trx") int trx, ExportDataProfile exportDataProfile) {
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }
        OperationResult result = saveOrUpdateGeneric(trx, exportDataProfile);
        if (result.getType() == ResultType.Success) {
            TransactionChangeset.changedOrNew(trx, exportDataProfile);
        }
        return result;
    }

    @GET
    @Path("/delete/trx={trx}&id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        try {
            // The profile is loaded through the transaction's EntityManager, so the changeset
            // below receives the full removed entity rather than an id-only object.
            EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
            ExportDataProfile exportDataProfile = em.find(ExportDataProfile.class, id);
            em.remove(exportDataProfile);
            // The changeset is updated only after remove returns, so a failed lookup or removal
            // records nothing.
            TransactionChangeset.removed(trx, exportDataProfile);
            return new OperationResult(id, ResultType.Success);

        } catch (Exception exc) {
            logger.error(String.format("Error deleting ExportDataProfile with id %d", id), exc);
            // The error result carries the id, a message built from the base-class clazz name, and
            // the exception text.
            return new OperationResult(id, ResultType.UnexprectedDbError, String.format("Cannot delete %s object with id=%s", clazz.getSimpleName(), id), exc.toString());
        }
    }

    @Override
    protected Serializable getId(ExportDataProfile object) {
        return object.getId();
    }
}
