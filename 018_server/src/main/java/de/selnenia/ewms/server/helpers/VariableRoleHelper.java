/*
 * Looks up variables, 2D characteristics and 3D characteristics by a role id through JPA queries,
 * with one parallel group of methods for each kind. Each group first queries the entities whose
 * roleIds collection contains the role and sorts them by the entities' natural ordering. It then
 * narrows the result to at most one entity, and finally to that entity's instance on a given
 * structure object. No state is kept between calls, so every lookup goes back to the
 * EntityManager.
 */
package de.selnenia.ewms.server.helpers;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

public class VariableRoleHelper {

	/**
	 * The JPQL MEMBER OF test matches an entity that has this role among several role ids; an
	 * unknown role yields an empty array, not null.
	 */
	public static Variable[] getVariablesByRole(EntityManager em, String variableRoleId) {
		List<Variable> variables = em
			.createQuery("SELECT o FROM Variable o WHERE :role_id MEMBER OF o.roleIds", Variable.class)
			.setParameter("role_id", variableRoleId)
			.getResultList();
		// Sorting in place uses Variable's Comparable ordering, so callers get the same order
		// whatever row order the database returns.
		Collections.sort(variables);
		return variables.stream().toArray(Variable[]::new);
	}

	/**
	 * Zero matches return null and exactly one returns that variable; two or more throw, because
	 * the role must map to at most one variable.
	 */
	public static Variable getUniqueVariableByRole(EntityManager em, String variableRoleId) throws IllegalConfigException {
		Variable[] variables = VariableRoleHelper.getVariablesByRole(em, variableRoleId);
		if (variables.length == 0) return null;
		else if (variables.length == 1) return variables[0];
		else throw new IllegalConfigException(String.format("There is more than one variable related to '%s' role", variableRoleId));
	}

	/**
	 * Returns null both when no variable has the role and when the variable has no instance on
	 * this object, so callers cannot tell these cases apart.
	 */
	public static VariableInstance getVariableInstance(EntityManager em, String variableRoleId, StructureObject object) throws IllegalConfigException {
		Variable var = VariableRoleHelper.getUniqueVariableByRole(em, variableRoleId);
		if (var == null) return null;
		// Linear scan over the variable's instances; the first one whose structure object equals
		// the given object wins.
		for (VariableInstance instance : var.getInstances()) {
			if (instance.getStructureObject().equals(object)) {
				return instance;
			}
		}
		return null;
	}

	/**
	 * Same query-and-sort steps as getVariablesByRole, applied to 2D characteristics.
	 */
	public static Characteristic2D[] getCharacteristic2DByRole(EntityManager em, String characteristic2DRoleId) {
		List<Characteristic2D> variables = em
			.createQuery("SELECT o FROM Characteristic2D o WHERE :role_id MEMBER OF o.roleIds", Characteristic2D.class)
			.setParameter("role_id", characteristic2DRoleId)
			.getResultList();
		Collections.sort(variables);
		return variables.stream().toArray(Characteristic2D[]::new);
	}

	/**
	 * Same zero/one/many rule as getUniqueVariableByRole: none gives null, one is returned, more
	 * than one throws.
	 */
	public static Characteristic2D getUniqueCharacteristic2DByRole(EntityManager em, String characteristic2DRoleId) throws IllegalConfigException {
		Characteristic2D[] c2Ds = VariableRoleHelper.getCharacteristic2DByRole(em, characteristic2DRoleId);
		if (c2Ds.length == 0) return null;
		else if (c2Ds.length == 1) return c2Ds[0];
		else throw new IllegalConfigException(String.format("There is more than one characteristic 2D related to '%s' role", characteristic2DRoleId));
	}

	/**
	 * Returns null when no characteristic has the role or when none of its instances belongs to
	 * the given object.
	 */
	public static Characteristic2DInstance getCharacteristic2DInstance(EntityManager em, String characteristic2DRoleId, StructureObject object) throws IllegalConfigException {
		Characteristic2D c2D = VariableRoleHelper.getUniqueCharacteristic2DByRole(em, characteristic2DRoleId);
		if (c2D == null) return null;
		for (Characteristic2DInstance instance : c2D.getInstances()) {
			if (instance.getStructureObject().equals(object)) {
				return instance;
			}
		}
		return null;
	}

	/**
	 * Same query-and-sort steps as getVariablesByRole, applied to 3D characteristics.
	 */
	public static Characteristic3D[] getCharacteristic3DByRole(EntityManager em, String characteristic3DRoleId) {
		List<Characteristic3D> variables = em
			.createQuery("SELECT o FROM Characteristic3D o WHERE :role_id MEMBER OF o.roleIds", Characteristic3D.class)
			.setParameter("role_id", characteristic3DRoleId)
			.getResultList();
		Collections.sort(variables);
		return variables.stream().toArray(Characteristic3D[]::new);
	}

	/**
	 * Same zero/one/many rule as getUniqueVariableByRole, for 3D characteristics.
	 */
	public static Characteristic3D getUniqueCharacteristic3DByRole(EntityManager em, String characteristic3DRoleId) throws IllegalConfigException {
		Characteristic3D[] c3Ds = VariableRoleHelper.getCharacteristic3DByRole(em, characteristic3DRoleId);
		if (c3Ds.length == 0) return null;
		else if (c3Ds.length == 1) return c3Ds[0];
		else throw new IllegalConfigException(String.format("There is more than one characteristic 3D related to '%s' role", characteristic3DRoleId));
	}

	/**
	 * First instance whose structure object equals the given one, or null when the role or the
	 * instance is absent.
	 */
	public static Characteristic3DInstance getCharacteristic3DInstance(EntityManager em, String characteristic3DRoleId, StructureObject object) throws IllegalConfigException {
		Characteristic3D c3D = VariableRoleHelper.getUniqueCharacteristic3DByRole(em, characteristic3DRoleId);
		if (c3D == null) return null;
		for (Characteristic3DInstance instance : c3D.getInstances()) {
			if (instance.getStructureObject().equals(object)) {
				return instance;
			}
		}
		return null;
	}

}
