/*
 * REST resource that imports historical raw values for a time range given in epoch milliseconds.
 * Before importing, it caps the end of the range so that it stays behind the live data already
 * archived for the realtime view. The import uses the configured raw-values cluster size, and the
 * result reports how many values were imported. Any exception becomes an error result.
 */
package de.selnenia.ewms.server.datasource.commands;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.datasource.DataSourceUtils;
import de.selnenia.ewms.server.storage.TimeRangeMetadata;

import java.time.Instant;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Secured
@Path("datasource/server")
public class DataSourceServerService {
	
	@GET
	@Path("/import_historical_values/from={from}&to={to}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult importHistoricalValues(@PathParam("from") long from, @PathParam("to") long to) {
		try {
			TimeRangeMetadata realtimeViewMeta = Server.getRawValuesViews().getRealtimeView().getArchiveStorage().getCachedMetadata();
			
			if (realtimeViewMeta != null && realtimeViewMeta.getTimeRangeEnd() != null) { //if there is no live data yet, don't limit end time for historical data			
				//limit end time to the end of the realtime view's archive range minus twice the writer's execution interval
				Instant maxTo = Instant.ofEpochMilli(realtimeViewMeta.getTimeRangeEnd()).minusMillis(Server.getRawValuesWriter().getExecutionInterval() * 2L);
				// Example: archive end 10,000,000 ms and writer interval 1,000 ms give maxTo
				// 9,998,000; a requested to of 10,000,000 becomes 9,998,000, while 5,000,000 stays
				// unchanged.
				to = Math.min(to, maxTo.toEpochMilli());
			}
			
			long importedValuesCount = DataSourceUtils.importHistoricalValues(Instant.ofEpochMilli(from), Instant.ofEpochMilli(to), Server.getConfig().getRawValuesClusterSize());
			
			// An empty range still counts as success, with its own message.
			if (importedValuesCount == 0) {
				return new OperationResult(ResultType.Success, "No historical data found");
			} else {
				return new OperationResult(ResultType.Success, String.format("Imported %d values", importedValuesCount));
			}
		} catch (Exception exc) {
			// The exception message is passed back as detail, and nothing is logged here.
			return new OperationResult(ResultType.UnexprectedError, "Error importing historical values", exc.getMessage());
		}
	}
	
}
