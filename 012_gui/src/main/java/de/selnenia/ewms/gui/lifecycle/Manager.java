/*
 * Runs application startup as an e4 lifecycle handler. When the workbench context is created, it
 * records product, Java and component details, may install a p2 update from the repository named
 * by the updatehandler.repo property, and then runs the registered startup hooks in priority order
 * while a splash screen shows progress. Each background step runs as a Job and reports back
 * through ThreadSynchronize. The calling thread waits on a BlockCondition until the job releases
 * it with CONTINUE, RESTART_CLEAR_STATE or SHUTDOWN. After the hooks finish, it compares the
 * stored client footprint and connection settings with the current ones and sets the
 * clearPersistedState context flag when they differ.
 */
package de.selnenia.ewms.gui.lifecycle;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.client.ConnectionDefinition;
import de.selnenia.ewms.core.component.ClientComponentBase;
import de.selnenia.ewms.core.component.ClientInfo;
import de.selnenia.ewms.core.component.ServerInfo;
import de.selnenia.ewms.core.component.VersionUtils;
import de.selnenia.ewms.gui.Messages;
import de.selnenia.ewms.gui.model.ClientFootprint;
import de.selnenia.ewms.gui.model.ILifeCycleHook;
import de.selnenia.ewms.gui.model.ILifeCycleHook.HookResult;
import de.selnenia.ui.fx.dialog.utils.AlertDialogUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.fx.core.ServiceUtils;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.ThreadSynchronize.BlockCondition;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.ui.services.restart.LifecycleRV;
import org.osgi.framework.Version;

public class Manager {

	/** id of the eclipse plugin extension point to provide lifecycle hooks */
	public static final String LIFECYCLE_EXTENSION_POINT_ID = "de.selnenia.ewms.gui.lifecycle"; //$NON-NLS-1$

