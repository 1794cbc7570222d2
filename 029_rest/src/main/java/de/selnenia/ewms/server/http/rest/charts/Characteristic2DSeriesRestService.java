/*
 * Reads, stores and deletes the 2D characteristic series belonging to a chart. Each call works in
 * the entity manager for the given transaction and the current user. The read logs any failure and
 * returns null. Save and delete never throw: they return SUCCESS or an UnexprectedDbError result
 * that carries the exception text.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.Characteristic2DSeries;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.http.rest.bundle.Activator;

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
@Path("charts/characteristic2d_series")
public class Characteristic2DSeriesRestService extends AuthenticatedRestService {
	private static Logger logger = Activator.getLoggerFactory().createLogger(Characteristic2DSeriesRestService.class.getName());

	@GET
	@Path("/get_by_chart/trx={trx}&chart_id={chart_id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Characteristic2DSeries getByChart(@PathParam("trx") int trx,
			@PathParam("chart_id") int chartId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// The chart is matched by a Chart2D built only from chartId. findFirst keeps the first
			// row if several match, and orElse gives null when the chart has no series.
			return em.createQuery("SELECT o FROM Characteristic2DSeries o WHERE o.chart = :chart",
					Characteristic2DSeries.class).setParameter("chart",
							new Chart2D(chartId)).getResultStream().findFirst().orElse(null);
		} catch (Exception exc) {
			logger.error(String.format("Error at 'get by Chart %s'",
					Characteristic2DSeries.class.getSimpleName()), exc);
			return null;
		}
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, Characteristic2DSeries series) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// A null id marks a new series, which is persisted. Any other series is merged, so the
			// passed object itself does not become managed.
			if (series.getId() == null)
				em.persist(series);
			else
				em.merge(series);
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			return new OperationResult(ResultType.UnexprectedDbError,
					String.format("Cannot save %s object",
							Characteristic2DSeries.class.getSimpleName()),
					exc.toString());
		}
	}

	@GET
	@Path("/delete/trx={trx}&chart_id={chart_id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("chart_id") int chartId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Delete is keyed by the chart id, not the series id. An unknown chart makes find
			// return null, and the resulting exception is reported as UnexprectedDbError.
			Chart2D chart = em.find(Chart2D.class, chartId);
			Characteristic2DSeries c2d = chart.getCharacteristic2DSeries();
			// The chart's reference is cleared and merged before the series is removed, so the
			// chart no longer points at the removed entity.
			chart.setCharacteristic2DSeries(null);
			em.merge(chart);
			em.remove(c2d);
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			return new OperationResult(ResultType.UnexprectedDbError,
					String.format("Cannot delete %s object",
							Characteristic2DSeries.class.getSimpleName()),
					exc.toString());
		}
	}
}
