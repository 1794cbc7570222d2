/*
 * Serves SeriesGroup entities as JSON over REST: one group by id, the groups attached to a Y axis,
 * save and delete. Everything except the Y-axis query goes to the generic methods inherited from
 * AbstractRestService. That query runs on an EntityManager that EntityManagerPool picks for the
 * trx value and the calling user.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.SeriesGroup;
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
@Path("charts/seriesgroup")
public class SeriesGroupRestService extends AbstractRestService<SeriesGroup> {

	private static Logger logger = Activator.getLoggerFactory().createLogger(SeriesGroupRestService.class.getName());

	public SeriesGroupRestService() {
		super(SeriesGroup.class, new SeriesGroup[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public SeriesGroup get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}
	
	@GET
	@Path("/get_by_yaxis/trx={trx}&yaxis_id={yaxis_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public SeriesGroup[] getByYAxis(@PathParam("trx") int trx, @PathParam("yaxis_id") int yAxisId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Compares each group's YAxis reference, by identity, with a YAxis built from yAxisId;
			// an axis with no groups yields an empty array.
			List<SeriesGroup> values = em.createQuery("SELECT o FROM SeriesGroup o WHERE o.YAxis = :yaxis", SeriesGroup.class)
					.setParameter("yaxis", new YAxis(yAxisId))
					.getResultList();
			// Sorted with SeriesGroup's own compareTo. On any exception the error is logged and
			// null is returned, which JAX-RS sends as a response without a body.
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
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, SeriesGroup seriesGroup) {
		return saveOrUpdateGeneric(trx, seriesGroup);
	}
	
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		return deleteGeneric(trx, id);
	}

	/**
	 * Gives the base class the group's id as its Serializable key.
	 */
	@Override
	protected Serializable getId(SeriesGroup object) {
		return object.getId();
	}
}
