/*
 * Serves 2D characteristic instances as JSON over a secured REST path. Reads come from ORMCache,
 * while writes go through the inherited generic save inside the caller's transaction id.
 * Successful writes are recorded in TransactionChangeset for that transaction. Curve edits are
 * applied to the instance loaded through the per-transaction entity manager, saved once, then
 * recorded together with the change list. Read errors are logged and answered with null.
 */
package de.selnenia.ewms.server.http.rest.characteristics;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.characteristic.Characteristic2DFunctionChange;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.model.Characteristic2DInstanceCurveChanges;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.util.ArrayList;
import java.util.Arrays;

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
@Path("characteristic/2d_instance")
public class Characteristic2DInstanceRestService extends AbstractRestService<Characteristic2DInstance> {
	private static final Logger logger = Activator.getLoggerFactory()
			.createLogger(Characteristic2DInstanceRestService.class.getName());
	
	public static final Characteristic2DInstanceRestService INSTANCE = new Characteristic2DInstanceRestService();
	
	public Characteristic2DInstanceRestService() {
		// Gives the base class the entity type and a typed zero-length array.
		super(Characteristic2DInstance.class, new Characteristic2DInstance[0]);
	}
	
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(value = { MediaType.APPLICATION_JSON })
	public Characteristic2DInstance get(@PathParam("trx") int trx, @PathParam("id") int id) {
		try {
			return ORMCache.getCharacteristic2DInstance(id);
		} catch (Exception exc) {
			logger.error("Error at 'get_c2d_instance'", exc);
		}
		return null;
	}
	
	@GET
	@Path("/get_all/trx={trx}&c2d_id={c2d_id}")
	@Produces(value = { MediaType.APPLICATION_JSON })
	public Characteristic2DInstance[] getAll(@PathParam("trx") int trx, @PathParam("c2d_id") int c2dId) {
		try {
			ArrayList<Characteristic2DInstance> instances = new ArrayList<Characteristic2DInstance>();
			// Each instance of the characteristic is fetched again by id from the cache, so the
			// returned elements are the cached instance objects.
			for (Characteristic2DInstance inst : ORMCache.getCharacteristic2D(c2dId).getInstances()) {
				instances.add(ORMCache.getCharacteristic2DInstance(inst.getId()));
			}
			// A characteristic with no instances yields an empty array, not null.
			Characteristic2DInstance[] result = instances.toArray(emptyArray);
			// Natural ordering is used, so Characteristic2DInstance must be Comparable; otherwise
			// the ClassCastException is caught and null is returned.
			Arrays.sort(result);
			return result;
		} catch (Exception exc) {
			logger.error("Error at 'get_all_2dcharacteristics_instances'", exc);
		}
		return null;
	}
	
	@GET
	@Path("/get/trx={trx}&c2d_id={c2d_id}&object_id={object_id}")
	@Produces(value = { MediaType.APPLICATION_JSON })
	public Characteristic2DInstance get(@PathParam("trx") int trx, @PathParam("c2d_id") int c2dId, @PathParam("object_id") int objectId) {
		try {
			// The first instance whose structure object id equals objectId wins. No match and a
			// failure both return null, so callers cannot tell them apart.
			for (Characteristic2DInstance inst : ORMCache.getCharacteristic2D(c2dId).getInstances()) {
				if (inst.getStructureObject().getId().equals(objectId)) {
					return ORMCache.getCharacteristic2DInstance(inst.getId());
				}
			}
			return null;
		} catch (Exception exc) {
			logger.error("Error at 'get_all_2dcharacteristics_instances'", exc);
		}
		return null;
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(value = { MediaType.APPLICATION_JSON })
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, Characteristic2DInstance c2di) {
		OperationResult result = saveOrUpdateGeneric(trx, c2di);
		// Only successful saves enter the changeset, so failed writes leave no trace in the
		// transaction.
		if (result.getType() == ResultType.Success) {
			TransactionChangeset.changedOrNew(trx, c2di);
		}
		return result;
	}
	
	@POST
	@Path("/apply_curve_changes/trx={trx}&id={id}")
	@Produces(value = { MediaType.APPLICATION_JSON })
	public OperationResult applyCurveChanges(Characteristic2DFunctionChange[] changes, @PathParam("trx") int trx, @PathParam("id") int id) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			
			// An unknown id gives null here, and the first change then throws, ending in an error
			// result.
			Characteristic2DInstance instance = em.find(Characteristic2DInstance.class, id);
			for (Characteristic2DFunctionChange change : changes) {
				// A change with no function or no new begin deletes the segment at its old begin.
				if (change.getFunction() == null || change.getFunction().isEmpty() || change.getNewBegin() == null) {
					instance.removeFunction(change.getOldBegin());
				} else {
					if (change.getOldBegin() == null) { //нет прежней стартовой точки
						
						instance.putFunction(change.getNewBegin(), change.getFunction());
					} else {
						// A segment moved from begin 0 to 5 removes key 0 and stores the function
						// at 5. With equal begins, putFunction replaces the function in place.
						if (!change.getOldBegin().equals(change.getNewBegin())) {
							instance.removeFunction(change.getOldBegin());
						}
						
						instance.putFunction(change.getNewBegin(), change.getFunction());
					}					
				}
			}
			
			// The save runs once, after all changes have been applied.
			OperationResult result = saveOrUpdateGeneric(trx, instance);
			if (result.getType() == ResultType.Success) {
				// The changeset gets a wrapper holding both the instance and the raw changes, not
				// the instance alone.
				TransactionChangeset.changedOrNew(trx, new Characteristic2DInstanceCurveChanges(instance, changes));
			}
			return result;
			
		} catch (Exception exc) {
			logger.error("Error at 'applyCurveChanges'", exc);
			return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
		}
	}

	@Override
	protected Integer getId(Characteristic2DInstance object) {
		return object.getId();
	}
}
