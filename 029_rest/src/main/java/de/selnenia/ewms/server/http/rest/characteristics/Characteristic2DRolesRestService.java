/*
 * Serves read-only JSON endpoints for 2D characteristic roles and for the characteristics and
 * instances bound to them. The plain role listings draw from the Roles registry and convert each
 * entry with Characteristic2DRole.of. The class-scoped listings load a structure class through the
 * pooled entity manager for the given transaction and user, walk its parent classes and map each
 * class role id to its 2D roles. One of them also keeps only roles with matching input and output
 * unit keys, and both sort the result by name. The last three endpoints delegate to
 * VariableRoleHelper with the same kind of entity manager, log any exception and answer it with
 * null.
 */
package de.selnenia.ewms.server.http.rest.characteristics;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic2DRole;
import de.selnenia.ewms.core.characteristic.ICharacteristic2DRole;
import de.selnenia.ewms.core.structure.IStructureClassRole;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.helpers.VariableRoleHelper;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.roles.Roles;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("characteristic/2d/role")
public class Characteristic2DRolesRestService extends AuthenticatedRestService
{

    /* -------------------------------------------------------------------------------------------------------------- */
    public static final Logger logger = Activator.getLoggerFactory()
        .createLogger(Characteristic2DRolesRestService.class.getName());
    /* -------------------------------------------------------------------------------------------------------------- */

    @GET
    @Path("/get/id={id}")
    @Produces({"application/json"})
    public Characteristic2DRole get(@PathParam("id") String id)
    {
        // Looks the role up by id in the Roles registry and converts it with
        // Characteristic2DRole.of, the same conversion each array endpoint here applies to every
        // element.
        return Characteristic2DRole.of(Roles.getCharacteristic2DRole(id));
    }

    @GET
    @Path("/get_all/trx={trx}")
    @Produces({"application/json"})
    public Characteristic2DRole[] getAll(@PathParam("trx") int trx)
    {
        // Returns every registered 2D role in the order the registry yields them, without the name
        // sort the class-scoped variants apply.
        return Roles.getAllCharacteristic2DRoles()
            .stream()
            .map(r -> Characteristic2DRole.of(r))
            .toArray(l -> new Characteristic2DRole[l]);
    }

    @GET
    @Path("/get_all/trx={trx}&class_id={class_id}")
    @Produces({"application/json"})
    public Characteristic2DRole[] getAll(@PathParam("trx") int trx,
        @PathParam("class_id") int id)
    {
        // The entity manager is taken from the pool for this transaction number and the calling
        // user, and here only serves to load the structure class.
        EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
        StructureClass structureClass = em.find(StructureClass.class, id);
        List<ICharacteristic2DRole> roles = new LinkedList<>();
        // Roles are gathered from each class that getAllParentClasses returns; a role id present
        // on several of those classes contributes its roles once per class, as the list is
        // appended to without any check for entries already in it.
        for (StructureClass pClass : structureClass.getAllParentClasses())
        {
            for (String classRoleId : pClass.getRoleIds())
            {
                IStructureClassRole classRole = Roles.getClassRole(classRoleId);
                // Role ids that Roles cannot resolve to a class role are skipped rather than
                // failing the request.
                if (classRole == null)
                    continue;
                roles.addAll(Roles.getCharacteristic2DRoles(classRole.getId()));
            }
        }
        // String.compareTo orders by UTF-16 code units, so the sort is case-sensitive: names B, a
        // and A come out as A, B, a.
        Collections.sort(roles, (r1, r2) -> r1.getName().compareTo(r2.getName()));
        return roles
            .stream()
            .map(r -> Characteristic2DRole.of(r))
            .toArray(l -> new Characteristic2DRole[l]);
    }

    @GET
    @Path("/get_all/trx={trx}&class_id={class_id}&input_pu_key={input_pu_key}&output_pu_key={output_pu_key}")
    @Produces({"application/json"})
    public Characteristic2DRole[] getAll(@PathParam("trx") int trx,
        @PathParam("class_id") int id,
        @PathParam("input_pu_key") String inputPhysicalUnitKey,
        @PathParam("output_pu_key") String outputPhysicalUnitKey)
    {
        EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
        StructureClass structureClass = em.find(StructureClass.class, id);
        List<ICharacteristic2DRole> roles = new LinkedList<>();
        for (StructureClass pClass : structureClass.getAllParentClasses())
        {
            for (String classRoleId : pClass.getRoleIds())
            {
                IStructureClassRole classRole = Roles.getClassRole(classRoleId);
                if (classRole == null)
                    continue;
                for (ICharacteristic2DRole characteristic2DRole : Roles.getCharacteristic2DRoles(classRole.getId()))
                {
                    // Both unit keys must match exactly under String.equals; a role with input key
                    // x and output key y is kept only for input_pu_key=x and output_pu_key=y, not
                    // for X or Y.
                    if (characteristic2DRole.getInputPhysicalUnit().getKey().equals(inputPhysicalUnitKey) &&
                        characteristic2DRole.getOutputPhysicalUnit().getKey().equals(outputPhysicalUnitKey))
                        roles.add(characteristic2DRole);
                }
            }
        }
        Collections.sort(roles, (r1, r2) -> r1.getName().compareTo(r2.getName()));
        return roles
            .stream()
            .map(r -> Characteristic2DRole.of(r))
            .toArray(l -> new Characteristic2DRole[l]);
    }

    @GET
    @Path("/get_characteristic_2d/trx={trx}&role_id={role_id}")
    @Produces({"application/json"})
    public Characteristic2D getCharacteristic2DByRole(@PathParam("trx") int trx, @PathParam("role_id") String roleId)
    {
        // Any exception from obtaining the entity manager or from the helper is logged and
        // answered with null instead of an error status.
        try
        {
            EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
            return VariableRoleHelper.getUniqueCharacteristic2DByRole(em, roleId);
        }
        catch (Exception exc)
        {
            logger.error("Error at get_characteristic_2d", exc);
            return null;
        }
    }

    @GET
    @Path("/get_characteristic_2d_instance/trx={trx}&role_id={role_id}&obj_id={obj_id}")
    @Produces({"application/json"})
    public Characteristic2DInstance getCharacteristic2DInstanceByRole(@PathParam("trx") int trx, @PathParam("role_id") String roleId, @PathParam("obj_id") int objId)
    {
        try
        {
            EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
            // The helper receives a new StructureObject built from the path id, not one looked up
            // in ORMCache as the key-based variant below does.
            return VariableRoleHelper.getCharacteristic2DInstance(em, roleId, new StructureObject(objId));
        }
        catch (Exception exc)
        {
            logger.error("Error at get_characteristic_2d_instance", exc);
            return null;
        }
    }

    @GET
    @Path("/get_characteristic_2d_instance/trx={trx}&role_id={role_id}&obj_key={obj_key}")
    @Produces({"application/json"})
    public Characteristic2DInstance getCharacteristic2DInstanceByRoleAndObjectKey(@PathParam("trx") int trx, @PathParam("role_id") String roleId, @PathParam("obj_key") String objKey)
    {
        try
        {
            EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
            // The key is resolved through ORMCache; an unknown key yields null before the helper
            // is ever called.
            StructureObject object = ORMCache.getStructureObject(objKey);
            if (object == null)
                return null;
            return VariableRoleHelper.getCharacteristic2DInstance(em, roleId, object);
        }
        catch (Exception exc)
        {
            logger.error("Error at get_characteristic_2d_instance", exc);
            return null;
        }
    }
}
