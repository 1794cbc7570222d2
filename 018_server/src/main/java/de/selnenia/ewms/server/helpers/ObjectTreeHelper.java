/*
 * Finds objects in the structure graph around a starting object whose class is a subclass of the
 * given class. The DirectChildren and All policies return immediately. Other policies combine
 * three optional passes, controlled by the policy flags: the object itself, a breadth-first walk
 * up through parents, and a breadth-first walk down through children. Results are accumulated in
 * one sorted set.
 */
package de.selnenia.ewms.server.helpers;

import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;

import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.EntityManager;

public class ObjectTreeHelper {

	public static SortedSet<StructureObject> findOverObjectTree(EntityManager em,
			StructureObject structureObject, StructureClass structureClass,
			SearchPolicy searchPolicy) {

		SortedSet<StructureObject> foundObjects = new TreeSet<>();

		switch (searchPolicy) {
		case DirectChildren:
			for (StructureObject childObject : structureObject.getChildren()) {
				if (!foundObjects.contains(childObject)) {
					if(childObject.getStructureClass().isSubclass(structureClass)) {
						foundObjects.add(childObject);
					}
				}
			}
			return foundObjects;

		case All:
			// Ignores the starting object entirely and returns every object of the class.
			return new TreeSet<>(structureClass.getAllObjects());

		default:
			break;
		}

		if (searchPolicy.canSearchAtSameLevel()) {
			if (structureObject.getStructureClass().isSubclass(structureClass)) {
				foundObjects.add(structureObject);
				// With stopIfFound, a matching starting object ends the search before any parent
				// or child is examined.
				if (searchPolicy.stopIfFound()) {
					return foundObjects;
				}
			}
		}

		Set<StructureObject> visitedObjects = new HashSet<>();
		Deque<StructureObject> pool = new LinkedList<>();

		// Walks ancestors breadth-first, so with stopIfFound the first match returned is one of
		// the nearest ancestors.
		if (searchPolicy.canSearchAtParentLevel()) {
			pool.addAll(structureObject.getParents());
			while (!pool.isEmpty()) {
				StructureObject object = pool.removeFirst();
				visitedObjects.add(object);

				if (!foundObjects.contains(object)) {
					if (object.getStructureClass().isSubclass(structureClass)) {
						foundObjects.add(object);
						if (searchPolicy.stopIfFound()) {
							return foundObjects;
						}
					}
				}

				for (StructureObject parent : object.getParents()) {
					if (!visitedObjects.contains(parent)) {
						pool.addLast(parent);
					}
				}
			}
		}

		if (searchPolicy.canSearchAtSubLevel()) {
			// The visited set is cleared because the parent pass filled it, and an object can be
			// both an ancestor path node and a descendant.
			visitedObjects.clear();
			pool.addAll(new TreeSet<>(structureObject.getChildren()));

			while (!pool.isEmpty()) {
				StructureObject object = pool.removeFirst();
				visitedObjects.add(object);

				boolean objectFound = object.getStructureClass().isSubclass(structureClass);

				if (objectFound) {
					foundObjects.add(object);
				}

				// Under stopIfFound the downward pass does not return early. It stops descending
				// below each match, so every branch contributes its nearest matching descendant.
				if (!objectFound || !searchPolicy.stopIfFound()) {
					for (StructureObject child : object.getChildren()) {
						if (!visitedObjects.contains(child)) {
							pool.addLast(child);
						}
					}
				}
			}
		}

		return foundObjects;
	}
}
