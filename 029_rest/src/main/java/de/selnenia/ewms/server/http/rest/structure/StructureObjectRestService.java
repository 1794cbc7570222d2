/*
 * REST endpoints under structure/object that read, search, save, copy and delete structure objects
 * inside the transaction named by trx, each call taking its EntityManager from EntityManagerPool
 * for that trx and the current user. Saving goes through saveStructureObject, which writes the
 * object and then reconciles its property values, child links, variable instances and 2D
 * characteristic instances against its structure class, recording each change in
 * TransactionChangeset. createCopy reuses that save and then copies per-variable settings from the
 * source. Deletion removes dependent rows before the objects themselves. The four endpoints that
 * write return ACCESS_DENIED to non-admin users before touching the database.
 */
package de.selnenia.ewms.server.http.rest.structure;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.structure.StructureObjectCopyOptions;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.helpers.ObjectTreeHelper;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.http.rest.variable.VariableInstancesRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;
import de.selnenia.ewms.server.transactions.TransactionProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
@Path("structure/object")
public class StructureObjectRestService extends AbstractRestService<StructureObject> {
	/**
	 * Used only to log failures in find_objects and create_copy; the other endpoints swallow or
	 * return their errors without logging.
	 */
	private final Logger logger = Activator.getLoggerFactory().createLogger(StructureObjectRestService.class.getName());

	public StructureObjectRestService() {
		super(StructureObject.class, new StructureObject[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@POST
	@Path("/get/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public StructureObject[] get(@PathParam("trx") int trx, Integer[] ids) {
		// Loads all requested objects with one IN query and then rebuilds the order of the
		// request, because the query result order is not tied to the ids array.
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());

		List<StructureObject> objects = em.createQuery("SELECT o FROM StructureObject o WHERE o.id IN :ids",	StructureObject.class)
			.setParameter("ids", Arrays.asList(ids))
			.getResultList();

		// Keys the loaded objects by id so each requested id can be looked up in constant time.
		Map<Integer, StructureObject> map = new HashMap<>();
		objects.forEach(o -> {
			map.put(o.getId(), o);
		});

		// The result has exactly one slot per requested id: for ids [7, 3, 9] where 9 does not
		// exist, the answer is [o7, o3, null], and a repeated id yields the same object twice.
		StructureObject result[] = new StructureObject[ids.length];

		for (int i = 0; i < ids.length; i++) {
			result[i] = map.get(ids[i]);
		}

		return result;
	}

	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject[] getAll(@PathParam("trx") int trx) {
		return getAllGeneric(trx);
	}

	@GET
	@Path("/get/trx={trx}&key={key}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject get(@PathParam("trx") int trx, @PathParam("key") String key) {
		// The cache is used only to turn the key into an id; the object returned is fetched again
		// through getGeneric for this transaction. An unknown key gives null.
		StructureObject cachedObject = ORMCache.getStructureObject(key);
		if (cachedObject == null) {
			return null;
		}
		return getGeneric(trx, cachedObject.getId());
	}

	@GET
	@Path("/get_roots/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject[] getRoots(@PathParam("trx") int trx) {
	    EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
	    // Roots are objects with an empty parents collection; the list is sorted by the natural
	    // ordering of StructureObject.
	    List<StructureObject> objects = em.createQuery("SELECT o FROM StructureObject o WHERE o.parents IS EMPTY", StructureObject.class).getResultList();
	    Collections.sort(objects);
	    return objects.toArray(emptyArray);
	}

	@GET
	@Path("/get_root_parents/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject[] getRootParents(@PathParam("trx") int trx, @PathParam("id") int id) {
	    EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
	    StructureObject object = em.find(StructureObject.class, id);
	    // An unknown id yields an empty array rather than null.
	    if (object == null) {
	        return emptyArray;
	    }
	    StructureObject[] result = object.getRootParents().toArray(l -> new StructureObject[l]);
	    Arrays.sort(result);
	    return result;
	}

	@GET
	@Path("/get_children/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject[] getConnectedObjects(@PathParam("trx") int trx, @PathParam("id") int id) {
		StructureObject object = getGeneric(trx, id);
		// Direct children only, sorted; get_all_children below uses getAllChildren instead.
		StructureObject children[] = object.getChildren().toArray(emptyArray);
		Arrays.sort(children);
		return children;
	}

	@GET
	@Path("/get_all_children/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject[] getAllConnectedObjects(@PathParam("trx") int trx, @PathParam("id") int id) {
		StructureObject object = getGeneric(trx, id);
		StructureObject children[] = object.getAllChildren().toArray(emptyArray);
		Arrays.sort(children);
		return children;
	}

	@GET
	@Path("/get_top_children/trx={trx}&id={id}&class_id={class_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject[] getTopConnectedObjectsOfClass(@PathParam("trx") int trx, @PathParam("id") int id, @PathParam("class_id") int classId) {
	    // Walks the child graph level by level and stops descending in a branch as soon as an
	    // object of a matching class is found, so only the topmost matches of each branch are
	    // returned. Example: A has children B (class X) and C (class Y), C has child D (class X);
	    // searching X gives B and D, and B's children are never visited.
	    StructureObject object = getGeneric(trx, id);

		List<StructureObject> searchObjects = new LinkedList<>();

		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());

			StructureClass searchClass = em.find(StructureClass.class, classId);
			// Matching is by membership in the class set returned by getAllExtendClasses of the
			// requested class.
			Set<StructureClass> subClasses = searchClass.getAllExtendClasses();

			// Sets collapse objects reached through several parents on the same level, so each is
			// examined once per level.
			HashSet<StructureObject> candidates = new HashSet<>(object.getChildren());
			HashSet<StructureObject> nextLvl = new HashSet<>();

			while (!candidates.isEmpty()) {
				for (StructureObject candidate : candidates) {
					if (subClasses.contains(candidate.getStructureClass())) {
						searchObjects.add(candidate);
					} else {
						nextLvl.addAll(candidate.getChildren());
					}
				}
				// Swaps the next level into candidates; the loop ends when a level produces no
				// further children.
				candidates.clear();
				candidates.addAll(nextLvl);
				nextLvl.clear();
			}
		} catch (Exception e) {
			// Any failure, for example an unknown class id, makes the whole search return null.
			return null;
		}

		Collections.sort(searchObjects);

		return searchObjects.toArray(emptyArray);
	}

