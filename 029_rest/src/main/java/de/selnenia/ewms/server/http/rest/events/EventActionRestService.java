/*
 * Exposes event actions as JSON REST calls under events/event_action, each data call scoped to a
 * caller-supplied transaction number trx. Lookups by id go through the generic base-class helper.
 * Lookups by owning event use the EntityManager the pool returns for that trx and user. Job
 * descriptors come from EventActionJobs without any transaction. Save and delete are admin-only,
 * and the object is recorded in the TransactionChangeset for the same trx only when the base-class
 * operation reports Success.
 */
package de.selnenia.ewms.server.http.rest.events;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.core.events.EventAction;
import de.selnenia.ewms.core.events.EventActionJobDescriptor;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.events.EventActionJobs;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

/**
 * Defines the REST service endpoint for events datapool handling.
 */
@Secured
@Path("events/event_action")
public class EventActionRestService extends AbstractRestService<EventAction> {
    private final Logger logger = Activator.getLoggerFactory().createLogger(EventActionRestService.class.getName());

    public EventActionRestService() {
        super(EventAction.class, new EventAction[0]);
    }

    @GET
    @Path("/get/trx={trx}&id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public EventAction get(@PathParam("trx") int trx, @PathParam("id") int id) {
        return getGeneric(trx, id);
    }

    @GET
    @Path("/get_by_event/trx={trx}&event_id={event_id}")
    @Produces(MediaType.APPLICATION_JSON)
    public EventAction[] getByEvent(@PathParam("trx") int trx, @PathParam("event_id") int eventId) {
        // The event is loaded through the transaction's EntityManager, and its actions collection
        // is copied into an array.
        EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
        Event event = em.find(Event.class, eventId);
        if (event == null) {
            // An unknown event id yields null rather than an empty array, so callers must tell "no
            // such event" apart from "event without actions".
            return null;
        }

        return event.getEventActions().toArray(new EventAction[0]);
    }

    @GET
    @Path("/get_job_descriptors")
    @Produces(MediaType.APPLICATION_JSON)
    public EventActionJobDescriptor[] getJobDescriptors() {
        return EventActionJobs.getDescriptors().toArray(new EventActionJobDescriptor[0]);
    }

    @POST
    @Path("/save_or_update/trx={trx}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult saveOrUpdate(@PathParam("trx") int trx, EventAction eventAction) {
        // Non-admins get ACCESS_DENIED before the transaction is touched at all.
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }
        OperationResult result = saveOrUpdateGeneric(trx, eventAction);
        // Only writes the base class reports as Success are recorded, so failed saves leave the
        // changeset for trx unchanged.
        if (result.getType() == ResultType.Success) {
            TransactionChangeset.changedOrNew(trx, eventAction);
        }
        return result;
    }

    @GET
    @Path("/delete/trx={trx}&id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }
        OperationResult result = deleteGeneric(trx, id);
        if (result.getType() == ResultType.Success) {
            // The deleted entity was never loaded here, so a new EventAction carrying just the id
            // is what gets recorded as removed.
            TransactionChangeset.removed(trx, new EventAction(id));
        }
        return result;
    }

    @Override
    protected Serializable getId(EventAction object) {
        // Supplies the key the generic base-class helpers use for this entity type.
        return object.getId();
    }
}
