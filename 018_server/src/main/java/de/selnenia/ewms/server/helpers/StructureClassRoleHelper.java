/*
 * Resolves structure classes and objects by a class role id. Each lookup runs the same JPQL query
 * for classes whose roleIds contain the id. Each method turns the result into a sorted array: all
 * objects of those classes, the classes themselves, or an object's descendants or ancestors. For
 * the descendant and ancestor lookups, the role classes are first widened with each class's
 * getAllExtendClasses set. Objects are then matched by exact membership of their own class in that
 * widened set.
 */
package de.selnenia.ewms.server.helpers;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;

public class StructureClassRoleHelper {

	public static StructureObject[] getObjectsByRole(EntityManager em,
			String classRoleId) {

		Set<StructureObject> objects = new TreeSet<>();

		for (StructureClass structureClass : em.createQuery(
				"SELECT o FROM StructureClass o WHERE :role_id MEMBER OF o.roleIds",
				StructureClass.class).setParameter("role_id", classRoleId)
				.getResultList()) {
			
			// Collecting into a TreeSet removes objects shared by several classes and orders the
			// result.
			objects.addAll(structureClass.getAllObjects());
		}
		
		return objects.stream().toArray(StructureObject[]::new);
	}

	public static StructureClass[] getClassesByRole(EntityManager em,
			String classRoleId) {

		List<StructureClass> classes = em
				.createQuery(
						"SELECT o FROM StructureClass o WHERE :role_id MEMBER OF o.roleIds",
						StructureClass.class)
				.setParameter("role_id", classRoleId).getResultList();

		Collections.sort(classes);

		return classes.stream().toArray(StructureClass[]::new);
	}

	public static StructureObject[] getChildObjectsByRole(EntityManager em,
			String classRoleId, StructureObject object) {

		// The object is reloaded by id through this EntityManager. If no entity exists for that
		// id, find returns null and getAllChildren below throws.
		StructureObject parentObj = em.find(StructureObject.class, object.getId());

		Set<StructureClass> acceptedRootClasses = new TreeSet<>(em
				.createQuery(
						"SELECT o FROM StructureClass o WHERE :role_id MEMBER OF o.roleIds",
						StructureClass.class)
				.setParameter("role_id", classRoleId).getResultList());

		// Held as a set of Object, so contains below relies on the StructureClass elements'
		// comparison order.
		Set<Object> acceptedClasses = new TreeSet<>();
		for (Object rootClassObject : acceptedRootClasses) {
			StructureClass acceptedRootClass = (StructureClass) rootClassObject;
			acceptedClasses.addAll(acceptedRootClass.getAllExtendClasses());
		}
		
		Set<StructureObject> objects = new TreeSet<>();
		
		for(StructureObject child: parentObj.getAllChildren()) {
			if(acceptedClasses.contains(child.getStructureClass())){
				objects.add(child);
			}
		}

		return objects.stream().toArray(StructureObject[]::new);
	}

	public static StructureObject[] getParentObjectsByRole(EntityManager em,
			String classRoleId, StructureObject object) {

		// The object is reloaded by id through this EntityManager, and it must exist there for
		// getAllParents to be called.
		object = em.find(StructureObject.class, object.getId());

		Set<StructureClass> acceptedRootClasses = new TreeSet<>();
		acceptedRootClasses
				.addAll(em
						.createQuery(
								"SELECT o FROM StructureClass o WHERE :role_id MEMBER OF o.roleIds",
								StructureClass.class)
						.setParameter("role_id", classRoleId).getResultList());

		Set<StructureClass> acceptedClasses = new TreeSet<>();
		for (StructureClass rootClassObject : acceptedRootClasses) {
			acceptedClasses.addAll(rootClassObject.getAllExtendClasses());
		}

		Set<StructureObject> objects = new TreeSet<>();

		for (StructureObject parent : object.getAllParents()) {
			if (acceptedClasses.contains(parent.getStructureClass())) {
				objects.add(parent);
			}
		}

		return objects.stream().toArray(StructureObject[]::new);
	}
}
