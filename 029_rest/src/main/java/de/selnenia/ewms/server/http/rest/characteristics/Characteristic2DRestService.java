/*
 * REST resource under characteristic/2d for reading, saving, instantiating and deleting
 * Characteristic2D entities. get, getAll and getByClass read from ORMCache. getAvailable,
 * saveOrUpdate, createMissingInstances and delete work through the EntityManager that
 * EntityManagerPool returns for the trx id and current user, and the writes are recorded in
 * TransactionChangeset under that trx. Parameters are packed into the path itself, as in
 * /get/trx=3&id=7. Read methods log errors and return null, write methods report through an
 * OperationResult, and saveOrUpdate and delete require an admin user.
 */
package de.selnenia.ewms.server.http.rest.characteristics;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.charts.Characteristic2DSeries;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("characteristic/2d")
public class Characteristic2DRestService extends AbstractRestService<Characteristic2D> {
	private static final Logger logger = Activator.getLoggerFactory()
			.createLogger(Characteristic2DRestService.class.getName());
	
	public static final Characteristic2DRestService INSTANCE = new Characteristic2DRestService();
	
	public Characteristic2DRestService() {
		super(Characteristic2D.class, new Characteristic2D[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(value = { MediaType.APPLICATION_JSON })
	public Characteristic2D get(@PathParam("trx") int trx, @PathParam("id") int id) {
		try {
			return ORMCache.getCharacteristic2D(id);
		} catch (Exception exc) {
			logger.error("Error at 'get_variable'", exc);
		}
		return null;
	}	
	
	@GET
	@Path("/get_all/trx={trx}")
	@Produces(value = { MediaType.APPLICATION_JSON })
	public Characteristic2D[] getAll(@PathParam("trx") int trx) {
		try {
			return ORMCache.getCharacteristics2D();
		} catch (Exception exc) {
			logger.error("Error at 'get_all_2dcharacteristics'", exc);
		}
		return null;
	}
	
	@GET
	@Path("/get_by_class/trx={trx}&class_id={class_id}")
	@Produces(value = { MediaType.APPLICATION_JSON })
	public Characteristic2D[] getByClass(@PathParam("trx") int trx, @PathParam("class_id") int classId) {
		try {
			List<Characteristic2D> c2ds = new LinkedList<Characteristic2D>();
			for (Characteristic2D c2d : ORMCache.getCharacteristics2D()) {
				// Keeps only characteristics whose own structure class has the given id, unlike
				// getAvailable, which also takes in parent classes.
				if (c2d.getStructureClass().getId().equals(classId)) {
					c2ds.add(c2d);
				}
			}
			// Sorted by the natural order of Characteristic2D before being turned into an array.
			Collections.sort(c2ds);
			return c2ds.toArray(new Characteristic2D[0]);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_c2ds'", exc);
		}
		return null;
	}

	@GET
	@Path("/get_available/trx={trx}&root_class_id={root_class_id}&input_pu={input_pu}&output_pu={output_pu}")
	@Produces(value = { MediaType.APPLICATION_JSON })
	public Characteristic2D[] getAvailable(@PathParam("trx") int trx, @PathParam("root_class_id") int classId, 
										   @PathParam("input_pu") String inputPUKey, @PathParam("output_pu") String outputPUKey) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// If classId matches no row, find returns null and the next line throws; the catch
			// logs the error and the method returns null.
			StructureClass root = em.find(StructureClass.class, classId);
			
			// The root's parent classes set which characteristics count as available, and the
			// query also requires both physical units to match the given keys.
			Collection<StructureClass> classes = root.getAllParentClasses();
			List<Characteristic2D> c2ds = em.createQuery("SELECT o FROM Characteristic2D o "
					+ "WHERE o.structureClass in :classes "
					+ "AND inputPhysicalUnit = :input_pu "
					+ "AND outputPhysicalUnit = :output_pu", Characteristic2D.class)
					.setParameter("classes", classes)
					.setParameter("input_pu", PhysicalUnit.getPhysicalUnit(inputPUKey))
					.setParameter("output_pu", PhysicalUnit.getPhysicalUnit(outputPUKey))
					.getResultList();
			Collections.sort(c2ds);
			return c2ds.toArray(new Characteristic2D[0]);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_c2ds'", exc);
		}
		return null;
	}	
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(value = { MediaType.APPLICATION_JSON })
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, Characteristic2D c2d) {
		// Non-admins get ACCESS_DENIED before any entity manager is fetched.
		if (!getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}
		
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		
		// A null id means the entity has never been stored, so it is persisted rather than merged.
		boolean isNew = getId(c2d) == null;
		// Check for duplicated roles
		if (!c2d.getRoleIds().isEmpty()) {
			TypedQuery<Characteristic2D> rolesQuery;
			
			// For a new entity every stored characteristic is a candidate. For an update the
			// entity itself is excluded by id, so its own roles don't count as duplicates.
			if (isNew) {
				rolesQuery = em.createQuery(
					"SELECT v FROM Characteristic2D v " + 
					"WHERE EXISTS (SELECT role FROM v.roleIds role WHERE role IN :role_ids)", Characteristic2D.class);
			} else {
				rolesQuery = em.createQuery(
					"SELECT v FROM Characteristic2D v WHERE v.id != :v_id " +  
					"AND EXISTS (SELECT role FROM v.roleIds role WHERE role IN :role_ids)", Characteristic2D.class);
				rolesQuery.setParameter("v_id", c2d.getId());
			}
			rolesQuery.setParameter("role_ids", c2d.getRoleIds());
			// The loop returns on the first match, so one conflicting characteristic rejects the
			// save; for example, role 5 already on another characteristic gives an error naming
			// that characteristic.
			for (Characteristic2D v : rolesQuery.getResultList()) {
				return new OperationResult(ResultType.UnexprectedError, 
					String.format("One of used roles is already assignet to '%s' characteristic 2D", v.toString()));
			}
		}
		
		if (isNew) {
			em.persist(c2d);
		} else {
			// merge returns the managed copy, and reassigning c2d makes the changeset entry and
			// the returned id refer to that copy.
			c2d = em.merge(c2d);
		}
		
		TransactionChangeset.changedOrNew(trx, c2d);
		return new OperationResult(c2d.getId(), ResultType.Success);
	}

