/*
 * Reads, saves and deletes timeline phases over REST. Unlike the plain lookups, get and the
 * date-filtered getAll replace each phase's type with the one PhaseTypeDAO.get returns. The
 * filtered getAll treats a timeline's phases as a sequence in which each phase lasts until the
 * next starts, and keeps those whose span meets the date range. Saves and deletes throw
 * DAOOperationException unless the OperationResult is Success.
 */
package de.selnenia.ewms.core.client.time;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.Timeline;
import de.selnenia.ewms.core.time.TimelinePhase;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class TimelinePhaseDAO {
	
	private static final String PREFIX = "timeline/phase";
	
	public static TimelinePhase get(Transaction trx, int id) {
		final TimelinePhase phase = Client.getWebTarget()
				 .path(String.format(PREFIX+"/get/trx=%s&id=%d", trx, id))
				 .request().get(TimelinePhase.class);
		
		// A null response skips type resolution. Otherwise the type is replaced by the one fetched
		// for its id, which costs a second request.
		if(phase != null) {
			if (phase.getType() != null) {
				phase.setType(PhaseTypeDAO.get(trx, phase.getType().getId()));
			}
		}
		
		return phase;
	}
	
	/**
	 * Both unfiltered getAll overloads return types exactly as the response holds them; no
	 * PhaseTypeDAO lookup is made.
	 */
	public static TimelinePhase[] getAll(Transaction trx) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get_all/trx=%s", trx))
				 .request().get(TimelinePhase[].class);
	}
	
	public static TimelinePhase[] getAll(Transaction trx, Timeline timeline) {
		return Client.getWebTarget()
				 .path(String.format(PREFIX+"/get_all/trx=%s&timeline_key=%s", trx, timeline.getKey()))
				 .request().get(TimelinePhase[].class);
	}
	
	/**
	 * A null timeline gives an empty list without any request. filterTo is read whenever the
	 * timeline has a phase, and filterFrom once there are two, so both must be non-null by then.
	 */
	public static Collection<TimelinePhase> getAll(Transaction trx, Timeline timeline, LocalDate filterFrom, LocalDate filterTo) {
		final List<TimelinePhase> phases = new LinkedList<>();
		
		// a phase lasts until the next one starts; keep those overlapping the filter range
		TimelinePhase lastPhase = null;
		TimelinePhase[] all;
		if (timeline != null) {
			for (TimelinePhase phase : (all = getAll(trx, timeline))) {
				// One request per phase; a phase without a type is kept as it is.
				if (phase.getType() != null) {
					phase.setType(PhaseTypeDAO.get(trx, phase.getType().getId()));
				}
				// A phase is judged only when its successor arrives. It is kept if it starts
				// strictly before filterTo and filterFrom is not after the successor's start. With
				// phases from Jan 1, Mar 1 and Jun 1 and a filter from Feb 1 to Apr 1, Jan 1 is
				// kept (before Apr 1, and Feb 1 is not after Mar 1), and so is Mar 1 (before Apr
				// 1, and Feb 1 is not after Jun 1).
				if (lastPhase != null) {
					if (lastPhase.getFrom().isBefore(filterTo) && !filterFrom.isAfter(phase.getFrom())) {
						phases.add(lastPhase);
					}
				}
				lastPhase = phase;
			}
			// The final phase has no successor, so it is kept whenever it starts on or before
			// filterTo. In the example, Jun 1 falls after Apr 1 and is dropped.
			if (lastPhase != null && !filterTo.isBefore(lastPhase.getFrom())) {
				phases.add(lastPhase);
			}
		}
		
		return phases;
	}
	
	/**
	 * On Success it returns the saved phase's object id, cast to int.
	 */
	public static int saveOrUpdate(Transaction trx, TimelinePhase timelinePhase) throws DAOOperationException {
		final String url = String.format(PREFIX+"/save_or_update/trx=%s", trx);
		final Response response = Client.getWebTarget().path(url).request().post(Entity.json(timelinePhase));
		final OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}
	
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		final OperationResult result = Client.getWebTarget()
				 						 .path(String.format(PREFIX+"/delete/trx=%s&id=%d", trx, id))
				 						 .request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
	
	

}
