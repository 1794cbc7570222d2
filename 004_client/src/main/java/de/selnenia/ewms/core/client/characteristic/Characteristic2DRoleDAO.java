/*
 * Read-only lookups for roles of two-dimensional characteristics, and for the characteristic or
 * instance a role resolves to. Each method formats a path under PREFIX, issues a GET through
 * Client's shared web target, and deserializes the JSON reply into a role, a role array, a
 * Characteristic2D or a Characteristic2DInstance. The three getAll overloads share the get_all
 * route and add more filters one step at a time: none, a structure class, then the class plus
 * input and output units. Nothing here reports failure through DAOOperationException.
 */
package de.selnenia.ewms.core.client.characteristic;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic2DRole;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.PhysicalUnit;

public class Characteristic2DRoleDAO {

	public static final String PREFIX = "characteristic/2d/role";

	/**
	 * Unlike the other lookups, this one takes no transaction, so the path carries only the role
	 * id.
	 */
	public static Characteristic2DRole get(String id) {
		return Client.getWebTarget()
				.path(String.format("%s/get/id=%s", PREFIX, id))
				.request()
				.get(Characteristic2DRole.class);
	}

	public static Characteristic2DRole[] getAll(Transaction trx) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all/trx=%s", PREFIX, trx))
				.request()
				.get(Characteristic2DRole[].class);
	}

	/**
	 * Restricts get_all to one structure class by adding its id to the same route.
	 */
	public static Characteristic2DRole[] getAll(Transaction trx, StructureClass structureClass) {
		return Client.getWebTarget()
				.path(String.format("%s/get_all/trx=%s&class_id=%d", PREFIX, trx, structureClass.getId()))
				.request()
				.get(Characteristic2DRole[].class);
	}

	public static Characteristic2DRole[] getAll(Transaction trx, StructureClass structureClass,
			PhysicalUnit inputPhysicalUnit, PhysicalUnit outputPhysicalUnit) {
		// Also filters by the keys of the input and output units; both units must be non-null,
		// since getKey is called on each.
		String url = String.format("%s/get_all/trx=%s&class_id=%d&input_pu_key=%s&output_pu_key=%s", PREFIX, trx, structureClass.getId(), inputPhysicalUnit.getKey(), outputPhysicalUnit.getKey());
		return Client.getWebTarget()
				.path(url)
				.request()
				.get(Characteristic2DRole[].class);
	}

	/**
	 * Resolves a role id to the one characteristic the server associates with it; the reply is a
	 * single object, not an array.
	 */
	public static Characteristic2D getUniqueCharacteristic2D(Transaction trx, String variableRoleId) {
		return Client.getWebTarget()
				.path(String.format("%s/get_characteristic_2d/trx=%s&role_id=%s", PREFIX, trx, variableRoleId))
				.request()
				.get(Characteristic2D.class);
	}

	/**
	 * Identifies the object by its numeric id; the overload below uses an object key string
	 * instead, on the same route.
	 */
	public static Characteristic2DInstance getCharacteristic2DInstance(Transaction trx, String variableRoleId, StructureObject structureObject) {
		return Client.getWebTarget()
				.path(String.format("%s/get_characteristic_2d_instance/trx=%s&role_id=%s&obj_id=%d", PREFIX, trx, variableRoleId, structureObject.getId()))
				.request()
				.get(Characteristic2DInstance.class);
	}

	public static Characteristic2DInstance getCharacteristic2DInstance(Transaction trx, String variableRoleId, String objectKey) {
		return Client.getWebTarget()
				.path(String.format("%s/get_characteristic_2d_instance/trx=%s&role_id=%s&obj_key=%s", PREFIX, trx, variableRoleId, objectKey))
				.request()
				.get(Characteristic2DInstance.class);
	}
}
