/*
 * Plain stand-in of the e(fx)clipse JavaFX workbench (its E4Application and renderers), which no
 * package registry serves: it starts the client on one class path, with e4 DI, e4's model, part,
 * model and selection services, and JavaFX.
 */
package de.selnenia.ewms.workbench;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.core.services.nls.ILocaleChangeService;
import org.eclipse.e4.ui.internal.LocaleChangeServiceContextFunction;
import org.eclipse.e4.ui.internal.workbench.ActivePartLookupFunction;
import org.eclipse.e4.ui.internal.workbench.ContributionsAnalyzer;
import org.eclipse.e4.ui.internal.workbench.E4XMIResourceFactory;
import org.eclipse.e4.ui.internal.workbench.ModelServiceImpl;
import org.eclipse.e4.ui.internal.workbench.PartServiceCreationFunction;
import org.eclipse.e4.ui.internal.workbench.SelectionServiceImpl;
import org.eclipse.e4.ui.internal.workbench.UIEventPublisher;
import org.eclipse.e4.ui.model.application.MAddon;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.impl.ApplicationPackageImpl;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.fx.core.ExceptionHandler;
import org.eclipse.fx.core.ServiceUtils;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerFactory;
import org.eclipse.fx.ui.services.restart.LifecycleRV;
import org.eclipse.fx.ui.services.sync.JavaFXUISynchronize;
import org.eclipse.fx.ui.services.sync.UISynchronize;
import org.eclipse.fx.ui.workbench.renderers.base.services.MaximizationService;
import org.eclipse.fx.ui.workbench.renderers.base.services.ModelMaximizationService;
import org.osgi.framework.BundleActivator;

import de.selnenia.ewms.host.Host;

/**
 * The client's workbench.
 * <p>
 * Once per program ({@link #startHost()}): the instance preferences are kept in the workspace, the
 * client bundles' activators start through the {@link Host}, the extended object suppliers of
 * {@code @EventTopic} and of the {@code ExtendedObjectSupplier} services are registered, and
 * exceptions nobody caught on the JavaFX thread go to the {@link ExceptionHandler} services.
 * <p>
 * Each {@link #start(boolean)}: the application context gets its services, the life cycle class's
 * {@code @PostContextCreate} runs (before any model exists), the model is loaded (the one saved on
 * the last exit, or {@value #APPLICATION_XMI} from the class path when the persisted state is to be
 * cleared or there is none), the addons are made, the windows are rendered and
 * {@link UIEvents.UILifeCycle#APP_STARTUP_COMPLETE} is sent. {@link #close()} calls the parts'
 * {@code @PersistState}, takes the windows down, drops the parts tagged
 * {@link IPresentationEngine#NO_RESTORE} and saves the model.
 */
public final class Workbench implements IWorkbench {

	/** the activators of the client bundles, in start order (those not on the class path are left out) */
	private static final String[] ACTIVATORS = { "de.selnenia.ewms.core.bundle.Activator", //$NON-NLS-1$
			"de.selnenia.ewms.core.client.bundle.Activator", "de.selnenia.ewms.core.lang.bundle.Activator", //$NON-NLS-1$ //$NON-NLS-2$
			"de.selnenia.ewms.gui.bundle.Activator", "de.selnenia.ewms.gui.login.bundle.Activator", //$NON-NLS-1$ //$NON-NLS-2$
			"de.selnenia.ewms.gui.preferences.bundle.Activator" }; //$NON-NLS-1$

	/** the product's life cycle class */
	private static final String LIFE_CYCLE = "de.selnenia.ewms.gui.lifecycle.Manager"; //$NON-NLS-1$

	/** the application model on the class path */
	static final String APPLICATION_XMI = "Application.e4xmi"; //$NON-NLS-1$

	/** the qualifier each ExtendedObjectSupplier service supplies (the property of its component) */
	private static final Map<String, String> SUPPLIER_QUALIFIERS = Map.of(
			"org.eclipse.fx.core.di.context.ContextValueSupplier", "org.eclipse.fx.core.di.ContextValue", //$NON-NLS-1$ //$NON-NLS-2$
			"de.selnenia.ewms.gui.components.PersistedIdObjectSupplier", "de.selnenia.ewms.gui.di.PersistedIdObject"); //$NON-NLS-1$ //$NON-NLS-2$

	private static Logger logger;

	private IEclipseContext appContext;

	private WorkbenchEventBroker broker;

	private WorkbenchRenderer renderer;

	private Resource resource;

	private MApplication application;