	@GET
	@Path("/find_objects/trx={trx}&id={id}&class_id={class_id}&policy={policy: [^/]*}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject[] findOverObjectTree(@PathParam("trx") int trx, @PathParam("id") int objectId, @PathParam("class_id") int classId, @PathParam("policy") String policyName) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
	        // A missing or empty policy falls back to SearchPolicy.Auto; an unknown name makes
	        // valueOf throw, which is logged below and answered with null.
	        SearchPolicy searchPolicy = (policyName != null) && !policyName.isEmpty() ? SearchPolicy.valueOf(policyName) : SearchPolicy.Auto;
	        StructureObject structureObject = getGeneric(trx, objectId);
	        StructureClass structureClass = em.find(StructureClass.class, classId);

			return ObjectTreeHelper.findOverObjectTree(em, structureObject, structureClass, searchPolicy).toArray(new StructureObject[] {});
		} catch (Exception exc) {
			logger.error("Error at 'find_objects'", exc);
			return null;
		}
	}

	@GET
	@Path("/is_subchild/trx={trx}&parent_id={parent_id}&child_id={child_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean isSubchild(@PathParam("trx") int trx, @PathParam("parent_id") int parentId, @PathParam("child_id") int childId) {
		// An object counts as its own subchild, and this case returns without loading anything.
		if (parentId == childId) {
			return true;
		}

		StructureObject child = getGeneric(trx, childId);
		StructureObject parent = getGeneric(trx, parentId);

		// Membership is tested in the parent's getAllChildren collection.
		return parent.getAllChildren().contains(child);
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, StructureObject structureObject) {
	    if (!getUser().isAdmin()) {
	        return OperationResult.ACCESS_DENIED;
	    }
	    return saveStructureObject(trx, getUser(), structureObject);
	}

	@POST
	@Path("/create_copy/trx={trx}&src_id={src_id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult createCopy(@PathParam("trx") int trx, @PathParam("src_id") int srcObjectId, StructureObjectCopyOptions copyOptions) {
	    if (!getUser().isAdmin()) {
	        return OperationResult.ACCESS_DENIED;
	    }

	    try {
	        EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
	        StructureObject srcObject = em.find(StructureObject.class, srcObjectId);

	        // The copy takes name, key, alias map text and parents from the options, but default
	        // color and structure class from the source object.
	        StructureObject copy = new StructureObject();
	        copy.setName(copyOptions.getName());
	        copy.setKey(copyOptions.getKey());
	        copy.setDefaultColor(srcObject.getDefaultColor());
	        copy.setPlcAliasMapText(copyOptions.getPlcAliasMapText());
	        copy.setStructureClass(srcObject.getStructureClass());
	        copy.getParents().addAll(copyOptions.getParents());

	        // Saving the copy creates its variable and characteristic instances from the class, so
	        // afterwards the copy has instances the loop below can fill in.
	        OperationResult saveResult = saveStructureObject(trx, getUser(), copy);
	        if (saveResult.getType() != ResultType.Success) {
	            return saveResult;
	        }

	        // Flush and clear detach everything, so the finds below load the source and the new
	        // copy with their freshly created instances.
	        em.flush();
	        em.clear();

	        srcObject = em.find(StructureObject.class, srcObjectId);
	        copy = em.find(StructureObject.class, saveResult.getObjectId());

	        // Maps each variable to the copy's instance so each source instance finds its
	        // counterpart by variable.
	        Map<Variable, VariableInstance> copyInstances = new HashMap<>();

	        for (VariableInstance copyInstance : copy.getVariableInstances()) {
	            copyInstances.put(copyInstance.getVariable(), copyInstance);
	        }

	        for (VariableInstance srcInstance : srcObject.getVariableInstances()) {
	            VariableInstance copyInstance = copyInstances.get(srcInstance.getVariable());

	            // Instance type and supplement strategy are always copied; PLC settings only when
	            // the options request them.
	            copyInstance.setType(srcInstance.getType());
	            copyInstance.setSupplementValueStrategy(srcInstance.getSupplementValueStrategy());

	            if (copyOptions.isCopyPLCInstanceProperties()) {
	                copyInstance.setPlcDataGroup(srcInstance.getPlcDataGroup());
	                copyInstance.setPlcDatasourceKey(srcInstance.getPlcDatasourceKey());
	                copyInstance.setPLCInstanceType(srcInstance.getPLCInstanceType());
	                copyInstance.setPlcRawValueAggregation(srcInstance.getPlcRawValueAggregation());
	                copyInstance.setPlcSourceMU(srcInstance.getPlcSourceMU());
	            }

                em.merge(copyInstance);
	        }

	        return saveResult;
	    } catch (Exception exc) {
	        logger.error("Error during creating copy of object", exc);
	        // Any exception becomes UnexprectedDbError carrying the exception message.
	        return new OperationResult(ResultType.UnexprectedDbError, exc.getMessage());
	    }
	}

	/**
	 * Writes an object and reconciles its dependent rows with its class; it performs no admin
	 * check itself, so callers must do that. Returns Success with the object's id, the generated
	 * one for new objects.
	 */
	public static OperationResult saveStructureObject(int trx, User user, StructureObject structureObject) {
        EntityManager em = EntityManagerPool.getEntityManager(trx, user);

        // The change flags are worked out before writing, by comparing the submitted object with
        // the stored one; a new object leaves all of them false.
        Serializable id = structureObject.getId();
        boolean isNew = id == null;
        boolean needRebuildDependencyTree = false;
        boolean plcAliasMapChanged = false;
        boolean nameChanged = false;
        boolean valuesChanged = false;

        if (!isNew) {
            StructureObject oldObject = em.find(StructureObject.class, id);
            // A null key and an empty key are treated as equal, so changing null to "" does not
            // trigger a dependency tree rebuild.
            String oldKey = oldObject.getKey() != null ? oldObject.getKey() : "";
            String newKey = structureObject.getKey() != null ? structureObject.getKey() : "";
            needRebuildDependencyTree = !oldKey.equals(newKey);

            String oldPlcAliasMap = oldObject.getPlcAliasMapText() != null ? oldObject.getPlcAliasMapText() : "";
            String newPlcAliasMap = structureObject.getPlcAliasMapText() != null ? structureObject.getPlcAliasMapText() : "";
            plcAliasMapChanged = !oldPlcAliasMap.equals(newPlcAliasMap);

            nameChanged = !oldObject.getName().equals(structureObject.getName());

            // Null-safe comparison of installed and removed: null to a value, a value to null, or
            // one value to another sets valuesChanged.
            if ((oldObject.getInstalled() == null && structureObject.getInstalled() != null)
            || (oldObject.getInstalled() != null && !oldObject.getInstalled().equals(structureObject.getInstalled()))
            || (oldObject.getRemoved() == null && structureObject.getRemoved() != null)
            || (oldObject.getRemoved() != null && !oldObject.getRemoved().equals(structureObject.getRemoved()))) {
                valuesChanged = true;
            }
        }

        // Property values on the submitted object are cleared before the write; obsolete stored
        // values are pruned separately below.
        structureObject.getPropertyValues().clear();

        if (id == null) {
            em.persist(structureObject);
            id = structureObject.getId();
        } else {
            em.merge(structureObject);
        }

        // Flushing and clearing forces the write to the database and drops cached entities, so the
        // finds below see the current state.
        em.flush();
        em.clear();

        StructureClass structureClass = em.find(StructureClass.class, structureObject.getStructureClass().getId());

        if (!isNew) {
            // For an existing object the submitted instance is swapped for a managed one loaded
            // after the write.
            structureObject = em.find(StructureObject.class, id);
        }

        if (!isNew) {
            // Removes stored property values whose property no longer belongs to the class, and
            // asks for a dependency tree rebuild for each one.
            Set<Property> availableProperties = structureClass.getAllProperties();
            for (PropertyValue prop : structureObject.getPropertyValues()) {
                if (!availableProperties.contains(prop.getProperty())) {
                    em.remove(prop);
                    TransactionChangeset.removed(trx, prop);
                    TransactionChangeset.addProperty(trx, TransactionProperty.REBUILD_DEPENDENCY_TREE);
                }
            }
        }

        // Iterates over a copy because unlinking a child changes the relation being walked;
        // children whose connection the object no longer allows lose this object as a parent.
        Set<StructureObject> children = new HashSet<>(structureObject.getChildren());
        for (StructureObject connectedObject : children) {
            if (!structureObject.getConnectionIsAllowed(connectedObject)) {
                connectedObject.getParents().remove(structureObject);
                em.merge(connectedObject);
                TransactionChangeset.addProperty(trx, TransactionProperty.REBUILD_DEPENDENCY_TREE);
            }
        }

        // Each class variable without an instance gets one using the source's default type (None
        // when that is null) and default supplement strategy. Existing instances are recorded as
        // changed when name, alias map, installed or removed changed.
        Set<Variable> allVariables = structureClass.getAllVariables();
        for (Variable variable : allVariables) {
            VariableInstance instance = structureObject.findVariableInstance(variable);
            if (instance == null) {
                VariableInstanceType defaultType = VariableInstanceType.None;
                if (variable.getSource().getDefaultType() != null) {
                    defaultType = variable.getSource().getDefaultType();
                }

                SupplementValueStrategy defaultSupplementValueStrategy = variable.getSource().getDefaultSupplementValueStrategy();

                VariableInstance newInstance = new VariableInstance(defaultType, defaultSupplementValueStrategy, variable, structureObject);
                em.persist(newInstance);
                TransactionChangeset.changedOrNew(trx, newInstance);
            } else if (nameChanged
                    || plcAliasMapChanged
                    || valuesChanged) {
                TransactionChangeset.changedOrNew(trx, instance);
            }
        }

        // Instances whose variable left the class are removed, after a bulk delete of explicit
        // dependencies that point at them.
        for (VariableInstance instance : structureObject.getVariableInstances()) {
            if (!allVariables.contains(instance.getVariable())) {
                em.createQuery("DELETE FROM VariableInstanceExplicitDependency d WHERE d.dependentOn = :instance")
                    .setParameter("instance", instance)
                    .executeUpdate();
                em.remove(instance);
                TransactionChangeset.removed(trx, instance);
            }
        }

        // Characteristic instances are kept in step with the class the same way as variable
        // instances, but existing ones are not marked as changed.
        Set<Characteristic2D> allCharacteristics = structureClass.getAllCharacteristics2D();
        for (Characteristic2D c2d : allCharacteristics) {
            Characteristic2DInstance instance = c2d.findInstance(structureObject);
            if (instance == null) {
                instance = new Characteristic2DInstance(c2d, structureObject);
                em.persist(instance);
                TransactionChangeset.changedOrNew(trx, instance);
            }
        }

        for (Characteristic2DInstance instance : structureObject.getCharacteristic2DInstances()) {
            if (!allCharacteristics.contains(instance.getCharacteristic())) {
                em.remove(instance);
                TransactionChangeset.removed(trx, instance);
            }
        }

        if (needRebuildDependencyTree) {
            TransactionChangeset.addProperty(trx, TransactionProperty.REBUILD_DEPENDENCY_TREE);
        }

        // The object itself is always recorded as changed or new, whatever else happened.
        TransactionChangeset.changedOrNew(trx, structureObject);

		return new OperationResult(id, ResultType.Success);
    }

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
	    if (!getUser().isAdmin()) {
	        return OperationResult.ACCESS_DENIED;
	    }
        try {
            deleteStructureObjects(trx, getUser(), id);
            return new OperationResult(id, ResultType.Success);
        } catch (Exception exc) {
            // The error names the entity type and id and carries the exception text.
            return new OperationResult(id,
                ResultType.UnexprectedDbError,
                String.format("Cannot delete %s object with id=%d", clazz.getSimpleName(), id),
                exc.toString());
        }
	}

	/**
	 * Ids that do not resolve are skipped, so deleting (4, 99) when 99 does not exist only removes
	 * object 4. Dependents go first: variable instances through VariableInstancesRestService, then
	 * characteristic instances, notes and view preferences, and the objects last.
	 */
	public static void deleteStructureObjects(int trx, User user, int ...ids) {
	    EntityManager em = EntityManagerPool.getEntityManager(trx, user);

        List<StructureObject> persistedObjects = new ArrayList<>();
        for (int id : ids) {
            StructureObject persistedObject = em.find(StructureObject.class, id);
		    if (persistedObject != null) {
		        persistedObjects.add(persistedObject);
		    }
		}

		// Collects the ids of all variable instances owned by the objects so they are deleted in
		// one call.
		int variableInstanceIds[] = em.createQuery("SELECT i.id FROM VariableInstance i WHERE i.structureObject IN :objects", Integer.class)
		    .setParameter("objects", persistedObjects)
		    .getResultList()
		    .stream()
		    .mapToInt(i -> i)
		    .toArray();

		VariableInstancesRestService.deleteVariableInstances(trx, user, variableInstanceIds);

		for (Characteristic2DInstance c2di : em.createQuery("SELECT o FROM Characteristic2DInstance o WHERE o.structureObject IN :objects", Characteristic2DInstance.class)
		        .setParameter("objects", persistedObjects)
		        .getResultList()) {
		    em.remove(c2di);
		    TransactionChangeset.removed(trx, c2di);
		}

		// Notes and view preferences are removed without being recorded in TransactionChangeset,
		// unlike the other deletions here.
		for (Object o : em.createQuery("SELECT o FROM Note o WHERE o.structureObject IN :objects")
		        .setParameter("objects", persistedObjects)
		        .getResultList()) {
		    em.remove(o);
		}

		for (Object o : em.createQuery("SELECT o FROM TableViewPrefs o WHERE o.structureObject IN :objects")
		        .setParameter("objects", persistedObjects)
		        .getResultList()) {
		    em.remove(o);
		}

		for (Object o : em.createQuery("SELECT o FROM Chart2DViewPrefs o WHERE o.structureObject IN :objects")
		        .setParameter("objects", persistedObjects)
		        .getResultList()) {
		    em.remove(o);
		}

		for (Object o : em.createQuery("SELECT o FROM Chart3DViewPrefs o WHERE o.structureObject IN :objects")
		        .setParameter("objects", persistedObjects)
		        .getResultList()) {
		    em.remove(o);
		}

        // Objects are removed last, after every row found above that refers to them.
        for (StructureObject persistedObject : persistedObjects) {
            em.remove(persistedObject);
            TransactionChangeset.removed(trx, persistedObject);
        }
	}

	@GET
	@Path("/create_missing_variable_instances/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult createMissingVariableInstances(@PathParam("trx") int trx, @PathParam("id") int id) {
		if (!getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}

		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Adds instances only for class variables that have none; existing instances are left
			// as they are and not marked as changed.
			StructureObject object = getGeneric(trx, id);

			Set<VariableInstance> existingInstances = object.getVariableInstances();
			StructureClass structureClass = em.find(StructureClass.class, object.getStructureClass().getId());
			Set<Variable> allVariables = structureClass.getAllVariables();

			for (Variable variable : allVariables) {
				boolean exists = false;
				// Existence is a linear scan comparing each instance's variable with equals.
				for (VariableInstance existingInstance : existingInstances) {
					if (existingInstance.getVariable().equals(variable)) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					// Same defaults as saveStructureObject: the source's default type, or None
					// when it has none, and its default supplement strategy.
					VariableInstanceType defaultType = variable.getSource().getDefaultType();
					if (defaultType == null) {
						defaultType = VariableInstanceType.None;
					}
					SupplementValueStrategy defaultSupplementValueStrategy = variable.getSource().getDefaultSupplementValueStrategy();

					VariableInstance newInstance = new VariableInstance(defaultType, defaultSupplementValueStrategy, variable, object);
					em.persist(newInstance);
					TransactionChangeset.changedOrNew(trx, newInstance);
				}
			}

			// Success carries no object id here, unlike the error result below.
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			return new OperationResult(id,
				ResultType.UnexprectedDbError,
				String.format("Cannot create missing instances for object with id=%s", id),
				exc.toString());
		}
	}

	@Override
	protected Serializable getId(StructureObject object) {
		return object.getId();
	}
}