	@GET
	@Path("/create_missing_instances/trx={trx}&id={id}")
	@Produces(value = { MediaType.APPLICATION_JSON })
	public OperationResult createMissingInstances(@PathParam("trx") int trx, @PathParam("id") int id) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			Characteristic2D c2d = getGeneric(trx, id);
			
			// Read from the database: after a merge in this transaction c2d holds the instance set the client sent
			List<Characteristic2DInstance> existingInstances = em.createQuery(
					"SELECT i FROM Characteristic2DInstance i WHERE i.characteristic = :c2d", Characteristic2DInstance.class)
					.setParameter("c2d", c2d).getResultList();
			// The structure class is found through this transaction's entity manager, so its
			// objects come from the same persistence context as the new instances.
			StructureClass structureClass = em.find(StructureClass.class, c2d.getStructureClass().getId());
			Set<StructureObject> allObjects = structureClass.getAllObjects();
			
			// Each object is compared with every existing instance, and an object without a
			// matching instance gets a new one bound to c2d; for example, 4 objects with 3
			// instances yield one new instance.
			for (StructureObject object : allObjects) {
				boolean exists = false;
				for (Characteristic2DInstance existingInstance : existingInstances) {
					if (existingInstance.getStructureObject().equals(object)) {
						exists = true;
						break;
					}
				}
				
				if (!exists) {
					Characteristic2DInstance newInstance = new Characteristic2DInstance();
					newInstance.setCharacteristic(c2d);
					newInstance.setStructureObject(object);
					
					em.persist(newInstance);
					
					TransactionChangeset.changedOrNew(trx, newInstance);
				}
			}		
			
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			// Any failure returns UnexprectedDbError with the id, a message naming the entity type
			// and the exception text; unlike delete, nothing is logged here.
			return new OperationResult(id, ResultType.UnexprectedDbError,
					String.format("Cannot create missing instances for %s object with id=%s",
							clazz.getSimpleName(), id), exc.toString());
		}
	}
	
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(value = { MediaType.APPLICATION_JSON })
	public OperationResult delete(@PathParam("trx") int trx,
			@PathParam("id") int id) {
		if (!getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}
		
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			Characteristic2D c2d = em.find(Characteristic2D.class, id);
			// Instances go first, then the series that point at the characteristic, and the
			// characteristic last.
			for (Characteristic2DInstance c2di : c2d.getInstances()) {
				em.remove(c2di);
			}
			
			List<Characteristic2DSeries> c2ds = em.createQuery("SELECT o FROM Characteristic2DSeries o WHERE o.characteristic = :c2d", Characteristic2DSeries.class).setParameter("c2d", c2d).getResultList();
			for (Characteristic2DSeries c2ds2 : c2ds) {
				// Each chart's link to its series is cleared and merged before that series is
				// removed.
				c2ds2.getChart().setCharacteristic2DSeries(null);
				em.merge(c2ds2.getChart());
				em.remove(c2ds2);
			}
			em.remove(c2d);
			
			// Only the characteristic goes into the changeset as removed; the removed instances
			// and series are not recorded here.
			TransactionChangeset.removed(trx, c2d);
			return new OperationResult(id, ResultType.Success);
			
		} catch (Exception exc) {
			logger.error(String.format("Error deleting characteristic2d with id %d", id), exc);
			return new OperationResult(id, ResultType.UnexprectedDbError,
					String.format("Cannot delete %s object with id=%s", clazz.getSimpleName(), id), exc.toString());
		}
	}
	
	@Override
	protected Integer getId(Characteristic2D object) {
		return object.getId();
	}
}