	// static initialization
	static {
		// Writes "true" only when the property has no value yet, so a value given on the command
		// line is kept.
		System.setProperty("efxclipse.eclipse.compat.sash", System.getProperty("efxclipse.eclipse.compat.sash", "true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// jidefx 0.9.1 has no ValidationIcons.setInstance: its decorations show its own overlay icons,
		// the ones the maker's ValidationIcons keeps
	}

	/**
	 * Read once when the class loads. A null or blank value makes postContextCreate skip the
	 * update step entirely.
	 */
	private static final String REPOSITORY_LOC = System.getProperty("updatehandler.repo"); //$NON-NLS-1$
	/**
	 * Boolean.getBoolean is true only when the system property's text equals "true", ignoring
	 * case. A missing or other value leaves debug mode off.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("com.eos.gui.debug"); //$NON-NLS-1$
	/**
	 * Preference node holding the footprint of the previous run. loadLastClientFootprint reads it
	 * and storeClientInfo overwrites it on each start.
	 */
	private static final IEclipsePreferences PREFERENCES = InstanceScope.INSTANCE.getNode("eos.core.client"); //$NON-NLS-1$

	/**
	 * Reassigned by every constructor call, so getInstance returns the most recently built
	 * Manager, or null before the first one.
	 */
	private static Manager INSTANCE;

	private SplashScreen splashScreen;

	/** dummy pane used to initialize controls-fx on the splash screen */
	private Pane controlsFxPane = null;

	/**
	 * Filled in by checkForUpdates only when exactly one update is offered. Otherwise it stays
	 * null and is formatted into the confirm and success messages as is.
	 */
	private String updateName = null;

	/** block condition to wait until we can use fx from the main thread */
	private final BlockCondition<LifecycleRV> fxBlock = new BlockCondition<>();

	@Inject
	private ThreadSynchronize sync;

	@Inject
	private IEclipseContext context;

	@Inject
	private IProvisioningAgent agent;

	/**
	 * May stay null when no "_SELF_" profile exists. getSelfProductUI then returns null and the
	 * product falls back to its default values.
	 */
	private IProfile selfProfile;
	private ClientInfo clientInfo;

	@Log
	@Inject
	private Logger logger;

	public Manager() {
		INSTANCE = this;
	}

	public static Manager getInstance() {
		return INSTANCE;
	}

	@PostContextCreate
	protected LifecycleRV postContextCreate(IExtensionRegistry extensionRegistry) throws IOException, InterruptedException {

		// Pauses the startup thread for 10 seconds so a remote debugger can attach before anything
		// else runs.
		if (DEBUG) {
			logger.info("Client running in debug mode. Wait 10s before start application. Add\r\n" +
					"\t-Xdebug\r\n" +
					"\t-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=8998\r\n" +
					"to launcher.ini to allow remote java debuging at port 8998."); //$NON-NLS-1$
			Thread.sleep(10000);
		}

		final IProfileRegistry profileRegistry = agent.getService(IProfileRegistry.class);
		selfProfile = profileRegistry.getProfile("_SELF_");
		if (selfProfile != null) {
			logger.info("Profile ID: " + selfProfile.getProfileId());
		} else {
			logger.error("Profile ID is NULL");
		}

		// Must come after selfProfile is set, because getClientInfo reads it to find the product
		// unit.
		clientInfo = getClientInfo();
		context.set(ClientInfo.class, clientInfo);

		// Created before executeUpdate because the update job writes status text to it and uses
		// its window as the owner for dialogs.
		splashScreen = new SplashScreen();
		LifecycleRV rv = LifecycleRV.CONTINUE;

		if (!(REPOSITORY_LOC == null || REPOSITORY_LOC.isBlank())) {
			// run update
			rv = executeUpdate(sync, REPOSITORY_LOC);
		}

		// Captured before the hooks run, so a login or URL that a hook changes is detected by the
		// comparison after the hook loop.
		var lastLogin = ConnectionDefinition.INSTANCE.getLogin();
		var lastConnectionUrl = ConnectionDefinition.INSTANCE.getConnectionUrl();

		if (rv == LifecycleRV.CONTINUE) {

			// initialize controls fx on the splash screen
			initializeControlsFX();
			// wait until the FX fork is finished
			sync.block(fxBlock);

			// wait until all hooks are executed
			for (ILifeCycleHook startupHook : getStartupHooks(extensionRegistry)) {

				// Each hook gets its own BlockCondition. A closed splash window releases it with
				// SHUTDOWN only while it is still blocked, so a result already delivered is not
				// overwritten.
				splashScreen.getStatusBarText().set(startupHook.getJobName());

				final BlockCondition<LifecycleRV> hookBlock = new BlockCondition<>();
				splashScreen.setOnCloseRequest(event -> {
					if( hookBlock.isBlocked() ) {
						sync.syncExec(() -> hookBlock.release(LifecycleRV.SHUTDOWN));
					}
				});
				// schedule job
				Job hookJob = new Job(startupHook.getJobName()) {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						try {
							// The hook runs on the job's worker thread. Its result is handed to
							// the waiting startup thread through syncExec.
							HookResult result = startupHook.hook(context, splashScreen);
							sync.syncExec(() -> hookBlock.release(result.getResult()));
							return Status.OK_STATUS;
						} catch (Throwable exc) {
							// Any Throwable, not just an Exception, is shown in a dialog and
							// turned into SHUTDOWN, so a failing hook never leaves the startup
							// thread blocked.
							exc.printStackTrace();
							sync.syncExec(() -> {
								ExceptionDialog dlg = new ExceptionDialog(exc);
								dlg.initOwner(splashScreen.getScene().getWindow());
								dlg.setContentText(String.format(Messages.lifecycle_Manager_ErrorAs1, startupHook.getJobName()));
								dlg.showAndWait();
								hookBlock.release(LifecycleRV.SHUTDOWN);
							});
							return Status.CANCEL_STATUS;
						}
					}
				};
				hookJob.schedule();

				// Blocks until the job or a close request releases hookBlock. Hooks therefore run
				// strictly one after another.
				rv = sync.block(hookBlock);

				// Any result other than CONTINUE skips the remaining hooks and the persisted-state
				// checks, and is returned to the workbench as is.
				if (rv != LifecycleRV.CONTINUE) {
					// a hook did not continue, so we stop here
					splashScreen.close();
					return rv;
				}

			}

		}
		splashScreen.close();
		// The server info is fetched only after all hooks have continued.
		context.set(ServerInfo.class, Client.getServerInfo());
		// Clear persisted state, if MAIN ClientInfo changes (e.g. *.product replaces. new profile generated ...)
		// here all versions are checked qualifier is ignored
		var lastClientInfo = loadLastClientFootprint();
		// The previous footprint must be loaded before storeClientInfo overwrites it, or the
		// checks would compare the client with itself. A null footprint, as on a first run, skips
		// the checks.
		if( lastClientInfo != null ) {

			boolean clearPersistedState = false;
			// Any single mismatch sets the flag: core version, product version, or a stored
			// product id that differs from the current one.
			clearPersistedState |= !VersionUtils.exactMatchNoQualifier(Version.parseVersion(lastClientInfo.getCoreVersion()), clientInfo.getCoreComponent().getVersion());
			clearPersistedState |= !VersionUtils.exactMatchNoQualifier(Version.parseVersion(lastClientInfo.getProductVersion()), clientInfo.getProductVersion());
			// A stored product id of null never counts as a change.
			clearPersistedState |= lastClientInfo.getProductId() != null && !lastClientInfo.getProductId().equals(clientInfo.getProductId());

			if( clearPersistedState ) {
				context.set("clearPersistedState", Boolean.valueOf(true)); //$NON-NLS-1$
			}

		}

		// store last used client-info
		storeClientInfo(clientInfo);

		// Always clear state, when connection updates
		var newLogin = ConnectionDefinition.INSTANCE.getLogin();
		var newConnectionUrl = ConnectionDefinition.INSTANCE.getConnectionUrl();
		// && binds tighter than ||, so the flag is set when a non-null login differs from the one
		// seen before the hooks, or when a non-null URL does. A value that becomes null does not
		// trigger it.
		if (newLogin != null && !newLogin.equals(lastLogin) || newConnectionUrl != null && !newConnectionUrl.equals(lastConnectionUrl)) {
			context.set("clearPersistedState", Boolean.valueOf(true)); //$NON-NLS-1$
		}

		return rv; // continue processing
	}

	/**
	 * @return the p2 profile of the running application, may be null
	 */
	public IProfile getSelfProfile() {
		return selfProfile;
	}

	/**
	 *
	 * @param selfProfile
	 * @return the product unit in the given profile whose id equals the
	 *         profile id. Contains the profile's name, version, etc
	 */
	private static IInstallableUnit getSelfProductUI(IProfile selfProfile) {
		// Queries the profile's product units and returns the first one whose id equals the
		// profile id. It returns null for a null profile, a null query result, or no match.
		if (selfProfile == null)
			return null;
		String value = selfProfile.getProfileId();
		IQuery<IInstallableUnit> iuProductQuery = QueryUtil.createIUProductQuery();
		IQueryResult<IInstallableUnit> queryResult = selfProfile.query(iuProductQuery, null);
		if (queryResult == null)
			return null;
		Iterator<IInstallableUnit> iter = queryResult.iterator();
		while (iter.hasNext()) {
			IInstallableUnit iu = iter.next();
			if (value.equals(iu.getId())) {
				return iu;
			}
		}
		return null;
	}

	/**
	 * Collects product, java and component information of the client.
	 *
	 * @return ClientInfo with the collected information
	 */
	private ClientInfo getClientInfo() {
		// With no product unit, the name, id and version keep their fallback values and
		// Version.emptyVersion stands for the version.
		IInstallableUnit productUI = getSelfProductUI(selfProfile);

		String selfProductName = "Unavailable in IDE runtime"; //$NON-NLS-1$
		String selfProductId = "Id unknown"; //$NON-NLS-1$
		Version selfProductVersion = Version.emptyVersion;
		if (productUI != null) {
			selfProductName = productUI.getProperty(IInstallableUnit.PROP_NAME);
			selfProductId = productUI.getId();
			// The p2 version is converted to an OSGi Version by parsing its text form.
			selfProductVersion = Version.parseVersion(productUI.getVersion().toString());
		}

		String java = System.getProperty("java.version"); // $NON-NLS-1$

		// Get all components
		var components =
				ServiceUtils.getServiceList(ClientComponentBase.class)
						.toArray(ClientComponentBase[]::new);

		ClientInfo info =
				new ClientInfo(selfProductName, selfProductId, selfProductVersion, java, components);

		return info;
	}

	private List<ILifeCycleHook> getStartupHooks(IExtensionRegistry extensionRegistry) {
		// Hooks come from the service registry. The extensionRegistry parameter is not read here.
		List<ILifeCycleHook> hooks = ServiceUtils.getServiceList(ILifeCycleHook.class);

		Collections.sort(hooks, new Comparator<ILifeCycleHook>() {
			@Override
			public int compare(ILifeCycleHook o1, ILifeCycleHook o2) {
				// Arguments are reversed, so the order is descending: hooks with priorities 0, 10
				// and 5 run as 10, 5, 0.
				return Integer.compare(o2.getPriority(), o1.getPriority());
			}
		});

		// Each hook gets the workbench context injected before it runs.
		hooks.forEach(h -> ContextInjectionFactory.inject(h, context));

		return hooks;
	}

	/**
	 * executes an update by the given update location
	 *
	 * @param sync
	 *            sync required for some updates
	 *
	 * @param repositoryLocation
	 *            update location
	 * @return the {@link LifecycleRV} to select if the application should continue, restart or shutdown
	 */
	public LifecycleRV executeUpdate(ThreadSynchronize sync, String repositoryLocation) {

		// Released exactly once by the job's outcome. The caller blocks on it in the return
		// statement.
		BlockCondition<LifecycleRV> block = new BlockCondition<>();

		this.sync.syncExec(() -> splashScreen.getStatusBarText().set(Messages.lifecycle_Manager_Searching_for_updates));

		// Wait for the job ...

		Job j = new Job("Update Job") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					IStatus status = checkForUpdates(sync, repositoryLocation, agent, monitor);

					sync.syncExec(new Runnable() {

						@Override
						public void run() {

							// Maps the check result to the startup outcome. Null, from a declined
							// update, shows the update-error text and continues. The
							// nothing-to-update code or any WARNING shows "no updates found" and
							// continues. OK shows an info alert and restarts with cleared state.
							// Any other status shows an exception dialog and shuts down.
							if (status == null) {
								sync.syncExec(() -> splashScreen.getStatusBarText().set(Messages.lifecycle_Manager_updateError));

								block.release(LifecycleRV.CONTINUE);

							} else if (status.getCode() == 10000
							|| status.getSeverity() == IStatus.WARNING) {
								sync.syncExec(() -> splashScreen.getStatusBarText().set(Messages.lifecycle_Manager_no_updates_found));

								block.release(LifecycleRV.CONTINUE);

							} else {
								if (status.isOK()) {
									AlertDialogUtils.showWaitAlert(AlertType.INFORMATION, splashScreen, Messages.lifecycle_Manager_Update_successful, String.format(Messages.lifecycle_Manager_Update_installed_restart, updateName));

									// restart on success
									block.release(LifecycleRV.RESTART_CLEAR_STATE);
								} else {
									// if we were able to download the update but it failed anyway, we stop here
									ExceptionDialog dlg = new ExceptionDialog(new Exception(status.getMessage()));
									dlg.initOwner(splashScreen.getScene().getWindow());

									if (status.getException() != null) {
										dlg = new ExceptionDialog(status.getException());
									}

									dlg.setHeaderText(Messages.lifecycle_Manager_Updates_failed_Download);
									dlg.showAndWait();
									block.release(LifecycleRV.SHUTDOWN);
								}
							}
						}
					});

					// The returned status becomes the job's result. The startup decision travels
					// only through block.
					return status;
				} catch (Exception exc) {
					// show an exception dialog and exit program on error
					sync.syncExec(new Runnable() {

						@Override
						public void run() {
							ExceptionDialog dlg = new ExceptionDialog(exc);
							dlg.initOwner(splashScreen.getScene().getWindow());
							dlg.showAndWait();
							block.release(LifecycleRV.SHUTDOWN);
						}
					});

					// An exception thrown by checkForUpdates shows a dialog and shuts down, the
					// same as a failed install.
					return Status.CANCEL_STATUS;
				}
			}
		};
		j.schedule();

		// The caller's thread waits here until one of the branches above releases the block.
		return sync.block(block);
	}

	/**
	 * Check for updates
	 *
	 * @param sync
	 *            sync required
	 * @param repositoryLocation
	 *            update repository
	 * @param agent
	 *            current agent
	 * @param monitor
	 *            progress monitor
	 */
	private IStatus checkForUpdates(ThreadSynchronize sync, String repositoryLocation, IProvisioningAgent agent, IProgressMonitor monitor) {
		// Perform the Check for Updates operation
		ProvisioningSession session = new ProvisioningSession(agent);
		UpdateOperation operation = new UpdateOperation(session);

		// where to find updates
		URI uri = null;

		// Returns WARNING, which executeUpdate treats as "no updates found", so startup continues.
		if (repositoryLocation == null) {
			logger.info("No Update Repository URI specified. You can set it up in config.ini over -Dupdatehandler.repo=http://myorl.org/ paremeter."); //$NON-NLS-1$
			return new Status(IStatus.WARNING,
					"de.selnenia.ewms.gui", //$NON-NLS-1$
					"No Update Repository URI specified. You can set it up in config.ini over -Dupdatehandler.repo=http://myorl.org/ paremeter.");//$NON-NLS-1$
		}

		try {
			// A malformed URI also yields WARNING and startup continues without updating.
			uri = new URI(repositoryLocation);
			logger.debug("Update URI " + uri); //$NON-NLS-1$
		} catch (URISyntaxException e1) {
			logger.warning("Wrong Update URI Syntax"); //$NON-NLS-1$
			return new Status(IStatus.WARNING,
					"de.selnenia.ewms.gui", //$NON-NLS-1$
					"Wrong Update URI Syntax");//$NON-NLS-1$
		}

		// check if it is possible to connect to the host, where the repos in the URI is located
		boolean reachable = false;

		String uriHostName = uri.getHost();

		// URIs without a host skip the reachability probe and go straight to p2.
		if (uriHostName != null && !uriHostName.isEmpty()) {
			try {
				String checkHostMessage = String.format(Messages.lifecycle_Manager_connectingUpdateServer, uriHostName);

				logger.info(checkHostMessage);
				sync.syncExec(() -> splashScreen.getStatusBarText().set(checkHostMessage));

				// Waits at most 1000 ms for the connection. An UnknownHostException leaves reachable
				// false, which then yields the unreachable warning below.
				URLConnection connection = uri.toURL().openConnection();
				// Waits at most 1000 ms for the connection, so an unreachable update server delays
				// startup by about one second, not by the system default timeout.
				connection.setConnectTimeout(1000);
				connection.connect();
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
				reachable = true;
			} catch (UnknownHostException e) {
			} catch (IOException e) {
				String warningText = String.format(Messages.lifecycle_Manager_timeoutCheckingHost, uriHostName);

				logger.warning(warningText);
				return new Status(IStatus.WARNING,
						"de.selnenia.ewms.gui", //$NON-NLS-1$
						warningText);
			}
			// Reached only after the empty UnknownHostException catch. Every other path in the try
			// either sets reachable or returns.
			if (!reachable) {
				String warningText = String.format(Messages.lifecycle_Manager_updateHostUnreachable, uriHostName);

				logger.error(warningText);
				return new Status(IStatus.WARNING,
						"de.selnenia.ewms.gui", //$NON-NLS-1$
						warningText);
			}
		}

		// Limits p2 to this one URI for both artifacts and metadata.
		operation.getProvisioningContext().setArtifactRepositories(new URI[] { uri });
		operation.getProvisioningContext().setMetadataRepositories(new URI[] { uri });


		// check for updates
		IStatus status = operation.resolveModal(monitor);

		// 10000: nothing to update
		if (status.getCode() == 10000) {
			// nothing to update ... return this status here
			logger.debug("Nothing to update"); //$NON-NLS-1$
			return status;
		} else {

			// A null job means the profile cannot be provisioned from this runtime. This is
			// reported as a WARNING, so startup continues.
			ProvisioningJob provisioningJob = operation.getProvisioningJob(monitor);

			if (provisioningJob == null) {
				String warningText = Messages.lifecycle_Manager_updates_cannot_run;

				logger.debug("updates cannot run from within Eclipse IDE!!!"); //$NON-NLS-1$
				return new Status(IStatus.WARNING,
						"de.selnenia.ewms.gui", //$NON-NLS-1$
						warningText);
			}
			Update[] u = operation.getPossibleUpdates();

			// With several possible updates the name is left unset. All updates are still
			// installed by the job below.
			if (u != null && u.length == 1) {
				updateName = u[0].replacement.toString();
			}

			// The confirm dialog must run on the FX thread. syncExec returns the pressed button to
			// this worker thread, or null as the default.
			ButtonType type = sync.syncExec(() -> {
				splashScreen.getStatusBarText().set(Messages.lifecycle_Manager_Updating_application);

				Alert alert = AlertDialogUtils.getConfirmAlert(splashScreen.getScene().getWindow(), Messages.lifecycle_Manager_updateFound,
						Messages.lifecycle_Manager_installUpdateNow, String.format(Messages.lifecycle_Manager_updateVersion, updateName));

				return alert.showAndWait().get();
			}, null);

			// Any answer other than OK returns null, which executeUpdate shows as an update error
			// before continuing without installing.
			if (type != ButtonType.OK) {
				return null;
			}

			for (Update update : u) {
				logger.debug("Update " + update.replacement.toString()); //$NON-NLS-1$
			}

			// The install runs on this worker thread. The inline monitor only forwards task and
			// subtask names, and the done message, to the splash status bar.
			return provisioningJob.runModal(new IProgressMonitor() {

				@Override
				public void worked(int work) {
				}

				@Override
				public void subTask(String name) {
					sync.syncExec(new Runnable() {
						@Override
						public void run() {
							splashScreen.getStatusBarText().set(name);
						}
					});
				}

				@Override
				public void setTaskName(String name) {
				}

				@Override
				public void setCanceled(boolean value) {
				}

				@Override
				public boolean isCanceled() {
					// Always false, so an installation in progress cannot be cancelled from this
					// monitor.
					return false;
				}

				@Override
				public void internalWorked(double work) {
				}

				@Override
				public void done() {
					sync.syncExec(() -> splashScreen.getStatusBarText().set(Messages.lifecycle_Manager_Update_done));
				}

				@Override
				public void beginTask(String name, int totalWork) {
					sync.syncExec(new Runnable() {
						@Override
						public void run() {
							splashScreen.getStatusBarText().set(name);
						}
					});
				}
			});
		}
	}

	/**
	 * initialize the control-fx with a dummy control, added invisibly to the splash screen's "fxcontainer" pane.
	 */
	private void initializeControlsFX() {
		// Called on the startup thread after any update. The caller blocks on fxBlock until the
		// job below releases it.
		splashScreen.getStatusBarText().set(Messages.lifecycle_Manager_Initializing_graphics_library);

		// Start task
		Job j = new Job("Initialize FX") { //$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// create dummy control
				PropertySheet sheet = new PropertySheet();
				// The dummy PropertySheet is built in the job's worker thread and is attached to
				// the scene only inside the following syncExec.
				controlsFxPane = new BorderPane(sheet);

				sync.syncExec(new Runnable() {

					@Override
					public void run() {

						// Only direct children of the root are searched. If none has the id
						// "fxcontainer" and is a Pane, nothing is attached, but fxBlock is still
						// released.
						if (splashScreen.getRoot() != null) {
							for (Node node : splashScreen.getRoot().getChildren()) {
								if (node.getId() != null && node.getId().equals("fxcontainer")) { //$NON-NLS-1$
									if (node instanceof Pane) {
										Pane pane = (Pane) node;
										controlsFxPane.setVisible(false);
										pane.getChildren().add(controlsFxPane);
									}
								}
							}
						}
					}
				});

				// release block
				sync.syncExec(() -> fxBlock.release(LifecycleRV.CONTINUE));

				// fxBlock is released with CONTINUE in every case, since nothing in this job can
				// produce another outcome.
				return Status.OK_STATUS;
			}
		};
		j.schedule();
	}

	private ClientFootprint loadLastClientFootprint() {
		// Missing keys come back as null. Only the core version decides whether a footprint
		// exists.
		var productName = PREFERENCES.get("last.productName", null);
		var productId = PREFERENCES.get("last.productId", null);
		var productVersion = PREFERENCES.get("last.productVersion", null);
		var coreVersion = PREFERENCES.get("last.coreVersion", null);
		var javaVersion = PREFERENCES.get("last.javaVersion", null);

		// No stored core version, as on a first run, means there is no footprint and no version
		// comparison.
		if (coreVersion == null || coreVersion.isBlank()) {
			return null;
		}

		try {
			// Construction failures are logged and treated like a missing footprint, so startup
			// continues without clearing state.
			var clientFootprint = new ClientFootprint(productName, productId, productVersion, coreVersion, javaVersion);
			return clientFootprint;
		} catch (Exception exc) {
			logger.error("Error reading last ClientInfo", exc);
			return null;
		}
	}

	private void storeClientInfo(ClientInfo clientInfo) {
		PREFERENCES.put("last.productName", clientInfo.getProductName());
		PREFERENCES.put("last.productId", clientInfo.getProductId());
		// The two versions are written only when present. Otherwise the previously stored values
		// remain in the node.
		if (clientInfo.getProductVersion() != null) {
			PREFERENCES.put("last.productVersion", clientInfo.getProductVersion().toString());
		}
		if (clientInfo.getCoreComponent().getVersion() != null) {
			PREFERENCES.put("last.coreVersion", clientInfo.getCoreComponent().getVersion().toString());
		}
		PREFERENCES.put("last.javaVersion", clientInfo.getJavaVersion());

		try {
			// flush persists the node. A failure is logged and startup continues.
			PREFERENCES.flush();
		} catch (Exception exc) {
			logger.error("Error store last ClientInfo", exc);
		}

	}

}
