package de.selnenia.ewms.server.http.rest.time;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.time.TimelinePhase;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.util.List;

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
 * REST endpoints for TimelinePhase objects under "timeline/phase".
 */
@Secured
@Path("timeline/phase")
public class TimelinePhaseRestService extends AbstractRestService<TimelinePhase> {
	
	private static final Logger logger = Activator.getLoggerFactory().createLogger(TimelinePhaseRestService.class.getName());
	
	
	/**
	 * Creates a new service class.
	 */
	public TimelinePhaseRestService() {
		// Type token for converting query result lists into TimelinePhase[].
		super(TimelinePhase.class, new TimelinePhase[0]);
	}
	
	/**
	 * Returns the {@link TimelinePhase} that matches the given ID.
	 * 
	 * @param trxNum the transaction number
	 * @param id the object ID
	 * @return as desribed
	 */
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public TimelinePhase get(@PathParam("trx") int trxNum, @PathParam("id") int id) {
		try {
			// Failures are logged and turned into a null response body.
			return getGeneric(trxNum, id);
		} catch (Exception exc) {
			logger.error("Error at 'get_timeline_phase'", exc);
		}
		return null;
	}
	
	/**
	 * Returns all {@link TimelinePhase} objects from the DB.
	 * 
	 * @param trxNum the transaction number to use
	 * @return as desribed
	 */
	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public TimelinePhase[] getAll(@PathParam("trx") int trxNum) {
		try {
			// Returns null on failure, an empty array when no phases exist.
			return getAllGeneric(trxNum);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_timeline_phases'", exc);
		}
		return null;
	}

	/**
	 * Returns all {@link TimelinePhase} objects from the DB that belong to the given timeline, sorted by their start date.
	 * 
	 * @param trxNum transaction number to use
	 * @param timelineKey the timeline key
	 * @return as described
	 */
	@GET
	@Path("/get_all/trx={trx}&timeline_key={timeline_key}")
	@Produces(MediaType.APPLICATION_JSON)
	public TimelinePhase[] getAll(@PathParam("trx") int trxNum, @PathParam("timeline_key") String timelineKey) {
		try {
			final EntityManager em = EntityManagerPool.getEntityManager(trxNum, getUser());
			// Ordered ascending by start so clients get phases in chronological sequence; an
			// unknown key gives an empty array.
			List<TimelinePhase> phases = em.createQuery("SELECT o FROM TimelinePhase o, Timeline t WHERE o.timeline = t AND t.key = :tlk ORDER BY o.from ASC", TimelinePhase.class)
					.setParameter("tlk", timelineKey).getResultList();
			return phases.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_timeline_phases by timeline'", exc);
		}
		return null;
	}

	/**
	 * Saves the given {@link TimelinePhase} object to the DB.
	 * If the object exists already in the DB (is already persistent), this method updates its
	 * state. If it does not exist in the database, then it is persisted.
	 * 
	 * @param trxNum the transaction number to use
	 * @param timelinePhase the timeline phase object to persist/update
	 * @return as described
	 */
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trxNum, TimelinePhase timelinePhase) {
		// Delegates entirely to the generic helper, which reports errors in its OperationResult.
		return saveOrUpdateGeneric(trxNum, timelinePhase);
	}
	
	/**
	 * Deletes the {@link TimelinePhase} that matches the given ID from the DB.
	 * 
	 * @param trxNum the transaction number to use
	 * @param id the object ID
	 * @return the operation result
	 */
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trxNum, @PathParam("id") int id) {
		// Plain generic delete with no admin check, unlike deleting a whole timeline.
		final OperationResult result = deleteGeneric(trxNum, id);
		return result;
	}

	@Override
	protected Integer getId(TimelinePhase object) {
		// Primary key used by the generic get, save and delete helpers.
		return object.getId();
	}

}
