/*
 * Serves Chart2D entities under "charts/chart2d". Single reads, saves and deletes go through
 * AbstractRestService. Three list queries return ungrouped charts, the charts of one group, and
 * the charts linked to a structure class or any of its parent classes. Lists are sorted by
 * Chart2D's natural ordering, and on error they are logged and answered with null. Saving and
 * deleting require an admin user. Anyone else gets ACCESS_DENIED before the database is touched.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.Characteristic2DSeries;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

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
@Path("charts/chart2d")
public class Chart2DRestService extends AbstractRestService<Chart2D> {
	private static Logger logger = Activator.getLoggerFactory().createLogger(Chart2DRestService.class.getName());

	public Chart2DRestService() {
		super(Chart2D.class, new Chart2D[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Chart2D get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@GET
	@Path("/get_ungrouped/trx={trx}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Chart2D[] getUngrouped(@PathParam("trx") int trx) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			List<Chart2D> values = em.createQuery("SELECT o FROM Chart2D o WHERE o.chartGroup IS NULL",
					Chart2D.class).getResultList();
			// Collections.sort relies on Chart2D's own Comparable ordering. emptyArray from the
			// constructor only fixes the element type of the returned array.
			Collections.sort(values);
			return values.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error(String.format("Error at 'get ungrouped %s'", clazz.getSimpleName()), exc);
			return null;
		}
	}
	
	@GET
	@Path("/get_by_group/trx={trx}&group_id={group_id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Chart2D[] getByGroup(@PathParam("trx") int trx, @PathParam("group_id") int groupId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			List<Chart2D> values = em.createQuery("SELECT o FROM Chart2D o WHERE o.chartGroup = :cg",
					Chart2D.class).setParameter("cg", new ChartGroup(groupId)).getResultList();
			Collections.sort(values);
			return values.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error(String.format("Error at 'get by group %s'", clazz.getSimpleName()), exc);
			return null;
		}
	}
	
	@GET
	@Path("/find_by_class/trx={trx}&class_id={class_id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Chart2D[] findByClass(@PathParam("trx") int trx, @PathParam("class_id") int classId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			StructureClass structureClass = em.find(StructureClass.class, classId);
			// The charts of the class and of all its parent classes are collected in one query
			// through the IN parameter.
			Set<StructureClass> allParentClasses = structureClass.getAllParentClasses();
			// The query has no DISTINCT, so a chart linked to two classes in the set can be
			// returned twice.
			List<Chart2D> values = em.createQuery("SELECT o FROM Chart2D o JOIN o.structureClasses sc WHERE sc IN :parent_classes",
					Chart2D.class).setParameter("parent_classes", allParentClasses).getResultList();
			Collections.sort(values);
			return values.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error(String.format("Error at 'get by group %s'", clazz.getSimpleName()), exc);
			return null;
		}
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, Chart2D chart) {
		if (!getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}
		// For an existing chart, the series is reloaded with em.find using the chart's id as the
		// Characteristic2DSeries key, and it replaces whatever series the request carried; null is
		// set when none matches. A new chart keeps the series from the request body.
		if (chart.getId() != null) {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			chart.setCharacteristic2DSeries(em.find(Characteristic2DSeries.class, chart.getId()));
		}
		
		return saveOrUpdateGeneric(trx, chart);
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		if (!getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		// The bulk delete removes every Chart2DViewPrefs row that references the chart, before the
		// chart itself is deleted. The bulk update bypasses the persistence context, so already
		// loaded prefs objects are not updated by it.
		em.createQuery("DELETE FROM Chart2DViewPrefs o WHERE o.chart = :c")
		.setParameter("c", new Chart2D(id)).executeUpdate();
		return deleteGeneric(trx, id);
	}

	@Override
	protected Serializable getId(Chart2D object) {
		return object.getId();
	}
}
