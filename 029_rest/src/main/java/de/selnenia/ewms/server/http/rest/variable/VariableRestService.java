package de.selnenia.ewms.server.http.rest.variable;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.VariableProperty;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.helpers.ObjectTreeHelper;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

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

/**
 * REST service for {@link Variable} objects.
 * @see AbstractRestService
 */
@Secured
@Path("variable")
public class VariableRestService extends AbstractRestService<Variable>{
	
	
	/**
	 * Logger created through the REST bundle activator, so entries carry this class name.
	 */
	private final static Logger logger = Activator.getLoggerFactory().createLogger(VariableRestService.class.getName());

	/**
	 * Shared instance. The public constructor still lets the JAX-RS runtime create its own
	 * instances.
	 */
	public static final VariableRestService INSTANCE = new VariableRestService();
	
	/**
	 * Creates the REST service for {@link Variable} entities
	 */
	public VariableRestService(){
		// Binds the generic base service to the Variable entity; the inherited field clazz used in
		// error messages is this class.
		super(Variable.class, new Variable[0]);
	}
	
	//~ REST

	/**
	 * REST call for the function 'get_variable'
	 * e.g. URI: variable/get/trx={trx}&id={id}
	 * @param trx transaction in which the oparation will be performed
	 * @param id variable id
	 * @return variable with given id. 'null' if incorect id.
	 */
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Variable get(
		@PathParam("trx") final int trx,
		@PathParam("id") final int id
		){
		try{
			// The trx parameter is not used here: the variable comes from the ORM cache and not
			// from the transaction's entity manager, so changes not yet committed in trx are not
			// visible.
			return ORMCache.getVariable(id);
		} catch (Exception exc){
			logger.error("Error at 'get_variable'", exc);
			return null;
		}
	}
	
	
	/**
	 * REST call for function 'get_variable'
	 * e.g. URI: variable/get/trx={trx}
	 * @param trx transaction in which the operation will be performed
	 * @param ids array with variables identifiers 
	 * @return array with variable. 'null' on error
	 */
	@POST
	@Path("/get/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Variable[]get(
		@PathParam("trx") final int trx,
		final int[] ids
		){
		try{
			// Reads from the cache like the single-id call; trx is ignored. Any exception yields
			// null, not a partial array.
			return ORMCache.getVariables(ids);
		} catch (Exception exc){
			logger.error("Error at 'get_variable'", exc);
			return null;
		}
	}
	

	/**
	 * REST call for the function get_all_variable
	 * @param trx transaction in which the operation will be performed
	 * @return array of all variables in db
	 * @see ORMCache#getVariables()
	 */
	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public Variable[] getAll(@PathParam("trx") final int trx) {
		try {
			// The result comes straight from the cache, with no sorting applied here.
			return ORMCache.getVariables();
		} catch (Exception exc) {
			logger.error("Error at 'get_all_variables'", exc);
			return null;
		}
	}
	
	/**
	 * Get all variables that have assignet given physical unit.
	 * @param trx transaction in which the operation will be performed
	 * @param physicalUnitId physical unit identifier
	 * @return all variables for given physical unit are assigned
	 */
	@GET
	@Path("/get_all/trx={trx}&physical_unit_id={unit_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Variable[] getAll(@PathParam("trx") final int trx, @PathParam("unit_id") final String physicalUnitId) {
		try {
			final List<Variable> vars = new LinkedList<>();
			// Matches by comparing the unit's converter string form with the path value exactly,
			// so the caller must send that same textual form.
			for (final Variable var : ORMCache.getVariables())
				if (PhysicalUnit.CONVERTER.toString(var.getPhysicalUnit()).equals(physicalUnitId))
					vars.add(var);
			// Sorting uses Variable's natural order so that clients get a stable order from the
			// cache.
			Collections.sort(vars);
			return vars.toArray(new Variable[0]);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_variables'", exc);
			return null;
		}
	}
	
