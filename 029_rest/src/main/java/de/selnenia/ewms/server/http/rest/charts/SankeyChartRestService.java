/*
 * Exposes Sankey chart definitions over REST: fetch by id, list ungrouped, list by group, find by
 * structure class, save, and delete by id. The list endpoints query an entity manager from
 * EntityManagerPool for the trx and the current user, sort the results by SankeyChart's natural
 * ordering and return typed arrays, or null after logging any exception. The remaining endpoints
 * delegate to the inherited generic helpers.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.SankeyChart;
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
@Path("charts/sankey_chart")
public class SankeyChartRestService extends AbstractRestService<SankeyChart> {
	private static Logger logger = Activator.getLoggerFactory().createLogger(SankeyChartRestService.class.getName());
	
	/**
	 * Passes the entity class and a zero-length typed array up to the generic base.
	 */
	public SankeyChartRestService() {
		super(SankeyChart.class, new SankeyChart[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public SankeyChart get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@GET
	@Path("/get_ungrouped/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public SankeyChart[] getUngrouped(@PathParam("trx") int trx) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// A null chartGroup marks a chart that is not filed under any group.
			List<SankeyChart> values = em.createQuery("SELECT o FROM SankeyChart o WHERE o.chartGroup IS NULL", SankeyChart.class).getResultList();
			Collections.sort(values);
			return values.toArray(emptyArray);
		}catch(Exception exc) {
			logger.error(String.format("Error at 'get ungrouped %s'", clazz.getSimpleName()), exc);
			return null;
		}		
	}

	@GET
	@Path("/get_by_group/trx={trx}&group_id={group_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public SankeyChart[] getByGroup(@PathParam("trx") int trx, @PathParam("group_id") int groupId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// The group is matched through a ChartGroup carrying only the id, so an unknown id
			// yields an empty array.
			List<SankeyChart> values = em.createQuery("SELECT o FROM SankeyChart o WHERE o.chartGroup = :cg", SankeyChart.class)
				.setParameter("cg", new ChartGroup(groupId))
				.getResultList();
			Collections.sort(values);
			return values.toArray(emptyArray);
		}catch(Exception exc) {
			logger.error(String.format("Error at 'get by group %s'", clazz.getSimpleName()), exc);
			return null;
		}		
	}

	@GET
	@Path("/find_by_class/trx={trx}&class_id={class_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public SankeyChart[] findByClass(@PathParam("trx") int trx, @PathParam("class_id") int classId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// An unknown class id makes em.find return null. getAllParentClasses then throws, and
			// the catch answers null.
			StructureClass structureClass = em.find(StructureClass.class, classId);
			Set<StructureClass> allParentClasses = structureClass.getAllParentClasses();
			// The class set filters inside the database through IN. This differs from
			// Chart3DRestService, which loads every chart and filters in memory. For example, with
			// parents {A, B}, only Sankey charts whose structureClass is A or B are returned.
			List<SankeyChart> values = em.createQuery("SELECT o FROM SankeyChart o WHERE o.structureClass IN :parent_classes", SankeyChart.class)
				.setParameter("parent_classes", allParentClasses)
				.getResultList();
			// The matches are sorted before conversion, so this list comes back in SankeyChart's
			// natural order.
			Collections.sort(values);
			return values.toArray(emptyArray);
		}catch(Exception exc) {
			logger.error(String.format("Error at 'get by class %s'", clazz.getSimpleName()), exc);
			return null;
		}		
	}	
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, SankeyChart chart) { 
		// The chart is saved as received through the generic helper, without reloading any
		// referenced entities.
		return saveOrUpdateGeneric(trx, chart);
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		// Unlike Chart3DRestService, no related rows are cleared before the generic delete.
		return deleteGeneric(trx, id);
	}	
	@Override
	protected Serializable getId(SankeyChart object) {
		return object.getId();
	}
}
