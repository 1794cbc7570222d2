/*
 * Queries the server under the server prefix for view time ranges, archive ranges, view rasters,
 * server state, server info and changelogs. It also sends restart, shutdown and core-data-start
 * commands. The GlobalView and RealtimeView helpers call the generic methods with no custom view
 * index. Commands are GET requests whose OperationResult must report Success, or a
 * DAOOperationException is thrown.
 */
package de.selnenia.ewms.core.client.preferences;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.component.ServerInfo;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.server.ServerState;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRange;

public class ServerDAO {
    
    private static final String PREFIX = "server";

    public static TimeRange getGlobalViewTimeRange() {
        return getValuesTimeRange(RawValuesViewType.GlobalView, null);
    }
    
    /**
     * A null customViewIndex is sent as an empty value, so GlobalView with no index yields
     * server/get_values_view_timerange/view_type=GlobalView&view_index=. type must be non-null
     * because name() is called on it.
     */
    public static TimeRange getValuesTimeRange(RawValuesViewType type, Integer customViewIndex) {
    	return Client.getWebTarget()
                .path(String.format(PREFIX + "/get_values_view_timerange/view_type=%s&view_index=%s", type.name(), (customViewIndex != null ? customViewIndex : "")))
        		.request() 
        		.get(TimeRange.class);
    }

    
    /**
     * The archive range comes from a separate endpoint from the one that serves the values time
     * range.
     */
    public static TimeRange getGlobalViewArchiveTimeRange() {
        return getArchiveTimeRange(RawValuesViewType.GlobalView, null);
    }
    
    public static TimeRange getRealtimeViewArchiveTimeRange() {
        return getArchiveTimeRange(RawValuesViewType.RealtimeView, null);
    }
    
    /**
     * Uses the same path layout as getValuesTimeRange, including the empty view_index when the
     * index is null.
     */
    public static TimeRange getArchiveTimeRange(RawValuesViewType type, Integer customViewIndex) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get_values_view_archive_timerange/view_type=%s&view_index=%s", type.name(), (customViewIndex != null ? customViewIndex : "")))
                .request() 
                .get(TimeRange.class);
    }
    
    /**
     * newStart is written unchanged as a decimal number, so 1000 gives ts=1000; no conversion is
     * applied here.
     */
    public static void setGlobalViewCoreDataStart(long newStart) throws DAOOperationException {
        String url = String.format(PREFIX + "/set_globalview_core_data_start/ts=%d", newStart);

        OperationResult result = Client.getWebTarget()
                .path(url)
                .request()
                .get(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }
    
    public static Raster getGlobalViewRaster() {
    	return getRawValuesViewRaster(RawValuesViewType.GlobalView, null);
    }
    
    public static Raster getRealtimeViewRaster() {
        return getRawValuesViewRaster(RawValuesViewType.RealtimeView, null);
    }
    
    /**
     * getGlobalViewRaster and getRealtimeViewRaster call this with a null index. A non-null index
     * such as 3 gives view_index=3.
     */
    public static Raster getRawValuesViewRaster(RawValuesViewType type, Integer customViewIndex) {
    	return Client.getWebTarget()
                .path(String.format(PREFIX + "/get_raw_values_view_raster/view_type=%s&view_index=%s", type.name(), (customViewIndex != null ? customViewIndex : "")))
        		.request() 
        		.get(Raster.class);
    }

    /**
     * Restart and shutdown use GET and carry no parameters. A non-success HTTP status makes
     * get(Class) throw. A success status whose result type is not Success becomes a
     * DAOOperationException.
     */
    public static void restartServer() throws DAOOperationException {
        String url = String.format(PREFIX + "/restart_server");
    	OperationResult result = Client.getWebTarget()
                .path(url)
                .request()
                .get(OperationResult.class);
    	if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }
    
    public static void shutdownServer() throws DAOOperationException {
        String url = String.format(PREFIX + "/shutdown_server");
        OperationResult result = Client.getWebTarget()
                .path(url)
                .request()
                .get(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }
    
    /**
     * Returns the mapped state directly; no result type is checked here.
     */
    public static ServerState getServerState() throws DAOOperationException {
        String url = String.format(PREFIX + "/server_state");
        ServerState state = Client.getWebTarget()
                .path(url)
                .request()
                .get(ServerState.class);
        return state;
    }
    
    public static ServerInfo getInfo() {
        String url = String.format(PREFIX + "/info");
        return Client.getWebTarget().path(url).request().get(ServerInfo.class);
    }

    public static String getEOSCoreChangelog() {
        String url = String.format(PREFIX + "/get_eos_core_changelog");
        return Client.getWebTarget().path(url).request().get(String.class);
    }

    /**
     * componentId is put into the path as given; a null id is formatted as the text null.
     */
    public static String getChangelog(String componentId) {
        String url = String.format(PREFIX + "/get_component_changelog/component_id=%s", componentId);
        return Client.getWebTarget().path(url).request().get(String.class);
    }

}
