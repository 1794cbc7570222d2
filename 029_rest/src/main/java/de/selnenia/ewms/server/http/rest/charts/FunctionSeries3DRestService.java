/*
 * Exposes the function series of 3D charts over REST. Get, save and delete-by-id delegate to the
 * inherited generic helpers. One custom endpoint lists every series belonging to a given chart,
 * querying an entity manager from EntityManagerPool for the trx and the current user.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.FunctionSeries3D;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;
import java.util.Collections;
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

@Secured
@Path("charts/chart3d/function_series")
public class FunctionSeries3DRestService extends AbstractRestService<FunctionSeries3D> {
	private static Logger logger = Activator.getLoggerFactory().createLogger(FunctionSeries3DRestService.class.getName());
	
	/**
	 * Passes the entity class and a zero-length typed array up to the generic base.
	 */
	public FunctionSeries3DRestService() {
		super(FunctionSeries3D.class, new FunctionSeries3D[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public FunctionSeries3D get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@GET
	@Path("/get_by_chart/trx={trx}&chart_id={chart_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public FunctionSeries3D[] getByChart(@PathParam("trx") int trx, @PathParam("chart_id") int chartId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// A Chart3D built from the id alone acts as the query parameter. A chart with no
			// series, or an unknown chart id, yields an empty array rather than null.
			List<FunctionSeries3D> values = em.createQuery("SELECT o FROM FunctionSeries3D o WHERE o.chart = :chart", FunctionSeries3D.class)
				.setParameter("chart", new Chart3D(chartId))
				.getResultList();
			// Sorting uses FunctionSeries3D's natural ordering, so clients receive series in that
			// order regardless of the database's row order.
			Collections.sort(values);
			return values.toArray(emptyArray);
		}catch(Exception exc) {
			logger.error(String.format("Error at 'get by SeriesGroup %s'", clazz.getSimpleName()), exc);
			// Only an exception produces null; the error is logged first.
			return null;
		}		
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, FunctionSeries3D varSeries) { 
		// The series is passed to the generic save as received, without reloading the chart it
		// references.
		return saveOrUpdateGeneric(trx, varSeries);
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		return deleteGeneric(trx, id);
	}
	
	@Override
	protected Serializable getId(FunctionSeries3D object) {
		return object.getId();
	}
}
