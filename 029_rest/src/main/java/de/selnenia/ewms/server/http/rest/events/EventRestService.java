/*
 * Exposes events as JSON REST calls under events/event, each call scoped to a transaction number
 * trx. Single lookups and full listings delegate to the generic helpers of AbstractRestService.
 * Saves and deletes are refused for non-admins. When the base class reports Success, the affected
 * event is recorded in the TransactionChangeset for the same trx, and a delete is recorded as a
 * new Event holding only the id.
 */
package de.selnenia.ewms.server.http.rest.events;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;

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
@Path("events/event")
public class EventRestService extends AbstractRestService<Event> {
    private final Logger logger = Activator.getLoggerFactory().createLogger(EventRestService.class.getName());

    public EventRestService() {
        super(Event.class, new Event[0]);
    }

    @GET
    @Path("/get/trx={trx}&id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Event get(@PathParam("trx") int trx, @PathParam("id") int id) {
        return getGeneric(trx, id);
    }

    @GET
    @Path("/get_all/trx={trx}")
    @Produces(MediaType.APPLICATION_JSON)
    public Event[] getAll(@PathParam("trx") int trx) {
        return getAllGeneric(trx);
    }

    @POST
    @Path("/save_or_update/trx={trx}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult saveOrUpdate(@PathParam("trx") int trx, Event event) {
        // The admin check runs first, so a denied request performs no write and records no change.
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }
        OperationResult result = saveOrUpdateGeneric(trx, event);
        // Failed saves are not recorded, which keeps the changeset limited to successful writes.
        if (result.getType() == ResultType.Success) {
            TransactionChangeset.changedOrNew(trx, event);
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
            // Only the id is known at this point, so an Event built from it is recorded as
            // removed.
            TransactionChangeset.removed(trx, new Event(id));
        }
        return result;
    }

    @Override
    protected Serializable getId(Event object) {
        // Supplies the key the generic base-class helpers use for events.
        return object.getId();
    }
}
