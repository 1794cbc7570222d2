/*
 * Builds one DataClient for each stored DataSource and, on a background thread, one toolbox
 * connector for each of its data groups, registered in the read or write worker group. Each client
 * gets a process interface wrapper from the factory whose descriptor id matches the source's
 * toolbox id, with its alternative sources as ordered fallbacks. init() loads the factories and
 * creates both worker groups, so it has to run before start(). A post-commit handler stops, clears
 * and rebuilds everything when a DataSource, DataSourceAlt or DataGroup is committed. All state is
 * held in static maps, which the static lookups expose to other classes such as the scheduled
 * jobs.
 */
package de.selnenia.ewms.server.datasource.component;

import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataGroupType;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.DataSourceAlt;
import de.selnenia.ewms.core.datasource.ToolboxDescriptor;
import de.selnenia.ewms.core.worker.AbstractWorker;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.datasource.AbstractToolboxConnector;
import de.selnenia.ewms.server.datasource.DataClient;
import de.selnenia.ewms.server.datasource.IProcessInterface;
import de.selnenia.ewms.server.datasource.IProcessInterfaceFactory;
import de.selnenia.ewms.server.datasource.ProcessInterfaceWrapper;
import de.selnenia.ewms.server.model.IServerComponent;
import de.selnenia.ewms.server.model.ServerComponentInfo;
import de.selnenia.ewms.server.transactions.Modification;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.eclipse.fx.core.ServiceUtils;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.osgi.service.component.annotations.Component;

@Component
public class DataSourceServer implements IServerComponent {

	/**
	 * Group ids used in three places: init() creates these groups, start() adds connectors to
	 * them, and the commit handler removes connectors from them.
	 */
	public static final String WORKER_READ_GROUP_ID = "data-readers";
	public static final String WORKER_WRITE_GROUP_ID = "data-writers";

	/**
	 * Keyed by DataSource id. start() fills it and the commit handler clears it.
	 */
	private static final Map<Integer, DataClient<?>> clients = new HashMap<>();
	/**
	 * Filled on a separate thread started by start(), so readers can see it partly filled right
	 * after start() returns; a concurrent map, so they can iterate it meanwhile.
	 */
	private static final Map<DataGroup, AbstractToolboxConnector<?>> dataGroupBackgroundWorkers = new ConcurrentHashMap<>();
	/**
	 * Keyed by descriptor id, so a later provider with the same id replaces an earlier one.
	 */
	private static final Map<String, IProcessInterfaceFactory<?>> factories = new HashMap<>();
	/** The thread last started by start() to create the connectors. */
	private static volatile Thread connectorThread;
	@Log
	@Inject
	private Logger logger;

	@Inject
	private EntityManagerFactory entityManagerFactory;

	public DataSourceServer() {
		// The handler is registered for Object.class, so it receives every modification and
		// filters by type itself.
		TransactionChangeset.addPostCommitEventHandler(Object.class, (changes, properties) -> {
			L1: for (Modification<?> change : changes) {
				Object o = change.getObject();

				if (!(o instanceof DataSource || o instanceof DataSourceAlt || o instanceof DataGroup)) {
					continue L1;
				}

				// Workers and clients are stopped before the maps are cleared, because after
				// clearing nothing refers to them any more. The previous connector thread is
				// awaited first so it does not add connectors after the maps are cleared.
				awaitConnectorThread();
				stop();

				clients.clear();
				// The group is chosen by comparing with DataGroupType.Read, so any other type is
				// removed from the writer group.
				for (Map.Entry<DataGroup, AbstractToolboxConnector<?>> entry : dataGroupBackgroundWorkers.entrySet()) {
					DataGroup dataGroup = entry.getKey();
					AbstractToolboxConnector<?> worker = entry.getValue();
					Server.removeWorker(
							dataGroup.getType() == DataGroupType.Read ? WORKER_READ_GROUP_ID : WORKER_WRITE_GROUP_ID,
							worker);
					worker.terminate();
				}
				dataGroupBackgroundWorkers.clear();

				// start() reloads every DataSource from the database, so the rebuilt clients
				// reflect the committed changes.
				start();

				// One rebuild reloads everything, so the loop stops after the first matching
				// change in a commit.
				break L1;
			}
		});
	}

	public ServerComponentInfo getInfo() {
		return new ServerComponentInfo("com.eos.server.datasource", "1.0.0");
	}

