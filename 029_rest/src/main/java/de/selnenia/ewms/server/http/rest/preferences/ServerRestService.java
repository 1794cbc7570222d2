/*
 * REST endpoints under `server` for values-view time ranges and rasters, the global view's core
 * data start, restart and shutdown, and server state, info and changelogs. `@Secured` is placed on
 * individual methods; `server_state`, `info` and the two changelog endpoints carry none. View
 * reads hold the view's read lock while reading its computation bounds. The core data start change
 * holds the global view's write lock around an archive storage transaction. Restart and shutdown
 * are started on a background thread, so the request returns `SUCCESS` without waiting for them.
 */
package de.selnenia.ewms.server.http.rest.preferences;

import com.google.common.base.Charsets;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.changelog.ChangeLogUtils;
import de.selnenia.ewms.core.component.ComponentBase;
import de.selnenia.ewms.core.component.ServerInfo;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.server.ServerState;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.db.randomaccess.RADbTransaction;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.model.IComputationBounds;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.storage.ArchiveStorages;
import de.selnenia.ewms.server.storage.TimeRangeMetadata;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.Instant;

import javafx.application.Platform;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.IOUtils;
import org.eclipse.fx.ui.services.restart.RestartService;

@Path("server")
public class ServerRestService extends AuthenticatedRestService {

    @Secured
    @GET
    @Path("/get_values_view_timerange/view_type={view_type}&view_index={view_index: [^/]*}")
    @Produces(MediaType.APPLICATION_JSON)
    public TimeRange getValuesViewTimeRange(@PathParam("view_type") RawValuesViewType viewType, @PathParam("view_index") Integer viewIndex) {
        // The view's read lock is held while the bounds are read and is released in `finally`,
        // including on the early null return.
        RasterizedValues view = Server.getRawValuesViews().getValuesView(viewType, viewIndex);
        view.readLock();
        try {
            IComputationBounds bounds = view.getComputationBounds();
            if (bounds == null) {
                return null;
            }
            return new TimeRange(Instant.ofEpochMilli(bounds.getValuesStartTs()), Instant.ofEpochMilli(bounds.getValuesEndTs()));
        } finally {
            view.readUnlock();
        }
    }

    @Secured
    @GET
    @Path("/get_values_view_archive_timerange/view_type={view_type}&view_index={view_index: [^/]*}")
    @Produces(MediaType.APPLICATION_JSON)
    public TimeRange getValuesViewArchiveTimeRange(@PathParam("view_type") RawValuesViewType viewType, @PathParam("view_index") Integer viewIndex) {
        RasterizedValues view = Server.getRawValuesViews().getValuesView(viewType, viewIndex);
        view.readLock();
        try {
            IComputationBounds bounds = view.getComputationBounds();
            if (bounds == null) {
                return null;
            }
            // The end of the range is capped at the view's PLC "now" when one is set. For example,
            // with bounds 1000..5000 and a now of 3000 the range is 1000..3000. With a now of 500,
            // `to` is less than `from`, and null is returned.
            Long plcNow = view.getPlcNow();
            long from = bounds.getValuesStartTs();
            long to = plcNow != null ? Math.min(plcNow, bounds.getValuesEndTs()) : bounds.getValuesEndTs();
            if (to < from) {
                return null;
            }
            return new TimeRange(Instant.ofEpochMilli(from), Instant.ofEpochMilli(to));
        } finally {
            view.readUnlock();
        }
    }