	/**
	 * Get all variables that belongs to given {@link StructureClass}
	 * @param trx transaction in which the operation will be performed
	 * @param classId id of {@link StructureClass}
	 * @return an array of variables that belongs to structure class
	 */
	@GET
	@Path("/get_by_class/trx={trx}&class_id={class_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Variable[] getByClass(@PathParam("trx") final int trx, @PathParam("class_id") final int classId) {
		try {
			final List<Variable> vars = new LinkedList<>();
			// A variable without a structure class throws NullPointerException here. The whole
			// call then returns null, not just skipping that variable.
			for (final Variable var : ORMCache.getVariables())
				if (var.getStructureClass().getId().equals(classId))
					vars.add(var);
			Collections.sort(vars);
			return vars.toArray(new Variable[0]);
		} catch (Exception exc) {
			logger.error("Error at 'get_all_variables'", exc);
			return null;
		}
	}
	
	/**
	 * Get specified variable from db cache using name of a variable as a key.
	 * @param trx transaction in wich operation will be performed
	 * @param varName {@link Variable} name
	 * @return variable from cache that has given name
	 * @see ORMCache#getVariable(String)
	 */
	@GET
	@Path("/get_by_name/trx={trx}&var_name={var_name: .*}")
	@Produces(MediaType.APPLICATION_JSON)
	public Variable getByName(@PathParam("trx") final int trx, @PathParam("var_name") final String varName) {
		try {
			// The var_name pattern ".*" lets the name contain slashes and other characters that
			// the default template would reject.
			Variable var = ORMCache.getVariable(varName);
			return var;
		} catch (Exception exc) {
			logger.error("Error at 'get_variable_by_name'", exc);
			return null;
		}
	}
	
	
	/**
	 * Selekt instances of variable over object stucture.
	 * Build list of object form root object to SearchPolicy
	 * Returns all found variable instances
	 * @param trx transaction in wich operation will be performed
	 * @param varId {@link Variable} id
	 * @param objectId object for which the set of instances will be searched
	 * @param policyName search policy name, {@link SearchPolicy#Auto} if empty
	 * @return list of variable instances for given object
	 * @see de.selnenia.ewms.server.helpers.ObjectTreeHelper#findOverObjectTree findOverObjectTree
	 */
	@GET
	@Path("/find_over_object_tree/trx={trx}&var_id={var_id}&object_id={object_id}&policy={policy: [^/]*}")
	@Produces(MediaType.APPLICATION_JSON)
	public VariableInstance[] findOverObjectTree(@PathParam("trx") final int trx,
			@PathParam("var_id") final int varId, 
			@PathParam("object_id") final int objectId,
			@PathParam("policy") final String policyName) {
		try {
			
			SearchPolicy searchPolicy;
			// An empty or missing policy means Auto. An unknown name makes valueOf throw, and the
			// call returns null.
			if (policyName == null || policyName.isEmpty())
				searchPolicy = SearchPolicy.Auto;
			else 
				searchPolicy = SearchPolicy.valueOf(policyName);
			final EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// If varId is unknown, find returns null and the next access throws, so the result is
			// null.
			final Variable var = em.find(Variable.class, varId);
			if (searchPolicy == SearchPolicy.All) {
				// The All policy skips the object tree walk entirely, and objectId is ignored.
				return var.getInstances().toArray(new VariableInstance[0]);
			} else {
				final StructureObject structureObject = em.find(StructureObject.class, objectId);
				final StructureClass structureClass = var.getStructureClass();
				// Collects the objects reachable from the given object for the variable's class
				// under the policy. Instances are then kept only if their object is in that set.
				final SortedSet<StructureObject> objects = ObjectTreeHelper.findOverObjectTree(em, structureObject,
						structureClass, searchPolicy);
				return var.getInstances().stream().
					filter(i->objects.contains(i.getStructureObject())).
					toArray(l->new VariableInstance[l]);
			}			
		} catch (Exception exc) {
			logger.error("Error at 'find_over_object_tree'", exc);
			return null;
		}
	}

