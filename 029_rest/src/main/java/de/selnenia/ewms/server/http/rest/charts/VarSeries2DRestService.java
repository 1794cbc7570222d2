/*
 * Serves VarSeries2D entities as JSON over REST. Its two list queries split a Y axis's series by
 * grouping: the series in a given SeriesGroup, and the series attached directly to an axis with no
 * group. Single reads, saves and deletes use the generic methods inherited from
 * AbstractRestService. Both lists run on an EntityManager that EntityManagerPool returns for the
 * trx value and the calling user. They are sorted by the series' natural order, and any exception
 * is logged and becomes null.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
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
@Path("charts/chart2d/var_series")
public class VarSeries2DRestService extends AbstractRestService<VarSeries2D> {

	private static Logger logger = Activator.getLoggerFactory().createLogger(VarSeries2DRestService.class.getName());

	public VarSeries2DRestService() {
		super(VarSeries2D.class, new VarSeries2D[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public VarSeries2D get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}
	
	@GET
	@Path("/get_by_seriesgroup/trx={trx}&group_id={group_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public VarSeries2D[] getByGroup(@PathParam("trx") int trx, @PathParam("group_id") int seriesGroupId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Matches the seriesGroup reference by identity and applies no axis filter, so every
			// series in that group is returned.
			List<VarSeries2D> values = em.createQuery("SELECT o FROM VarSeries2D o WHERE o.seriesGroup = :sg", VarSeries2D.class)
					.setParameter("sg", new SeriesGroup(seriesGroupId))
					.getResultList();
			Collections.sort(values);
			return values.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error(String.format("Error at 'get by SeriesGroup %s'", clazz.getSimpleName()), exc);
			return null;
		}
	}
	
	@GET
	@Path("/get_ungrouped_by_yaxis/trx={trx}&yaxis_id={yaxis_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public VarSeries2D[] getByYAxis(@PathParam("trx") int trx, @PathParam("yaxis_id") int yAxisId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Only series on the axis whose seriesGroup is null are returned; grouped series on
			// the same axis are covered by getByGroup. Example: an axis holds series A with no
			// group and series B in group 4; this call yields only A, and B comes from
			// get_by_seriesgroup with group_id=4.
			List<VarSeries2D> values = em.createQuery("SELECT o FROM VarSeries2D o WHERE o.YAxis = :yaxis AND o.seriesGroup IS NULL", VarSeries2D.class)
					.setParameter("yaxis", new YAxis(yAxisId))
					.getResultList();
			// Natural ordering from VarSeries2D's compareTo decides the order of the returned
			// array.
			Collections.sort(values);
			return values.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error(String.format("Error at 'get by YAxis %s'", clazz.getSimpleName()), exc);
			return null;
		}
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, VarSeries2D varSeries) {
		return saveOrUpdateGeneric(trx, varSeries);
	}
	
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		return deleteGeneric(trx, id);
	}

	@Override
	protected Serializable getId(VarSeries2D object) {
		return object.getId();
	}
}
