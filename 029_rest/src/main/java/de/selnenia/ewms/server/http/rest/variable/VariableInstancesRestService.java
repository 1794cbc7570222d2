/*
 * JAX-RS resource under the path "variable/instance" that serves variable instances and their
 * values as JSON. Instance lookups go through the shared ORMCache or through the per-transaction
 * EntityManager from EntityManagerPool. Several edit endpoints first require getUser().isAdmin(),
 * apply their changes with JPA, and record them in TransactionChangeset for the given trx. Value
 * reads pick a RasterizedValues view from Server.getRawValuesViews() by type and index; a private
 * getVarValues pair fetches view values and can aggregate them to a coarser raster, and the dvals
 * and two-step endpoints build on it. Other endpoints read and write supplement values, current
 * values and time-interval string values. Most methods catch exceptions, log them, and return null
 * or an error OperationResult.
 */
package de.selnenia.ewms.server.http.rest.variable;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeIntervalStringValue;
import de.selnenia.ewms.core.time.TimeIntervalStringValueCollection;
import de.selnenia.ewms.core.time.TimeIntervalValue;
import de.selnenia.ewms.core.time.VariableInstanceTimeIntervalStringValues;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.variable.Aggregator;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.DValArray;
import de.selnenia.ewms.core.variable.value.GetValuesRequest;
import de.selnenia.ewms.core.variable.value.GetValuesRequest.VarValuesRequestInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMap;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.db.randomaccess.MDBXTxn;
import de.selnenia.ewms.server.db.randomaccess.RADbTransaction;
import de.selnenia.ewms.server.db.randomaccess.TimeIntervaTextDB;
import de.selnenia.ewms.server.helpers.ObjectTreeHelper;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.rasterizedvalues.StoredValuesConverter;
import de.selnenia.ewms.server.storage.ArchiveStorage;
import de.selnenia.ewms.server.storage.TimeRangeMetadata;
import de.selnenia.ewms.server.supplement.SupplementStorage;
import de.selnenia.ewms.server.transactions.Modification;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

/**
 * The class is bound to VariableInstance through AbstractRestService, whose generic helpers
 * (getAllGeneric, saveOrUpdateGeneric) rely on getId at the bottom of this class.
 */
@Secured
@Path("variable/instance")
public class VariableInstancesRestService extends AbstractRestService<VariableInstance> {

	/**
	 * Static, so it is shared by every request instance and by the static deleteVariableInstances
	 * helper.
	 */
	private static Logger logger = Activator.getLoggerFactory().createLogger(VariableInstancesRestService.class.getName());

	/**
	 * Hands the entity class and an empty typed array to AbstractRestService for its generic
	 * operations.
	 */
	public VariableInstancesRestService() {
		super(VariableInstance.class, new VariableInstance[0]);
	}

	/**
	 * Looks an instance up by its primary key and returns null if the lookup throws.
	 */
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public VariableInstance get(@PathParam("trx") int trx, @PathParam("id") int id) {
		try {
			// Reads from the shared ORMCache, not from the transaction's EntityManager, so the
			// result is the cache's copy of the instance.
			VariableInstance instance = ORMCache.getVariableInstance(id);
			return instance;
		} catch (Exception exc) {
			logger.error("Error at 'get_instance'", exc);
			return null;
		}
	}

	/**
	 * Finds the instance of a variable that is bound to one structure object. It scans the result
	 * of getAllByVariable and returns the first match, or null when no instance matches or
	 * anything throws.
	 */
	@GET
	@Path("/get/trx={trx}&var_id={id}&obj_id={obj_id}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public VariableInstance get(@PathParam("trx") int trx, @PathParam("id") int variableid, @PathParam("obj_id") int objectId) {
		try {
			// If getAllByVariable fails it returns null, the loop then throws, and the catch below
			// turns that into a null result as well.
			for (VariableInstance inst : getAllByVariable(trx, variableid)) {
				if (inst.getStructureObject().getId() == objectId) {
					return inst;
				}
			}
			return null;
		} catch (Exception exc) {
			logger.error("Error at 'get_instance'", exc);
			return null;
		}
	}

	@GET
	@Path("/get_all/trx={trx}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public VariableInstance[] getAll(@PathParam("trx") int trx) {
		return getAllGeneric(trx);
	}

	/**
	 * Lists every instance of the variable with the given id. Any exception is logged and null is
	 * returned instead of an array.
	 */
	@GET
	@Path("/get_all/trx={trx}&var_id={var_id}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public VariableInstance[] getAllByVariable(@PathParam("trx") int trx, @PathParam("var_id") int varId) {
		try {
			ArrayList<VariableInstance> instances = new ArrayList<>();
			for (VariableInstance inst : ORMCache.getVariable(varId).getInstances()) {
				// Each instance is fetched again by id, so the array holds the ORMCache objects
				// rather than the ones attached to the Variable.
				instances.add(ORMCache.getVariableInstance(inst.getId()));
			}
			return instances.toArray(new VariableInstance[0]);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_instances_by_variable'", exc);
			return null;
		}
	}

	/**
	 * Returns one instance per id in the body, in the same order, for the given variable. For
	 * example, objectIds [7, 3] yields [instance on object 7, instance on object 3]. A duplicate
	 * id produces a duplicate entry. If any single object has no instance, the whole call returns
	 * null.
	 */
	@POST
	@Path("/get_all/trx={trx}&var_id={var_id}")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	public VariableInstance[] getAllByVarAndObjects(final int[] objectIds, @PathParam("trx") int trx, @PathParam("var_id") int varId) {
		try {
			ArrayList<VariableInstance> instances = new ArrayList<>();
			// The cached instances are resolved once up front; each object id then scans this
			// whole list.
			List<VariableInstance> variableInstances = ORMCache.getVariable(varId).getInstances().stream().map(inst -> ORMCache.getVariableInstance(inst.getId())).collect(Collectors.toList());
			
			for (int objectId : objectIds) {
				// findAny returns any one of the matches if several instances share the object.
				Optional<VariableInstance> oi = variableInstances.stream().filter(inst -> inst.getStructureObject().getId() == objectId).findAny();
				
				// An unmatched id is thrown as an exception so the catch below aborts the whole
				// batch.
				if (!oi.isPresent()) {
					throw new Exception("Instance not found");
				}
				instances.add(oi.get());
			}
			
			return instances.toArray(new VariableInstance[0]);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_instances_by_variable'", exc);
			return null;
		}
	}

	/**
	 * Uses the transaction's EntityManager. em.find returns null for an unknown id, and the
	 * dereference that follows then ends in the catch and yields null.
	 */
	@GET
	@Path("/get_all/trx={trx}&object_id={object_id}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public VariableInstance[] getAllByObject(@PathParam("trx") int trx, @PathParam("object_id") int objectId) {
		// Obtained outside the try, so a failure here propagates to the JAX-RS layer instead of
		// being logged.
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());