	/**
	 * REST call for function 'save_or_update_new_variable'
	 * e.g. URI: variable/save_or_update/trx={trx}
	 * @param trx transaction in wich operation will be performed
	 * @param variable variable to update or write into db
	 * @return operation result
	 */
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") final int trx, Variable variable) {
		// Only administrators may create or change variables. All other users get ACCESS_DENIED
		// before any database work.
		if (!getUser().isAdmin()) 
			return OperationResult.ACCESS_DENIED;
		final EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		// A null id marks a new variable. This choice selects both the duplicate-role query and
		// the persist-or-merge path below.
		boolean isNew = getId(variable) == null;
		// Each role may belong to only one variable. If any other variable already holds one of
		// these roles, the save is refused.
		if (!variable.getRoleIds().isEmpty()){
			TypedQuery<Variable> rolesQuery;
			if (isNew){
				rolesQuery = em.createQuery("SELECT v FROM Variable v WHERE EXISTS (SELECT role FROM v.roleIds role WHERE role IN :role_ids)", Variable.class);
			}
			else {
				// On update the variable itself is excluded, so keeping its own roles does not
				// count as a conflict.
				rolesQuery = em.createQuery("SELECT v FROM Variable v WHERE v.id != :v_id AND EXISTS (SELECT role FROM v.roleIds role WHERE role IN :role_ids)", Variable.class);
				rolesQuery.setParameter("v_id", variable.getId());
			}
			rolesQuery.setParameter("role_ids", variable.getRoleIds());
			// The loop returns on the first result, so it only checks whether any conflicting
			// variable exists.
			for (Variable v:rolesQuery.getResultList())
				return new OperationResult(ResultType.UnexprectedError, String.format("One of used roles is already assignet to '%s' variable", v.toString()));
		}
		// The properties are copied before the variable is persisted or merged. The loops below
		// then work on the values the client sent.
		Set<VariableProperty> defaultProperties = new HashSet<VariableProperty>(variable.getDefaultProperties());
		
