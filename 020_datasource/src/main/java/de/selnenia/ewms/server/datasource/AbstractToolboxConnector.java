/*
 * Keeps the toolbox nodes of one data group in step with a data client as a worker. On start it
 * waits while the client is connecting and connects it if it is not already connected. It then
 * rebuilds the nodes through the subclass's updateToolboxNodes, and on any failure it switches the
 * client to its alternative process interface. A static post-commit handler refreshes the nodes of
 * every active connector when a committed change touches a Variable, VariableInstance or
 * StructureObject. When the error threshold is reached, the worker stops, disconnects, switches
 * interface and starts again.
 */
package de.selnenia.ewms.server.datasource;

import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.worker.AbstractWorker;
import de.selnenia.ewms.core.worker.WorkerState;
import de.selnenia.ewms.server.datasource.bundle.Activator;
import de.selnenia.ewms.server.datasource.component.DataSourceServer;
import de.selnenia.ewms.server.transactions.Modification;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.fx.core.log.Logger;

/**
 * Abstract base class for workers that keep the toolbox nodes of a data group
 * in sync with a data client.
 */
public abstract class AbstractToolboxConnector<N> extends AbstractWorker {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(DataReader.class.getName());

	private final DataClient<N> client;

	private final DataGroup group;

	private final ToolboxNodes<N> toolboxNodes;

	static {
		// Refresh the toolbox nodes of all active connectors once a relevant object was committed
		TransactionChangeset.addPostCommitEventHandler(Object.class, (changes, properties) -> {
			// Only the first matching modification matters: the return below ends the handler, so
			// one commit triggers at most one refresh however many objects match.
			for (Modification<?> change : changes) {
				Object old = change.getObject();
				if (old instanceof Variable || old instanceof VariableInstance || old instanceof StructureObject) {
					// A set, so a connector listed twice is refreshed once.
					Collection<AbstractToolboxConnector<?>> activeConnectors = new HashSet<>();
					for (AbstractToolboxConnector<?> connector : DataSourceServer.getToolboxConnectors()) {
						DataClientState clientState = connector.getClient().getState();
						// Connectors whose client was never connected (New) or has disconnected
						// are skipped; only the others get refreshed.
						if (clientState != DataClientState.New && clientState != DataClientState.Disconnected) {
							activeConnectors.add(connector);
						}
					}
					if (!activeConnectors.isEmpty()) {
						// The refresh runs on its own thread so the commit handler returns at
						// once. Connectors are updated one after another, and each exception is
						// caught and logged so one failing connector does not stop the rest.
						new Thread(() -> {
							activeConnectors.forEach(c -> {
								try {
									c.updateToolboxNodes();
								} catch (Exception exc) {
									logger.error("Error updating toolbox nodes", exc);
								}
							});
						}, "Reastart connectors Thread").start();
					}

					return;
				}
			}

		});
	}

	public AbstractToolboxConnector(final String idPrefix, final DataClient<N> client, final DataGroup group) {
		// The worker id comes from generateId, its name is the group name, and its interval is the
		// group's sample raster in milliseconds.
		super(AbstractToolboxConnector.generateId(idPrefix, group), group.getName(),
				group.getSampleRaster().toMilli(), true);
		this.client = client;
		this.group = group;
		this.toolboxNodes = new ToolboxNodes<>(group);

		// configure error behavior: stop and reinit on huge amount of failures
		this.setErrorEscalationThreshold(20);
		this.setErrorIncrement(1);
		this.setErrorDecrement(10);
	}

	@Override
	protected final boolean doStart() {
		// Wait until connection building done
		while (this.getClient().getState() == DataClientState.Connecting) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				AbstractToolboxConnector.logger.error("Waiting for client connection failed", e);
			}
		}

		// Short-circuit: connect() is called only when the client is not already Connected.
		if (this.getClient().getState() == DataClientState.Connected
				|| this.getClient().connect().getType() == ResultType.Success) {
			final boolean result = this.initToolboxNodes();
			if (!result) {
				// A failed node build stops the worker and moves the client to its alternative
				// process interface before false is returned.
				this.doStop();
				this.getClient().switchToAlternativeProcessInterface();
			}
			return result;
		} else {
			AbstractToolboxConnector.logger.errorf("Connecting client for reader '%s' failed. Force disconnect ...",
					this.getName());
			this.getClient().disconnect();
			this.getClient().switchToAlternativeProcessInterface();
			return false;
		}

	}

	public ToolboxNodes<N> getToolboxNodes() {
		return this.toolboxNodes;
	}

	/**
	 * The nodes are cleared first so the rebuild starts from empty; the result is whatever the
	 * subclass's update returns.
	 */
	public final boolean initToolboxNodes() {
		this.getToolboxNodes().clear();
		return this.updateToolboxNodes();
	}

	protected abstract boolean updateToolboxNodes();

	@Override
	protected void onErrorEscalation() {
		AbstractToolboxConnector.logger.error("Error threshold reached. Restart client ...");

		// Order matters: sync stops before the disconnect, and the interface is switched before
		// startSync. Only a Running state counts as a successful restart.
		this.stopSync();
		AbstractToolboxConnector.logger.debugf("Force disconnect data source %s",
				client.getProcessInterface().getDataSource());
		this.client.disconnect();
		this.client.switchToAlternativeProcessInterface();
		AbstractToolboxConnector.logger.debug("Client disconnected. Try to connect ...");
		final WorkerState state = this.startSync();
		if (state != WorkerState.Running) {
			AbstractToolboxConnector.logger.error(
					"Error ocured during restarting of toolbox connector after to many errors. Autostart is disabled, client will be closed.");
		}
	}

	public abstract boolean[] checkNodeIsAvailable(ArrayList<N> toCheckNodes);

	protected final void onError(final String errorMessage, final int escalation, final int totalError) {
		AbstractToolboxConnector.logger
				.error(String.format("%s. Error count %d/%d", errorMessage, escalation, totalError));
	}

	/**
	 * For example, prefix "R-", group name "Line1" and group id 7 give "R-Line1-7"; a null prefix
	 * becomes the text "null".
	 */
	protected static String generateId(final String idPrefix, final DataGroup group) {
		return new StringBuilder(String.valueOf(idPrefix)).append(group.getName()).append("-").append(group.getId())
				.toString();
	}

	/**
	 * @return the client
	 */
	public DataClient<N> getClient() {
		return this.client;
	}

	/**
	 * @return the group
	 */
	public DataGroup getGroup() {
		return this.group;
	}

}
