package de.selnenia.ewms.server.http.rest.time;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ewms.core.time.TimeRangeFilterPreference;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.http.rest.bundle.Activator;

import java.time.OffsetDateTime;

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
 * Per-user time range filter preferences; each user is meant to have at most one stored
 * preference.
 */
@Secured
@Path("timerange/prefs")
public class TimeRangeFilterPreferencesService extends AuthenticatedRestService {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(TimeRangeFilterPreferencesService.class.getName());

	public TimeRangeFilterPreferencesService() {
		super();
	}
	
	
	/**
	 * Returns the stored time range filter preferences of the logged-in user. If the user didn't yet store any preferences, 
	 * a newly created one using default values is returned (the preference object is not persisted in the DB).
	 * 
	 * @param trxNum the transaction number to use
	 * @return as described
	 */
	@GET
	@Path("/get/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public TimeRangeFilterPreference getUserPreferences(@PathParam("trx") int trxNum) {
		try {
			final User user = getUser();
			// The user fetched just above is the one bound to the query, so both must be the same
			// session user.
			final EntityManager em = EntityManagerPool.getEntityManager(trxNum, getUser());
			TimeRangeFilterPreference pref = em.createQuery("SELECT o FROM TimeRangeFilterPreference o WHERE o.user = :user", TimeRangeFilterPreference.class)
					.setParameter("user", user).getResultStream().findFirst().orElse(null);
			if (pref == null) {
				pref = new TimeRangeFilterPreference();
				// Set default values but don't persist
				pref.setType(TimeRangeFilterType.GlobalView_Date);
				// The result of this call is discarded; only the following call's range is used.
				Server.getRawValuesViews().getGlobalView();
				TimeRange range = Server.getRawValuesViews().getGlobalView().getComputationTimeRange();
				// Without a computation range the default keeps only its filter type and no dates
				// or years.
				if (range != null) {
					final OffsetDateTime from = VirtualZone.INSTANCE.getOffsetDateTime(range.getFrom());
					final OffsetDateTime to = VirtualZone.INSTANCE.getOffsetDateTime(range.getTo());
					pref.setDateFrom(from.toLocalDate());
					// Both years come from virtual-zone dates, e.g. a range spanning 2021-11-30 to
					// 2023-02-01 gives years 2021 to 2023.
					pref.setYearFilterFrom(from.toLocalDate().getYear());
					pref.setYearFilterTo(to.toLocalDate().getYear());
				}
			}
			return pref;
		} catch (Exception exc) {
			logger.error("Error at 'get_timeline'", exc);
		}
		return null;
	}
	
	
	/**
	 * Saves the given {@link TimeRangeFilterPreference} object to the DB.
	 * If the object exists already in the DB (is already persistent), this method updates its
	 * state. If it does not exist in the database, then it is persisted.
	 * 
	 * @param trxNum the transaction number to use
	 * @param prefs the preference object to persist/update
	 * @return as described
	 */
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trxNum, TimeRangeFilterPreference prefs) {
		try {
			final EntityManager em = EntityManagerPool.getEntityManager(trxNum, getUser());
			if (prefs.getId() != null) {
				final TimeRangeFilterPreference stored = em.find(TimeRangeFilterPreference.class, prefs.getId());
				// Rejects overwriting a stored preference owned by another user; an ID with no
				// stored row passes through.
				if ((stored != null) && !getUser().equals(stored.getUser())) {
					return OperationResult.ACCESS_DENIED;
				}
			}
			// The owner is always forced to the caller, whatever user the submitted JSON named.
			prefs.setUser(getUser());
			// Re-reads through the GET endpoint, so oldPref may be an unsaved default with a null
			// ID.
			TimeRangeFilterPreference oldPref = getUserPreferences(trxNum);
			if ((oldPref != null) &&  (oldPref.getId() != null) && (!oldPref.getId().equals(prefs.getId())) && (oldPref.getUser().equals(getUser()))) {
				// A different stored preference exists: it is removed and the new one persisted,
				// keeping one row per user. The removal is flushed first, since the new row has the
				// same (unique) user and the flush would otherwise insert before it deletes.
				em.remove(oldPref);
				em.flush();
				em.persist(prefs);
			} else if (oldPref != null) {
				// Same ID, or an unsaved default came back: merge inserts or updates as needed.
				em.merge(prefs);
			} else {
				// Reached only when the lookup failed and returned null.
				em.persist(prefs);
			}
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			return new OperationResult(ResultType.UnexprectedDbError, String.format("Cannot save %s object", TimeRangeFilterPreference.class.getSimpleName()), exc.toString());
		}
	}
	

}
