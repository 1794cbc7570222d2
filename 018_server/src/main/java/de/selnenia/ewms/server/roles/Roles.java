/*
 * Holds process-wide static registries of structure class roles, variable roles, and 2D and 3D
 * characteristic roles. Each kind is stored in a TreeMap keyed by role id, so lookups return null
 * for unknown ids and the collection getters list roles in id order. Variable and characteristic
 * roles are also indexed by their class role id in a Guava HashMultimap. Every add method throws
 * on an already registered id before storing anything, so the id map and the class index stay in
 * step.
 */
package de.selnenia.ewms.server.roles;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import de.selnenia.ewms.core.characteristic.ICharacteristic2DRole;
import de.selnenia.ewms.core.characteristic.ICharacteristic3DRole;
import de.selnenia.ewms.core.structure.IStructureClassRole;
import de.selnenia.ewms.core.variable.IVariableRole;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class Roles {
	public static final String EXTENSION_POINT_ID = "de.selnenia.ewms.server.roles";
	
	/**
	 * Class roles have no secondary index; they are reachable only by id or through getClassRoles.
	 */
	private static final Map<String, IStructureClassRole> CLASS_ROLES = new TreeMap<>();
	private static final Map<String, IVariableRole> VARIABLE_ROLES = new TreeMap<>();
	/**
	 * Keyed by class role id; get on a key with no roles yields an empty collection, never null.
	 */
	private static final Multimap<String, IVariableRole> CLASS_VARIABLE_ROLES = HashMultimap.create();
	private static final Map<String, ICharacteristic2DRole> CHARACTERISTIC_2D_ROLES = new TreeMap<>();
	private static final Multimap<String, ICharacteristic2DRole> CLASS_CHARACTERISTIC_2D_ROLES = HashMultimap.create();
	private static final Map<String, ICharacteristic3DRole> CHARACTERISTIC_3D_ROLES = new TreeMap<>();
	private static final Multimap<String, ICharacteristic3DRole> CLASS_CHARACTERISTIC_3D_ROLES = HashMultimap.create();

	public static IStructureClassRole[] getClassRoles() {
		// Returns a fresh array, so callers can modify it without affecting the registry.
		return CLASS_ROLES.values().toArray(new IStructureClassRole[0]);
	}
	
	public static IStructureClassRole getClassRole(String classRoleId) {
		return CLASS_ROLES.get(classRoleId);
	}
	
	public static void addClassRole(IStructureClassRole classRole) throws Exception {
		if (CLASS_ROLES.containsKey(classRole.getId())) {
			throw new Exception(String.format("Class role with id '%s' allready exists", classRole.getId()));
		}
		
		CLASS_ROLES.put(classRole.getId(), classRole);
	}

	public static IVariableRole getVariableRole(String variableRoleId) {
		return VARIABLE_ROLES.get(variableRoleId);
	}

	public static Collection<IVariableRole> getVariableRoles(String classRoleId) {
		// The result is a read-only view, so roles added later under the same class role id appear
		// in it.
		return Collections.unmodifiableCollection(CLASS_VARIABLE_ROLES.get(classRoleId));
	}
	
	public static void addVariableRole(IVariableRole variableRole) throws Exception {
		if (VARIABLE_ROLES.containsKey(variableRole.getId())) {
			throw new Exception(String.format("Variable role with id '%s' allready exists", variableRole.getId()));
		}

		VARIABLE_ROLES.put(variableRole.getId(), variableRole);
		// The class role id is not checked against CLASS_ROLES, so a variable role can be
		// registered before its class role or without one.
		CLASS_VARIABLE_ROLES.put(variableRole.getClassRoleId(), variableRole);
	}

	public static Collection<IVariableRole> getAllVariableRoles() {
		// Like the other getAll methods, this returns a live read-only view over the id map,
		// ordered by id.
		return Collections.unmodifiableCollection(VARIABLE_ROLES.values());
	}

	public static ICharacteristic2DRole getCharacteristic2DRole(String characteristic2DRoleId) {
		return CHARACTERISTIC_2D_ROLES.get(characteristic2DRoleId);
	}

	public static Collection<ICharacteristic2DRole> getCharacteristic2DRoles(String classRoleId) {
		return Collections.unmodifiableCollection(CLASS_CHARACTERISTIC_2D_ROLES.get(classRoleId));
	}
	
	public static void addCharacteristic2DRole(ICharacteristic2DRole characteristic2DRole) throws Exception {
		if (CHARACTERISTIC_2D_ROLES.containsKey(characteristic2DRole.getId())) {
			throw new Exception(String.format("Characteristic2D role with id '%s' allready exists", characteristic2DRole.getId()));
		}

		CHARACTERISTIC_2D_ROLES.put(characteristic2DRole.getId(), characteristic2DRole);
		CLASS_CHARACTERISTIC_2D_ROLES.put(characteristic2DRole.getClassRoleId(), characteristic2DRole);
	}
	
	public static Collection<ICharacteristic3DRole> getAllCharacteristic3DRoles() {
		return Collections.unmodifiableCollection(CHARACTERISTIC_3D_ROLES.values());
	}

	public static ICharacteristic3DRole getCharacteristic3DRole(String characteristic3DRoleId) {
		return CHARACTERISTIC_3D_ROLES.get(characteristic3DRoleId);
	}

	public static Collection<ICharacteristic3DRole> getCharacteristic3DRoles(String classRoleId) {
		return Collections.unmodifiableCollection(CLASS_CHARACTERISTIC_3D_ROLES.get(classRoleId));
	}
	
	public static void addCharacteristic3DRole(ICharacteristic3DRole characteristic3DRole) throws Exception {
		if (CHARACTERISTIC_3D_ROLES.containsKey(characteristic3DRole.getId())) {
			throw new Exception(String.format("Characteristic3D role with id '%s' allready exists", characteristic3DRole.getId()));
		}

		CHARACTERISTIC_3D_ROLES.put(characteristic3DRole.getId(), characteristic3DRole);
		CLASS_CHARACTERISTIC_3D_ROLES.put(characteristic3DRole.getClassRoleId(), characteristic3DRole);
	}
	
	public static Collection<ICharacteristic2DRole> getAllCharacteristic2DRoles() {
		return Collections.unmodifiableCollection(CHARACTERISTIC_2D_ROLES.values());
	}
}
