package de.selnenia.ewms.server.http.rest.variable;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.structure.IStructureClassRole;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.IVariableRole;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableRole;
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

/**
 * REST service for variable roles.
 * @see AuthenticatedRestService  
 * @see IVariableRole
 */
@Secured
@Path ("variable/role")
public class VariableRolesRestService extends AuthenticatedRestService {

	// Logger shared by this class; it is public and static.
	public static final Logger logger = Activator.getLoggerFactory().createLogger(VariableRolesRestService.class.getName());

	@GET
	@Path("/get/id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public VariableRole get(@PathParam("id") final String id) {
		// No null check is made here. What an unknown id returns depends on Roles and
		// VariableRole.of.
		return VariableRole.of(Roles.getVariableRole(id));
	}

	/**
	 * Get all roles defined in system and registered by roles providers
	 * @see IVariableRole
	 */
	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public VariableRole[] getAll(
			@PathParam("trx") final int trx) {
		// Lists every registered variable role, whatever class it belongs to. The trx parameter is
		// not used.
		return Roles.getAllVariableRoles().stream().
				map(r->VariableRole.of(r)).
				toArray(l->new VariableRole[l]);
	}

	/**
	 * Get all roles defined in system and registered by roles providers
	 * that can be used for give class
	 * @see IVariableRole
	 */
	@GET
	@Path("/get_all/trx={trx}&class_id={class_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public VariableRole[] getAll(
			@PathParam("trx") final int trx,
			@PathParam("class_id") final int id) {
		// Roles are collected from the class and all of its parent classes, so roles that are
		// inherited also count.
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		StructureClass structureClass = em.find(StructureClass.class, id);
		List<IVariableRole> roles = new LinkedList<IVariableRole>();
		for (StructureClass pClass:structureClass.getAllParentClasses())
			for (String classRoleId:pClass.getRoleIds()){
				IStructureClassRole classRole = Roles.getClassRole(classRoleId);
				// Class role ids that are not registered in Roles are skipped quietly and do not
				// cause an error.
				if (classRole == null)
					continue;
				roles.addAll(Roles.getVariableRoles(classRole.getId()));
			}
		// Sorted by name for display. A role reachable through several parent classes appears once
		// for each path.
		Collections.sort(roles, (r1, r2)->r1.getName().compareTo(r2.getName()));
		return roles.stream().
				map(r->VariableRole.of(r)).
				toArray(l->new VariableRole[l]);
	}

	/**
	 * Get all roles defined in system and registered by roles providers
	 * that can be used for give class and have the given physical unit
	 * @see IVariableRole
	 */
	@GET
	@Path("/get_all/trx={trx}&class_id={class_id}&pu_key={pu_key}")
	@Produces(MediaType.APPLICATION_JSON)
	public VariableRole[] getAll(
			@PathParam("trx") final int trx,
			@PathParam("class_id") final int id,
			@PathParam("pu_key") final String physicalUnitKey) {
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		StructureClass structureClass = em.find(StructureClass.class, id);
		List<IVariableRole> roles = new LinkedList<IVariableRole>();
		for (StructureClass pClass:structureClass.getAllParentClasses())
			for (String classRoleId:pClass.getRoleIds()){
				IStructureClassRole classRole = Roles.getClassRole(classRoleId);
				if (classRole == null)
					continue;
				for (IVariableRole variableRole:Roles.getVariableRoles(classRole.getId())){
					// Keeps only the roles whose physical unit key exactly matches pu_key. A role
					// with no physical unit would throw here.
					if (variableRole.getPhysicalUnit().getKey().equals(physicalUnitKey)){
						roles.add(variableRole);
					}
				}
			}
		Collections.sort(roles, (r1, r2)->r1.getName().compareTo(r2.getName()));
		return roles.stream().
				map(r->VariableRole.of(r)).
				toArray(l->new VariableRole[l]);
	}

	/**
	 * Get variables assigned to requested role 
	 * @param trx transaction bu which operation will be performed
	 * @param roleId requested role identifier
	 * @return array of {@link Variable} to wich role was assigned
	 */
	@GET
	@Path("/get_variables/trx={trx}&role_id={role_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Variable[] getVariablesByRole(@PathParam("trx") final int trx,
			@PathParam("role_id") final String roleId){
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			return VariableRoleHelper.getVariablesByRole(em, roleId);
		} catch (Exception exc) {
			logger.error("Error at get_all_variables", exc);
			// On error this returns an empty array, while the single-result calls return null.
			return new Variable[0];
		}
	}

	/**
	 * For given role identifier finds unique variable.
	 * @param trx transaction by which operation will be performed
	 * @param roleId role identifier
	 * @return unique variable with the given role. null on error
	 */
	@GET
	@Path("/get_variable/trx={trx}&role_id={role_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Variable getUniqieVariableByRole(@PathParam("trx") final int trx,
			@PathParam("role_id") final String roleId){
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			return VariableRoleHelper.getUniqueVariableByRole(em, roleId);
		} catch (Exception exc) {
			logger.error("Error at get_all_variables", exc);
			return null;
		}
	}

	/**
	 * Gets variable instance with given role inside {@link StructureObject} identified by it's identifier
	 * @param trx transaction by which operation will be performed
	 * @param roleId role identifier for full qualified find of variable
	 * @param objId {@link StructureObject} by which object will be looked
	 * @return variable instance. null on error
	 */
	@GET
	@Path("/get_variable_instance/trx={trx}&role_id={role_id}&obj_id={obj_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public VariableInstance getVariableInstanceByRole(@PathParam("trx") final int trx,
			@PathParam("role_id") final String roleId,
			@PathParam("obj_id") final int objId){
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// A StructureObject is built only from the id, as a lookup key. It is not loaded from
			// the database first.
			return VariableRoleHelper.getVariableInstance(em, roleId, new StructureObject(objId));
		} catch (Exception exc) {
			logger.error("Error at get_variable_instance", exc);
			return null;
		}
	}

	/**
	 * @see VariableRolesRestService#getVariableInstanceByRole(int, String, int)
	 */
	@GET
	@Path("/get_variable_instance/trx={trx}&role_id={role_id}&obj_key={obj_key}")
	@Produces(MediaType.APPLICATION_JSON)
	public VariableInstance getVariableInstanceByRoleAndObjectKey(@PathParam("trx") final int trx,
			@PathParam("role_id") final String roleId,
			@PathParam("obj_key") final String objKey){
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// The object is looked up by key in the cache. An unknown key returns null without
			// querying for roles.
			StructureObject object = ORMCache.getStructureObject(objKey);
			if (object == null)
				return null;			
			return VariableRoleHelper.getVariableInstance(em, roleId, object);
		} catch (Exception exc) {
			logger.error("Error at get_variable_instance", exc);
			return null;
		}
	}

}
