/*
 * Scheduled job that asks DataSourceUtils to activate unavailable nodes, but only for connectors
 * whose worker is running and whose client is connected. Each connector is handled in its own try
 * block, so a failure is logged and the remaining connectors are still processed.
 */
package de.selnenia.ewms.server.datasource.schedules;

import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.core.worker.WorkerState;
import de.selnenia.ewms.server.datasource.AbstractToolboxConnector;
import de.selnenia.ewms.server.datasource.DataSourceUtils;
import de.selnenia.ewms.server.datasource.bundle.Activator;
import de.selnenia.ewms.server.datasource.component.DataSourceServer;
import de.selnenia.ewms.server.model.ScheduleJobDefinition;

import java.time.Instant;

import org.eclipse.fx.core.log.Logger;
import org.osgi.service.component.annotations.Component;

@Component(service = ScheduleJobDefinition.class)
public class ActivateUnavailableToolboxNodesJob extends ScheduleJobDefinition {

	private final static Logger logger = Activator.getLoggerFactory()
			.createLogger(ActivateUnavailableToolboxNodesJob.class.getName());

	public ActivateUnavailableToolboxNodesJob() {

		// Passes the job id and display name. The last two arguments are null.
		super("de.selnenia.ewms.server.datasource.schedules.activateunavailabletoolboxnodes",
				"Activate Unavailable Toolbox Nodes", null, null);

	}

	@Override
	public void run(Schedule schedule, Instant executionTimestamp) {

		// Iterates the live view. While start()'s background thread is still adding connectors, a
		// run may see only some of them.
		for (AbstractToolboxConnector<?> toolboxConnector : DataSourceServer.getToolboxConnectors()) {

			try {

				if (toolboxConnector.getState() == WorkerState.Running
						&& toolboxConnector.getClient().getState() == DataClientState.Connected)
					DataSourceUtils.activateUnavailableNodes(toolboxConnector);

			} catch (Exception exc) {

				logger.error("Error Retry Read Toolbox nodes", exc);

			}

		}

	}

}
