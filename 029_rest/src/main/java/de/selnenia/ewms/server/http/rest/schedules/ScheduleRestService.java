/*
 * Exposes schedules over REST on top of the generic AbstractRestService. Reads and writes go to
 * the base class's generic helpers within a numbered transaction, and successful saves and deletes
 * are then recorded in TransactionChangeset for that transaction. It also lists the job
 * descriptors known to Jobs and lets admins run a schedule's job immediately.
 */
package de.selnenia.ewms.server.http.rest.schedules;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.schedules.JobDescriptor;
import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.schedules.Jobs;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("schedules/schedule")
public class ScheduleRestService extends AbstractRestService<Schedule>  {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(ScheduleRestService.class.getCanonicalName());

	public static final ScheduleRestService INSTANCE = new ScheduleRestService();

	public ScheduleRestService() {
		super(Schedule.class, new Schedule[0]);
	}
	
	@GET
    @Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
    public Schedule get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
    }
	
	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public Schedule[] getAll(@PathParam("trx") int trx) {
		return getAllGeneric(trx);
	}

	@GET
	@Path("/get_job_descriptors")
	@Produces(MediaType.APPLICATION_JSON)
	public JobDescriptor[] getJobDescriptors() {
		return Jobs.getDescriptors().toArray(new JobDescriptor[0]);
	}

	@GET
	@Path("/execute_sync/id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult executeSync(@PathParam("id") int scheduleId) {
		// Non-admins get an AccessForbidden result instead of an exception, so the request itself
		// completes normally.
		if (!getUser().isAdmin()) {
			return new OperationResult(ResultType.AccessForbidden, "Access Forbidden");
		}
		try {
			Jobs.executeSync(scheduleId);
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			// Any failure of the job is logged and its message returned inside an UnexprectedError
			// result.
			logger.error("Error executing job " + scheduleId, exc);
			return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
		}
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, Schedule schedule) {
		OperationResult result = saveOrUpdateGeneric(trx, schedule);
		if (result.getType() == ResultType.Success) {
			// The changeset entry is added only after the generic save reports Success.
			TransactionChangeset.changedOrNew(trx, schedule);
		}
		return result;
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		OperationResult result = deleteGeneric(trx, id);
		if (result.getType() == ResultType.Success) {
			// Only the id is known after deletion, so a stub Schedule carrying it stands for the
			// removed entity.
			TransactionChangeset.removed(trx, new Schedule(id));
		}
		return result;
	}

	/**
	 * Supplies the numeric id the generic base methods use to identify a Schedule.
	 */
	@Override
	protected Serializable getId(Schedule schedule) {
		return schedule.getId();
	}
}
