/*
 * Serves 3D characteristic roles from the Roles registry as JSON, converting each into a
 * Characteristic3DRole through Characteristic3DRole.of. It also resolves a role to its
 * characteristic or to a characteristic instance through VariableRoleHelper. The class-based
 * lookups load the structure class with the entity manager bound to the transaction trx and the
 * current user. They walk each class returned by getAllParentClasses, map each class role id to
 * its 3D roles, and sort the result by name. The characteristic endpoints catch any exception, log
 * it and return null. The role lookups let exceptions reach the caller.
 */
package de.selnenia.ewms.server.http.rest.characteristics;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic3DRole;
import de.selnenia.ewms.core.characteristic.ICharacteristic3DRole;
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
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("characteristic/3d/role")
public class Characteristic3DRolesRestService extends AuthenticatedRestService {
	/**
	 * Shared by the characteristic endpoints to log the exceptions they swallow before returning
	 * null.
	 */
	public static final Logger logger = Activator.getLoggerFactory().createLogger(Characteristic3DRolesRestService.class.getName());

	@GET
	@Path("/get/id={id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Characteristic3DRole get(@PathParam("id") String id) {
		return Characteristic3DRole.of(Roles.getCharacteristic3DRole(id));
	}

	@GET
	@Path("/get_all/trx={trx}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Characteristic3DRole[] getAll(@PathParam("trx") int trx) {
		// Returns every registered 3D role, not only those of one class, each converted through
		// Characteristic3DRole.of.
		return Roles.getAllCharacteristic3DRoles().stream().map(r -> Characteristic3DRole.of(r))
				.toArray(l -> new Characteristic3DRole[l]);
	}

	@GET
	@Path("/get_all/trx={trx}&class_id={class_id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Characteristic3DRole[] getAll(@PathParam("trx") int trx, @PathParam("class_id") int id) {
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		StructureClass structureClass = em.find(StructureClass.class, id);

		List<ICharacteristic3DRole> roles = new LinkedList<ICharacteristic3DRole>();
		// Roles are appended without removing duplicates, so a 3D role reached through two class
		// role ids appears twice in the result.
		for (StructureClass pClass : structureClass.getAllParentClasses())
			for (String classRoleId : pClass.getRoleIds()) {
				IStructureClassRole classRole = Roles.getClassRole(classRoleId);
				// A class role id with no role registered in Roles is skipped rather than failing
				// the request.
				if (classRole == null) {
					continue;
				}

				roles.addAll(Roles.getCharacteristic3DRoles(classRole.getId()));
			}

		// String.compareTo orders case-sensitively, so a role named "Zeta" sorts before one named
		// "alpha".
		Collections.sort(roles, (r1, r2) -> r1.getName().compareTo(r2.getName()));

		return roles.stream().map(r -> Characteristic3DRole.of(r))
				.toArray(l -> new Characteristic3DRole[l]);
	}

	@GET
	@Path("/get_all/trx={trx}&class_id={class_id}&input_x_axis_pu_key={input_x_axis_pu_key}&input_y_axis_pu_key={input_y_axis_pu_key}&output_z_axis_pu_key={output_z_axis_pu_key}&output_w_axis_pu_key={output_w_axis_pu_key: .*}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Characteristic3DRole[] getAll(@PathParam("trx") int trx, @PathParam("class_id") int id,
			@PathParam("input_x_axis_pu_key") String inputXAxisPhysicalUnitKey,
			@PathParam("input_y_axis_pu_key") String inputYAxisPhysicalUnitKey,
			@PathParam("output_z_axis_pu_key") String outputZAxisPhysicalUnitKey,
			@PathParam("output_w_axis_pu_key") String outputWAxisPhysicalUnitKey) {
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		StructureClass structureClass = em.find(StructureClass.class, id);

		List<ICharacteristic3DRole> roles = new LinkedList<ICharacteristic3DRole>();
		for (StructureClass pClass : structureClass.getAllParentClasses())
			for (String classRoleId : pClass.getRoleIds()) {
				IStructureClassRole classRole = Roles.getClassRole(classRoleId);
				if (classRole == null) {
					continue;
				}

				// X, Y and Z keys must equal the requested keys exactly. A whitespace-only W key
				// counts as empty through isBlank. A non-blank W key, for example "kW", keeps only
				// roles that have a W unit whose key is "kW".
				for (ICharacteristic3DRole characteristic3DRole : Roles.getCharacteristic3DRoles(classRole.getId())) {
					// An empty W axis key selects roles without a W axis
					if (characteristic3DRole.getInputXAxisPhysicalUnit().getKey()
							.equals(inputXAxisPhysicalUnitKey)
							&& characteristic3DRole.getInputYAxisPhysicalUnit().getKey()
									.equals(inputYAxisPhysicalUnitKey)
							&& characteristic3DRole.getOutputZAxisPhysicalUnit().getKey()
									.equals(outputZAxisPhysicalUnitKey)
							&& (outputWAxisPhysicalUnitKey != null && !outputWAxisPhysicalUnitKey.isBlank()
									? characteristic3DRole.getOutputWAxisPhysicalUnit() != null
											&& characteristic3DRole.getOutputWAxisPhysicalUnit().getKey()
											.equals(outputWAxisPhysicalUnitKey)
									: characteristic3DRole.getOutputWAxisPhysicalUnit() == null))
						roles.add(characteristic3DRole);
				}
			}

		// Same case-sensitive name ordering as the unfiltered class lookup, applied after
		// filtering.
		Collections.sort(roles, (r1, r2) -> r1.getName().compareTo(r2.getName()));

		return roles.stream().map(r -> Characteristic3DRole.of(r))
				.toArray(l -> new Characteristic3DRole[l]);
	}

	@GET
	@Path("/get_characteristic_3d/trx={trx}&role_id={role_id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Characteristic3D getCharacteristic3DByRole(@PathParam("trx") int trx,
			@PathParam("role_id") String roleId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Any exception thrown by the helper, including when no single characteristic matches
			// the role, ends up in the catch and yields a null response.
			return VariableRoleHelper.getUniqueCharacteristic3DByRole(em, roleId);
		} catch (Exception exc) {
			logger.error("Error at get_characteristic_3d", exc);
			return null;
		}
	}

	@GET
	@Path("/get_characteristic_3d_instance/trx={trx}&role_id={role_id}&obj_id={obj_id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Characteristic3DInstance getCharacteristic3DInstanceByRole(@PathParam("trx") int trx,
			@PathParam("role_id") String roleId, @PathParam("obj_id") int objId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// The object is passed as a new StructureObject built from objId instead of being
			// loaded through em.
			return VariableRoleHelper.getCharacteristic3DInstance(em, roleId, new StructureObject(objId));
		} catch (Exception exc) {
			logger.error("Error at get_characteristic_3d_instance", exc);
			return null;
		}
	}

	@GET
	@Path("/get_characteristic_3d_instance/trx={trx}&role_id={role_id}&obj_key={obj_key}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Characteristic3DInstance getCharacteristic3DInstanceByRoleAndObjectKey(@PathParam("trx") int trx,
			@PathParam("role_id") String roleId, @PathParam("obj_key") String objKey) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// The object is found by its key in ORMCache rather than through em. An unknown key
			// returns null without calling the helper.
			StructureObject object = ORMCache.getStructureObject(objKey);
			if (object == null) {
				return null;
				
			}
			else
				return VariableRoleHelper.getCharacteristic3DInstance(em, roleId, object);
		} catch (Exception exc) {
			logger.error("Error at get_characteristic_3d_instance", exc);
			return null;
		}
	}
}
