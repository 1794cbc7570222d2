/*
 * Client-side access to characteristic-3D roles and the characteristics and instances bound to
 * them, through a REST web target. Each method builds a path from PREFIX, an action segment and
 * its parameters, sends an HTTP GET and deserializes the response body into the requested type.
 * The lookups of a role's characteristic or instance come in pairs: a private method makes the
 * call, and public overloads turn a null result into an IllegalConfigException whose message
 * describes the role. Only the overload that takes an object key returns its result without that
 * check.
 */
package de.selnenia.ewms.core.client.characteristic;

import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic3DRole;
import de.selnenia.ewms.core.characteristic.ICharacteristic3DRole;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.PhysicalUnit;

public class Characteristic3DRoleDAO {

    /**
     * Base path that every request URL here starts with; parameters follow the action segment
     * inside the path itself, joined by ampersands, rather than being sent as a query string.
     */
    public static final String PREFIX = "characteristic/3d/role";

    /**
     * Return the characteristic3d role with specific id.
     *
     * @param id of the characteristic3d
     * @return role with the specific id
     */
    public static Characteristic3DRole get(String id) {
        // Unlike the other reads, no transaction is sent; the id is placed into the path exactly
        // as given.
        return Client.getWebTarget().path( String.format("%s/get/id=%s", PREFIX, id) ).request().get(Characteristic3DRole.class);
    }

    /**
     * Return all characteristic3d roles
     *
     * @param trx the active transaction
     * @return all roles
     */
    public static Characteristic3DRole[] getAll(Transaction trx) {
        // The transaction enters the path through its toString, as it does in every method of this
        // class.
        return Client.getWebTarget().path( String.format("%s/get_all/trx=%s", PREFIX, trx) ).request().get(Characteristic3DRole[].class);
    }

    public static Characteristic3DRole[] getAll(Transaction trx, StructureClass structureClass) {
        // The %d conversion needs getId to return an integral type, otherwise String.format throws
        // IllegalFormatConversionException; a null structureClass throws NullPointerException
        // before any request is made.
        return Client.getWebTarget().path( String.format("%s/get_all/trx=%s&class_id=%d", PREFIX, trx, structureClass.getId()) ).request().get(Characteristic3DRole[].class);
    }

    public static Characteristic3DRole[] getAll(Transaction trx,
                                                StructureClass structureClass,
                                                PhysicalUnit inputXAxisPhysicalUnit,
                                                PhysicalUnit inputYAxisPhysicalUnit,
                                                PhysicalUnit outputZAxisPhysicalUnit) {
        // Delegates with a null W-axis unit, so the request carries an empty output_w_axis_pu_key
        // value.
        return getAll(trx,structureClass,inputXAxisPhysicalUnit,inputYAxisPhysicalUnit,outputZAxisPhysicalUnit,null);
    }

    public static Characteristic3DRole[] getAll(Transaction trx,
                                                StructureClass structureClass,
                                                PhysicalUnit inputXAxisPhysicalUnit,
                                                PhysicalUnit inputYAxisPhysicalUnit,
                                                PhysicalUnit outputZAxisPhysicalUnit,
                                                PhysicalUnit outputWAxisPhysicalUnit) {
        // The class and the X, Y and Z units are dereferenced without checks, so each must be
        // non-null; each unit is identified by its key.
        return Client.getWebTarget().path(
                String.format("%s/get_all/trx=%s&class_id=%d&input_x_axis_pu_key=%s&input_y_axis_pu_key=%s&output_z_axis_pu_key=%s&output_w_axis_pu_key=%s",
                        PREFIX,
                        trx,
                        structureClass.getId(),
                        inputXAxisPhysicalUnit.getKey(),
                        inputYAxisPhysicalUnit.getKey(),
                        outputZAxisPhysicalUnit.getKey(),
                        // could be that w physical unit is null
                        (outputWAxisPhysicalUnit != null ? outputWAxisPhysicalUnit.getKey() : "")) )
                .request().get(Characteristic3DRole[].class);
    }

    /**
     * Shared by both public overloads, which treat a null body as "no characteristic configured
     * for this role".
     */
    private static Characteristic3D getUniqueCharacteristic3DInternal(Transaction trx, String characteristic3DRoleId) {
        return Client.getWebTarget().path(
                String.format("%s/get_characteristic_3d/trx=%s&role_id=%s", PREFIX, trx, characteristic3DRoleId) )
                    .request().get(Characteristic3D.class);
    }

