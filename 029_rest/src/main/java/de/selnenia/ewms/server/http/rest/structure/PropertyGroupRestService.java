/*
 * Exposes property groups, keyed by a String key rather than a numeric id, through the generic
 * AbstractRestService, adding two lookups that return the groups attached to a structure class.
 * Those lookups open the transaction's EntityManager from EntityManagerPool, load the class, copy
 * and sort its groups, and return them as an array. Saves and deletes go through the base helpers
 * and, on success, are recorded in TransactionChangeset for the same transaction.
 */
package de.selnenia.ewms.server.http.rest.structure;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("structure/propertygroup")
public class PropertyGroupRestService extends AbstractRestService<PropertyGroup> {
	private static Logger logger = Activator.getLoggerFactory().createLogger(PropertyGroupRestService.class.getName()); //$NON-NLS-1$
	
	public PropertyGroupRestService() {
		super(PropertyGroup.class, new PropertyGroup[0]);
	}
	

	@GET
    @Path("/get/trx={trx}&key={key}")
	@Produces(MediaType.APPLICATION_JSON)
    public PropertyGroup getStructureClass(@PathParam("trx") int trx, @PathParam("key") String key) {
		// The key is passed to the generic lookup as the identifier, matching getId below.
		return getGeneric(trx, key);
    }

	@GET
	@Path("/get_by_class/trx={trx}&class_id={class_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public PropertyGroup[] getByClass(@PathParam("trx") int trx, @PathParam("class_id") int classId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// em.find returns null for an unknown class id; the next line then throws, the error
			// is logged and the client gets null.
			StructureClass structureClass = em.find(StructureClass.class, classId);
			// Sorting a copy leaves the entity's own collection untouched; the order comes from
			// PropertyGroup's natural ordering.
			List<PropertyGroup> classPropertyGroups = new LinkedList<PropertyGroup>(structureClass.getPropertyGroups());
			Collections.sort(classPropertyGroups);
			// An empty group collection gives an empty array, not null; null comes only from the
			// catch.
			return classPropertyGroups.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error("Error at 'get structure class property groups'", exc);
			return null;
		}
	}

	@GET
	@Path("/get_all_by_class/trx={trx}&class_id={class_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public PropertyGroup[] getAllByClass(@PathParam("trx") int trx, @PathParam("class_id") int classId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			StructureClass structureClass = em.find(StructureClass.class, classId);
			// Same steps as getByClass, but reads getAllPropertyGroups instead of
			// getPropertyGroups.
			List<PropertyGroup> classPropertyGroups = new LinkedList<PropertyGroup>(structureClass.getAllPropertyGroups());
			Collections.sort(classPropertyGroups);
			return classPropertyGroups.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error("Error at 'get all structure class property groups'", exc);
			return null;
		}
	}

    @POST
    @Path("/save_or_update/trx={trx}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult saveOrUpdate(@PathParam("trx") int trx, PropertyGroup propertyGroup) {
        OperationResult result = saveOrUpdateGeneric(trx, propertyGroup);
        // Only a successful save is recorded.
        if (result.getType() == ResultType.Success)
            TransactionChangeset.changedOrNew(trx, propertyGroup);
        return result;
    }
    
	@GET
    @Path("/delete/trx={trx}&key={key}")
	@Produces(MediaType.APPLICATION_JSON)
    public OperationResult delete(@PathParam("trx") int trx, @PathParam("key") String key) {
        OperationResult result = deleteGeneric(trx, key);
        // Only a successful delete is recorded, using a stub that carries only the key.
        if (result.getType() == ResultType.Success)
            TransactionChangeset.removed(trx, new PropertyGroup(null, key));
        return result;
    }


	/**
	 * Identifies a group by its key for the generic base methods.
	 */
	@Override
	protected Serializable getId(PropertyGroup object) {
		return object.getKey();
	}
}
