/*
 * Wraps a remote background-worker service behind static calls: each method formats a relative
 * path under PREFIX, resolves it against the web target from Client.getWebTarget(), sends one
 * request and maps the JSON reply to a type. The three queries return arrays of groups or worker
 * descriptors as delivered. The six control methods receive an OperationResult and pass any
 * non-Success outcome to raiseException, so callers see failure only as a DAOOperationException.
 * No state is kept between calls.
 */
package de.selnenia.ewms.core.client.worker;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.worker.BackgroundWorkerDescriptor;
import de.selnenia.ewms.core.worker.BackgroundWorkerGroup;

import javax.ws.rs.client.Entity;

public class BackgroundWorkerDAO {
    /**
     * Leading path segment of every URL built here.
     */
    public static final String PREFIX = "background_worker";

    public static BackgroundWorkerGroup[] getBackgroundWorkerGroups() {
        String url = String.format("%s/get_background_worker_groups", PREFIX);
        BackgroundWorkerGroup[] result = Client.getWebTarget().path(url)
                .request()
                .get(BackgroundWorkerGroup[].class);
        return result;
    }

    /**
     * The group id is written into the path segment itself as group_id=..., not sent as a query
     * parameter; for an id of 7 the path is background_worker/get_background_workers/group_id=7. A
     * null group throws NullPointerException before any request is sent.
     */
    public static BackgroundWorkerDescriptor[] getBackgroundWorkers(BackgroundWorkerGroup group) {
        String url = String.format("%s/get_background_workers/group_id=%s", PREFIX, group.getId());
        BackgroundWorkerDescriptor[] result = Client.getWebTarget().path(url)
                .request()
                .get(BackgroundWorkerDescriptor[].class);
        return result;
    }

    /**
     * Sends the ids as a JSON array in a POST body; with no arguments the varargs array is empty
     * and an empty JSON array is posted.
     */
    public static BackgroundWorkerDescriptor[] getBackgroundWorkers(String... ids) {
        String url = String.format("%s/get_background_workers", PREFIX);
        BackgroundWorkerDescriptor[] result = Client.getWebTarget().path(url)
                .request()
                .post(Entity.json(ids), BackgroundWorkerDescriptor[].class);
        return result;
    }

    public static void startAsync(String workerId) throws DAOOperationException {
        // The worker segment follows the prefix, so for id w1 the path becomes
        // background_worker/background_worker/start_async/id=w1.
        String url = String.format("%s/background_worker/start_async/id=%s", PREFIX, workerId);
        OperationResult result = Client.getWebTarget().path(url)
                .request()
                .get(OperationResult.class);
        // Any result type other than Success is handed to raiseException; on Success the method
        // simply returns.
        if (result.getType() != ResultType.Success) {
            result.raiseException();
        }
    }

    public static void stopAsync(String workerId) throws DAOOperationException {
        String url = String.format("%s/background_worker/stop_async/id=%s", PREFIX, workerId);
        OperationResult result = Client.getWebTarget().path(url)
                .request()
                .get(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            result.raiseException();
        }
    }

    public static void pause(String workerId) throws DAOOperationException {
        String url = String.format("%s/background_worker/pause/id=%s", PREFIX, workerId);
        OperationResult result = Client.getWebTarget().path(url)
                .request()
                .get(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            result.raiseException();
        }
    }

    public static void resume(String workerId) throws DAOOperationException {
        String url = String.format("%s/background_worker/resume/id=%s", PREFIX, workerId);
        OperationResult result = Client.getWebTarget().path(url)
                .request()
                .get(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            result.raiseException();
        }
    }

    public static void restartAsync(String workerId) throws DAOOperationException {
        String url = String.format("%s/background_worker/restart_async/id=%s", PREFIX, workerId);
        OperationResult result = Client.getWebTarget().path(url)
                .request()
                .get(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            result.raiseException();
        }
    }

    /**
     * Same request and failure handling as the other control methods; only the endpoint name
     * differs.
     */
    public static void terminate(String workerId) throws DAOOperationException {
        String url = String.format("%s/background_worker/terminate/id=%s", PREFIX, workerId);
        OperationResult result = Client.getWebTarget().path(url)
                .request()
                .get(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            result.raiseException();
        }
    }
}
