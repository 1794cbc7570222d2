/*
 * Exposes 3D chart definitions over REST: fetching by id, listing all, ungrouped, by chart group,
 * or by structure class, plus saving and deleting. Custom queries run on an entity manager from
 * EntityManagerPool for the trx and current user, while the plain cases delegate to the inherited
 * generic helpers. Before a save, the referenced series is swapped for the stored entity. Before a
 * delete, the chart's view preferences are removed first.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.Characteristic3DSeries;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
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
@Path("charts/chart3d")
public class Chart3DRestService extends AbstractRestService<Chart3D> {
	private static Logger logger = Activator.getLoggerFactory().createLogger(Chart3DRestService.class.getName());
	
	/**
	 * Passes the entity class and a zero-length typed array up to the generic base.
	 */
	public Chart3DRestService() {
		super(Chart3D.class, new Chart3D[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Chart3D get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public Chart3D[] getAll(@PathParam("trx") int trx) {
		return getAllGeneric(trx);
	}

	@GET
	@Path("/get_ungrouped/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public Chart3D[] getUngrouped(@PathParam("trx") int trx) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Charts with no chartGroup are the ones not filed under any group. The list is sorted
			// by Chart3D's natural ordering before it is converted to an array.
			List<Chart3D> values = em.createQuery("SELECT o FROM Chart3D o WHERE o.chartGroup IS NULL", Chart3D.class).getResultList();
			Collections.sort(values);
			return values.toArray(emptyArray);
		}catch(Exception exc) {
			logger.error(String.format("Error at 'get ungrouped %s'", clazz.getSimpleName()), exc);
			// Any failure is logged and the endpoint answers null instead of an empty array.
			return null;
		}		
	}

	@GET
	@Path("/get_by_group/trx={trx}&group_id={group_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Chart3D[] getByGroup(@PathParam("trx") int trx, @PathParam("group_id") int groupId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// A ChartGroup built from the id alone serves as the query parameter. An unknown group
			// id simply yields an empty array.
			List<Chart3D> values = em.createQuery("SELECT o FROM Chart3D o WHERE o.chartGroup = :cg", Chart3D.class)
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
	public Chart3D[] findByClass(@PathParam("trx") int trx, @PathParam("class_id") int classId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// em.find returns null for an unknown class id. The following getAllParentClasses call
			// then throws, which the catch turns into a null response.
			StructureClass structureClass = em.find(StructureClass.class, classId);
			Set<StructureClass> allParentClasses = structureClass.getAllParentClasses();
			List<Chart3D> values = new LinkedList<Chart3D>();
			// Every Chart3D is loaded and then filtered in memory. For example, if the parent set
			// holds classes A and B, a chart whose data class is A is kept and one whose data
			// class is D is dropped. The result keeps query order and is not sorted, unlike the
			// other list endpoints.
			for (Chart3D chart : em.createQuery("SELECT o FROM Chart3D o", Chart3D.class).getResultList()) {
				if (allParentClasses.contains(chart.getDataStructureClass())) values.add(chart);
			}
			return values.toArray(emptyArray);
		}catch(Exception exc) {
			logger.error(String.format("Error at 'get by group %s'", clazz.getSimpleName()), exc);
			return null;
		}		
	}	
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, Chart3D chart) { 
		// A series with an id is replaced by the entity found under that id in the same trx, so
		// the chart is saved against the stored series rather than the deserialized copy. If no
		// series has that id, em.find yields null and the chart ends up with no series. A series
		// without an id is left as sent.
		if (chart.getCharacteristic3DSeries() != null && chart.getCharacteristic3DSeries().getId() != null) {
			//reload the referenced series from the DB
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			chart.setCharacteristic3DSeries(em.find(Characteristic3DSeries.class, chart.getCharacteristic3DSeries().getId()));
		}
		return saveOrUpdateGeneric(trx, chart);
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		// The chart's view preferences are bulk-deleted first, so no preference row is left
		// pointing at the chart that deleteGeneric then removes. This runs outside any try block,
		// so a failure here propagates instead of becoming an OperationResult.
		em.createQuery("DELETE FROM Chart3DViewPrefs o WHERE o.chart = :c")
			.setParameter("c", new Chart3D(id))
			.executeUpdate();
		
		return deleteGeneric(trx, id);
	}	
	
	@Override
	protected Serializable getId(Chart3D object) {
		return object.getId();
	}
}