    @Secured
    @GET
    @Path("/set_globalview_core_data_start/ts={new_start}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult setGlobalViewCoreDataStart(@PathParam("new_start") long newStart) {
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }
        // The global view's write lock is taken before the archive transaction begins and is
        // released in `finally`, after the transaction is committed or aborted.
        Server.getRawValuesViews().getGlobalView().writeLock();
        RADbTransaction<TimeRangeMetadata> trx = ArchiveStorages.getGlobalViewInstance().beginTransaction();
        try {
            long to = trx.getMetadata().getTimeRangeEnd();
            // The new start must be at least one raster step before the stored end. For example,
            // with an end of 10000 ms and a raster of 1000 ms, any start up to 9000 is accepted.
            if (newStart > to - Server.getRawValuesViews().getGlobalView().getRaster().toMilli()) {
                ArchiveStorages.getGlobalViewInstance().abortTransaction(trx);
                return new OperationResult(ResultType.UnexprectedError, "New Core Data Start cannot be to close or after Core Data End");
            }
            // The stored begin is snapped to the start of the raster interval that contains
            // `newStart`.
            trx.getMetadata().setTimeRangeBegin(Server.getRawValuesViews().getGlobalView().getRaster().getRasterBegin(newStart));
            ArchiveStorages.getGlobalViewInstance().commitTransaction(trx);
            return OperationResult.SUCCESS;
        } catch (Exception exc) {
            ArchiveStorages.getGlobalViewInstance().abortTransaction(trx);
            return new OperationResult(ResultType.UnexprectedDbError, exc.getMessage());
        } finally {
            Server.getRawValuesViews().getGlobalView().writeUnlock();
        }
    }

    @Secured
    @GET
    @Path("/get_raw_values_view_raster/view_type={view_type}&view_index={view_index: [^/]*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Raster getRawValuesViewRaster(@PathParam("view_type") RawValuesViewType viewType, @PathParam("view_index") Integer viewIndex) {
        return Server.getRawValuesViews().getValuesView(viewType, viewIndex).getRaster();
    }

    @Secured
    @GET
    @Path("/restart_server")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult restartServer() {
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }
        try {
            // The restart service is obtained on the request thread. Any exception raised while
            // obtaining it is returned as an error result, not thrown from the background thread.
            RestartService s = Server.getRestartService();

            // The restart runs on a new thread after a 500 ms pause, so this method returns
            // `SUCCESS` before the restart starts.
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    // `Platform.runLater` runs the restart on the JavaFX application thread. It
                    // throws `IllegalStateException` when the toolkit is not running, and in that
                    // case `restart` is called directly on this thread.
                    Platform.runLater(() -> {
                        s.restart(false);
                    });
                } catch (IllegalStateException e) {
                    s.restart(false);
                }
            }).start();

            return OperationResult.SUCCESS;
        } catch (Exception exc) {
            return new OperationResult(ResultType.UnexprectedDbError, exc.getMessage());
        }
    }

    @Secured
    @GET
    @Path("/shutdown_server")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult shutdownServer() {
        if (!getUser().isAdmin()) {
            return OperationResult.ACCESS_DENIED;
        }
        try {
            RestartService s = Server.getRestartService();

            // Follows the same path as restart: a 500 ms pause, then `shutdown` on the JavaFX
            // thread, or directly when the toolkit is not running.
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    Platform.runLater(() -> {
                        s.shutdown();
                    });
                } catch (IllegalStateException e) {
                    s.shutdown();
                }
            }).start();

            return OperationResult.SUCCESS;
        } catch (Exception exc) {
            return new OperationResult(ResultType.UnexprectedDbError, exc.getMessage());
        }
    }

    /**
     * Returns null instead of an error response when reading the state throws.
     */
    @GET
    @Path("/server_state")
    @Produces(MediaType.APPLICATION_JSON)
    public ServerState getServerState() {
        try {
            return Server.getServerState();
        } catch (Exception e) {
            return null;
        }
    }

    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    public ServerInfo getServerInfo() {
        try {
            return Server.getInfo();
        } catch (Exception e) {
            return null;
        }
    }

    @GET
    @Path("/get_eos_core_changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public String getEOSCoreChangeLog() {
        // Returns the core changelog as UTF-8 text. It returns null when no URL is available or
        // reading fails, and try-with-resources closes the stream in both cases.
        URL changelogURL = ChangeLogUtils.getCoreChangeLogURL();
        if (changelogURL == null) {
            return null;
        }
        try (InputStream is = changelogURL.openStream()) {
            String s = IOUtils.toString(new InputStreamReader(is, Charsets.UTF_8));
            return s;
        } catch (Exception exc) {
            return null;
        }
    }

    @GET
    @Path("/get_component_changelog/component_id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getComponentChangeLog(@PathParam("id") String componentId) {
        // Returns null for an unknown component id or a component without a changelog URL.
        // Otherwise the changelog is read as UTF-8, as for the core changelog.
        ComponentBase component = Server.getInfo().getComponent(componentId);
        if (component == null) {
            return null;
        }
        URL changelogURL = component.getChangeLogUrl();
        if (changelogURL == null) {
            return null;
        }
        try (InputStream is = changelogURL.openStream()) {
            String s = IOUtils.toString(new InputStreamReader(is, Charsets.UTF_8));
            return s;
        } catch (Exception exc) {
            return null;
        }
    }
}
