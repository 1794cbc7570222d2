/*
 * Serves VarSeries3D entities as JSON over REST: one series by id, all series of a 3D chart, save
 * and delete. Only the by-chart list is queried here; the rest goes to the generic methods
 * inherited from AbstractRestService.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.VarSeries3D;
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
@Path("charts/chart3d/var_series")
public class VarSeries3DRestService extends AbstractRestService<VarSeries3D> {
	
	private static Logger logger = Activator.getLoggerFactory().createLogger(VarSeries3DRestService.class.getName());

	public VarSeries3DRestService() {
		super(VarSeries3D.class, new VarSeries3D[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public VarSeries3D get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}
	
	/**
	 * Example request: GET .../charts/chart3d/var_series/get_by_chart/trx=2&chart_id=9 binds trx=2
	 * and chartId=9.
	 */
	@GET
	@Path("/get_by_chart/trx={trx}&chart_id={chart_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public VarSeries3D[] getByChart(@PathParam("trx") int trx, @PathParam("chart_id") int chartId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Runs on the EntityManager chosen by trx and the calling user, and compares the chart
			// reference by identity with a Chart3D made from chartId. A chart without series gives
			// an empty array.
			List<VarSeries3D> values = em.createQuery("SELECT o FROM VarSeries3D o WHERE o.chart = :chart", VarSeries3D.class)
					.setParameter("chart", new Chart3D(chartId))
					.getResultList();
			// Sorted by VarSeries3D's compareTo before it is turned into a typed array. If the
			// query or the sort throws, the failure is logged and null is returned instead of an
			// array.
			Collections.sort(values);
			return values.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error(String.format("Error at 'get by SeriesGroup %s'", clazz.getSimpleName()), exc);
			return null;
		}
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, VarSeries3D varSeries) {
		return saveOrUpdateGeneric(trx, varSeries);
	}
	
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		return deleteGeneric(trx, id);
	}

	@Override
	protected Serializable getId(VarSeries3D object) {
		return object.getId();
	}
}
