/*
 * REST endpoints under "locale/localedefinition" for reading, listing, saving and deleting
 * LocaleDefinition entities. Most of them hand straight to the generic helpers of
 * AbstractRestService, which the constructor sets up with the entity class and an empty array.
 * Every call takes a trx path parameter that picks the transaction context. Two endpoints do their
 * own work: one runs a JPQL query for fallback locales, and the other hides engineering locales
 * from users who are not admins.
 */
package de.selnenia.ewms.server.http.rest.locale;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.locale.LocaleDefinition;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Secured
@Path("locale/localedefinition")
public class LocaleDefinitionRestService extends AbstractRestService<LocaleDefinition> {

    public LocaleDefinitionRestService() {
        // The empty LocaleDefinition array given to the superclass is what getAllVisible passes to
        // toArray as emptyArray, so its result is typed LocaleDefinition[].
        super(LocaleDefinition.class, new LocaleDefinition[0]);
    }

    @GET
    @Path("/get/trx={trx}&id={id}")
    @Produces("application/json")
    public LocaleDefinition get(@PathParam("trx") int trx, @PathParam("id") int id) {
        return getGeneric(trx, id);
    }

    @GET
    @Path("/get_all/trx={trx}")
    @Produces("application/json")
    public LocaleDefinition[] getAll(@PathParam("trx") int trx) {
        return getAllGeneric(trx);
    }

    @GET
    @Path("/get_fallback_locales/trx={trx}")
    @Produces("application/json")
    public LocaleDefinition[] getFallbackLocales(@PathParam("trx") int trx) {
        // The entity manager is taken from EntityManagerPool for this trx and the current user,
        // not created here, and this method does not close it.
        EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
        // Only rows whose fallbackLocale flag is true are returned; no match gives an empty array,
        // not null.
        List<LocaleDefinition> fallbackLocales = em.createQuery("SELECT l FROM LocaleDefinition l WHERE l.fallbackLocale is true", LocaleDefinition.class).getResultList();
        return fallbackLocales.toArray(LocaleDefinition[]::new);
    }

    @GET
    @Path("/get_all_visible/trx={trx}")
    @Produces("application/json")
    public LocaleDefinition[] getAllVisible(@PathParam("trx") int trx) {
        User user = getUser();
        ArrayList<LocaleDefinition> visibleDefs = new ArrayList<>();
        for (LocaleDefinition ld : getAllGeneric(trx)) {
            // A non-engineering locale is kept for everyone, and an engineering locale only for
            // admins. So of three definitions with one engineering locale, a non-admin gets two
            // and an admin all three.
            if (!ld.isEngineeringLocale() || user.isAdmin()) {
                visibleDefs.add(ld);
            }
        }
        return visibleDefs.toArray(emptyArray);
    }

    @POST
    @Path("/save_or_update/trx={trx}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json")
    public OperationResult saveOrUpdate(@PathParam("trx") int trx, LocaleDefinition node) {
        return saveOrUpdateGeneric(trx, node);
    }

    @GET
    @Path("/delete/trx={trx}&id={id}")
    @Produces("application/json")
    public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
        return deleteGeneric(trx, id);
    }

    @Override
    protected Serializable getId(LocaleDefinition object) {
        return object.getId();
    }
}
