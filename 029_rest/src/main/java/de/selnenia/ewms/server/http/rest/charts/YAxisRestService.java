/*
 * Serves the Y axes of 2D charts as JSON over REST: one axis by id, all axes of a chart, save and
 * delete. Reads by id, saves and deletes go to the inherited generic methods; only the by-chart
 * list is written here.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.YAxis;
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
@Path("charts/chart2d/yaxis")
public class YAxisRestService extends AbstractRestService<YAxis> {

	private static Logger logger = Activator.getLoggerFactory().createLogger(YAxisRestService.class.getName());

	public YAxisRestService() {
		super(YAxis.class, new YAxis[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public YAxis get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}
	
	@GET
	@Path("/get_by_chart/trx={trx}&chart_id={chart_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public YAxis[] getAll(@PathParam("trx") int trx, @PathParam("chart_id") int chartId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Runs on the EntityManager that EntityManagerPool returns for trx and the calling
			// user, and matches axes whose chart equals, by identity, a Chart2D made from chartId.
			List<YAxis> values = em.createQuery("SELECT o FROM YAxis o WHERE o.chart = :chart", YAxis.class)
					.setParameter("chart", new Chart2D(chartId))
					.getResultList();
			// Sorting uses YAxis's compareTo, so the returned order is whatever that method
			// defines. An empty result stays an empty array, while any exception yields null after
			// logging.
			Collections.sort(values);
			return values.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error(String.format("Error at 'get by chart %s'", clazz.getSimpleName()), exc);
			return null;
		}
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, YAxis yAxis) {
		return saveOrUpdateGeneric(trx, yAxis);
	}
	
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		return deleteGeneric(trx, id);
	}

	/**
	 * Lets the base class read the axis id as a Serializable key for its generic operations.
	 */
	@Override
	protected Serializable getId(YAxis object) {
		return object.getId();
	}
}
