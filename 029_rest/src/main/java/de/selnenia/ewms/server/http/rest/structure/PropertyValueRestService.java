/*
 * Saves a batch of property values in one call, stamping each with the current user and one shared
 * timestamp. A null or empty value is treated as a request to delete the stored one, and each
 * change is recorded in TransactionChangeset as it happens.
 */
package de.selnenia.ewms.server.http.rest.structure;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;
import java.time.Instant;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Secured
@Path("structure/property_value")
public class PropertyValueRestService extends AuthenticatedRestService {
	
	@POST
    @Path("/save_or_update/trx={trx}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult saveOrUpdate(@PathParam("trx") int trx, PropertyValue[] propertyValues) {
		Instant timestamp = Instant.now();
		User user = getUser();
    	try  {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Pending changes are written before clear detaches all managed entities, so the finds
			// below read fresh state and merge does not meet stale managed copies.
			em.flush();
			em.clear();
			for (PropertyValue pv : propertyValues) {
				pv.setUser(user);
				pv.setTimestamp(timestamp);
				if (pv.getValue() != null && !pv.getValue().isEmpty()) {
					// Key, group and typeId are copied from the stored Property onto the incoming
					// reference, of which only the id is read here.
					Property property = em.find(Property.class, pv.getProperty().getId());
					pv.getProperty().setKey(property.getKey());
					pv.getProperty().setGroup(property.getGroup());
					pv.getProperty().setTypeId(property.getTypeId());
					if (em.find(PropertyValue.class, getId(pv)) != null) {
						em.merge(pv);
					} else {
						em.persist(pv);
					}
					TransactionChangeset.changedOrNew(trx, pv);
				} else {
					PropertyValue oldValue = em.find(PropertyValue.class, getId(pv));
					// An empty value with no stored row is ignored and not recorded.
					if (oldValue != null) {
						em.remove(oldValue);
						TransactionChangeset.removed(trx, pv);
					}
				}
			}
			return OperationResult.SUCCESS;
		} catch (Exception e) {
    		// Any exception, such as an unknown property id, ends the loop with
    		// UnexprectedDbError.
    		return new OperationResult(ResultType.UnexprectedDbError, String.format("Cannot save property values"));
		}
    }
	
	/**
	 * Builds the composite key, a PropertyValue holding only structure object and property, that
	 * em.find uses.
	 */
	protected Serializable getId(PropertyValue object) {
		return new PropertyValue(object.getStructureObject(), object.getProperty());
	}
}
