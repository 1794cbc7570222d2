/*
 * Lets admins read or reset the shared rasterized-value statistics held in
 * RasterizedValuesStatisticsInstance.INSTANCE; both handlers check getUser().isAdmin() before
 * touching that state.
 */
package de.selnenia.ewms.server.http.rest.statistics;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.statistics.RasterizedValuesStatistics;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.statistics.RasterizedValuesStatisticsInstance;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Secured
@Path("statistics")
public class StatisticsRestService extends AuthenticatedRestService {
	
	@GET
    @Path("/rasterized_values_statistics/get")
	@Produces(MediaType.APPLICATION_JSON)
    public RasterizedValuesStatistics getStats() {
		// Non-admins receive null rather than an error.
		if (!getUser().isAdmin()) {
			return null;
		}
		return RasterizedValuesStatisticsInstance.INSTANCE.toStatistics();
    }
	
	@GET
    @Path("/rasterized_values_statistics/clear")
	@Produces(MediaType.APPLICATION_JSON)
    public void clearStats() {
		// For non-admins the clear is skipped silently and the request still completes normally.
		if (!getUser().isAdmin()) {
			return;
		}
		RasterizedValuesStatisticsInstance.INSTANCE.clear();
    }
}