    /**
     * Looks up by the role's id; the error message describes the role through toString, which
     * requires the role's X, Y and Z units to be set.
     */
    public static Characteristic3D getUniqueCharacteristic3D(Transaction trx, ICharacteristic3DRole characteristic3DRole) throws IllegalConfigException {
        Characteristic3D characteristic3D = getUniqueCharacteristic3DInternal(trx, characteristic3DRole.getId());

        if (characteristic3D == null)
            throw new IllegalConfigException(
                    String.format("No characteristic 3d instance for role '%s' found",
                            toString(characteristic3DRole)));

        return characteristic3D;
    }

    /**
     * Same lookup by raw id, so the error message can only quote the id.
     */
    public static Characteristic3D getUniqueCharacteristic3D(Transaction trx, String characteristic3DRoleId) throws IllegalConfigException {
        Characteristic3D characteristic3D = getUniqueCharacteristic3DInternal(trx, characteristic3DRoleId);

        if (characteristic3D == null)
            throw new IllegalConfigException(
                    String.format("No characteristic 3d instance for role '%s' found",
                            characteristic3DRoleId));

        return characteristic3D;
    }

    private static Characteristic3DInstance getCharacteristic3dInstanceInternal(Transaction trx,
                                                                                String characteristic3DRoleId,
                                                                                StructureObject structureObject) {
        // The object is identified by its numeric id, formatted with %d.
        return Client.getWebTarget().path(
                String.format("%s/get_characteristic_3d_instance/trx=%s&role_id=%s&obj_id=%d", PREFIX, trx,
                        characteristic3DRoleId, structureObject.getId()) )
                    .request().get(Characteristic3DInstance.class);

    }

    public static Characteristic3DInstance getCharacteristic3dInstance(Transaction trx,
                                                                       ICharacteristic3DRole characteristic3DRole,
                                                                       StructureObject structureObject) throws IllegalConfigException {
        // Throws when no instance exists for this role and object pair; the message quotes the
        // role through toString and the object through its own toString.
        Characteristic3DInstance instance = getCharacteristic3dInstanceInternal(trx,characteristic3DRole.getId(),structureObject);

        if (instance == null)
            throw new IllegalConfigException(
                    String.format("No characteristic 3d instance for role '%s' and object '%s' found",
                            toString(characteristic3DRole),
                            structureObject));

        return instance;
    }

    public static Characteristic3DInstance getCharacteristic3dInstance(Transaction trx,
                                                                       String characteristic3DRoleId,
                                                                       StructureObject structureObject) throws IllegalConfigException {
        // Same check as the role-based overload, with the raw id quoted in the message.
        Characteristic3DInstance instance = getCharacteristic3dInstanceInternal(trx,characteristic3DRoleId,structureObject);

        if (instance == null)
            throw new IllegalConfigException(
                    String.format("No characteristic 3d instance for role '%s' and object '%s' found",
                            characteristic3DRoleId,
                            structureObject));

        return instance;
    }

    public static Characteristic3DInstance getCharacteristic3dInstance(Transaction trx,
                                                                       String variableRoleId,
                                                                       String objectKey) {
        // Addresses the object by key instead of id and skips the null check, so the caller
        // receives the deserialized result unchecked.
        return Client
                .getWebTarget()
                .path(String.format("%s/get_characteristic_3d_instance/trx=%s&role_id=%s&obj_key=%s", PREFIX, trx, variableRoleId, objectKey))
                .request()
                .get(Characteristic3DInstance.class);
    }

    /**
     * Example: name "R", units "m", "s", "kg" and no W unit give "R [<m,s>~<kg>], Str.Class(c)";
     * with a W unit "N" the output part becomes "<kg,N>".
     */
    private static String toString(ICharacteristic3DRole role) {
        return String.format("%s [<%s,%s>~<%s%s>], Str.Class(%s)",
                role.getName(),
                role.getInputXAxisPhysicalUnit().getName(),
                role.getInputYAxisPhysicalUnit().getName(),
                role.getOutputZAxisPhysicalUnit().getName(),
                role.getOutputWAxisPhysicalUnit() != null ?
                        new StringBuilder(",").append(role.getOutputWAxisPhysicalUnit().getName()).toString() : "",
                role.getClassRoleId());
    }

}
