/*
 * Scheduled job that imports historical values for the time window since the last successful
 * import. It does nothing before the server has started, and nothing unless at least one connected
 * client's current process interface is an IHistorizableProcessInterface. The import window is
 * derived from the raw values writer interval, the global view raster and the schedule's interval.
 * Because run is synchronized, overlapping runs on one instance happen one after another.
 */
package de.selnenia.ewms.server.datasource.schedules;

import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.datasource.AbstractToolboxConnector;
import de.selnenia.ewms.server.datasource.DataClient;
import de.selnenia.ewms.server.datasource.DataSourceUtils;
import de.selnenia.ewms.server.datasource.IHistorizableProcessInterface;
import de.selnenia.ewms.server.datasource.IProcessInterface;
import de.selnenia.ewms.server.datasource.ProcessInterfaceWrapper;
import de.selnenia.ewms.server.datasource.bundle.Activator;
import de.selnenia.ewms.server.datasource.component.DataSourceServer;
import de.selnenia.ewms.server.model.ScheduleJobDefinition;

import java.time.Instant;

import org.eclipse.fx.core.log.Logger;
import org.osgi.service.component.annotations.Component;

@Component(service = ScheduleJobDefinition.class)
public class ImportHistoricalValuesJob extends ScheduleJobDefinition {

	private static final Logger logger = Activator.getLoggerFactory()
			.createLogger(ImportHistoricalValuesJob.class.getCanonicalName());

	public ImportHistoricalValuesJob() {
		super("de.selnenia.ewms.server.datasource.schedules.importhistoricalvaluesjog", "Import Historical Values Job",
				null, null);
	}

	/**
	 * Remains null until the first run after server start. It is seeded from the last start's
	 * current value timestamp, or else from that run's execution time, and moves forward only
	 * after a successful import.
	 */
	private Instant upToDate = null;

	@Override
	public synchronized void run(Schedule schedule, Instant executionTimestamp) {

		if (Server.getStartTime() == null)
			return;

		if (upToDate == null) {
			if (Server.getLastStartCurrentValueTimestamp() != null)
				upToDate = Server.getLastStartCurrentValueTimestamp();
			else
				upToDate = executionTimestamp;
		}

		boolean onlinePhiInterface = false;

		for (AbstractToolboxConnector<?> connector : DataSourceServer.getToolboxConnectors()) {

			DataClient<?> client = connector.getClient();

			if (client.getState() != DataClientState.Connected)
				continue;

			IProcessInterface<?> pi = client.getProcessInterface();
			// The wrapper is unwrapped to the interface currently in use, which is either the
			// master or a fallback.
			if (pi instanceof ProcessInterfaceWrapper) {
				pi = ((ProcessInterfaceWrapper<?>) pi).getCurrentInterface();
			}

			if (pi instanceof IHistorizableProcessInterface) {
				onlinePhiInterface = true;
				break;
			}

		}

		if (!onlinePhiInterface)
			return;

		// The length in milliseconds of the schedule raster period that contains
		// executionTimestamp.
		long executionInterval = schedule.getExecutionInterval().getRasterEnd(executionTimestamp).toEpochMilli()
				- schedule.getExecutionInterval().getRasterBegin(executionTimestamp).toEpochMilli();

		// Example: writer interval 60000 ms, raster 300000 ms, schedule interval 3600000 ms,
		// upToDate 10:00, execution 11:00. Then importTo = 11:00 − 120 s = 10:58 and importFrom =
		// 10:00 − 4020 s = 08:53.
		Instant importTo = executionTimestamp.minusMillis(Server.getRawValuesWriter().getExecutionInterval() * 2L);
		Instant importFrom = upToDate.minusMillis((Server.getRawValuesWriter().getExecutionInterval() * 2L)
				+ Server.getRawValuesViews().getGlobalView().getRaster().toMilli() + executionInterval);

		// An empty or reversed window is skipped and leaves upToDate unchanged.
		if (!importTo.isAfter(importFrom))
			return;

		try {
			DataSourceUtils.importHistoricalValues(importFrom, importTo,
					Server.getConfig().getRawValuesClusterSize());
			upToDate = importTo;
		} catch (Exception exc) {
			// upToDate is not advanced on failure, so the next run covers this window again.
			logger.errorf("Error importing historical values", exc);
		}

	}

}