	@Override
	public boolean start() {
		// create clients
		final EntityManager em = entityManagerFactory.createEntityManager();
		try {
			// Errors are caught per source, so one bad source is logged and skipped while the rest
			// still get clients. The outer catch covers a failing query.
			for (DataSource ds : em.createQuery("SELECT o FROM DataSource o", DataSource.class).getResultList()) {
				try {
					// make sure the groups are loaded before
					// separating the scope of the entity manager
					ds.getGroups().size();

					IProcessInterfaceFactory<?> providerFactory = factories.get(ds.getToolboxId());
					if (providerFactory == null) {
						// For example, a source whose toolbox id has no loaded factory is logged
						// and gets no client, and so no connectors.
						throw new Exception(String.format("Provider with id %s not found", ds.getToolboxId()));
					}
					clients.put(ds.getId(), new DataClient<>(ds, entityManagerFactory,
							createProcessInterfaceWrapper(providerFactory, ds)));
				} catch (Exception exc) {
					logger.error("Cannot create data client", exc);
				}
			}
		} catch (Exception exc) {
			logger.error("Error reading datasources", exc);
		} finally {
			em.close();
		}

		// The thread reads clients only after the loop above has filled it. Each connector
		// autostarts only if its group's data source is set to autoconnect.
		connectorThread = new Thread(() -> {
			for (DataClient<?> dataClient : clients.values()) {
				for (DataGroup group : dataClient.getDataSource().getGroups()) {
					AbstractToolboxConnector<?> connector = dataClient.createToolboxConnector(group);
					connector.setAutostart(group.getDataSource().isAutoconnect());
					dataGroupBackgroundWorkers.put(group, connector);
					// A group whose type is neither read nor write still gets a connector in the
					// map but joins no worker group.
					if (group.getType().isRead())
						Server.addWorker(WORKER_READ_GROUP_ID, connector);
					else if (group.getType().isWrite())
						Server.addWorker(WORKER_WRITE_GROUP_ID, connector);
				}
			}
		});
		connectorThread.start();

		return true;
	}

	/**
	 * Keeps joining until the thread ends, even if this thread is interrupted. The interrupt flag
	 * is restored afterwards, so the wait is never cut short and the interrupt is not lost.
	 */
	private static void awaitConnectorThread() {
		Thread thread = connectorThread;
		boolean interrupted = false;
		while (thread != null && thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	private static <N> ProcessInterfaceWrapper<N> createProcessInterfaceWrapper(IProcessInterfaceFactory<N> factory,
			DataSource dataSource) {
		// The master interface comes from the data source itself; the slave interfaces come from
		// its alternatives, in sorted order.
		IProcessInterface<N> masterInterface = factory.createProcessInterface(dataSource);
		// create slave process interfaces
		List<DataSourceAlt> alternaticeDataSources = new ArrayList<>(dataSource.getAlternativeDataSources());
		// For example, alternatives with priorities 2, 1 and 1 give the two priority-1 entries
		// first, ordered by toString(), then the priority-2 entry.
		Collections.sort(alternaticeDataSources, new Comparator<DataSourceAlt>() {
			@Override
			public int compare(DataSourceAlt o1, DataSourceAlt o2) {
				// sort for priority (ascending)
				int result = Integer.compare(o1.getPriority(), o2.getPriority());
				// fallback: sort for alphabet
				return result == 0 ? o1.toString().compareTo(o2.toString()) : result;
			}
		});
		List<IProcessInterface<N>> slaveInterfaces = new ArrayList<>(alternaticeDataSources.size());
		for (DataSourceAlt altSource : alternaticeDataSources) {
			slaveInterfaces.add(factory.createProcessInterface(altSource));
		}
		return new ProcessInterfaceWrapper<N>(masterInterface, slaveInterfaces);
	}

	@Override
	public void stop() {
		// stopAsync() does not wait, so a connector may still be stopping when the clients are
		// disconnected below.
		for (AbstractWorker worker : dataGroupBackgroundWorkers.values()) {
			worker.setAutostart(false);
			worker.stopAsync();
		}
		for (DataClient<?> dataClient : clients.values()) {
			dataClient.disconnect();
		}
	}

	@PostConstruct
	public void init() {
		loadProcessInterfaceProviders();
		// start() adds connectors to these groups, so they must exist first.
		Server.createWorkerGroup(WORKER_READ_GROUP_ID, "Data Readers");
		Server.createWorkerGroup(WORKER_WRITE_GROUP_ID, "Data Writers");
	}

	private void loadProcessInterfaceProviders() {
		for (IProcessInterfaceFactory<?> provider : ServiceUtils.getServiceList(IProcessInterfaceFactory.class)) {
			factories.put(provider.getDescriptor().getId(), provider);
		}
	}

	public static ToolboxDescriptor getToolboxDescriptor(String id) {
		IProcessInterfaceFactory<?> factory = factories.get(id);
		// Returns null for an id with no loaded factory.
		if (factory == null)
			return null;
		return factory.getDescriptor();
	}

	public static ToolboxDescriptor[] getAllToolboxDescriptors() {
		// The array is a snapshot; factories loaded later are not in it.
		return factories.values().stream().map(f -> f.getDescriptor()).toArray(size -> new ToolboxDescriptor[size]);
	}

	public static DataClient<?> getDataClient(int dataSourceId) {
		// Returns null when there is no client for that id, for example when the source's factory
		// was missing.
		return clients.get(dataSourceId);
	}

	public static AbstractToolboxConnector<?> getBackgroundWorker(int dataGroupId) {
		// The lookup finds a connector only when a DataGroup built from the id alone equals the
		// stored key.
		return dataGroupBackgroundWorkers.get(new DataGroup(dataGroupId));
	}

	public static Collection<AbstractToolboxConnector<?>> getToolboxConnectors() {
		// This is the live map view, not a copy; it changes when the data sources are rebuilt, and
		// iterating it while it changes is safe.
		return dataGroupBackgroundWorkers.values();
	}

}
