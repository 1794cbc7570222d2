package de.selnenia.ewms.server.http.rest.time;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.time.PhaseType;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;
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
 * REST endpoints for PhaseType objects under "timeline/phase_type"; every call is resolved against
 * the logged-in user's entity manager for the given transaction number.
 */
@Secured
@Path("timeline/phase_type")
public class PhaseTypeRestService extends AbstractRestService<PhaseType> {
	
	private static final Logger logger = Activator.getLoggerFactory().createLogger(PhaseTypeRestService.class.getName());
	
	
	/**
	 * Creates a new service class.
	 */
	public PhaseTypeRestService() {
		// The empty array is the type token for list-to-array conversion, so getAll results come
		// back as PhaseType[] rather than Object[].
		super(PhaseType.class, new PhaseType[0]);
	
	}

	/**
	 * Returns the {@link PhaseType} that matches the given ID.
	 * 
	 * @param trxNum the transaction number
	 * @param id the object ID
	 * @return as desribed
	 */
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public PhaseType get(@PathParam("trx") int trxNum, @PathParam("id") int id) {
		try {
			// Any failure is logged and the endpoint answers null rather than an error status, so
			// callers must treat null as "not found or failed".
			return getGeneric(trxNum, id);
		} catch (Exception exc) {
			// The log tag says 'get_timeline' although this is the phase type lookup; search logs
			// with that in mind.
			logger.error("Error at 'get_timeline'", exc);
		}
		return null;
	}
	
	/**
	 * Returns all {@link PhaseType} objects from the DB.
	 * 
	 * @param trxNum the transaction number to use
	 * @return as desribed
	 */
	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public PhaseType[] getAll(@PathParam("trx") int trxNum) {
		try {
			// Like get, failures yield null, not an empty array; an empty array means the query
			// succeeded with no rows.
			return getAllGeneric(trxNum);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_timelines'", exc);
		}
		return null;
	}
	
	/**
	 * Returns all {@link PhaseType} objects from the DB that belong to the given timeline.
	 * 
	 * @param trxNum transaction number to use
	 * @param timelineKey the timeline key
	 * @return as described
	 */
	@GET
	@Path("/get_all/trx={trx}&timeline_key={timeline_key}")
	@Produces(MediaType.APPLICATION_JSON)
	public PhaseType[] getAll(@PathParam("trx") int trxNum, @PathParam("timeline_key") String timelineKey) {
		try {
			final EntityManager em = EntityManagerPool.getEntityManager(trxNum, getUser());
			// Matches by the timeline's key string, not its ID; an unknown key gives an empty
			// array, not null.
			List<PhaseType> phases = em.createQuery("SELECT o FROM PhaseType o, Timeline t WHERE o.timeline = t AND t.key = :tlk", PhaseType.class)
					.setParameter("tlk", timelineKey).getResultList();
			// Passing the shared zero-length array lets toArray allocate a correctly sized
			// PhaseType[].
			return phases.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_timeline_phase_types by timeline'", exc);
		}
		return null;
	}

	/**
	 * Saves the given {@link PhaseType} object to the DB.
	 * If the object exists already in the DB (is already persistent), this method updates its
	 * state. If it does not exist in the database, then it is persisted.
	 * 
	 * @param trxNum the transaction number to use
	 * @param phaseType the phase type object to persist/update
	 * @return as described
	 */
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trxNum, PhaseType phaseType) {
		// No try/catch here, so error reporting is left to the OperationResult returned by the
		// generic helper.
		return saveOrUpdateGeneric(trxNum, phaseType);
	}
	
	/**
	 * Deletes the {@link PhaseType} that matches the given ID from the DB.
	 * 
	 * @param trxNum the transaction number to use
	 * @param id the object ID
	 * @return the operation result
	 */
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trxNum, @PathParam("id") int id) {
		final OperationResult result = deleteGeneric(trxNum, id);
		return result;
	}

	@Override
	protected Serializable getId(PhaseType object) {
		// Supplies the primary key the generic helpers use to tell new objects from stored ones.
		return object.getId();
	}

}
