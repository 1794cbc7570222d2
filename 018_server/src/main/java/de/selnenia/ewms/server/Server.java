package de.selnenia.ewms.server;

import de.selnenia.ewms.core.characteristic.ICharacteristic2DRole;
import de.selnenia.ewms.core.characteristic.ICharacteristic3DRole;
import de.selnenia.ewms.core.component.ComponentBase;
import de.selnenia.ewms.core.component.ServerInfo;
import de.selnenia.ewms.core.server.ServerState;
import de.selnenia.ewms.core.structure.IStructureClassRole;
import de.selnenia.ewms.core.variable.IVariableRole;
import de.selnenia.ewms.core.worker.AbstractWorker;
import de.selnenia.ewms.core.worker.BackgroundWorkerGroup;
import de.selnenia.ewms.core.worker.WorkersPool;
import de.selnenia.ewms.host.Host;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.cache.JavaVarValuesCacheFactory;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.custom.CustomAlgorithms;
import de.selnenia.ewms.server.events.CurrentValuesChangeListener;
import de.selnenia.ewms.server.events.EventActionJobs;
import de.selnenia.ewms.server.logger.LogDB;
import de.selnenia.ewms.server.model.EventActionJobDefinition;
import de.selnenia.ewms.server.model.ICustomCalculationAlgorithmFactory;
import de.selnenia.ewms.server.model.IServerComponent;
import de.selnenia.ewms.server.model.IUpdateHandler;
import de.selnenia.ewms.server.rasterizedvalues.CompoundValuesWriter;
import de.selnenia.ewms.server.rasterizedvalues.IVarValuesCacheFactory;
import de.selnenia.ewms.server.roles.Roles;
import de.selnenia.ewms.server.schedules.Jobs;
import de.selnenia.ewms.server.supplement.SupplementStorage;
import de.selnenia.ewms.server.update.U_05_0_0_UpgradeLMDB_0_8_1_to_MDBX_0_10_4_UpdateHandler;
import de.selnenia.ewms.server.valueswriter.GlobalValuesWriter;
import de.selnenia.ewms.server.valueswriter.RawValuesWriter;
import de.selnenia.ewms.server.valueswriter.RealtimeValuesWriter;
import de.selnenia.hibernate.model.IHbmConfigExtension;
import de.selnenia.hibernate.model.ServerConfiguration;
import de.selnenia.hibernate.model.SqlServerType;
import de.selnenia.hibernate.service.IHibernateConfigurationService;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.ServiceUtils;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.ui.services.restart.RestartService;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.dialect.PostgreSQL10Dialect;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * The server: starts and stops everything it runs, and hands the parts what they share (the
 * configuration, the database, the values views and writers, the workers and the components).
 * <p>
 * {@link #main(String[])} takes the workspace folder, starts the bundle activators of the server
 * parts through the host stand-in and then the server. Stopping the host stops the activators, and
 * this bundle's activator shuts the server down.
 */
public class Server {

	/** Activators of the server parts in start order; those whose class is not on the class path are skipped. */
	private static final String[] ACTIVATORS = {
			"de.selnenia.ewms.core.bundle.Activator",
			"de.selnenia.ewms.core.lang.bundle.Activator",
			"de.selnenia.ewms.server.bundle.Activator",
			"de.selnenia.ewms.server.datasource.bundle.Activator",
			"de.selnenia.ewms.server.datasource.opcda.openscada.bundle.Activator",
			"de.selnenia.ewms.server.datasource.opcua.milo.bundle.Activator",
			"de.selnenia.ewms.server.datasource.profinet.s7connector.bundle.Activator",
			"de.selnenia.ewms.server.export.bundle.Activator",
			"de.selnenia.ewms.server.http.rest.bundle.Activator" };

	/**
	 * Start order of the components by id: the client configurator fills its map before HTTP serves
	 * it, export and OPC UA need the views, and HTTP comes last because every REST resource needs
	 * all the rest. Components not named here start before HTTP.
	 */
	private static final List<String> COMPONENTS_ORDER = List.of("de.selnenia.eos.server.updaterepo",
			"com.eos.server.datasource", "com.eos.server.export", "com.eos.server.opcua");

	/**
	 * HTTP ranks after every component, listed or not; see componentRank.
	 */
	private static final String HTTP_COMPONENT_ID = "com.eos.server.http";

	/** Package of the Hibernate type definitions (027_typedefs). */
	private static final String TYPEDEFS_PACKAGE = "de.selnenia.ewms.server.hibernate.typedefs";

	/** Mapping namespace of the server's entities. */
	private static final String HBM_NAMESPACE = "default";

	/** Interval of the raw values writer: 10 s. */
	private static final long RAW_VALUES_WRITER_INTERVAL = 10_000;

	/** The group of the server's own workers (values writers and computation workers). */
	private static final String WORKER_GROUP_ID = "default";

	/**
	 * Guards workersPool, which start() replaces, and every access to it.
	 */
	private static final Object WORKERS_LOCK = new Object();

	/** Ends of runs asked for through the restart service: true to start again, false to stop. */
	private static final BlockingQueue<Boolean> END_REQUESTS = new LinkedBlockingQueue<>();

	/**
	 * Calls from any thread only queue an end request; the main thread acts on it. clearState is
	 * ignored.
	 */
	private static final RestartService RESTART_SERVICE = new RestartService() {

		@Override
		public void restart(boolean clearState) {
			END_REQUESTS.add(true);
		}

		@Override
		public void shutdown() {
			END_REQUESTS.add(false);
		}
	};

	private static Logger logger;

	/**
	 * These fields are volatile because getters read them without a lock, while start() and
	 * shutdown() write them under the class lock.
	 */
	private static volatile ServerState serverState = ServerState.New;
	private static volatile Instant startTime;
	private static volatile Instant lastStartCurrentValueTimestamp;

	private static volatile Configuration config;
	private static volatile EntityManagerFactory entityManagerFactory;
	private static IEclipseContext context;
	private static WorkersPool workersPool = new WorkersPool();
	/**
	 * Stays true across restarts in one process, so the registries are never filled twice. Only
	 * start(), which is synchronized, touches it.
	 */
	private static boolean registriesFilled = false;

	private static volatile IVarValuesCacheFactory<?> varValuesCacheFactory;
	private static volatile RawValuesViews rawValuesViews;
	private static volatile RawValuesWriter rawValuesWriter;
	private static volatile GlobalValuesWriter globalValuesWriter;
	private static volatile RealtimeValuesWriter realtimeValuesWriter;
	private static volatile CompoundValuesWriter compoundValuesWriter;

	/**
	 * A copy-on-write list lets getServerComponent iterate while start() fills it.
	 * startedComponents is touched only under the class lock.
	 */
	private static final List<IServerComponent> components = new CopyOnWriteArrayList<>();
	private static final List<IServerComponent> startedComponents = new ArrayList<>();
	private static volatile ServerInfo info;

	/**
	 * Runs the server on the workspace folder given as the first argument (the working directory
	 * if none) until the process ends or the restart service stops or restarts it.
	 */
	public static void main(String[] args) {
		// Must be set before anything reads the workspace. A relative path is made absolute
		// against the working directory.
		if (args.length > 0) {
			System.setProperty(ResourcesPlugin.INSTANCE_AREA, new File(args[0]).getAbsolutePath());
		}
		// The hook also stops the host on SIGTERM or Ctrl+C. When it runs after the explicit
		// stopHost() calls below, shutdown() returns at once, as the state is no longer Running.
		Runtime.getRuntime().addShutdownHook(new Thread(Server::stopHost, "server-shutdown"));
		try {
			launch();
		} catch (Exception e) {
			if (logger != null) {
				logger.error("Server start failed", e);
			} else {
				e.printStackTrace();
			}
			stopHost();
			// System.exit runs the shutdown hook, so stopHost() is called a second time here.
			System.exit(1);
		}
		boolean restart;
		try {
			// Blocks until the restart service is called. An interrupt counts as a stop.
			restart = END_REQUESTS.take();
		} catch (InterruptedException e) {
			restart = false;
		}
		stopHost();
		// The new process starts only after this one has shut down, so what the server holds is
		// released first.
		if (restart) {
			relaunch();
		}
		// Exit code 0 even when the relaunch failed. The exit also ends any non-daemon threads
		// left running.
		System.exit(0);
	}

	/**
	 * Starts this program again in a new process with the same command, as the restart of an
	 * application does.
	 */
	private static void relaunch() {
		ProcessHandle.Info process = ProcessHandle.current().info();
		// Both fields are optional and may be empty on some platforms. Without them nothing
		// restarts, and main() then exits with 0.
		if (process.command().isEmpty() || process.arguments().isEmpty()) {
			logger.error("Cannot restart the server: the command of this process is unknown");
			return;
		}
		List<String> command = new ArrayList<>();
		command.add(process.command().get());
		// arguments() excludes the command itself, so the command is added first.
		command.addAll(Arrays.asList(process.arguments().get()));
		try {
			// The child shares this console and is not waited for.
			new ProcessBuilder(command).inheritIO().start();
		} catch (IOException e) {
			logger.error("Cannot restart the server", e);
		}
	}

	/**
	 * Starts the host stand-in with the activators of the server parts, then the server.
	 */
	static void launch() throws Exception {
		List<BundleActivator> activators = new ArrayList<>();
		// Missing classes are skipped. A class that is present but is not a BundleActivator with a
		// public no-argument constructor throws and aborts the launch.
		for (String name : ACTIVATORS) {
			Class<?> activatorClass;
			try {
				activatorClass = Class.forName(name);
			} catch (ClassNotFoundException e) {
				continue;
			}
			activators.add((BundleActivator) activatorClass.getConstructor().newInstance());
		}
		Host.start(activators.toArray(new BundleActivator[0]));
		start();
	}

	/**
	 * Stops the host stand-in: it stops the activators, and this bundle's one shuts the server down.
	 */
	static void stopHost() {
		try {
			Host.stop();
		} catch (Exception e) {
			if (logger != null) {
				logger.error("Error stopping the bundles", e);
			} else {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts the server, once in a process (its storages are process-wide singletons); the
	 * activators must have run. If a step fails its exception is thrown, and {@link #shutdown()}
	 * stops what was started.
	 */
	static synchronized void start() throws Exception {
		// A call while starting or running is ignored. After Stopped the server may start again.
		if (serverState == ServerState.Initialization || serverState == ServerState.Running) {
			return;
		}
		// The logger comes first so that every later failure can be logged.
		logger = Activator.getLoggerFactory().createLogger(Server.class.getName());
		serverState = ServerState.Initialization;
		startTime = null;
		logger.info(String.format("Starting server in workspace %s", getWorkspaceLocation()));

		// the HTTP component creates its self-signed key pair with the "BC" provider
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		synchronized (WORKERS_LOCK) {
			// A fresh pool per start drops the workers of an earlier run.
			workersPool = new WorkersPool();
		}
		context = EclipseContextFactory.create("de.selnenia.ewms.server");
		context.set(RestartService.class, RESTART_SERVICE);

		// Must exist before initEntityManagerFactory, which reads the database host, name, login
		// and password from it.
		config = new Configuration();

		// the update handlers convert old data folders before any database opens
		for (IUpdateHandler updateHandler : List.of(new U_05_0_0_UpgradeLMDB_0_8_1_to_MDBX_0_10_4_UpdateHandler())) {
			if (updateHandler.update()) {
				logger.info(String.format("Update %s done: %s", updateHandler.getSerialNumber(), updateHandler.getDescription()));
			}
		}

		initEntityManagerFactory();
		config.initDbProperties();
		LogDB.init();

		// The entity manager is closed even if the reload throws.
		EntityManager em = entityManagerFactory.createEntityManager();
		try {
			ORMCache.reloadConfig(em);
		} finally {
			em.close();
		}
		fillRegistries();

		SupplementStorage.createInstance();
		varValuesCacheFactory = findVarValuesCacheFactory(config.getCacheRAMFactory());

		// the field is set before the views are initialized, since their computation reaches it
		rawValuesViews = new RawValuesViews(config);
		rawValuesViews.initViews();
		// Null when there is no realtime value yet. Otherwise the value is epoch milliseconds.
		Long plcNow = rawValuesViews.getRealtimeView().getPlcNow();
		lastStartCurrentValueTimestamp = plcNow != null ? Instant.ofEpochMilli(plcNow) : null;

		// all writers exist before the measurements pool is first used: its width is read from them
		rawValuesWriter = new RawValuesWriter(RAW_VALUES_WRITER_INTERVAL);
		globalValuesWriter = new GlobalValuesWriter(rawValuesViews.getGlobalView());
		realtimeValuesWriter = new RealtimeValuesWriter(rawValuesViews.getRealtimeView());
		compoundValuesWriter = new CompoundValuesWriter(globalValuesWriter, realtimeValuesWriter);
		// the raw values writer first: the other writers read the raw values to fill gaps
		startWorker(rawValuesWriter);
		startWorker(globalValuesWriter);
		startWorker(realtimeValuesWriter);
		// The views' computation workers start after all the writers.
		rawValuesViews.forAllViews(view -> startWorker(view.getComputationWorker()));

		rawValuesViews.getRealtimeView().addOnLastValuesChangesListener(new CurrentValuesChangeListener());

		Jobs.start();

		// Components start last, once writers, views and schedules run.
		startComponents();

		info = createInfo();
		// Set only once everything is up; getStartTime stays null until then.
		startTime = Instant.now();
		serverState = ServerState.Running;
		logger.info("Server is running");
	}

	/**
	 * Stops the server in the reverse order of its start; further calls do nothing.
	 */
	public static synchronized void shutdown() {
		// Also returns in New or Stopped, so a shutdown before any start, or a second one, does
		// nothing.
		if (serverState != ServerState.Initialization && serverState != ServerState.Running) {
			return;
		}
		serverState = ServerState.ShuttingDown;
		logger.info("Shutting down server");

		// Stops in reverse start order. A failing stop is logged and the rest are still stopped.
		// Only components whose start returned true are in this list.
		for (int i = startedComponents.size() - 1; i >= 0; i--) {
			IServerComponent component = startedComponents.get(i);
			try {
				component.stop();
			} catch (Exception e) {
				logger.error(String.format("Error stopping component %s", component.getInfo().getId()), e);
			}
		}
		startedComponents.clear();
		components.clear();

		try {
			Jobs.stop();
		} catch (Exception e) {
			logger.error("Error stopping the schedules", e);
		}

		// the archive writers first, then the raw values writer they read from
		for (AbstractWorker writer : new AbstractWorker[] { globalValuesWriter, realtimeValuesWriter, rawValuesWriter }) {
			// Writers are null when a start failed before creating them.
			if (writer != null) {
				writer.stopSync();
			}
		}
		if (rawValuesViews != null) {
			rawValuesViews.shutdown();
		}
		if (SupplementStorage.getInstance() != null) {
			SupplementStorage.getInstance().close();
		}
		if (context != null) {
			context.dispose();
		}
		// A factory that is already closed is left alone.
		if (entityManagerFactory != null && entityManagerFactory.isOpen()) {
			entityManagerFactory.close();
		}

		startTime = null;
		serverState = ServerState.Stopped;
		logger.info("Server stopped");
	}

	/**
	 * Builds the factory of the PostgreSQL database named in server.cfg, with the entities of every
	 * {@link IHbmConfigExtension} and the type definitions; Hibernate creates and updates the schema.
	 * A factory built before is replaced.
	 */
	public static void initEntityManagerFactory() throws Exception {
		org.hibernate.cfg.Configuration hibernateConfig = new org.hibernate.cfg.Configuration();
		hibernateConfig.setProperty(AvailableSettings.DRIVER, "org.postgresql.Driver");
		hibernateConfig.setProperty(AvailableSettings.URL,
				String.format("jdbc:postgresql://%s/%s", config.getDbHost(), config.getDbName()));
		if (config.getDbLogin() != null) {
			hibernateConfig.setProperty(AvailableSettings.USER, config.getDbLogin());
		}
		if (config.getDbPassword() != null) {
			hibernateConfig.setProperty(AvailableSettings.PASS, config.getDbPassword());
		}
		hibernateConfig.setProperty(AvailableSettings.DIALECT, PostgreSQL10Dialect.class.getName());
		// "update" creates missing tables and columns from the mappings and drops nothing.
		hibernateConfig.setProperty(AvailableSettings.HBM2DDL_AUTO, "update");
		hibernateConfig.setProperty(AvailableSettings.USE_NEW_ID_GENERATOR_MAPPINGS,
				Boolean.toString(config.isHibernateNewIdGenerator()));
		hibernateConfig.addPackage(TYPEDEFS_PACKAGE);
		for (IHbmConfigExtension extension : ServiceUtils.getServiceList(IHbmConfigExtension.class)) {
			for (Class<?> mapping : extension.getMappings(HBM_NAMESPACE)) {
				hibernateConfig.addAnnotatedClass(mapping);
			}
		}
		// Hibernate's SessionFactory is also a JPA EntityManagerFactory.
		entityManagerFactory = hibernateConfig.buildSessionFactory();

		IHibernateConfigurationService.INSTANCE.setServerConfiguration(SqlServerType.POSTGRES,
				new ServerConfiguration(config.getDbHost(), config.getDbName()));
		// Without a context, the factory is only held in the field.
		if (context != null) {
			context.set(EntityManagerFactory.class, entityManagerFactory);
		}
	}

	/**
	 * Registers the roles, event action jobs and custom algorithms the services offer, once.
	 */
	private static void fillRegistries() throws Exception {
		// Runs once per process; later starts keep the first registrations.
		if (registriesFilled) {
			return;
		}
		for (IStructureClassRole classRole : ServiceUtils.getServiceList(IStructureClassRole.class)) {
			Roles.addClassRole(classRole);
		}
		for (IVariableRole variableRole : ServiceUtils.getServiceList(IVariableRole.class)) {
			Roles.addVariableRole(variableRole);
		}
		for (ICharacteristic2DRole characteristic2DRole : ServiceUtils.getServiceList(ICharacteristic2DRole.class)) {
			Roles.addCharacteristic2DRole(characteristic2DRole);
		}
		for (ICharacteristic3DRole characteristic3DRole : ServiceUtils.getServiceList(ICharacteristic3DRole.class)) {
			Roles.addCharacteristic3DRole(characteristic3DRole);
		}
		for (EventActionJobDefinition job : ServiceUtils.getServiceList(EventActionJobDefinition.class)) {
			EventActionJobs.addJob(job);
		}
		for (ICustomCalculationAlgorithmFactory algorithmFactory : ServiceUtils.getServiceList(ICustomCalculationAlgorithmFactory.class)) {
			CustomAlgorithms.addAlgorithm(algorithmFactory);
		}
		registriesFilled = true;
	}

	/**
	 * The values cache factory with the given id, among the services and the Java factory.
	 */
	private static IVarValuesCacheFactory<?> findVarValuesCacheFactory(String id) {
		IVarValuesCacheFactory<?> javaFactory = new JavaVarValuesCacheFactory();
		// the services are created only for another id: the native factory fails without its library
		if (javaFactory.getId().equals(id)) {
			return javaFactory;
		}
		for (IVarValuesCacheFactory<?> factory : ServiceUtils.getServiceList(IVarValuesCacheFactory.class)) {
			if (factory.getId().equals(id)) {
				return factory;
			}
		}
		// An unknown id makes start() fail.
		throw new IllegalStateException(String.format("No values cache factory with id '%s' (cache.ram.factory)", id));
	}

	private static void startWorker(AbstractWorker worker) {
		addWorker(WORKER_GROUP_ID, worker);
		// The worker is added to the pool before it starts, so it is listed while running.
		worker.startSync();
	}

	/**
	 * Injects every server component into the server's context, then starts them in order. A
	 * component that does not start (start() false) is disabled or needs no stop.
	 */
	private static void startComponents() {
		List<IServerComponent> serviceComponents = new ArrayList<>(ServiceUtils.getServiceList(IServerComponent.class));
		// List.sort is stable: components of equal rank keep the service order.
		serviceComponents.sort(Comparator.comparingInt(component -> componentRank(component.getInfo().getId())));
		for (IServerComponent component : serviceComponents) {
			// All components are injected and listed before any starts, so a component's start()
			// can find others through getServerComponent.
			ContextInjectionFactory.inject(component, context);
			components.add(component);
		}
		for (IServerComponent component : components) {
			String id = component.getInfo().getId();
			try {
				// An exception here is logged and startup goes on. That component is not started
				// and gets no stop.
				if (component.start()) {
					startedComponents.add(component);
					logger.info(String.format("Component %s started", id));
				} else {
					logger.info(String.format("Component %s not started", id));
				}
			} catch (Exception e) {
				logger.error(String.format("Error starting component %s", id), e);
			}
		}
	}

	private static int componentRank(String id) {
		if (HTTP_COMPONENT_ID.equals(id)) {
			// Ranks: listed ids 0 to 3, unlisted 4, HTTP 5.
			return COMPONENTS_ORDER.size() + 1;
		}
		int index = COMPONENTS_ORDER.indexOf(id);
		return index >= 0 ? index : COMPONENTS_ORDER.size();
	}

	/**
	 * Product name, id and version from this bundle's manifest, with the components the services
	 * offer.
	 */
	private static ServerInfo createInfo() {
		Bundle bundle = FrameworkUtil.getBundle(Server.class);
		// Outside OSGi there is no bundle, so the class name, package name and empty version are
		// used instead.
		String productName = bundle != null ? bundle.getHeaders().get(Constants.BUNDLE_NAME) : Server.class.getName();
		String productId = bundle != null ? bundle.getSymbolicName() : Server.class.getPackageName();
		Version productVersion = bundle != null ? bundle.getVersion() : Version.emptyVersion;
		return new ServerInfo(productName, productId, productVersion, System.getProperty("java.version"),
				config.getGlobalViewRaster(), config.getRealtimeViewRaster(),
				ServiceUtils.getServiceList(ComponentBase.class).toArray(new ComponentBase[0]));
	}

	public static Configuration getConfig() {
		return config;
	}

	public static EntityManagerFactory getEntityManagerFactory() {
		return entityManagerFactory;
	}

	public static IPath getWorkspaceLocation() {
		return ResourcesPlugin.getWorkspace().getRoot().getLocation();
	}

	public static RawValuesViews getRawValuesViews() {
		return rawValuesViews;
	}

	public static RawValuesWriter getRawValuesWriter() {
		return rawValuesWriter;
	}

	public static GlobalValuesWriter getGlobalValuesWriter() {
		return globalValuesWriter;
	}

	public static RealtimeValuesWriter getRealtimeValuesWriter() {
		return realtimeValuesWriter;
	}

	public static CompoundValuesWriter getCompoundValuesWriter() {
		return compoundValuesWriter;
	}

	public static IVarValuesCacheFactory<?> getVarValuesCacheFactory() {
		return varValuesCacheFactory;
	}

	public static ServerState getServerState() {
		return serverState;
	}

	public static ServerInfo getInfo() {
		return info;
	}

	/**
	 * The instant the server was running; null until then.
	 */
	public static Instant getStartTime() {
		return startTime;
	}

	/**
	 * The end of the newest realtime value archived when the server started; null if there was none.
	 */
	public static Instant getLastStartCurrentValueTimestamp() {
		return lastStartCurrentValueTimestamp;
	}

	public static RestartService getRestartService() {
		// Before the first start there is no context, so the static service is returned.
		return context != null ? context.get(RestartService.class) : RESTART_SERVICE;
	}

	/**
	 * The component with the given id; null if there is none.
	 */
	public static IServerComponent getServerComponent(String id) {
		return components.stream().filter(c -> c.getInfo().getId().equals(id)).findFirst().orElse(null);
	}

	public static void createWorkerGroup(String id, String name) {
		synchronized (WORKERS_LOCK) {
			workersPool.createGroup(id, name);
		}
	}

	public static Collection<BackgroundWorkerGroup> getWorkerGroups() {
		synchronized (WORKERS_LOCK) {
			// Returns a copy, so callers iterate without holding the lock.
			return new ArrayList<>(workersPool.getGroups());
		}
	}

	public static Collection<AbstractWorker> getWorkers(String groupId) {
		synchronized (WORKERS_LOCK) {
			// LinkedHashSet keeps the pool's order and drops duplicates.
			return new LinkedHashSet<>(workersPool.getGroupWorkers(groupId));
		}
	}

	public static AbstractWorker getWorker(String id) {
		synchronized (WORKERS_LOCK) {
			return workersPool.getWorker(id);
		}
	}

	public static void addWorker(String groupId, AbstractWorker worker) {
		synchronized (WORKERS_LOCK) {
			workersPool.addWorker(groupId, worker);
		}
	}

	public static void removeWorker(String groupId, AbstractWorker worker) {
		synchronized (WORKERS_LOCK) {
			workersPool.removeWorker(groupId, worker);
		}
	}
}
