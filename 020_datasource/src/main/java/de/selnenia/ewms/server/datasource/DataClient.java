/*
 * Wraps one data source definition and its process interface wrapper. Connect, disconnect, state,
 * interface switching, signal browsing and value reads all lock on the wrapper, so they run one at
 * a time per client. It also loads a group's PLC variable instances through JPA and chooses a
 * reader or writer connector from the group's type.
 */
package de.selnenia.ewms.server.datasource;

import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.datasource.opcua.datatypes.SignalDataValue;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.datasource.bundle.Activator;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.eclipse.fx.core.log.Logger;

/**
 * Service class holds the connection to data source.
 */
public class DataClient<N> {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(DataClient.class.getName());

	private final DataSource datasourceDefinition;

	private final EntityManagerFactory entityManagerFactory;

	private final ProcessInterfaceWrapper<N> interfaceWrapper;

	public DataClient(final DataSource datasourceDefinition, final EntityManagerFactory entityManagerFactory,
			final ProcessInterfaceWrapper<N> processInterfaceWrapper) {
		this.datasourceDefinition = datasourceDefinition;
		this.entityManagerFactory = entityManagerFactory;
		this.interfaceWrapper = processInterfaceWrapper;
	}

	/**
	 * Reads all PLC variable instances assigned to the given data group
	 */
	public final List<VariableInstance> getInstances(final DataGroup readGroup) {
		// A fresh EntityManager is created for each call and closed in the finally block whatever
		// happens.
		final EntityManager em = this.entityManagerFactory.createEntityManager();
		final List<VariableInstance> readInstances = new LinkedList<>();
		try {
			// Selects PLC-type instances either assigned to the group directly, or with no group
			// of their own whose variable's default group is this group.
			final List<VariableInstance> result = em
					.createQuery(
							"SELECT vi FROM VariableInstance vi WHERE vi.type = :type AND (vi.plcDataGroup = :dg OR (vi.plcDataGroup IS NULL AND vi.variable.plcDefaultDataGroup = :dg))",
							VariableInstance.class)
					.setParameter("type", VariableInstanceType.PLC).setParameter("dg", readGroup).getResultList();
			for (VariableInstance archiveInstance : result) {
				try {
					// Each query result is swapped for the cached instance with the same id. If
					// one lookup fails, that instance is logged and skipped, while a failing query
					// leaves the list empty.
					archiveInstance = ORMCache.getVariableInstance(archiveInstance.getId());
					readInstances.add(archiveInstance);
				} catch (final Exception ex) {
					final String msg = String.format("Error by reading instance %s", archiveInstance.toString());
					DataClient.logger.error(msg, ex);
				}
			}
		} catch (final Exception exc) {
			DataClient.logger.error("Error loading dataGroup instances", exc);
		} finally {
			em.close();
		}

		return readInstances;
	}

	public OperationResult connect() {
		// Placeholder that is replaced by the wrapper's result; any exception is turned into an
		// UnexprectedError result instead of being thrown.
		OperationResult result = new OperationResult(ResultType.UnexprectedError, "Not Initialized");
		try {
			synchronized (this.interfaceWrapper) {
				result = this.interfaceWrapper.doConnect();
			}
		} catch (final Exception exc) {
			DataClient.logger.error(String.format("Error connecting to datasource %s", this.datasourceDefinition), exc);
			final String message = String.format("Error connecting to datasource %s", this.datasourceDefinition);
			result = new OperationResult(ResultType.UnexprectedError, message);
		}

		return result;
	}

	public void disconnect() {
		try {
			synchronized (this.interfaceWrapper) {
				final DataClientState state = this.getState();
				// Nothing is disconnected when the state is New or Disconnected. getState takes
				// the same monitor again, which Java allows re-entrantly, and exceptions are only
				// logged.
				if (state != DataClientState.Disconnected && state != DataClientState.New) {
					this.interfaceWrapper.doDisconnect();
				}
			}
		} catch (final Exception exc) {
			DataClient.logger
					.error(String.format("Error disconnecting from datasource %s", this.datasourceDefinition), exc);
		}
	}

	/**
	 * Package-private; the toolbox connectors call it after a failed connect, start or error
	 * escalation.
	 */
	void switchToAlternativeProcessInterface() {
		synchronized (this.interfaceWrapper) {
			this.interfaceWrapper.switchToAlternativeProcessInterface();
		}
	}

	public DataSource getDataSource() {
		return this.datasourceDefinition;
	}

	public DataClientState getState() {
		synchronized (this.interfaceWrapper) {
			return this.interfaceWrapper.getState();
		}
	}

	public SignalId[] getSignals(final SignalId rootNode) throws ExecutionException {
		synchronized (this.interfaceWrapper) {
			return this.interfaceWrapper.getSignals(rootNode);
		}
	}

	public SignalId getFullSignalDefinition(final SignalId signalId) throws ExecutionException {
		synchronized (this.interfaceWrapper) {
			return this.interfaceWrapper.getFullSignalDefinition(signalId);
		}
	}

	public SignalDataValue getCurrentValue(final SignalId signalId) throws ExecutionException {
		synchronized (this.interfaceWrapper) {
			return this.interfaceWrapper.getCurrentValue(signalId);
		}
	}

	/**
	 * Returns the wrapper directly, so calls made on it do not take this client's lock.
	 */
	public final IProcessInterface<N> getProcessInterface() {
		return this.interfaceWrapper;
	}

	public AbstractToolboxConnector<?> createToolboxConnector(final DataGroup group) {
		// Read is checked first, so a type that is both read and write gets a DataReader; a type
		// that is neither gives null.
		if (group.getType().isRead()) {
			return new DataReader<>(this, group);
		} else if (group.getType().isWrite()) {
			return new DataWriter<>(this, group);
		} else {
			return null;
		}
	}
}