		try {
			StructureObject object = em.find(StructureObject.class, objectId);
			return object.getVariableInstances().toArray(new VariableInstance[0]);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_instances_by_object'", exc);
			return null;
		}
	}

	/**
	 * Resolves a variable by name and returns its instances that sit on the structure objects
	 * found from the start object according to the search policy. The var_name template ".*" lets
	 * the name contain slashes.
	 */
	@GET
	@Path("/find_by_var_reference/trx={trx}&object_id={object_id}&search_policy={search_policy}&var_name={var_name: .*}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public VariableInstance[] findByVariableReference(@PathParam("trx") int trx, @PathParam("object_id") int objectId, 
			@PathParam("var_name") String varName, @PathParam("search_policy") String policyName) {
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());

		try {
			SearchPolicy searchPolicy;
			// A missing or empty policy falls back to Auto. An unknown name makes valueOf throw,
			// which ends in the catch and yields null.
			if (policyName == null || policyName.isEmpty()) {
				searchPolicy = SearchPolicy.Auto;
			} else {
				searchPolicy = SearchPolicy.valueOf(policyName);
			}
			
			StructureObject object = em.find(StructureObject.class, objectId);
			Variable variable = ORMCache.getVariable(varName);
			// An unknown variable name gives an empty array, which callers can tell apart from the
			// null that signals an error.
			if (variable == null) {
				return new VariableInstance[0];
			}
			
			// Collects the objects of the variable's structure class that are reachable over the
			// object tree under the chosen policy.
			SortedSet<StructureObject> sortedObjects = ObjectTreeHelper.findOverObjectTree(em, object, variable.getStructureClass(), searchPolicy);
			// Filters variable.getInstances() directly, without re-fetching from ORMCache.
			// SortedSet.contains decides membership with the set's ordering.
			return variable.getInstances().stream().filter(i -> sortedObjects.contains(i.getStructureObject())).toArray(VariableInstance[]::new);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_instances_by_object'", exc);
			return null;
		}
	}

	/**
	 * Admin-only save of an instance together with its explicit dependencies. The order matters.
	 * Dependencies of an existing instance are merged or persisted before the instance is saved.
	 * Dependencies of a new instance are copied aside and persisted only after saveOrUpdateGeneric
	 * succeeds, so they can point at the saved instance.
	 */
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, VariableInstance variableInstance) {
		if (!getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}
		
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		// An instance counts as new when getId yields null.
		boolean isNew = (getId(variableInstance) == null);
		
		List<VariableInstanceExplicitDependency> dependencies = null;
		
		// Copies the dependencies into a separate list so they can be persisted after the generic
		// save.
		if (variableInstance.getType().isDependentType() && isNew) {
			dependencies = new LinkedList<>(variableInstance.getDependencies());
		}
		
		if (variableInstance.getType().isDependentType() && !isNew) {
			//when update and modifying dependencies... merge each dependency
			dependencies = new LinkedList<>(variableInstance.getDependencies());
			for (VariableInstanceExplicitDependency dep : dependencies) {
				// Builds a key object from this instance and the dependentOn target. em.find uses
				// it to check whether the dependency row already exists.
				VariableInstanceExplicitDependency id = new VariableInstanceExplicitDependency(variableInstance, dep.getDependentOn());
				if (em.find(VariableInstanceExplicitDependency.class, id) != null) {
					//dependency present in DB, merge it
					em.merge(dep);
				} else {
					//New dependency, persist it
					em.persist(dep);
				}
			}
		}
		
		// Non-dependent types keep no dependencies, so the collection is emptied before the save.
		if (!variableInstance.getType().isDependentType()) {
			//instance is not dependent, clear all dependencies
			variableInstance.getDependencies().clear();
		}
		
		// Rejects an instance that names itself as its write source. For an update, the dependency
		// merges and persists above have already been issued to the EntityManager by the time this
		// result is returned.
		if (variableInstance.getWriteValuesSource() != null && variableInstance.getWriteValuesSource().equals(variableInstance)) {
			return new OperationResult(ResultType.ExpectedError, "Write Variable Instance cannot be the same");
		}
		
		OperationResult result = saveOrUpdateGeneric(trx, variableInstance);
		
		// Runs only for new dependent instances whose save returned Success.
		if (isNew && dependencies != null && result.getType() == ResultType.Success) {
			//persist the dependencies of the new instance
			for (VariableInstanceExplicitDependency dep : dependencies) {
				// Re-binds each copied dependency to the instance that was just saved, before
				// persisting it.
				dep.setVariableInstance(variableInstance);
				em.persist(dep);
			}
		}
		
		// Marks the instance as changed or new in this transaction's changeset.
		TransactionChangeset.changedOrNew(trx, variableInstance);
		
		return result;
	}

	/**
	 * Admin-only. Rebinds an instance to a PLC data group and datasource key, saves it, then
	 * updates the cache. The key template ".*" allows slashes. Errors come back as
	 * UnexprectedError with the exception message and are not logged.
	 */
	@GET
	@Path("/set_datasource/trx={trx}&id={id}&data_group_id={group_id}&datasource_key={key: .*}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public OperationResult setDatasource(@PathParam("trx") int trx, @PathParam("id") int id, @PathParam("group_id") int groupId, @PathParam("key") String datasourceKey) {
		if (!getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}
		
		try {
			// Loads through get(trx, id), so the instance edited here is the ORMCache copy.
			VariableInstance instance = this.get(trx, id);
			if (instance == null) {
				return new OperationResult(ResultType.UnexprectedError, "Variable Instance not found");
			}
			instance.setPlcDatasourceKey(datasourceKey);
			instance.setPlcDataGroup(new DataGroup(groupId));
			
			OperationResult saveResult = saveOrUpdateGeneric(trx, instance); 
			// A failed save returns early, which leaves the ORMCache datasource mapping unchanged.
			if (saveResult.getType() != ResultType.Success) {
				return saveResult;
			}
			
			// The cache mapping is updated only after a successful save, so it stays in step with
			// the stored instance.
			ORMCache.setInstanceDatasource(id, new DataGroup(groupId), datasourceKey);
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
		}
	}

	/**
	 * Admin-only bulk type change for the instance ids in the body. Ids with no matching row are
	 * skipped by the query. An unknown type name makes valueOf throw and yields
	 * UnexprectedDbError.
	 */
	@POST
	@Path("/change_type/trx={trx}&type={type}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult changeInstancesType(@PathParam("trx") int trx, @PathParam("type") String typeName, final Integer[] ids) {
		if (!getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}
		
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			
			VariableInstanceType type = VariableInstanceType.valueOf(typeName);
			// A single JPQL IN query loads every targeted instance in one round trip.
			for (VariableInstance instance : em.createQuery("SELECT o FROM VariableInstance o WHERE o.id IN :ids", VariableInstance.class).setParameter("ids", Arrays.asList(ids)).getResultList()) {
				instance.setType(type);
				// For None and PLC the explicit dependencies are dropped; every other type keeps
				// them.
				if (type == VariableInstanceType.None || type == VariableInstanceType.PLC) {
					instance.getDependencies().clear();
				}
				em.merge(instance);
				TransactionChangeset.changedOrNew(trx, instance);
			}
			
			return OperationResult.SUCCESS;
			
		} catch (Exception exc) {
			return new OperationResult(ResultType.UnexprectedDbError, new StringBuilder().append("Cannot change variable instances type. Error: ").append(exc.getMessage()).toString());
		}
	}

	/**
	 * Admin-only bulk change of the supplement value strategy. The "[^/]*" template accepts an
	 * empty strategy, which leaves type null and clears the strategy on every listed instance.
	 */
	@POST
	@Path("/change_supplement_strategy/trx={trx}&strategy={strategy: [^/]*}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult changeInstancesSupplementStrategy(@PathParam("trx") int trx, @PathParam("strategy") String supplStrName, final Integer[] ids) {
		if (!getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}
		
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			
			// Stays null for a missing or empty name; an unknown name makes valueOf throw.
			SupplementValueStrategy type = null;
			if (supplStrName != null && !supplStrName.isEmpty()) {
				type = SupplementValueStrategy.valueOf(supplStrName);
			}
			for (VariableInstance instance : em.createQuery("SELECT o FROM VariableInstance o WHERE o.id IN :ids", VariableInstance.class).setParameter("ids", Arrays.asList(ids)).getResultList()) {
				instance.setSupplementValueStrategy(type);
				em.merge(instance);
				TransactionChangeset.changedOrNew(trx, instance);
			}
			
			return OperationResult.SUCCESS;
			
		} catch (Exception exc) {
			return new OperationResult(ResultType.UnexprectedDbError, new StringBuilder().append("Cannot change variable instances suppl. str. type. Error: ").append(exc.getMessage()).toString());
		}
	}

	/**
	 * Admin-only delete of one instance through deleteVariableInstances. The returned result
	 * carries the id both on success and on failure, and a failure also carries exc.toString().
	 */
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		if (!getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}
		
		try {
			 deleteVariableInstances(trx, getUser(), id);
			 return new OperationResult(Integer.valueOf(id), ResultType.Success);
		} catch (Exception exc) {
			return new OperationResult(Integer.valueOf(id), ResultType.UnexprectedDbError,
				String.format("Cannot delete %s object with id=%s", clazz.getSimpleName(), Integer.valueOf(id)), exc.toString());
		}
	}
	
	/**
	 * Deletes instances and first clears every reference to them. It is static and takes the user
	 * explicitly so other code can call it. Ids with no entity are skipped. View prefs are
	 * deleted; series axes, columns and write-source links are nulled; dependencies on the
	 * instances are removed; and only then are the instances themselves removed, so nothing still
	 * points at an instance when it goes.
	 */
	public static void deleteVariableInstances(int trx, User user, int ... ids) {
		EntityManager em = EntityManagerPool.getEntityManager(trx, user);
		
		List<VariableInstance> instances = new ArrayList<>();
		
		for (int id : ids) {
			VariableInstance instance = em.find(VariableInstance.class, id);
			if (instance != null) {
				instances.add(instance);
			}
		}
		
		// The JPQL bulk statements run through executeUpdate, which bypasses the persistence
		// context. Unlike the loops below, they are not recorded in TransactionChangeset.
		em.createQuery("DELETE FROM Series2DViewPrefs o WHERE o.variableInstance IN :vi").setParameter("vi", instances).executeUpdate();
		
		em.createQuery("UPDATE VarSeries2D o SET o.variableInstance = NULL WHERE o.variableInstance IN :vi").setParameter("vi", instances).executeUpdate();
		
		// A 3D series can reference an instance on any of four axes, so each axis column is
		// cleared separately.
		em.createQuery("UPDATE VarSeries3D o SET o.XAxisVariableInstance = NULL WHERE o.XAxisVariableInstance IN :vi").setParameter("vi", instances).executeUpdate();
		em.createQuery("UPDATE VarSeries3D o SET o.YAxisVariableInstance = NULL WHERE o.YAxisVariableInstance IN :vi").setParameter("vi", instances).executeUpdate();
		em.createQuery("UPDATE VarSeries3D o SET o.ZAxisVariableInstance = NULL WHERE o.ZAxisVariableInstance IN :vi").setParameter("vi", instances).executeUpdate();
		em.createQuery("UPDATE VarSeries3D o SET o.WAxisVariableInstance = NULL WHERE o.WAxisVariableInstance IN :vi").setParameter("vi", instances).executeUpdate();
		
		em.createQuery("UPDATE Column o SET o.variableInstance = NULL WHERE o.variableInstance IN :vi").setParameter("vi", instances).executeUpdate();
		
		// Instances whose write source is being deleted lose that link. Each one is merged and
		// recorded as changed.
		for (VariableInstance writeValuesSource : em.createQuery("SELECT o FROM VariableInstance o WHERE o.writeValuesSource IN :instance", VariableInstance.class).setParameter("instance", instances).getResultList()) {
			writeValuesSource.setWriteValuesSource(null);
			em.merge(writeValuesSource);
			TransactionChangeset.changedOrNew(trx, writeValuesSource);
		}
		
		// Dependencies that point at a deleted instance are removed. The dependency's owning
		// instance is recorded as a Modification, because its dependency set changed.
		for (VariableInstanceExplicitDependency dep : em.createQuery("SELECT o FROM VariableInstanceExplicitDependency o WHERE o.dependentOn IN :instance", VariableInstanceExplicitDependency.class).setParameter("instance", instances).getResultList()) {
			em.remove(dep);
			TransactionChangeset.changedOrRemoved(trx, new Modification(dep.getVariableInstance()));
		}

		// The instances themselves are removed last, after all the references above have been
		// cleared.
		for (VariableInstance instance : instances) {
			em.remove(instance);
			logger.debugf("Variable instance '%s' removed", instance.getFullName());
			TransactionChangeset.removed(trx, instance);
		}
	}

	@POST
	@Path("/convert_plc_values/pu_key={pu_key}&from_mu_key={from_mu_key}&to_mu_key={to_mu_key}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult convertPLCValues(final int[] ids, @PathParam("pu_key") String puKey, @PathParam("from_mu_key") String fromMUKey, @PathParam("to_mu_key") String toMUKey) {
		throw new UnsupportedOperationException("Convert PLC Method need to be applyed on all views AND raw values");
	}

	/**
	 * Returns the archived values of one instance from the archive storage of the selected view.
	 * When from or to is null, it takes the view's computation bounds.
	 */
	@GET
	@Path("/archivevalues/get/view_type={view_type}&view_index={view_index: [^/]*}&id={id}&from={from: [^/]*}&to={to: [^/]*}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public ArchiveValue[] getArchiveValues(@PathParam("view_type") RawValuesViewType viewType, @PathParam("view_index") Integer viewIndex, 
			@PathParam("id") int id, @PathParam("from") Long from, @PathParam("to") Long to) {
		try {
			VariableInstance instance = ORMCache.getVariableInstance(id);
			RasterizedValues view = Server.getRawValuesViews().getValuesView(viewType, viewIndex);
			
			if (from == null) {
				from = view.getComputationBounds().getValuesStartTs();
			}
			
			if (to == null) {
				to = view.getComputationBounds().getValuesEndTs();
			}
			
			ArchiveStorage archiveStorage = view.getArchiveStorage();
			// The stored list is converted to an array for JSON; any exception yields null.
			return archiveStorage.loadValues(instance, null, from, to).toArray(new ArchiveValue[0]);
		} catch (Exception exc) {
			logger.error("Error at 'get_values'", exc);
			return null;
		}
	}

	/**
	 * Admin-only import of archive values; non-admin calls return without any effect or response.
	 * The write runs under the view's write lock. Values are saved in one archive transaction,
	 * that transaction is committed, and then the view reloads the instance's PLC values.
	 */
	@POST
	@Path("/archivevalues/import/view_type={view_type}&view_index={view_index: [^/]*}&id={id}")
	@Consumes(value = MediaType.APPLICATION_JSON)
	public void importArchiveValues(@PathParam("view_type") RawValuesViewType viewType, @PathParam("view_index") Integer viewIndex, 
			@PathParam("id") int id, final ArchiveValue[] values) {
		if (!getUser().isAdmin()) {
			return;
		}

		try {
			VariableInstance instance = ORMCache.getVariableInstance(id);
			RasterizedValues view = Server.getRawValuesViews().getValuesView(viewType, viewIndex);
			// Stays null until beginTransaction succeeds, so the catch aborts only a transaction
			// that was actually started.
			RADbTransaction<TimeRangeMetadata> trx = null;
			ArchiveStorage archiveStorage = view.getArchiveStorage();
			try {
				view.writeLock();
				trx = archiveStorage.beginTransaction();
				archiveStorage.saveValues(trx, instance, Arrays.asList(values));
				archiveStorage.commitTransaction(trx);
				// the view shows the imported values, as it does those its writer archives
				view.loadPLCValues(List.of(instance));
			} catch (Exception e) {
				logger.error("Error at 'import_archivevalues'", e);
				// Rolls back the partially saved values; the error is logged and not returned to
				// the caller.
				if (trx != null) {
					archiveStorage.abortTransaction(trx);
				}
			} finally {
				// The lock is released on success and on failure alike.
				view.writeUnlock();
			}
		} catch (Exception exc) {
			logger.error("Error at 'write_supplementvalue'", exc);
		}
	}

	/**
	 * Returns the values for one raster interval that ends at the raster end of toTs. A null toTs
	 * falls back to the view's computation end, if the view has bounds. If getRasterEnd(toTs) is E
	 * and raster.toMilli() is 3600000, the window is [E − 3600000, E].
	 */
	@GET
	@Path("/varvalue/get/view_type={view_type}&view_index={view_index: [^/]*}&id={id}&to={to: [^/]*}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public IVarValuesCollection getVarValue(@PathParam("view_type") RawValuesViewType viewType, @PathParam("view_index") Integer viewIndex, 
			@PathParam("id") int id, @PathParam("to") Long toTs) {
		try {
			RasterizedValues view = Server.getRawValuesViews().getValuesView(viewType, viewIndex);
			VariableInstance instance = ORMCache.getVariableInstance(id);
			if (toTs == null && view.getComputationBounds() != null) {
				toTs = view.getComputationBounds().getValuesEndTs();
			}
			
			// The end is snapped with getRasterEnd, and the start is exactly one raster length
			// before it.
			var to = Instant.ofEpochMilli(view.getRaster().getRasterEnd(toTs));
			var from = to.minusMillis(view.getRaster().toMilli());
			
			return view.getValuesSync(instance, from, to);
			
		} catch (Exception exc) {
			logger.error("Error at 'get_values'", exc);
			return null;
		}
	}

	/**
	 * Batch form of the single-instance getVarValue. Every id shares the same one-interval window,
	 * and the result maps each instance to its values.
	 */
	@POST
	@Path("/varvalue/get/view_type={view_type}&view_index={view_index: [^/]*}&to={to: [^/]*}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public VarInstanceValuesCollectionMap getVarValue(@PathParam("view_type") RawValuesViewType viewType, @PathParam("view_index") Integer viewIndex, 
			@PathParam("to") Long toTs, final int[] ids) {
		try {
			RasterizedValues view = Server.getRawValuesViews().getValuesView(viewType, viewIndex);
			VariableInstance[] instances = new VariableInstance[ids.length];
			for (int i = 0; i < ids.length; i++) {
				instances[i] = ORMCache.getVariableInstance(ids[i]);
			}
			
			if (toTs == null && view.getComputationBounds() != null) {
				toTs = view.getComputationBounds().getValuesEndTs();
			}
			
			var to = Instant.ofEpochMilli(view.getRaster().getRasterEnd(toTs));
			var from = to.minusMillis(view.getRaster().toMilli());
			
			VarInstanceValuesCollectionMap collectionMap = new VarInstanceValuesCollectionMap();
			
			// getValuesSync returns collections aligned by index with instances, which the loop
			// below relies on to pair them.
			IVarValuesCollection[] values = view.getValuesSync(instances, from, to);
			for (int i = 0; i < ids.length; i++) {
				collectionMap.put(instances[i], values[i]);
			}
			
			return collectionMap;
			
		} catch (Exception exc) {
			logger.error("Error at 'get_values'", exc);
			return null;
		}
	}

	/**
	 * Splits the request entries into two parallel arrays, instances and aggregations, in
	 * iteration order, then delegates.
	 */
	private IVarValuesCollection[] getVarValues(RasterizedValues view, long from, long to, ComplexRaster raster, Collection<VarValuesRequestInstance> instanceRequests) {
		VariableInstance[] instances = new VariableInstance[instanceRequests.size()];
		Aggregation[] aggrs = new Aggregation[instances.length];
		int i = 0;
		for (VarValuesRequestInstance requestInstance : instanceRequests) {
			instances[i] = ORMCache.getVariableInstance(requestInstance.getId());
			aggrs[i++] = requestInstance.getAggregation();
		}

		return getVarValues(view, from, to, raster, instances, aggrs);
	}

	/**
	 * Loads view values for [from, to] and, if asked for a coarser raster, aggregates them. Arrays
	 * of different lengths throw and end as null. With no raster, or with one that is not coarser
	 * than the view's, the values come back at the view's own raster.
	 */
	private IVarValuesCollection[] getVarValues(RasterizedValues view, long from, long to, ComplexRaster raster, VariableInstance[] instances, Aggregation[] aggrs) {
		try {
			if (instances.length != aggrs.length) {
				throw new IllegalArgumentException();
			}

			for (int i = 0; i < instances.length; i++) {
				// Replaces each entry with the ORMCache object of the same id. This writes into
				// the array the caller passed in.
				instances[i] = ORMCache.getVariableInstance(instances[i].getId());
			}

			IVarValuesCollection[] values = view.getValuesSync(instances, Instant.ofEpochMilli(from), Instant.ofEpochMilli(to));

			if (raster != null && raster.ordinal() > view.getRaster().ordinal()) {
				// requested raster is coarser than the view raster: aggregate the values
				for (int j = 0; j < values.length; j++) {
					var instanceValues = values[j].toArray();
					VariableInstance instance = instances[j];
					// A per-request aggregation wins; otherwise the variable's result aggregation
					// is used.
					Aggregation aggr = aggrs[j] != null ? aggrs[j] : instance.getVariable().getResultAggregation();
					values[j] = IVarValuesCollection.create(Aggregator.aggregate(instanceValues, view.getRaster(), raster, aggr));
				}
			}

			return values;
		} catch (Exception exc) {
			logger.error("Error at 'varvalues/get'", exc);
			return null;
		}
	}

	/**
	 * Fills in missing from/to from the view's computation bounds, then delegates. The view lookup
	 * and bounds access sit outside any try, so their exceptions are not caught here.
	 */
	@POST
	@Path("/varvalues/get")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	public IVarValuesCollection[] getVarValues(final GetValuesRequest request) {
		RasterizedValues view = Server.getRawValuesViews().getValuesView(request.getViewType(), request.getViewIndex());
		long from = request.getFrom() != null ? request.getFrom() : view.getComputationBounds().getValuesStartTs();
		long to = request.getTo() != null ? request.getTo() : view.getComputationBounds().getValuesEndTs();

		return getVarValues(view, from, to, request.getRaster(), request.getInstances());
	}

	/**
	 * GET form for a single instance. Empty raster or aggregation strings become null, meaning the
	 * view raster and the variable's default aggregation. It returns element 0, and a null from
	 * the delegate ends in the catch as null.
	 */
	@GET
	@Path("/varvalues/get/view_type={view_type}&view_index={view_index: [^/]*}&id={id}&from={from: [^/]*}&to={to: [^/]*}&raster={raster_str: [^/]*}&aggr={aggr_str: [^/]*}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public IVarValuesCollection getVarValues(@PathParam("view_type") RawValuesViewType viewType, @PathParam("view_index") Integer viewIndex,
			@PathParam("id") int id, @PathParam("from") Long from, @PathParam("to") Long to, @PathParam("raster_str") String rasterStr, @PathParam("aggr_str") String aggrStr) {
		try {
			ComplexRaster raster = rasterStr == null || rasterStr.isEmpty() ? null : ComplexRaster.valueOf(rasterStr);
			Aggregation aggr = aggrStr == null || aggrStr.isEmpty() ? null : Aggregation.valueOf(aggrStr);
			GetValuesRequest request = new GetValuesRequest(viewType, viewIndex, from, to, raster);
			request.addInstance(id, aggr);
			return getVarValues(request)[0];
		} catch (Exception exc) {
			logger.error("Error at 'get_values'", exc);
			return null;
		}
	}

	/**
	 * Aggregates in two steps: first from the view raster to raster2 with each instance's
	 * aggregation, then from raster2 to the final raster with aggr2. The final raster is the
	 * requested one, or the view's raster. For example, view V, raster2 R2 and final D with
	 * ordinals V < R2 < D give values at D built by aggr2 from the R2 values.
	 */
	@POST
	@Path("/varvalues/get/raster2={raster2_str: [^/]*}&aggr2={aggr2_str: [^/]*}")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	public IVarValuesCollection[] getVarValuesTwoStepAggregation(final GetValuesRequest request, @PathParam("raster2_str") String raster2Str, 
			@PathParam("aggr2_str") String aggr2Str) {
		try {
			// Both strings are required: Enum.valueOf throws on null or an unknown name, and the
			// catch then returns null.
			Raster raster2 = Raster.valueOf(raster2Str);
			Aggregation aggr2 = Aggregation.valueOf(aggr2Str);
			RasterizedValues view = Server.getRawValuesViews().getValuesView(request.getViewType(), request.getViewIndex());
			ComplexRaster dataRaster = request.getRaster() != null ? request.getRaster() : ComplexRaster.of(view.getRaster());

			// If raster2 is not finer than the final raster, the extra step has nothing to add, so
			// the plain request is served.
			if (raster2.ordinal() >= dataRaster.ordinal()) {
				return getVarValues(request);
			}

			long from = request.getFrom() != null ? request.getFrom() : view.getComputationBounds().getValuesStartTs();
			long to = request.getTo() != null ? request.getTo() : view.getComputationBounds().getValuesEndTs();

			// Step one. If raster2 is not coarser than the view raster, getVarValues returns the
			// view values unaggregated.
			IVarValuesCollection[] raster1Values = getVarValues(view, from, to, ComplexRaster.of(raster2), request.getInstances());
			IVarValuesCollection[] raster2Values = new IVarValuesCollection[raster1Values.length];
			for (int i = 0; i < raster1Values.length; i++) {
				// Step two combines the raster2 values into the final raster with aggr2.
				raster2Values[i] = IVarValuesCollection.create(Aggregator.aggregate(raster1Values[i].toArray(), raster2, dataRaster, aggr2));
			}

			return raster2Values;
		} catch (Exception exc) {
			logger.error("Error at 'get_values_thow_step_aggregation'", exc);
			return null;
		}
	}

	/**
	 * Returns plain double arrays with shared bounds, one per requested instance. Virtual rasters
	 * other than Hour are refused with null. The view lookup runs outside the try, so its
	 * exceptions propagate.
	 */
	@POST
	@Path("/dvals/get")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	public DValArray[] getDVals(final GetValuesRequest request) {
		if (request.getRaster() != null && request.getRaster().getVirtualRaster() != null && request.getRaster().getVirtualRaster() != VirtualRaster.Hour) {
			return null;
		}

		RasterizedValues view = Server.getRawValuesViews().getValuesView(request.getViewType(), request.getViewIndex());
		long from = request.getFrom() != null ? request.getFrom() : view.getComputationBounds().getValuesStartTs();
		long to = request.getTo() != null ? request.getTo() : view.getComputationBounds().getValuesEndTs();

		try {
			Raster raster;
			// A virtual Hour request uses Raster.Hour for snapping the bounds. Otherwise the
			// request's plain raster is used, or the view's raster when there is none.
			if (request.getRaster() != null && request.getRaster().getVirtualRaster() == VirtualRaster.Hour) {
				raster = Raster.Hour;
			} else {
				raster = request.getRaster() != null ? request.getRaster().getRaster() : view.getRaster();
			}

			// The values are fetched with the unsnapped from/to. Only the bounds reported in each
			// DValArray are snapped below.
			IVarValuesCollection[] varValues = getVarValues(view, from, to, request.getRaster(), request.getInstances());
			DValArray[] result = new DValArray[varValues.length];
			// Widens the reported span to whole raster intervals: from goes to its interval begin
			// and to goes to its interval end.
			from = raster.getRasterBegin(from);
			to = raster.getRasterEnd(to);
			for (int i = 0; i < result.length; i++) {
				IVarValuesCollection varValsColl = varValues[i];
				// Sized from the collection, so each array holds exactly the values that came
				// back, in iteration order.
				double[] dVals = new double[varValsColl.size()];
				int j = 0;
				for (IVarValue val : varValsColl) {
					dVals[j++] = val.getValue();
				}
				result[i] = new DValArray(from, to, dVals);
			}
			return result;
		} catch (Exception exc) {
			logger.error("Error at 'dvals/get'", exc);
			return null;
		}
	}

	/**
	 * GET form of getDVals for one instance, with the same empty-string-to-null parsing as the
	 * varvalues GET. It returns element 0.
	 */
	@GET
	@Path("/dvals/get/view_type={view_type}&view_index={view_index: [^/]*}&id={id}&from={from: [^/]*}&to={to: [^/]*}&raster={raster_str: [^/]*}&aggr={aggr_str: [^/]*}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public DValArray getDVals(@PathParam("view_type") RawValuesViewType viewType, @PathParam("view_index") Integer viewIndex,
			@PathParam("id") int id, @PathParam("from") Long from, @PathParam("to") Long to, @PathParam("raster_str") String rasterStr, @PathParam("aggr_str") String aggrStr) {
		try {
			ComplexRaster raster = rasterStr == null || rasterStr.isEmpty() ? null : ComplexRaster.valueOf(rasterStr);
			Aggregation aggr = aggrStr == null || aggrStr.isEmpty() ? null : Aggregation.valueOf(aggrStr);
			GetValuesRequest request = new GetValuesRequest(viewType, viewIndex, from, to, raster);
			request.addInstance(id, aggr);
			return getDVals(request)[0];
		} catch (Exception exc) {
			logger.error("Error at 'get_values'", exc);
			return null;
		}
	}

	/**
	 * DValArray form of the two-step aggregation. The from/to put into each DValArray are the
	 * defaulted request bounds and are not snapped to a raster, unlike in getDVals.
	 */
	@POST
	@Path("/dvals/get/raster2={raster2_str: [^/]*}&aggr2={aggr2_str: [^/]*}")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	public DValArray[] getDValsTwoStepAggregation(final GetValuesRequest request, @PathParam("raster2_str") String raster2Str, @PathParam("aggr2_str") String aggr2Str) {
		try {
			RasterizedValues view = Server.getRawValuesViews().getValuesView(request.getViewType(), request.getViewIndex());
			long from = request.getFrom() != null ? request.getFrom() : view.getComputationBounds().getValuesStartTs();
			long to = request.getTo() != null ? request.getTo() : view.getComputationBounds().getValuesEndTs();

			// A null result from the two-step call makes varValues.length throw, and the catch
			// then returns null.
			IVarValuesCollection[] varValues = getVarValuesTwoStepAggregation(request, raster2Str, aggr2Str);
			DValArray[] result = new DValArray[varValues.length];
			for (int i = 0; i < result.length; i++) {
				IVarValuesCollection varValsColl = varValues[i];
				double[] dVals = new double[varValsColl.size()];
				int j = 0;
				for (IVarValue val : varValsColl) {
					dVals[j++] = val.getValue();
				}
				result[i] = new DValArray(from, to, dVals);
			}
			return result;
		} catch (Exception exc) {
			logger.error("Error at 'dvals/get'", exc);
			return null;
		}
	}

	/**
	 * Converts one instance's stored supplement values to the given raster over [from, to]. Only
	 * the Rasterized strategy goes through the no-parameter conversion, with the variable's result
	 * aggregation. Every other strategy, including null, takes the parameter conversion.
	 */
	@GET
	@Path("/supplementvalues/get/id={id}&from={from}&to={to}&raster={raster}&selector={selector: [^/]*}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public IVarValuesCollection getSupplementValues(@PathParam("id") int id, @PathParam("from") long from, @PathParam("to") long to, @PathParam("raster") String rasterStr, @PathParam("selector") Integer selector) {
		try {
			VariableInstance instance = ORMCache.getVariableInstance(id);
			Aggregation aggr = instance.getVariable().getResultAggregation();
			Raster raster = Raster.valueOf(rasterStr);

			ArrayList<SupplementValue> supplementValues = SupplementStorage.getInstance().loadValues(instance, selector, from, to);
			if (instance.getSupplementValueStrategy() == SupplementValueStrategy.Rasterized) {
				return IVarValuesCollection.create(StoredValuesConverter.convertStoredNoParameterValues(supplementValues, from, to, raster, aggr, true));
			} else {
				return IVarValuesCollection.create(StoredValuesConverter.convertStoredParameterValues(supplementValues, from, to, raster));
			}
		} catch (Exception exc) {
			logger.error("Error at 'get_supplement'", exc);
			return null;
		}
	}

	/**
	 * Returns every stored supplement value of the instance, with no selector and no time limits.
	 */
	@GET
	@Path("/supplementvalues/get_original/id={id}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public SupplementValue[] getOriginalSupplementValues(@PathParam("id") int id) {
		try {
			VariableInstance instance = ORMCache.getVariableInstance(id);
			ArrayList<SupplementValue> originalValues = SupplementStorage.getInstance().loadValues(instance, null);
			return originalValues.toArray(new SupplementValue[0]);
		} catch (Exception exc) {
			logger.error("Error at 'get_supplement'", exc);
			return null;
		}
	}

	/**
	 * Returns the stored supplement values for [from, to]. Parameter values are always added. One
	 * that starts before from, when the list already has entries, first clears the list, so only
	 * the last parameter starting before from stays in front. Other values are kept if they
	 * overlap the range. With from 100 and parameters starting at 50, 80 and 120, in load order,
	 * the result is the ones at 80 and 120.
	 */
	@GET
	@Path("/supplementvalues/get_original/id={id}&from={from}&to={to}&selector={selector: [^/]*}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public SupplementValue[] getOriginalSupplementValues(@PathParam("id") int id, @PathParam("from") long from, @PathParam("to") long to, @PathParam("selector") Integer selector) {
		try {
			VariableInstance instance = ORMCache.getVariableInstance(id);
			ArrayList<SupplementValue> originalValues = SupplementStorage.getInstance().loadValues(instance, selector, from, to);
			List<SupplementValue> vals = new LinkedList<>();
			for (SupplementValue storageValue : originalValues) {
				if (storageValue.getIsParameterValue()) {
					if (storageValue.getStartTimestamp() < from && !vals.isEmpty()) {
						vals.clear();
					}
					vals.add(storageValue);
				} else if (storageValue.getIntersectInterval(from, to) > 0) {
					vals.add(storageValue);
				}
			}
			return vals.toArray(new SupplementValue[0]);
		} catch (Exception exc) {
			logger.error("Error at 'get_supplement'", exc);
			return null;
		}
	}

	/**
	 * For each id, returns the supplement value at ts, or null if nothing matches; the result is
	 * aligned with ids.
	 */
	@POST
	@Path("/supplementvalue/get_original/ts={ts}&selector={selector: [^/]*}")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	public SupplementValue[] getOriginalSupplementValues(final int[] ids, @PathParam("ts") long ts, @PathParam("selector") Integer selector) {
		try {
			SupplementValue[] values = new SupplementValue[ids.length];
			// A one-millisecond window ending at ts; for example, ts 1000 gives from 999 and to
			// 1000.
			long from = ts - 1;
			long to = ts;
			for (int i = 0; i < ids.length; i++) {
				VariableInstance instance = ORMCache.getVariableInstance(ids[i]);
				ArrayList<SupplementValue> originalValues = SupplementStorage.getInstance().loadValues(instance, selector, from, ts);
				for (SupplementValue storageValue : originalValues) {
					if (storageValue.getIsParameterValue()) {
						// Later matches overwrite earlier ones, so the last value in load order
						// wins.
						values[i] = storageValue;
					} else if (storageValue.getIntersectInterval(from, to) > 0) {
						values[i] = storageValue;
					}
				}
			}
			return values;
		} catch (Exception exc) {
			logger.error("Error at 'get_lastsupplementvalue'", exc);
			return null;
		}
	}

	/**
	 * Wraps the realtime view's current value in a one-element collection.
	 */
	@GET
	@Path("/currentvalue/get/id={id}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public IVarValuesCollection getCurrentValue(@PathParam("id") int id) {
		try {
			VariableInstance instance = ORMCache.getVariableInstance(id);
			return IVarValuesCollection.create(new IVarValue[] { Server.getRawValuesViews().getRealtimeView().getCurrentValueSync(instance) });
		} catch (Exception exc) {
			logger.error("Error at 'get_currentvalue'", exc);
			return null;
		}
	}

	@POST
	@Path("/currentvalues/get/")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	public IVarValuesCollection getCurrentValues(final int[] ids) {
		try {
			// values is closed by try-with-resources as the method returns it, so the returned
			// object has already had close() called.
			try (IVarValuesCollection values = new IVarValuesCollection()) {
				for (int id : ids) {
					VariableInstance instance = ORMCache.getVariableInstance(id);
					values.add(Server.getRawValuesViews().getRealtimeView().getCurrentValueSync(instance));
				}
				return values;
			}
		} catch (Exception exc) {
			logger.error("Error at 'get_currentvalues'", exc);
			return null;
		}
	}

	/**
	 * Same as the realtime variant but reads the selected view. The view is looked up again for
	 * each id.
	 */
	@POST
	@Path("/currentvalues/get/view_type={view_type}&view_index={view_index: [^/]*}")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	public IVarValuesCollection getCurrentValues(@PathParam("view_type") RawValuesViewType viewType, @PathParam("view_index") Integer viewIndex,
			final int[] ids) {
		try {
			try (IVarValuesCollection values = new IVarValuesCollection()) {
				for (int id : ids) {
					VariableInstance instance = ORMCache.getVariableInstance(id);
					values.add(Server.getRawValuesViews().getValuesView(viewType, viewIndex).getCurrentValueSync(instance));
				}
				return values;
			}
		} catch (Exception exc) {
			logger.error("Error at 'get_currentvalues'", exc);
			return null;
		}
	}

	/**
	 * Copies the realtime current value into a plain VarValue with end timestamp, value, quality
	 * and source.
	 */
	@GET
	@Path("/current_varvalue/get/id={id}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public VarValue getCurrentVarValue(@PathParam("id") int id) {
		try {
			VariableInstance instance = ORMCache.getVariableInstance(id);
			IVarValue value = Server.getRawValuesViews().getRealtimeView().getCurrentValueSync(instance);
			return new VarValue(value.getEndTimestamp(), value.getValue(), value.getQuality(), value.getValueSource());
		} catch (Exception exc) {
			logger.error("Error at 'get_currentvalue'", exc);
			return null;
		}
	}

	/**
	 * Batch form aligned with ids. One failing id turns the whole result into null.
	 */
	@POST
	@Path("/current_varvalues/get/")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	public VarValue[] getCurrentVarValues(final int[] ids) {
		try {
			VarValue[] values = new VarValue[ids.length];
			for (int i = 0; i < ids.length; i++) {
				int id = ids[i];
				VariableInstance instance = ORMCache.getVariableInstance(id);
				IVarValue value = Server.getRawValuesViews().getRealtimeView().getCurrentValueSync(instance);
				values[i] = new VarValue(value.getEndTimestamp(), value.getValue(), value.getQuality(), value.getValueSource());
			}
			return values;
		} catch (Exception exc) {
			logger.error("Error at 'get_currentvalue'", exc);
			return null;
		}
	}
	
	/**
	 * Asks the view for the last valid value of each instance within maxAge and copies the
	 * results, index for index, into VarValue objects.
	 */
	@POST
	@Path("/last_valid_varvalues/get/view_type={view_type}&view_index={view_index: [^/]*}&max_age={max_age}")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	public VarValue[] getLastValidVarValues(@PathParam("view_type") RawValuesViewType viewType, @PathParam("view_index") Integer viewIndex,
			@PathParam("max_age") long maxAge, final int[] ids) {
		try {
			RasterizedValues view = Server.getRawValuesViews().getValuesView(viewType, viewIndex);
			
			VariableInstance[] instances = new VariableInstance[ids.length];
			for (int i = 0; i < ids.length; i++) {
				instances[i] = ORMCache.getVariableInstance(ids[i]);
			}
			IVarValue[] iVarVals = view.getLastValidValueSync(instances, maxAge);
			
			VarValue[] values = new VarValue[ids.length];
			for (int i = 0; i < ids.length; i++) {
				IVarValue value = iVarVals[i];
				values[i] = new VarValue(value.getEndTimestamp(), value.getValue(), value.getQuality(), value.getValueSource());
			}
			
			return values;
		} catch (Exception exc) {
			logger.error("Error at 'get_last_valid_varvalues'", exc);
			return null;
		}
	}

	/**
	 * Returns the supplement value in effect at the realtime view's computation end. It loads the
	 * window [to − 1, to] and takes the last element, or null when that window is empty.
	 */
	@GET
	@Path("/lastsupplementvalue/get_original/id={id}&selector={selector: [^/]*}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public SupplementValue getLastOriginalSupplementValue(@PathParam("id") int id, @PathParam("selector") Integer selector) {
		try {
			VariableInstance instance = ORMCache.getVariableInstance(id);
			long to = Server.getRawValuesViews().getRealtimeView().getComputationBounds().getValuesEndTs();
			ArrayList<SupplementValue> supplementValues = SupplementStorage.getInstance().loadValues(instance, selector, to - 1, to);
			if (supplementValues.size() == 0) {
				return null;
			} else {
				return supplementValues.get(supplementValues.size() - 1);
			}
		} catch (Exception exc) {
			logger.error("Error at 'get_lastsupplementvalue'", exc);
			return null;
		}
	}

	/**
	 * Each id goes through getLastOriginalSupplementValue, which catches its own errors. A failing
	 * id therefore leaves null at its index instead of aborting the batch.
	 */
	@POST
	@Path("/lastsupplementvalue/get_original/selector={selector: [^/]*}")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	public SupplementValue[] getLastOriginalSupplementValues(final int[] ids, @PathParam("selector") final Integer selector) {
		try {
			SupplementValue[] values = new SupplementValue[ids.length];
			for (int i = 0; i < ids.length; i++) {
				values[i] = getLastOriginalSupplementValue(ids[i], selector);
			}
			return values;
		} catch (Exception exc) {
			logger.error("Error at 'get_lastsupplementvalue'", exc);
			return null;
		}
	}

	/**
	 * Admin-only; non-admin calls return with no effect. The import is handed to the global values
	 * writer, and failures are only logged.
	 */
	@POST
	@Path("/supplementvalues/import/id={id}")
	@Consumes(value = MediaType.APPLICATION_JSON)
	public void importSupplementValues(@PathParam("id") int id, final SupplementValue[] values) {
		if (!getUser().isAdmin()) {
			return;
		}

		try {
			VariableInstance instance = ORMCache.getVariableInstance(id);
			Server.getGlobalValuesWriter().importSupplementValues(instance, values);
		} catch (Exception exc) {
			logger.error("Error at 'import_supplementvalues'", exc);
		}
	}

	/**
	 * Deletes one instance's supplement values for the selector and time range through the
	 * compound values writer. The current user is passed to the writer.
	 */
	@GET
	@Path("/supplementvalues/delete/id={id}&from={from}&to={to}&selector={selector: [^/]*}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public OperationResult deleteSupplementValues(@PathParam("id") int id, @PathParam("selector") Integer selector, @PathParam("from") long from, @PathParam("to") long to) {
		try {
			VariableInstance instance = ORMCache.getVariableInstance(id);
			Server.getCompoundValuesWriter().deleteSupplementValue(instance, selector, from, to, getUser());
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			logger.error("Error at 'delete supplement values'", exc);
			return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
		}
	}

	/**
	 * Applies a batch of supplement value changes through the compound writer. A false return from
	 * the writer maps to UnexprectedDbError, and an exception maps to UnexprectedError.
	 */
	@POST
	@Path("/supplementvalues/apply_changes/overwrite_later_unrasterized_values={overwrite_values}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public OperationResult applySupplementValuesChanges(SupplementValueChange[] changes, @PathParam("overwrite_values") boolean overwriteLaterUnrasterizedValues) {
		try {
			if (Server.getCompoundValuesWriter().applySupplementValuesChanges(changes, overwriteLaterUnrasterizedValues, getUser())) {
				return OperationResult.SUCCESS;
			} else {
				return new OperationResult(ResultType.UnexprectedDbError, "error occured during writing supplement values changes");
			}
		} catch (Exception exc) {
			logger.error("Error at 'apply supplement values changes'", exc);
			return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
		}
	}

	/**
	 * Loads time-interval string values for each id, aligned by index with ids. A null bound
	 * becomes Long.MIN_VALUE or Long.MAX_VALUE, so an omitted bound leaves that side of the range
	 * open.
	 */
	@POST
	@Path("/time_interval_string_value/get/from={from: [^/]*}&to={to: [^/]*}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public TimeIntervalStringValueCollection[] getTimeIntervalStringValues(@PathParam("from") Long fromTs, @PathParam("to") Long toTs, final int[] ids) {
		try {
			TimeIntervalStringValueCollection[] result = new TimeIntervalStringValueCollection[ids.length];
			
			fromTs = fromTs != null ? fromTs : Long.MIN_VALUE;
			toTs = toTs != null ? toTs : Long.MAX_VALUE;
			
			int resultIndex = 0;
			for (int id : ids) {
				TimeIntervalStringValueCollection collection = new TimeIntervalStringValueCollection();
				
				// A new VariableInstance is built from the id alone to serve as the lookup key for
				// the generic DB.
				var values = Server.getRawValuesViews().getGenericDB().loadValues(new VariableInstance(id), fromTs, toTs);
				for (TimeIntervalValue<String> value : values) {
					// The cast throws for any value that is not a TimeIntervalStringValue, and the
					// whole call then returns null.
					collection.add((TimeIntervalStringValue) value);
				}
				result[resultIndex++] = collection;
			}
			return result;
		} catch (Exception exc) {
			logger.error("Error loading time interval string values collection", exc);
			return null;
		}
	}

	/**
	 * Writes every instance's string values inside one MDBX transaction. If any save throws,
	 * commit is skipped, the transaction is closed by try-with-resources, and the error message is
	 * returned.
	 */
	@POST
	@Path("/time_interval_string_value/apply_changes")
	@Produces(value = MediaType.APPLICATION_JSON)
	public OperationResult getTimeIntervalStringValuesApplyChanges(VariableInstanceTimeIntervalStringValues[] changes) {
		try {
			TimeIntervaTextDB db = Server.getRawValuesViews().getGenericDB();
			try (MDBXTxn txn = db.beginTransaction()) {
				for (VariableInstanceTimeIntervalStringValues c : changes) {
					VariableInstance instance = c.getInstance();
					TimeIntervalStringValueCollection coll = c.getValues();
					
					db.saveValues(txn, instance, coll.toArray());
				}
				// Runs only after every change has been saved, so this method commits all of the
				// batch or none of it.
				txn.commit();
			}
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
		}
	}

	/**
	 * Used by the base class's generic helpers and by saveOrUpdate to decide whether an instance
	 * is new.
	 */
	@Override
	protected Serializable getId(VariableInstance object) {
		return object.getId();
	}
}
