/*
 * Serves each user's saved view preferences for 3D charts over REST. Rows are keyed by chart, user
 * and an optional structure object. The read path and the chart-based delete query an entity
 * manager that EntityManagerPool returns for the trx and the current user. Saves and id-based
 * deletes go through the inherited generic helpers. Chart3DRestService also deletes these rows in
 * bulk before it removes a chart.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.viewprefs.Chart3DViewPrefs;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;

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
@Path("charts/chart3d_view_prefs")
public class Chart3DViewPrefsRestService extends AbstractRestService<Chart3DViewPrefs> {
	private static Logger logger = Activator.getLoggerFactory().createLogger(Chart3DViewPrefsRestService.class.getName());
	
	/**
	 * Passes the entity class and a zero-length typed array up to the generic base.
	 */
	public Chart3DViewPrefsRestService() {
		super(Chart3DViewPrefs.class, new Chart3DViewPrefs[0]);
	}

	@GET
	@Path("/get/trx={trx}&chart_id={chart_id}&object_id={object_id: [^/]*}") //workaround to accept null parameters
	@Produces(MediaType.APPLICATION_JSON)
	public Chart3DViewPrefs get(@PathParam("trx") int trx, @PathParam("chart_id") int chart_id, @PathParam("object_id") Integer structure_object_id) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// A null object id looks up the chart-level preference, the row whose structureObject
			// IS NULL. A non-null id looks up the row for that specific object. The template's
			// [^/]* pattern lets object_id arrive empty.
			if (structure_object_id != null) {
				// The Chart3D and StructureObject instances carry only ids for parameter binding.
				// findFirst().orElse(null) returns null when nothing matches, and the first row in
				// unspecified order when more than one does.
				return em.createQuery("SELECT o FROM Chart3DViewPrefs o WHERE o.chart = :chart AND o.user = :user AND o.structureObject = :object", Chart3DViewPrefs.class)
					.setParameter("chart", new Chart3D(chart_id))
					.setParameter("user", getUser())
					.setParameter("object", new StructureObject(structure_object_id))
					.getResultStream().findFirst().orElse(null);
			} else {
				return em.createQuery("SELECT o FROM Chart3DViewPrefs o WHERE o.chart = :chart AND o.user = :user AND o.structureObject IS NULL", Chart3DViewPrefs.class)
					.setParameter("chart", new Chart3D(chart_id))
					.setParameter("user", getUser())
					.getResultStream().findFirst().orElse(null);		
			}
		}catch(Exception exc) {
			// Errors are logged and reported as null, which looks the same to a client as an
			// absent preference.
			logger.error("Error reading Chart3DViewPrefs", exc);
			return null;
		}
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, Chart3DViewPrefs chartViewPrefs) { 
		// The caller's user replaces whatever user came in with the JSON, so a client cannot save
		// preferences under another user.
		chartViewPrefs.setUser(getUser());
		return saveOrUpdateGeneric(trx, chartViewPrefs);
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		// Removes by id through the generic helper, without checking the user here.
		return deleteGeneric(trx, id);
	}
	
	@GET
	@Path("/delete/trx={trx}&chart_id={chart_id}&object_id={object_id: [^/]*}") //workaround to accept null parameters
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult deleteByChart(@PathParam("trx") int trx, @PathParam("chart_id") int chart_id, @PathParam("object_id") Integer structure_object_id) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			if (structure_object_id != null) {
				// Each matching row is fetched and removed individually through em.remove within
				// the trx's entity manager.
				em.createQuery("SELECT o FROM Chart3DViewPrefs o WHERE o.chart = :chart AND o.user = :user AND o.structureObject = :object", Chart3DViewPrefs.class)
					.setParameter("chart", new Chart3D(chart_id))
					.setParameter("user", getUser())
					.setParameter("object", new StructureObject(structure_object_id))
					.getResultList().forEach(o -> em.remove(o));
			} else {
				// Without an object id, this query drops the structureObject condition entirely.
				// It therefore deletes both the chart-level row and every object-specific row of
				// the caller for that chart.
				em.createQuery("SELECT o FROM Chart3DViewPrefs o WHERE o.chart = :chart AND o.user = :user", Chart3DViewPrefs.class)
					.setParameter("chart", new Chart3D(chart_id))
					.setParameter("user", getUser())
					.getResultList().forEach(o -> em.remove(o));		
			}
			// Reports SUCCESS even when zero rows were deleted. Exceptions become
			// UnexprectedDbError with the exception message.
			return OperationResult.SUCCESS;
		}catch(Exception exc) {
			logger.error("Error deleting Chart3DViewPrefs", exc);
			return new OperationResult(ResultType.UnexprectedDbError, exc.getMessage());
		}		
	}
	
	@Override
	protected Serializable getId(Chart3DViewPrefs object) {
		return object.getId();
	}	
}
