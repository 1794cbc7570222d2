/*
 * Exposes the server's background workers over JSON REST. Read endpoints list worker groups and
 * describe workers by group or by id. Control endpoints start, stop, pause, resume, restart or
 * terminate one worker. Every endpoint goes through Server's static lookups and wraps workers in
 * BackgroundWorkerDescriptor before returning them. Each control endpoint first requires getUser()
 * to be an admin, then resolves the id, and reports its outcome as an OperationResult value rather
 * than an HTTP error status.
 */
package de.selnenia.ewms.server.http.rest.worker;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.worker.AbstractWorker;
import de.selnenia.ewms.core.worker.BackgroundWorkerDescriptor;
import de.selnenia.ewms.core.worker.BackgroundWorkerGroup;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The three read endpoints do no admin check of their own; only the six control endpoints test
 * getUser().isAdmin().
 */
@Secured
@Path("background_worker")
public class BackgroundWorkerRestService extends AuthenticatedRestService {

    @GET
    @Path("/get_background_worker_groups")
    @Produces(MediaType.APPLICATION_JSON)
    public BackgroundWorkerGroup[] getBackgroundWorkerGroups() {
        return Server.getWorkerGroups().toArray(l -> new BackgroundWorkerGroup[l]);
    }

    @GET
    @Path("/get_background_workers/group_id={group_id}")
    @Produces(MediaType.APPLICATION_JSON)
    public BackgroundWorkerDescriptor[] getBackgroundWorkersByGroupId(@PathParam("group_id") String groupId) {
        // Each worker in the group is mapped to a descriptor, so the array keeps the order of the
        // list Server.getWorkers returns.
        return Server.getWorkers(groupId).stream().map(aw -> new BackgroundWorkerDescriptor(aw)).toArray(l -> new BackgroundWorkerDescriptor[l]);
    }

    @POST
    @Path("/get_background_workers")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public BackgroundWorkerDescriptor[] getBackgroundWorkersByIds(String[] ids) {
        // The result has the same length and order as ids so callers can match by index, e.g. ids
        // ["a","x"] with no worker "x" yields [descriptor of a, null]; a null ids array throws at
        // ids.length.
        var workers = new BackgroundWorkerDescriptor[ids.length];
        for (int i = 0; i < ids.length; i++) {
            AbstractWorker worker = Server.getWorker(ids[i]);
            if (worker != null) {
                workers[i] = new BackgroundWorkerDescriptor(worker);
            } else {
                // The array slots already start as null; this branch only makes the unknown-id
                // case explicit.
                workers[i] = null;
            }
        }

        return workers;
    }

    @GET
    @Path("/background_worker/start_async/id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult startAsync(@PathParam("id") String id) {
        // The admin check comes before the lookup, so a non-admin gets ACCESS_DENIED whether or
        // not the id exists.
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        AbstractWorker worker = Server.getWorker(id);
        if (worker == null) {
            // An unknown id is an expected outcome, not an exception; id "w7" gives the message
            // "Worker with id w7 not found".
            return new OperationResult(ResultType.ExpectedError, String.format("Worker with id %s not found", id));
        }
        // SUCCESS here means only that startAsync() returned; an exception from it is not caught
        // in this method.
        worker.startAsync();
        return OperationResult.SUCCESS;
    }

    @GET
    @Path("/background_worker/stop_async/id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult stopAsync(@PathParam("id") String id) {
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        AbstractWorker worker = Server.getWorker(id);
        if (worker == null) {
            return new OperationResult(ResultType.ExpectedError, String.format("Worker with id %s not found", id));
        }
        worker.stopAsync();
        return OperationResult.SUCCESS;
    }


    @GET
    @Path("/background_worker/pause/id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult pause(@PathParam("id") String id) {
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        AbstractWorker worker = Server.getWorker(id);
        if (worker == null) {
            return new OperationResult(ResultType.ExpectedError, String.format("Worker with id %s not found", id));
        }
        worker.pause();
        return OperationResult.SUCCESS;
    }


    @GET
    @Path("/background_worker/resume/id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult resume(@PathParam("id") String id) {
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        AbstractWorker worker = Server.getWorker(id);
        if (worker == null) {
            return new OperationResult(ResultType.ExpectedError, String.format("Worker with id %s not found", id));
        }
        worker.resume();
        return OperationResult.SUCCESS;
    }

    @GET
    @Path("/background_worker/restart_async/id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult restart(@PathParam("id") String id) {
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        AbstractWorker worker = Server.getWorker(id);
        if (worker == null) {
            return new OperationResult(ResultType.ExpectedError, String.format("Worker with id %s not found", id));
        }
        // Only restart catches exceptions from the worker call, turning the exception's message
        // into an UnexprectedError result instead of letting it propagate.
        try {
            worker.restartAsync();
        } catch (Exception exc) {
            return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
        }
        return OperationResult.SUCCESS;
    }

    @GET
    @Path("/background_worker/terminate/id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult terminate(@PathParam("id") String id) {
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }

        AbstractWorker worker = Server.getWorker(id);
        if (worker == null) {
            return new OperationResult(ResultType.ExpectedError, String.format("Worker with id %s not found", id));
        }
        // As with the other control endpoints, SUCCESS is returned as soon as terminate() returns.
        worker.terminate();
        return OperationResult.SUCCESS;
    }

}
