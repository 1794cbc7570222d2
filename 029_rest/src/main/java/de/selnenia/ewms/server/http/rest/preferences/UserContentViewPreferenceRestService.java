/*
 * Serves one user's content view preferences over REST: lookup by id or by content view key plus
 * optional structure object, save-or-update and delete. Every endpoint compares the preference's
 * user with getUser(), the authenticated caller, so a user can only read or change their own
 * entries. The by-key lookup queries JPA directly through a pooled EntityManager for the given
 * transaction number. The other endpoints use the inherited generic helpers. saveOrUpdate reads
 * the id through getId to load and check the already stored row before writing.
 */
package de.selnenia.ewms.server.http.rest.preferences;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.preferences.UserContentViewPreference;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Secured
@Path("preferences/user_content_view_prefs")
public class UserContentViewPreferenceRestService extends AbstractRestService<UserContentViewPreference> {

	public UserContentViewPreferenceRestService() {
		super(UserContentViewPreference.class, new UserContentViewPreference[0]);
	}
	
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserContentViewPreference get(
			@PathParam("trx")                          int trx,
			@PathParam("id")                           int id)
	{
		// A preference of another user is answered with null, exactly like a missing one, so the
		// caller cannot tell the two cases apart.
		UserContentViewPreference preference = getGeneric(trx, id);
		if (preference != null && !getUser().equals(preference.getUser()))
			return null;
		
		return preference;
	}
	
	/**
	 * The s_id template accepts any run of characters except a slash, including none.
	 */
	@GET
	@Path("/get/trx={trx}&content_view_key={cvk}&structure_object_id={s_id: [^/]*}")
	@Produces(MediaType.APPLICATION_JSON)
	public UserContentViewPreference get(
			@PathParam("trx")                          int trx,
			@PathParam("cvk")                          String contentViewKey,
			@PathParam("s_id")                         Integer structureObjectId)
	{
		User user = getUser();
		// The EntityManager comes from the pool for this transaction number and user, so the query
		// runs inside that transaction.
		EntityManager em = EntityManagerPool.getEntityManager(trx, user);
		
		// Without a structure object id, the preference saved without a structure object.
		if (structureObjectId == null) {
			// Both queries are restricted to the calling user. If several rows match, findFirst
			// returns one of them, and with none the result is null.
			return em.createQuery("SELECT o FROM UserContentViewPreference o WHERE o.contentViewKey = :view_key AND o.structureObject IS NULL AND o.user = :user", UserContentViewPreference.class)
					.setParameter("view_key", contentViewKey)
					.setParameter("user", user)
					.getResultStream().findFirst().orElse(null);
		}
		
		return em.createQuery("SELECT o FROM UserContentViewPreference o WHERE o.contentViewKey = :view_key AND o.structureObject = :object AND o.user = :user", UserContentViewPreference.class)
				.setParameter("view_key", contentViewKey)
				.setParameter("object", new StructureObject(structureObjectId.intValue()))
				.setParameter("user", user)
				.getResultStream().findFirst().orElse(null);
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, UserContentViewPreference object) {
		// Clients may omit the user, and it then defaults to the caller.
		if (object.getUser() == null)
			object.setUser(getUser());
		
		// A body naming any other user is refused before anything is loaded.
		if (!getUser().equals(object.getUser()))
			return OperationResult.ACCESS_DENIED;
		
		// The body alone is not enough: the stored row's owner must also match. Otherwise a caller
		// A could send {id: 7, user: A} and overwrite preference 7 owned by B. With this check
		// that request yields ACCESS_DENIED.
		Serializable storedId = getId(object);
		// A non-Integer id, including null for a new preference, skips the stored-owner check and
		// goes straight to saving.
		if (storedId instanceof Integer) {
			UserContentViewPreference stored = getGeneric(trx, ((Integer) storedId).intValue());
			if (stored != null && !getUser().equals(stored.getUser()))
				return OperationResult.ACCESS_DENIED;
		}
		
		return saveOrUpdateGeneric(trx, object);
	}
	
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		// An unknown id passes the owner check and is left to deleteGeneric to handle.
		UserContentViewPreference preference = getGeneric(trx, id);
		if (preference != null && !getUser().equals(preference.getUser()))
			return OperationResult.ACCESS_DENIED;
		
		return deleteGeneric(trx, id);
	}

	/**
	 * Used by saveOrUpdate to find the stored row that must also be owned by the caller.
	 */
	@Override
	protected Serializable getId(UserContentViewPreference object) {
		return object.getId();
	}

}
