package de.selnenia.ewms.server.http.rest.variable;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.dependencies.DependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceDependency;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Rest service for <code>VariableInstance</code> dependencies.
 * 
 */

@Secured
@Path("variable/instance/dependency")
public class VariableInstanceDependencyRestService extends AuthenticatedRestService {

	/**
	 * Returns dependencies for <code>VariableInstance</code>.
	 * 
	 * @param trx
	 *            transaction id
	 * @param instanceId
	 *            instance id
	 * @return array of <code>VariableInstanceDependency</code> objects
	 */
	@GET
	@Path("/get_dependencies/trx={trx}&instance_id={id}")
	@Produces("application/json")
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public VariableInstanceDependency[] getDependencies(@PathParam("trx") int trx, @PathParam("id") int instanceId) {
		// Built from the id alone; it serves only as a lookup key for the cache, not as a loaded
		// entity.
		VariableInstance instance = new VariableInstance(instanceId);

		ArrayList<VariableInstanceDependency> deps = new ArrayList<>();
		// Reads dependencies from ORMCache, not the entity manager, so entries not yet flushed in
		// this transaction are not seen here.
		for (DependencyKey<?> key : ORMCache.getDependenciesKeys(instance)) {
			// create dependency output object
			for (Object value : ORMCache.getDependencies(instance, key))
				deps.add(new VariableInstanceDependency(instance, (DependencyKey) key, value));
		}

		// Each key may yield several values, and each value becomes its own dependency entry.
		return deps.toArray(new VariableInstanceDependency[0]);
	}

	/**
	 * Insert dependencies and inform transaction that related entities changed
	 * 
	 * @param trx
	 *            transaction id
	 * @param dependencies
	 *            dependencies to save
	 * @return operation result
	 */
	@POST
	@Path("/save_all/trx={trx}")
	@Consumes("application/json")
	@Produces("application/json")
	public OperationResult saveAll(@PathParam("trx") int trx, VariableInstanceExplicitDependency[] dependencies) {
		try {
			// save
			Set<VariableInstance> instances = new HashSet<>();
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			for (VariableInstanceExplicitDependency dependency : dependencies) {
				// Persist happens for every entry before any notification, so one failure returns
				// an error and notifies nobody.
				em.persist(dependency);
				instances.add(dependency.getVariableInstance());
			}

			// flush them to make cache up to date
			em.flush();
			// Clearing detaches the entities, so later reads in this transaction load fresh state
			// instead of stale managed copies.
			em.clear();
			
			// inform client
			for (VariableInstance instance : instances)
				TransactionChangeset.changedOrNew(trx, instance);

			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			// Any exception becomes a failure result; entries already persisted stay in the
			// transaction.
			return new OperationResult(ResultType.UnexprectedDbError, String.format("Cannot save dependencies"), exc.toString());
		}
	}

	/**
	 * Delete dependencies and inform transaction that related entities changed
	 * 
	 * @param trx
	 *            transaction id
	 * @param dependencies
	 *            dependencies to delete
	 * @return operation result
	 */
	@POST
	@Path("/delete_all/trx={trx}")
	@Consumes("application/json")
	@Produces("application/json")
	public OperationResult deleteAll(@PathParam("trx") int trx, VariableInstanceExplicitDependency[] dependencies) {
		try {
			// delete
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// A set reports each instance once even when several removed dependencies share it.
			Set<VariableInstance> instances = new HashSet<>();
			for (VariableInstanceExplicitDependency dependency : dependencies) {
				// Remove needs a managed entity; each deserialized dependency is passed as
				// received.
				em.remove(dependency);
				instances.add(dependency.getVariableInstance());
			}

			// flush them to make cache up to date
			em.flush();
			em.clear();

			// inform client
			for (VariableInstance instance : instances)
				TransactionChangeset.changedOrNew(trx, instance);

			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			// Reuses the save message text, so delete failures read as save failures.
			return new OperationResult(ResultType.UnexprectedDbError, String.format("Cannot save dependencies"), exc.toString());
		}
	}
}
