/*
 * REST endpoints under `preferences` for the server-wide virtual time zone and the configured view
 * rasters. Reading the zone returns the `VirtualZone.INSTANCE` singleton. Setting it is restricted
 * to admins: the new offsets are applied to the singleton first, and then stored as the
 * `virtual-zone` preference in its own JPA transaction. The two raster getters return values from
 * `Server.getConfig()`.
 */
package de.selnenia.ewms.server.http.rest.preferences;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.preferences.Preference;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.http.rest.bundle.Activator;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("preferences")
public class PreferencesRestService extends AuthenticatedRestService {

    private static Logger logger = Activator.getLoggerFactory().createLogger(PreferencesRestService.class.getName());

    @GET
    @Path("/virtualzone/get")
    @Produces(MediaType.APPLICATION_JSON)
    public VirtualZone getVirtualZone() {
        try {
            return VirtualZone.INSTANCE;
        } catch (Exception exc) {
            logger.error("Error at 'get_instance'", exc);
            return null;
        }
    }

    /**
     * The response codes carry the outcome: 403 when the user is not an admin, 500 when applying
     * the offsets fails, 304 when storing fails, and 200 on success.
     */
    @POST
    @Path("/virtualzone/set")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setVirtualZone(VirtualZone virtualZone) {
        User user = getUser();
        if (!user.isAdmin()) {
            return Response.status(Status.FORBIDDEN).build();
        }
        try {
            VirtualZone.INSTANCE.setZoneOffsets(virtualZone.getZoneOffsets());
        } catch (Exception exc) {
            logger.error("Error at 'set_instance'", exc);
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
        // Uses a fresh `EntityManager` from the factory instead of the pooled transaction manager,
        // so it owns both the transaction and the close in `finally`.
        EntityManager em = Server.getEntityManagerFactory().createEntityManager();
        try {
            em.getTransaction().begin();
            // Both branches build a new `Preference` holding `virtualZone.toString()`. It is
            // persisted when the key is absent and merged over the stored row when the key exists.
            Preference virtualZonePreference = em.find(Preference.class, "virtual-zone");
            if (virtualZonePreference == null) {
                virtualZonePreference = new Preference("virtual-zone", virtualZone.toString());
                em.persist(virtualZonePreference);
            } else {
                virtualZonePreference = new Preference("virtual-zone", virtualZone.toString());
                em.merge(virtualZonePreference);
            }
            em.getTransaction().commit();
            return Response.ok().build();
        } catch (Exception e) {
            // The rollback covers only the stored preference. The singleton's offsets were already
            // updated above.
            em.getTransaction().rollback();
            return Response.status(Status.NOT_MODIFIED).build();
        } finally {
            em.close();
        }
    }

    @GET
    @Path("/globalviewraster/get")
    @Produces(MediaType.APPLICATION_JSON)
    public Raster getGlobalViewRaster() {
        return Server.getConfig().getGlobalViewRaster();
    }

    @GET
    @Path("/realtimeviewraster/get")
    @Produces(MediaType.APPLICATION_JSON)
    public Raster getRealtimeViewRaster() {
        return Server.getConfig().getRealtimeViewRaster();
    }
}
