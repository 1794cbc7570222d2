/*
 * REST endpoints under "structure/class/role" for class roles and the classes and objects tied to
 * them. Role listings come straight from `Roles` and need no transaction. The class and object
 * lookups open the entity manager for `trx` and the current user, then hand the role id to
 * `StructureClassRoleHelper`. On any exception those lookups log the error and return an empty
 * array, so clients never receive null from them.
 */
package de.selnenia.ewms.server.http.rest.structure;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureClassRole;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.helpers.StructureClassRoleHelper;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.roles.Roles;

import java.util.Arrays;

import javax.persistence.EntityManager;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("structure/class/role")
public class StructureClassRoleRestService extends AuthenticatedRestService {

	/**
	 * The logger is created under `StructureClassRestService`'s class name, so this service's
	 * errors are logged under that name.
	 */
	private static final Logger logger = Activator.getLoggerFactory().createLogger(StructureClassRestService.class.getName());

	@GET
	@Path("/get_all")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureClassRole[] getStructureClassRoles() {
		// Each role from `Roles.getClassRoles()` is wrapped by `StructureClassRole.of`, keeping
		// the order of the source array.
		return Arrays
				.stream(Roles.getClassRoles())
				.map(role -> StructureClassRole.of(role))
				.toArray(StructureClassRole[]::new);
	}

	@GET
	@Path("/get/id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureClassRole getStructureClassRole(@PathParam("id") String id) {
		// The id string is passed unchanged to `Roles.getClassRole` before wrapping.
		return StructureClassRole.of(Roles.getClassRole(id));
	}

	/* -- Get structure class by role -- */
	@GET
	@Path("/get_all_classes/trx={trx}&role_id={role_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureClass[] getClassesByRole(@PathParam("trx") int trx, @PathParam("role_id") String roleId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// The role id string is passed unchanged; failures yield an empty array, not null.
			return StructureClassRoleHelper.getClassesByRole(em, roleId);

		} catch (Exception exc) {
			logger.error("Error at get_classes_by_role", exc);
			return new StructureClass[0];
		}
	}

	@GET
	@Path("/get_all_objects/trx={trx}&role_id={role_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject[] getObjectsByRole(@PathParam("trx") int trx, @PathParam("role_id") String roleId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			return StructureClassRoleHelper.getObjectsByRole(em, roleId);

		} catch (Exception exc) {
			logger.error("Error at get_objects_by_role", exc);
			return new StructureObject[0];
		}
	}

	@GET
	@Path("/get_child_objects/trx={trx}&role_id={role_id}&obj_id={obj_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject[] getChildObjectsByRole(@PathParam("trx") int trx, @PathParam("role_id") String roleId,
			@PathParam("obj_id") int objectId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// The object is passed as `new StructureObject(objectId)`, built from the id alone
			// without loading it; the parent lookup below does the same.
			return StructureClassRoleHelper.getChildObjectsByRole(em, roleId, new StructureObject(objectId));

		} catch (Exception exc) {
			logger.error("Error at get_child_objects_by_role", exc);
			return new StructureObject[0];
		}
	}

	@GET
	@Path("/get_parent_objects/trx={trx}&role_id={role_id}&obj_id={obj_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StructureObject[] getParentObjectsByRole(@PathParam("trx") int trx, @PathParam("role_id") String roleId,
			@PathParam("obj_id") int objectId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			return StructureClassRoleHelper.getParentObjectsByRole(em, roleId, new StructureObject(objectId));

		} catch (Exception exc) {
			logger.error("Error at get_parent_objects_by_role", exc);
			return new StructureObject[0];
		}
	}

}
