/*
 * Exposes properties, identified by a numeric id, over REST through the generic
 * AbstractRestService. It adds three queries: a single property by group key and property key, all
 * properties of a given type reachable from a structure class, and the sorted properties of one
 * group. Each query opens the transaction's EntityManager from EntityManagerPool, logs any
 * exception and answers null. Saves and deletes are recorded in TransactionChangeset only when the
 * generic helper reports Success.
 */
package de.selnenia.ewms.server.http.rest.structure;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;
import java.util.Arrays;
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
@Path("structure/property")
public class PropertyRestService extends AbstractRestService<Property> {
	private static Logger logger = Activator.getLoggerFactory().createLogger(PropertyRestService.class.getName()); //$NON-NLS-1$
	
	public PropertyRestService() {
		super(Property.class, new Property[0]);
	}
	

	@GET
    @Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
    public Property get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
    }
	
	@GET
    @Path("/get/trx={trx}&group_key={group_key}&property_key={property_key}")
	@Produces(MediaType.APPLICATION_JSON)
    public Property get(@PathParam("trx") int trx, @PathParam("group_key") String groupKey, @PathParam("property_key") String propertyKey) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
    		// The group is matched through a stub PropertyGroup that carries only groupKey, in
    		// line with PropertyGroupRestService using the key as a group's id; findFirst returns
    		// the first of several matches and null when there are none.
    		Property property = em.createQuery("SELECT o FROM Property o WHERE o.group = :group AND o.key = :key", Property.class)
    				.setParameter("group", new PropertyGroup(null, groupKey))
    				.setParameter("key", propertyKey)
    				.getResultStream().findFirst().orElse(null);
    		return property;
    	} catch (Exception exc) {
    		logger.error("Error at 'get property by group key and property key'", exc);
    		return null;
    	}
    }
	
	@GET
    @Path("/get/trx={trx}&structure_class_id={class_id}&property_type_id={type_id}")
	@Produces(MediaType.APPLICATION_JSON)
    public Property[] get(@PathParam("trx") int trx, @PathParam("class_id") int classId, @PathParam("type_id") String typeId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			StructureClass structureClass = em.find(StructureClass.class, classId);
			// Properties qualify when their group belongs to any class in getAllParentClasses() of
			// the loaded class and their typeId equals the given one; an unknown class id leaves
			// structureClass null and ends in the catch.
			List<Property> props = em.createQuery("SELECT o FROM Property o, PropertyGroup g WHERE o.group = g AND g.structureClass IN :parent_classes AND o.typeId = :type_id", Property.class)
    				.setParameter("parent_classes", structureClass.getAllParentClasses())
    				.setParameter("type_id", typeId)
    				.getResultList();
			Property[] result = props.toArray(new Property[0]);
			// Results are sorted by Property's natural ordering before being returned.
			Arrays.sort(result);
    		return result;
    	} catch (Exception exc) {
    		logger.error("Error at 'get properties by class and type'", exc);
    		return null;
    	}
    }

	@GET
	@Path("/get/trx={trx}&group_key={key}")
	@Produces(MediaType.APPLICATION_JSON)
	public Property[] getByPropertyGroup(@PathParam("trx") int trx, @PathParam("key") String propertyGroupKey) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// The group is looked up by its String key; a missing key leaves it null and the next
			// line throws into the catch.
			PropertyGroup propertyGroup = em.find(PropertyGroup.class, propertyGroupKey);
			List<Property> properties = new LinkedList<Property>(propertyGroup.getProperties());
			Collections.sort(properties);
			return properties.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error("Error at 'get all properties by property groups'", exc);
			return null;
		}
	}

    @POST
    @Path("/save_or_update/trx={trx}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult saveOrUpdate(@PathParam("trx") int trx, Property property) {
        OperationResult result = saveOrUpdateGeneric(trx, property);
        // Only a successful save is recorded, so listeners never see a rejected property.
        if (result.getType() == ResultType.Success)
            TransactionChangeset.changedOrNew(trx, property);
        return result;
    }
    
	@GET
    @Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
    public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		// The property is read before deleteGeneric so the changeset can receive the full entity,
		// group included, rather than a stub.
		Property property = get(trx, id);
		// touch the group so it is loaded before the property is deleted
		property.getGroup().getKey();
        OperationResult result = deleteGeneric(trx, id);
        if (result.getType() == ResultType.Success)
            TransactionChangeset.removed(trx, property);
        return result;
    }

	/**
	 * Supplies the numeric id as the identifier for the generic base methods.
	 */
	@Override
	protected Serializable getId(Property object) {
		return object.getId();
	}
}
