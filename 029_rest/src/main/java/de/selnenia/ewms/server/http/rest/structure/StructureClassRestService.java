/*
 * REST endpoints for reading and changing structure classes, each working inside the numbered
 * transaction `trx` through the entity manager that `EntityManagerPool` returns for that
 * transaction and the current user. Most read methods catch any exception, log it and return null
 * instead of an error status. `saveOrUpdate` and `delete` are limited to admins and report through
 * `OperationResult`. They also update the data that depends on a class: connections, variable and
 * characteristic instances, charts and view nodes. Every entity they add, change or remove is
 * recorded in `TransactionChangeset` for the same `trx`.
 */
package de.selnenia.ewms.server.http.rest.structure;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.http.rest.variable.VariableInstancesRestService;
import de.selnenia.ewms.server.http.rest.variable.VariableRestService;
import de.selnenia.ewms.server.transactions.Modification;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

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
 * Serves the "structure/class" path; single-entity and list reads go through `getGeneric` and
 * `getAllGeneric`, which are inherited from `AbstractRestService`.
 */
@Secured
@Path("structure/class")
public class StructureClassRestService extends AbstractRestService<StructureClass> {
	private static Logger logger = Activator.getLoggerFactory().createLogger(StructureClassRestService.class.getName());

	public StructureClassRestService() {
		super(StructureClass.class, new StructureClass[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureClass getStructureClass(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@GET
	@Path("/get_roots/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureClass[] getRootClasses(@PathParam("trx") int trx) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Root classes are those whose `parentClasses` collection is empty; the list is sorted
			// by the natural order of `StructureClass`.
			List<StructureClass> classes = em.createQuery("SELECT o FROM StructureClass o WHERE o.parentClasses IS EMPTY",
					StructureClass.class).getResultList();
			Collections.sort(classes);
			return classes.toArray(new StructureClass[0]);

		} catch (Exception exc) {
			logger.error("Error at 'get structure root classes'", exc);
			return null;
		}
	}

	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureClass[] getAllClasses(@PathParam("trx") int trx) {
		return getAllGeneric(trx);
	}

	@GET
	@Path("/get_all_extenders/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureClass[] getAllExtendClasses(@PathParam("trx") int trx, @PathParam("id") int id) {
		try {
			// If no class is found, the following call fails, and the catch turns that into a
			// logged error and a null response.
			StructureClass clazz = getGeneric(trx, id);
			return clazz.getAllExtendClasses().toArray(emptyArray);
		} catch (Exception exc) {
			logger.error("Error at 'get all structure extend classes'", exc);
			return null;
		}
	}

	@GET
	@Path("/get_all_parents/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureClass[] getAllParentClasses(@PathParam("trx") int trx, @PathParam("id") int id) {
		try {
			StructureClass clazz = getGeneric(trx, id);
			return clazz.getAllParentClasses().toArray(emptyArray);
		} catch (Exception exc) {
			logger.error("Error at 'get all structure parent classes'", exc);
			return null;
		}
	}

	@GET
	@Path("/get_all_variables/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Variable[] getAllVariables(@PathParam("trx") int trx, @PathParam("id") int id) {
		try {
			StructureClass clazz = getGeneric(trx, id);
			// Copying into a `TreeSet` drops duplicate variables and sorts the rest by their
			// natural order.
			Set<Variable> vars = new TreeSet<>(clazz.getAllVariables());
			return vars.toArray(new Variable[0]);
		} catch (Exception exc) {
			logger.error("Error at 'get all class variables'", exc);
			return null;
		}
	}

	@GET
	@Path("/is_subclass/trx={trx}&parent_id={parent_id}&child_id={child_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean isSubclass(@PathParam("trx") int trx, @PathParam("parent_id") int parentId, @PathParam("child_id") int childId) {

		// Equal ids count as a subclass without any lookup. Unlike the other readers, this method
		// catches nothing, so lookup failures propagate to the caller.
		if (parentId == childId)
			return true;

		StructureClass childClass = getGeneric(trx, childId);
		StructureClass parentClass = getGeneric(trx, parentId);

		// The child is a subclass only if it appears in the parent's `getAllExtendClasses()`. For
		// example, parent 3 and child 7 give true only when class 7 is among the extenders of
		// class 3.
		return parentClass.getAllExtendClasses().contains(childClass);
	}

	@GET
	@Path("/get_all_objects/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject[] getAllObjects(@PathParam("trx") int trx, @PathParam("id") int id) {
		try {
			StructureClass clazz = getGeneric(trx, id);
			StructureObject[] allObjects = clazz.getAllObjects().toArray(new StructureObject[0]);
			// Sorted in place by the natural order of `StructureObject`.
			Arrays.sort(allObjects);
			return allObjects;
		} catch (Exception exc) {
			logger.error("Error at 'get structure root classes'", exc);
			return null;
		}
	}

	@GET
	@Path("/get_all_connection_parents/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureClass[] getAllConnectionParents(@PathParam("trx") int trx, @PathParam("id") int id) {
		try {
			// Scans every class in the transaction and keeps each candidate whose connected
			// classes include at least one of this class's parent classes. If class C has parents
			// {A} and candidate X is connected to {B, A}, X is kept when A is reached.
			StructureClass clazz = getGeneric(trx, id);
			List<StructureObject> allowedParents = new LinkedList<StructureObject>();

			{
				Set<StructureClass> parentClasses = clazz.getAllParentClasses();
				Set<StructureClass> connectionParentClasses = new TreeSet<>();
				EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
				allClasses: for (StructureClass candidate : em.createQuery("SELECT o FROM StructureClass o", StructureClass.class).getResultList()) {
					for (StructureClass connection : candidate.getConnectedClasses()) {
						if (parentClasses.contains(connection)) {
							if (!connectionParentClasses.contains(candidate)) {
								// The candidate class itself is added; the set absorbs duplicates
								// anyway.
								connectionParentClasses.add(candidate);
							}
							// The labelled continue stops scanning a candidate's connections after
							// its first match, because one match is enough.
							continue allClasses;
						}
					}
				}
				// The `TreeSet` makes the result duplicate-free and sorted.
				return connectionParentClasses.toArray(new StructureClass[0]);
			}

		} catch (Exception exc) {
			logger.error("Error at 'get all connection parents'", exc);
			return null;
		}
	}

	@GET
	@Path("/get_all_allowed_parent_objects/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject[] getAllAllowedParentObjects(@PathParam("trx") int trx, @PathParam("id") int id) {
		try {
			StructureClass clazz = getGeneric(trx, id);
			List<StructureObject> allowedParents = new LinkedList<>();

			{
				// Same candidate scan as `getAllConnectionParents`, but the objects of every
				// matching class are then collected. The `contains` check keeps an object only
				// once even if several matching classes return it.
				Set<StructureClass> parentClasses = clazz.getAllParentClasses();
				Set<StructureClass> connectionParentClasses = new HashSet<>();
				EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
				allClasses: for (StructureClass candidate : em.createQuery("SELECT o FROM StructureClass o", StructureClass.class).getResultList()) {
					for (StructureClass connection : candidate.getConnectedClasses()) {
						if (parentClasses.contains(connection)) {
							if (!connectionParentClasses.contains(candidate))
								connectionParentClasses.add(candidate);
							continue allClasses;
						}
					}
				}
				for (StructureClass connectionParentClass : connectionParentClasses) {
					for (StructureObject obj : connectionParentClass.getAllObjects()) {
						if (!allowedParents.contains(obj))
							allowedParents.add(obj);
					}
				}
			}
			// Sorted once, after collection, because the objects come from several classes in no
			// fixed order.
			Collections.sort(allowedParents);
			return allowedParents.toArray(new StructureObject[0]);

		} catch (Exception exc) {
			logger.error("Error at 'get structure root classes'", exc);
			return null;
		}
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, StructureClass structureClass) {

		// The admin check comes before any database access.
		if (!getUser().isAdmin())
			return OperationResult.ACCESS_DENIED;

		try {

			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			Serializable id = getId(structureClass);
			boolean isNew = id == null;
			boolean tokenChanged = false;
			if (!isNew) {
				// For an existing class, the stored version is loaded only to compare tokens. A
				// null token counts as "", so changing between null and "" is not a token change.
				StructureClass oldClass = em.find(StructureClass.class, id);
				String oldKey = (oldClass.getToken() != null) ? oldClass.getToken() : "";
				String newKey = (structureClass.getToken() != null) ? structureClass.getToken() : "";
				tokenChanged = !oldKey.equals(newKey);
				// Flushing and clearing detaches `oldClass`, so the merge below starts from an
				// empty persistence context.
				em.flush();
				em.clear();
			}
			// A null id, as returned by `getId`, means a new class and is persisted; otherwise the
			// incoming state is merged.
			if (isNew)
				em.persist(structureClass);
			else
				em.merge(structureClass);

			// After writing, the context is cleared and the class is reloaded by id. The loop
			// below then works on the stored class and its relations, not on the deserialized
			// request object.
			em.flush();
			em.clear();
			structureClass = em.find(StructureClass.class, structureClass.getId());
			for (StructureObject structureObject : structureClass.getAllObjects()) {

				// clean up objects when the connectedClasses changed ...
				Set<StructureObject> children = new HashSet<>(structureObject.getChildren());
				for (StructureObject connectedObject : children) {
					// A child whose connection the class setup no longer allows loses its link to
					// this object and is recorded as changed.
					if (!structureObject.getConnectionIsAllowed(connectedObject)) {
						// connection is not allowed any more ...
						connectedObject.getParents().remove(structureObject);
						em.merge(connectedObject);
						TransactionChangeset.changedOrNew(trx, connectedObject);

						// QUESTION: should we ask before???
					}
				}

				// create missing variable instances ...
				Set<Variable> allVariables = structureObject.getStructureClass().getAllVariables();
				for (Variable variable : allVariables) {
					VariableInstance insatance = structureObject.findVariableInstance(variable);
					if (insatance == null) {
						// The type falls back to `None` when the variable's source gives no
						// default. The supplement value strategy is taken from the source as it
						// is.
						VariableInstanceType defaultType = VariableInstanceType.None;
						if (variable.getSource().getDefaultType() != null)
							defaultType = variable.getSource().getDefaultType();
						SupplementValueStrategy defaultSupplementValueStrategy = variable.getSource()
								.getDefaultSupplementValueStrategy();
						VariableInstance newInstance = new VariableInstance(defaultType, defaultSupplementValueStrategy,
								variable, structureObject);
						em.persist(newInstance);
						TransactionChangeset.changedOrNew(trx, newInstance);
					}
				}
				// remove obsolete variable instances ...
				for (VariableInstance instance : structureObject.getVariableInstances()) {
					// Instances whose variable no longer belongs to the class are deleted through
					// `VariableInstancesRestService`, by instance id.
					if (!allVariables.contains(instance.getVariable())) {
						VariableInstancesRestService.deleteVariableInstances(trx, getUser(), instance.getId());
					}
				}

				// create missing characteristic instances ...
				Set<Characteristic2D> allCharacteristics = structureObject.getStructureClass().getAllCharacteristics2D();
				for (Characteristic2D characteristic2D : allCharacteristics) {
					// Characteristic instances are reconciled the same way: missing ones are
					// created and persisted, and obsolete ones are removed and recorded as
					// removed.
					Characteristic2DInstance instance = characteristic2D.findInstance(structureObject);
					if (instance == null) {
						instance = new Characteristic2DInstance(characteristic2D, structureObject);
						em.persist(instance);
						TransactionChangeset.changedOrNew(trx, instance);
					}
				}
				// remove obsolete characteristic instances ...
				for (Characteristic2DInstance instance : structureObject.getCharacteristic2DInstances()) {
					if (!allCharacteristics.contains(instance.getCharacteristic())) {
						em.remove(instance);
						TransactionChangeset.removed(trx, instance);
					}
				}

			}

			// When the token changed, every tokenized variable and characteristic of the class is
			// reported as changed in the changeset.
			if (tokenChanged) {
				structureClass.getTokenizedVariables().forEach(variable -> TransactionChangeset.changedOrNew(trx, variable));
				structureClass.getTokenizedCharacteristic2D().forEach(characteristic -> TransactionChangeset.changedOrNew(trx, characteristic));
			}

			TransactionChangeset.changedOrNew(trx, structureClass);
			// The response carries the class id when one is set; otherwise it is the plain
			// `SUCCESS` constant.
			Integer newId = structureClass.getId();
			if (newId == null)
				return OperationResult.SUCCESS;
			return new OperationResult(newId, ResultType.Success);

		} catch (Exception exc) {
			// The error result includes the id only when the class already has one, and always
			// includes the exception text as detail.
			Integer id = structureClass.getId();
			if (id == null)
				return new OperationResult(ResultType.UnexprectedDbError,
						String.format("Cannot save %s object", clazz.getSimpleName()),
						exc.toString());
			else
				return new OperationResult(id, ResultType.UnexprectedDbError,
						String.format("Cannot save %s object with id=%s", clazz.getSimpleName(), id.toString()),
						exc.toString());
		}
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {

		// The admin check comes before any database access.
		if (!getUser().isAdmin())
			return OperationResult.ACCESS_DENIED;

		try {

			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			StructureClass persistedClass = em.find(StructureClass.class, id);

			// remove from all other structure classes
			for (StructureClass refClass : em
					.createQuery("SELECT o FROM StructureClass o WHERE :sc MEMBER OF o.connectedClasses", StructureClass.class)
					.setParameter("sc", new StructureClass(id)).getResultList()) {
				refClass.getConnectedClasses().remove(new StructureClass(id));
				em.merge(refClass);
			}

			// remove from 2D charts
			for (Chart2D chart2d : em
					.createQuery("SELECT o FROM Chart2D o WHERE :sc MEMBER OF o.structureClasses", Chart2D.class)
					.setParameter("sc", new StructureClass(id)).getResultList()) {
				chart2d.getStructureClasses().remove(new StructureClass(id));
				em.merge(chart2d);
			}

			// remove all variables ...
			for (Variable variable : persistedClass.getVariables()) {
				VariableRestService.deleteVariable(trx, getUser(), variable.getId());
			}

			// remove all objects ...
			StructureObjectRestService.deleteStructureObjects(trx, getUser(),
					persistedClass.getObjects().stream().mapToInt(o -> o.getId()).toArray());

			// remove all associated nodes in views ...
			em.createQuery("DELETE FROM ViewNode o WHERE o.dataClass = :sc").setParameter("sc", persistedClass).executeUpdate();

			// The class is removed last and recorded as a `Modification`; the success result
			// carries the requested id.
			em.remove(persistedClass);
			TransactionChangeset.changedOrRemoved(trx, new Modification(persistedClass));
			return new OperationResult(Integer.valueOf(id), ResultType.Success);
		} catch (Exception exc) {
			// Any failure during deletion is returned as a database error with the id and the
			// exception text.
			return new OperationResult(Integer.valueOf(id), ResultType.UnexprectedDbError,
					String.format("Cannot delete %s object with id=%d", clazz.getSimpleName(), id),
					exc.toString());
		}
	}

	@Override
	protected Serializable getId(StructureClass object) {
		// A null id from this method is what makes `saveOrUpdate` treat a class as new.
		return object.getId();
	}

}