	/**
	 * Starts the client: the workspace folder is the first argument, else the system property
	 * {@code osgi.instance.area}, else {@code ~/.ewms-client}.
	 */
	public static void main(String[] args) {
		if (args.length > 0) {
			System.setProperty(ResourcesPlugin.INSTANCE_AREA, args[0]);
		} else if (System.getProperty(ResourcesPlugin.INSTANCE_AREA) == null) {
			System.setProperty(ResourcesPlugin.INSTANCE_AREA, new File(System.getProperty("user.home"), ".ewms-client").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Application.launch(FxApplication.class, args);
		try {
			Host.stop();
		} catch (Exception e) {
			logger.error("Stopping the bundles failed", e); //$NON-NLS-1$
		}
		System.exit(0);
	}

	/** The JavaFX application the client runs in. */
	public static final class FxApplication extends Application {

		@Override
		public void start(Stage primaryStage) throws Exception {
			startHost();
			new Workbench().start(false);
		}
	}

	/** Prepares the program once: preferences, bundles, suppliers, exception handling. */
	public static synchronized void startHost() throws Exception {
		if (logger != null) {
			return;
		}
		LoggerFactory loggerFactory = Host.getContext().getService(Host.getContext().getServiceReference(LoggerFactory.class));
		logger = loggerFactory.createLogger(Workbench.class.getName());
		Platform.setImplicitExit(false);
		// the runtime's instance location keeps the instance preferences
		Field baseLocation = Class.forName("org.eclipse.core.internal.preferences.InstancePreferences") //$NON-NLS-1$
				.getDeclaredField("baseLocation"); //$NON-NLS-1$
		baseLocation.setAccessible(true);
		baseLocation.set(null, ResourcesPlugin.getWorkspace().getRoot().getLocation()
				.append(".metadata/.plugins/org.eclipse.core.runtime")); //$NON-NLS-1$
		for (String activator : ACTIVATORS) {
			Class<?> type;
			try {
				type = Class.forName(activator);
			} catch (ClassNotFoundException e) {
				continue;
			}
			Host.start((BundleActivator) type.getConstructor().newInstance());
		}
		Host.registerExtendedObjectSupplier(EventTopic.class, new EventTopicSupplier());
		for (ExtendedObjectSupplier supplier : ServiceUtils.getServiceList(ExtendedObjectSupplier.class)) {
			String qualifier = SUPPLIER_QUALIFIERS.get(supplier.getClass().getName());
			if (qualifier != null) {
				Host.registerExtendedObjectSupplier(Class.forName(qualifier).asSubclass(Annotation.class), supplier);
			}
		}
		Thread.currentThread().setUncaughtExceptionHandler((thread, throwable) -> {
			List<ExceptionHandler> handlers = ServiceUtils.getServiceList(ExceptionHandler.class);
			if (handlers.isEmpty()) {
				logger.error("Uncaught exception", throwable); //$NON-NLS-1$
			}
			handlers.forEach(h -> h.handleException(() -> throwable));
		});
	}

	/**
	 * Runs the life cycle, loads the model and shows it; on the JavaFX thread, after
	 * {@link #startHost()}.
	 *
	 * @param clearState whether to start from the initial model
	 */
	public void start(boolean clearState) throws Exception {
		this.appContext = EclipseContextFactory.create("application"); //$NON-NLS-1$
		JavaFXUISynchronize sync = new JavaFXUISynchronize();
		this.appContext.set(ThreadSynchronize.class, sync);
		this.appContext.set(UISynchronize.class, sync);
		LoggerFactory loggerFactory = Host.getContext().getService(Host.getContext().getServiceReference(LoggerFactory.class));
		this.appContext.set(LoggerFactory.class, loggerFactory);
		this.appContext.set(org.eclipse.e4.core.services.log.Logger.class, new WorkbenchLogger(logger));
		this.appContext.set(IExtensionRegistry.class,
				Host.getContext().getService(Host.getContext().getServiceReference(IExtensionRegistry.class)));
		this.broker = new WorkbenchEventBroker(sync, logger);
		this.appContext.set(IEventBroker.class, this.broker);
		// no p2 profile: the client runs from its class path, not from a provisioned installation
		IProfileRegistry profileRegistry = answering(IProfileRegistry.class, null);
		this.appContext.set(IProvisioningAgent.class, answering(IProvisioningAgent.class, profileRegistry));
		this.appContext.set(IWorkbench.class, this);
		this.appContext.set(MaximizationService.class, new ModelMaximizationService());
		this.renderer = new WorkbenchRenderer(this, logger);
		this.appContext.set(IPresentationEngine.class, this.renderer);
		this.appContext.set(EModelService.class, ContextInjectionFactory.make(ModelServiceImpl.class, this.appContext));
		this.appContext.set(EPartService.class.getName(), new PartServiceCreationFunction());
		this.appContext.set(ESelectionService.class.getName(), function(c -> ContextInjectionFactory.make(SelectionServiceImpl.class, c)));
		this.appContext.set(EMenuService.class.getName(), function(WorkbenchMenus::menuService));
		this.appContext.set(ILocaleChangeService.class.getName(), new LocaleChangeServiceContextFunction());
		this.appContext.set(IServiceConstants.ACTIVE_PART, new ActivePartLookupFunction());

		// The life cycle class is fixed here, whereas e4 reads it from the product's lifeCycleURI
		// property.
		Object lifeCycle = ContextInjectionFactory.make(Class.forName(LIFE_CYCLE), this.appContext);
		// Only @PostContextCreate runs in this stub. e4 also calls the life cycle's
		// @ProcessAdditions, @ProcessRemovals and @PreSave methods.
		Object result = ContextInjectionFactory.invoke(lifeCycle, PostContextCreate.class, this.appContext, null);
		if (result == LifecycleRV.SHUTDOWN) {
			dispose();
			Platform.exit();
			return;
		}
		if (result == LifecycleRV.RESTART_CLEAR_STATE) {
			dispose();
			start(true);
			return;
		}

		// No model fragments or processors are merged into the loaded model here, unlike e4, which
		// applies them after loading.
		this.application = loadModel(clearState || Boolean.TRUE.equals(this.appContext.get(IWorkbench.CLEAR_PERSISTED_STATE)));
		this.application.setContext(this.appContext);
		ContributionsAnalyzer.populateModelInterfaces(this.application, this.appContext,
				this.application.getClass().getInterfaces());
		this.appContext.set(MApplication.class, this.application);
		((Notifier) this.application).eAdapters().add(new UIEventPublisher(this.appContext));
		for (MAddon addon : this.application.getAddons()) {
			try {
				addon.setObject(ContextInjectionFactory.make(contributionClass(addon.getContributionURI()), this.appContext));
			} catch (RuntimeException | LinkageError e) {
				logger.error("Cannot create the addon " + addon.getContributionURI(), e); //$NON-NLS-1$
			}
		}
		this.renderer.run(this.application, this.appContext);
		UIEvents.publishEvent(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, this.application);
	}

	@Override
	public MApplication getApplication() {
		return this.application;
	}

	@Override
	public String getId() {
		return this.application.getElementId();
	}

	/** Saves the state and the model and ends the program. */
	@Override
	public boolean close() {
		shutdown();
		Platform.exit();
		return true;
	}

	/** Saves the state and the model and starts the client again. */
	@Override
	public boolean restart() {
		shutdown();
		Platform.runLater(() -> {
			try {
				start(false);
			} catch (Exception e) {
				logger.error("Restart failed", e); //$NON-NLS-1$
				Platform.exit();
			}
		});
		return true;
	}

	/** Saves the parts' state and the model, takes the windows down and disposes the application context. */
	public void shutdown() {
		if (this.application == null) {
			return;
		}
		for (MWindow window : this.application.getChildren()) {
			this.renderer.persistState(window);
		}
		for (MWindow window : this.application.getChildren()) {
			this.renderer.removeGui(window);
		}
		for (MPart part : modelService().findElements(this.application, null, MPart.class,
				List.of(IPresentationEngine.NO_RESTORE))) {
			if (part.getParent() != null) {
				part.getParent().getChildren().remove(part);
			}
		}
		try {
			new File(this.resource.getURI().toFileString()).getParentFile().mkdirs();
			this.resource.save(null);
		} catch (IOException e) {
			logger.error("Cannot save the model", e); //$NON-NLS-1$
		}
		dispose();
	}

	EModelService modelService() {
		return this.appContext.get(EModelService.class);
	}

	private void dispose() {
		this.application = null;
		this.appContext.dispose();
		this.broker.dispose();
	}

	private MApplication loadModel(boolean clearState) {
		ApplicationPackageImpl.init();
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(Resource.Factory.Registry.DEFAULT_EXTENSION,
				new E4XMIResourceFactory());
		IPath saved = ResourcesPlugin.getWorkspace().getRoot().getLocation()
				.append(".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi"); //$NON-NLS-1$
		URI savedURI = URI.createFileURI(saved.toOSString());
		if (!clearState && saved.toFile().isFile()) {
			try {
				this.resource = resourceSet.getResource(savedURI, true);
				return (MApplication) this.resource.getContents().get(0);
			} catch (RuntimeException e) {
				logger.error("The saved model cannot be read, the initial one is used", e); //$NON-NLS-1$
				resourceSet.getResources().clear();
			}
		}
		URL initial = Workbench.class.getClassLoader().getResource(APPLICATION_XMI);
		this.resource = resourceSet.getResource(URI.createURI(initial.toString()), true);
		this.resource.setURI(savedURI);
		return (MApplication) this.resource.getContents().get(0);
	}

	/** The class of a contribution URI {@code bundleclass://<bundle>/<class name>}. */
	static Class<?> contributionClass(String contributionURI) {
		String className = contributionURI.substring(contributionURI.lastIndexOf('/') + 1);
		try {
			return Class.forName(className, true, Workbench.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No class for the contribution " + contributionURI, e); //$NON-NLS-1$
		}
	}

	private static ContextFunction function(java.util.function.Function<IEclipseContext, Object> compute) {
		return new ContextFunction() {
			@Override
			public Object compute(IEclipseContext context, String contextKey) {
				return compute.apply(context);
			}
		};
	}

	/** An object of the interface whose {@code getService} methods answer {@code service}, all others nothing. */
	private static <T> T answering(Class<T> type, Object service) {
		return type.cast(Proxy.newProxyInstance(Workbench.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getService": //$NON-NLS-1$
				return service;
			case "equals": //$NON-NLS-1$
				return proxy == args[0];
			case "hashCode": //$NON-NLS-1$
				return System.identityHashCode(proxy);
			case "toString": //$NON-NLS-1$
				return type.getSimpleName();
			default:
				return null;
			}
		}));
	}
}
