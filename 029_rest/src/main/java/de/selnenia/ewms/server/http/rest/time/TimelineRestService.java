package de.selnenia.ewms.server.http.rest.time;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.time.TimeRangeFilterPreference;
import de.selnenia.ewms.core.time.Timeline;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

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
 * REST endpoints for Timeline objects; deletion is restricted to admins.
 */
@Secured
@Path("timeline")
public class TimelineRestService extends AbstractRestService<Timeline> {
		
	private static final Logger logger = Activator.getLoggerFactory().createLogger(TimelineRestService.class.getName());
	
	
	/**
	 * Creates a new service class.
	 */
	public TimelineRestService() {
		// Type token for converting result lists into Timeline[].
		super(Timeline.class, new Timeline[0]);
	
	}
	
	/**
	 * Returns the {@link Timeline} that matches the given ID.
	 * 
	 * @param trxNum the transaction number
	 * @param id the object ID
	 * @return as desribed
	 */
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Timeline get(@PathParam("trx") int trxNum, @PathParam("id") int id) {
		try {
			// Errors are logged and answered with null.
			return getGeneric(trxNum, id);
		} catch (Exception exc) {
			logger.error("Error at 'get_timeline'", exc);
		}
		return null;
	}
	
	/**
	 * Returns all {@link Timeline} objects from the DB.
	 * 
	 * @param trxNum the transaction number to use
	 * @return as desribed
	 */
	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public Timeline[] getAll(@PathParam("trx") int trxNum) {
		try {
			// null signals failure; an empty array means no timelines.
			return getAllGeneric(trxNum);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_timelines'", exc);
		}
		return null;
	}
	
	/**
	 * Saves the given {@link Timeline} object to the DB.
	 * If the object exists already in the DB (is already persistent), this method updates its
	 * state. If it does not exist in the database, then it is persisted.
	 * 
	 * @param trxNum the transaction number to use
	 * @param timeline the timeline object to persist/update
	 * @return as described
	 */
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trxNum, Timeline timeline) {
		// Same generic save path as the other time services; no admin check applies here.
		return saveOrUpdateGeneric(trxNum, timeline);
	}
	
	/**
	 * Deletes the {@link Timeline} that matches the given ID from the DB. Only admins may do this.
	 * <p>
	 * Before deleting, all references to the timeline and its phases are removed from
	 * {@link TimeRangeFilterPreference} objects.
	 * 
	 * @param trxNum the transaction number to use
	 * @param id the object ID
	 * @return the operation result
	 */
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trxNum, @PathParam("id") int id) {
		
		// Checked before any database access so non-admins cause no side effects.
		if (!getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}

		final EntityManager em = EntityManagerPool.getEntityManager(trxNum, getUser());
		
		// First remove direct and indirect references in any filter preference
		Timeline timeline = em.find(Timeline.class, id);
		// Preferences that point at this timeline or at any of its phases as start or end must be
		// cleared first, or the delete would leave them referring to removed rows.
		for (TimeRangeFilterPreference pref: em.createQuery("SELECT o FROM TimeRangeFilterPreference o WHERE o.timeline = :timeline " 
				+ "OR EXISTS (SELECT tp FROM TimelinePhase tp, Timeline t WHERE tp.timeline = t AND t = :timeline AND tp = o.phaseFrom) "
				+ "OR EXISTS (SELECT tp FROM TimelinePhase tp, Timeline t WHERE tp.timeline = t AND t = :timeline AND tp = o.phaseTo)", TimeRangeFilterPreference.class)
				.setParameter("timeline", timeline).getResultList()) {
			// All three references are cleared together even when only one matched, so no
			// preference keeps a half-set timeline filter.
			pref.setTimeline(null);
			pref.setPhaseFrom(null);
			pref.setPhaseTo(null);
			em.merge(pref);
		}
		
		// Then remove the object in the normal way
		final OperationResult result = deleteGeneric(trxNum, id);
		// Runs in the same transaction, so the preference updates above and the deletion commit or
		// fail together.
		return result;
	}

	@Override
	protected Integer getId(Timeline object) {
		// Primary key used by the generic helpers.
		return object.getId();
	}

}
