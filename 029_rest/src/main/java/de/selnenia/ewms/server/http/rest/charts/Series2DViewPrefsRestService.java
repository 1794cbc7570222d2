/*
 * Reads and writes a user's display preferences for one variable series in a 2D chart. The key is
 * the chart view prefs id, the series, the variable instance and an optional timeline phase. get
 * joins each preference to its Chart2DViewPrefs and only matches rows that belong to the calling
 * user. saveOrUpdate reuses get to choose between merge and persist, and deletion goes through the
 * inherited generic method. A failed lookup is logged and yields null; a failed save returns an
 * OperationResult that carries the exception text.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.viewprefs.Series2DViewPrefs;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.time.TimelinePhase;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("charts/chart2d/var_series_view_prefs")
public class Series2DViewPrefsRestService extends AbstractRestService<Series2DViewPrefs> {
	
	private static Logger logger = Activator.getLoggerFactory().createLogger(Series2DViewPrefsRestService.class.getName());

	public Series2DViewPrefsRestService() {
		super(Series2DViewPrefs.class, new Series2DViewPrefs[0]);
	}

	/**
	 * phase_id has its own regex, [^/]*, which also accepts an empty segment, while the other ids
	 * must be plain ints; example:
	 * .../get/trx=1&cvp_id=5&var_series_id=8&var_inst_id=12&phase_id=3.
	 */
	@GET
	@Path("/get/trx={trx}&cvp_id={cvp_id}&var_series_id={var_series_id}&var_inst_id={var_inst_id}&phase_id={phase_id: [^/]*}")
	@Produces(MediaType.APPLICATION_JSON)
	public Series2DViewPrefs get(@PathParam("trx") int trx, @PathParam("cvp_id") int cvpId, @PathParam("var_series_id") int varSeriesId, @PathParam("var_inst_id") int variableInstanceId, @PathParam("phase_id") Integer phaseId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Two queries are needed because comparing a column with a null parameter using =
			// matches no rows in SQL, so a missing phase has to be written as IS NULL. With no
			// ORDER BY, findFirst picks one of several matches, and it gives null when nothing
			// matches.
			if(phaseId != null)
				return em.createQuery("SELECT o FROM Series2DViewPrefs o, Chart2DViewPrefs c WHERE o.chartViewPrefs = c AND o.series = :series AND o.variableInstance = :vi AND c.user = :user AND c.id = :cid AND o.timelinePhase = :tp", Series2DViewPrefs.class)
						.setParameter("series", new VarSeries2D(varSeriesId))
						.setParameter("vi", new VariableInstance(variableInstanceId))
						.setParameter("user", getUser())
						.setParameter("cid", cvpId)
						.setParameter("tp", new TimelinePhase(phaseId))
						.getResultStream().findFirst().orElse(null);
			else
				return em.createQuery("SELECT o FROM Series2DViewPrefs o, Chart2DViewPrefs c WHERE o.chartViewPrefs = c AND o.series = :series AND o.variableInstance = :vi AND c.user = :user AND c.id = :cid AND o.timelinePhase IS NULL", Series2DViewPrefs.class)
						.setParameter("series", new VarSeries2D(varSeriesId))
						.setParameter("vi", new VariableInstance(variableInstanceId))
						.setParameter("user", getUser())
						.setParameter("cid", cvpId)
						.getResultStream().findFirst().orElse(null);
		} catch (Exception exc) {
			logger.error("Error reading SeriesViewPrefs", exc);
			return null;
		}
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, Series2DViewPrefs seriesViewPrefs) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Merge if the current user already has preferences for this series, otherwise persist new ones
			Series2DViewPrefs prevPrefs = get(trx, seriesViewPrefs.getChartViewPrefs().getId(), seriesViewPrefs.getSeries().getId(), seriesViewPrefs.getVariableInstance().getId(), seriesViewPrefs.getTimelinePhase() != null ? seriesViewPrefs.getTimelinePhase().getId() : null);
			if(prevPrefs != null) {
				// Objects.equals treats two null ids as equal. If the stored row has id 42, it is
				// merged only when the client sends id 42; sending 7 or null returns an error
				// result and writes nothing.
				if(!Objects.equals(prevPrefs.getId(), seriesViewPrefs.getId()))
					return new OperationResult(seriesViewPrefs.getId(), ResultType.UnexprectedDbError, String.format("Cannot save %s object with id=%s", clazz.getSimpleName(), seriesViewPrefs.getId()), "Object id does not match the stored preferences");
				// merge copies the client's state onto the managed row, and the argument itself
				// stays detached.
				em.merge(seriesViewPrefs);
			}
			else
				em.persist(seriesViewPrefs);
			return new OperationResult(seriesViewPrefs.getId(), ResultType.Success);
		}catch(Exception exc) {
			logger.error("Error deleting prev preferences", exc);
			return new OperationResult(seriesViewPrefs.getId(), ResultType.UnexprectedDbError, String.format("Cannot save %s object with id=%s", clazz.getSimpleName(), seriesViewPrefs.getId()), exc.toString());
		}
	}
	
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		return deleteGeneric(trx, id);
	}

	@Override
	protected Serializable getId(Series2DViewPrefs object) {
		return object.getId();
	}
}