		//Merge properties into existing entities, persist the new ones
		if (isNew == false){
			for(VariableProperty prop:defaultProperties){
				// The key object is built from the variable and the property key. This composite
				// key is what the existence check uses.
				VariableProperty id = new VariableProperty(variable, prop.getKey());
				if (em.find(VariableProperty.class, id) != null){
					em.merge(prop);
				}else{
					em.persist(prop);
				}
			}
		}
		if (isNew) {
			// The variable must be persisted first so it has an id. Only then can the properties
			// be linked to it and merged.
			em.persist(variable);
			for(VariableProperty vp:defaultProperties) {
				vp.setVariable(variable);
				em.merge(vp);
			}
		} else {
			// merge returns the managed copy. Reassigning it makes the changeset and the returned
			// id refer to the managed entity.
			variable = em.merge(variable);
		}
		// The changeset records the change for trx, so cached copies can be updated when the
		// transaction ends.
		TransactionChangeset.changedOrNew(trx, variable);
		return new OperationResult(variable.getId(), ResultType.Success);
	}
	
	
	/**
	 * REST call for function 'delete_variable'.
	 * On succesfull delete of variable cell attached to this 
	 * variable are also deleted.
	 * e.g. URI: variable/delete/trx={trx}&id={id}
	 * @param trx transaction in which operation will be performed
	 * @param id identyfykator of variable to delete
	 * @return operation result
	 */
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(
			@PathParam("trx") final int trx,
			@PathParam("id") final int id){
		// Only administrators may delete variables.
		if (!getUser().isAdmin()) 
			return OperationResult.ACCESS_DENIED;
		try {
			deleteVariable(trx, getUser(), id);
			return new OperationResult(id, ResultType.Success);
		} catch (Exception exc) {
			logger.error(String.format("Error deleting variable with id %d", id), exc);
			return new OperationResult(
					id, 
					ResultType.UnexprectedDbError, 
					String.format("Cannot delete %s object with id=%s", clazz.getSimpleName() ,id),
					exc.toString()
					);
		}
	}
	
	/**
	 * Deletes a variable together with its instances, its 2D and 3D series, and its columns, all
	 * within the given transaction. An unknown id makes variable null and throws before anything
	 * is deleted.
	 */
	public static void deleteVariable(
			final int trx,
			final User user,
			final int id){
		final EntityManager em = EntityManagerPool.getEntityManager(trx, user);
		Variable variable = em.find(Variable.class, id);
		// Instances are removed first through their own service, so their dependent data is
		// cleaned up before the variable disappears.
		VariableInstancesRestService.deleteVariableInstances(
				trx,
				user,
				variable.getInstances().stream().mapToInt(i->i.getId()).toArray());
		em.createQuery("DELETE FROM VarSeries2D o WHERE o.variable = :var").setParameter("var", variable).executeUpdate();
		// A 3D series is deleted if the variable is used on any of its four axes, not just one.
		em.createQuery("DELETE FROM VarSeries3D o WHERE o.XAxisVariable = :var OR o.YAxisVariable = :var OR o.ZAxisVariable = :var OR o.WAxisVariable = :var ").setParameter("var", variable).executeUpdate();
		em.createQuery("DELETE FROM Column o WHERE o.variable = :var").setParameter("var", variable).executeUpdate();
		// The variable is removed only after every bulk delete that refers to it, so no
		// referencing rows remain.
		em.remove(variable);
		TransactionChangeset.removed(trx, variable);
	}
	
	
	/**
	 * REST call for function 'update_variable_instances'.
	 * e.g. URI: variable/update_variable_instances/trx={trx}&id={id}&type={type}&supplement_value_strategy={strategy}
	 * @param trx transaction in which the operation will be performed 
	 * @param id id by which variable will be envoked form cache
	 * @param typeStr new instance type
	 * @param strategyStr strategy ID
	 * @return operation result
	 */
	@GET
	@Path("/update_variable_instances/trx={trx}&id={id}&type={type}&supplement_value_strategy={strategy: [^/]*}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult updateVariableInstances(
			@PathParam("trx") final int trx,
			@PathParam("id") final int id,
			@PathParam("type") final String typeStr,
			@PathParam("strategy") final String strategyStr){
		
		// Only administrators may change the instance set of a variable.
		if (!getUser().isAdmin()) 
			return OperationResult.ACCESS_DENIED;
		try {
			VariableInstanceType type = VariableInstanceType.valueOf(typeStr);
			SupplementValueStrategy strategy = null;
			// An empty strategy leaves it null, so new instances are created without a supplement
			// value strategy.
			if (strategyStr != null && ! strategyStr.isEmpty())
				strategy = SupplementValueStrategy.valueOf(strategyStr);
			final EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Pending changes are flushed and the context is cleared. The variable and class are
			// then reloaded from the database instead of from stale managed copies.
			em.flush();
			em.clear();
			Variable variable = getGeneric(trx, id);
			Set<VariableInstance> existingInstances = variable.getInstances();
			StructureClass structureClass = em.find(StructureClass.class, variable.getStructureClass().getId());
			Set<StructureObject> allObjects = structureClass.getAllObjects();
			// Creates one instance for each object of the class that has none yet. Existing
			// instances keep their type and strategy.
			for (StructureObject object: allObjects){
				boolean exists = false;
				// A linear scan per object, so the cost grows with objects times instances.
				for (VariableInstance existingInstance: existingInstances)
				if (existingInstance.getStructureObject().equals(object)){
					exists = true;
					break;
				}
				if (!exists){
					VariableInstance newInstance = new VariableInstance(type, strategy, variable, object);
					em.persist(newInstance);
					TransactionChangeset.changedOrNew(trx, newInstance);
				}
			}
			// Instances whose object no longer belongs to the class are removed. Explicit
			// dependencies on them are deleted first so nothing still references them.
			for (VariableInstance existingInstance: existingInstances){
				if (!allObjects.contains(existingInstance.getStructureObject())){
					em.createQuery("DELETE FROM VariableInstanceExplicitDependency d WHERE d.dependentOn = :instance").setParameter("instance", existingInstance).executeUpdate();
					em.remove(existingInstance);
					TransactionChangeset.removed(trx, existingInstance);
				}
			}
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			return new OperationResult(
					id, 
					ResultType.UnexprectedDbError, 
					String.format("Cannot create missing instances for %s object with id=%s", clazz.getSimpleName() ,id),
					exc.toString()
					);
		}
	}
	

	/**
	 * The base class uses this id to tell new entities (null) from existing ones.
	 */
	@Override
	protected Integer getId(final Variable object) {
		return object.getId();
	}

}
