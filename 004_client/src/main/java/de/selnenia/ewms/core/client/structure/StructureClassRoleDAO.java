/*
 * Reads structure class roles, and the classes and objects linked to them, from the REST service.
 * Each method builds one GET path under the role prefix and lets JAX-RS map the JSON reply into
 * the requested type. The overloads that take a role object pass only its id to the string-id
 * variants, so both forms call the same endpoint.
 */
package de.selnenia.ewms.core.client.structure;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.IStructureClassRole;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureClassRole;
import de.selnenia.ewms.core.structure.StructureObject;

public class StructureClassRoleDAO {
    /**
     * Public, so callers can reuse it; each path is this prefix plus an action and a key=value
     * tail, e.g. role id r1 gives "structure/class/role/get/id=r1".
     */
    public static final String PREFIX = "structure/class/role";

    public static IStructureClassRole get(String role_id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get/id=%s", role_id)).request().get(StructureClassRole.class);
    }

    public static IStructureClassRole[] getAll() {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_all")).request().get(StructureClassRole[].class);
    }

    public static StructureClass[] getAllClassesByRole(Transaction trx, String role_id) {
        // The transaction enters the path as its id through %d, unlike the object DAO, which
        // formats the transaction itself; trx id 7 and role r1 give
        // ".../get_all_classes/trx=7&role_id=r1".
        return Client.getWebTarget().path(String.format(PREFIX + "/get_all_classes/trx=%d&role_id=%s", trx.getId(), role_id)).request().get(StructureClass[].class);
    }

    public static StructureObject[] getAllObjectsByRole(Transaction trx, String role_id) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_all_objects/trx=%d&role_id=%s", trx.getId(), role_id)).request().get(StructureObject[].class);
    }

    public static StructureObject[] getAllObjectsByRole(Transaction trx, IStructureClassRole role) {
        return getAllObjectsByRole(trx, role.getId());
    }

    public static StructureObject[] getChildObjectsByRole(Transaction trx, String role_id, StructureObject object) {
        // The object's id is read before any request is built, so a null object fails here without
        // contacting the server.
        return Client.getWebTarget().path(String.format(PREFIX + "/get_child_objects/trx=%d&role_id=%s&obj_id=%d", trx.getId(), role_id, object.getId())).request().get(StructureObject[].class);
    }

    public static StructureObject[] getChildObjectsByRole(Transaction trx, IStructureClassRole role, StructureObject object) {
        return getChildObjectsByRole(trx, role.getId(), object);
    }

    public static StructureObject[] getParentObjectsByRole(Transaction trx, String role_id, StructureObject object) {
        return Client.getWebTarget().path(String.format(PREFIX + "/get_parent_objects/trx=%d&role_id=%s&obj_id=%d", trx.getId(), role_id, object.getId())).request().get(StructureObject[].class);
    }

    public static StructureObject[] getParentObjectsByRole(Transaction trx, IStructureClassRole role, StructureObject object) {
        return getParentObjectsByRole(trx, role.getId(), object);
    }

}
