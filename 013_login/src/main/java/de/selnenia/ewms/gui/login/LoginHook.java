/*
 * Runs the login step of startup: a login pane is built inside the splash screen on the JavaFX
 * thread, and the caller waits for the result of that pane's login block. The calling thread
 * queues a FutureTask with Platform.runLater and then blocks on get(), so this hook must not be
 * called on the FX application thread itself. An interruption, or any exception thrown while
 * building the UI, ends in SHUTDOWN.
 */
package de.selnenia.ewms.gui.login;

import de.selnenia.ewms.gui.lifecycle.SplashScreen;
import de.selnenia.ewms.gui.model.ILifeCycleHook;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.ThreadSynchronize;
import org.osgi.service.component.annotations.Component;

@Component
public class LoginHook implements ILifeCycleHook {

	@Override
	public int getPriority() {
		return  0;
	}

	@Override
	public String getJobName() {
		return "Login"; //$NON-NLS-1$
	}

	@Override
	public HookResult hook(IEclipseContext context, Stage stage) {
		ThreadSynchronize uiSync = context.get(ThreadSynchronize.class);
		// The stage must be a SplashScreen. The cast happens on the calling thread, outside the
		// try, so a ClassCastException leaves this method instead of becoming SHUTDOWN.
		SplashScreen sScreen = (SplashScreen) stage;
		FutureTask<HookResult> task = new FutureTask<>(() -> {
			// The callback given to the pane closes the splash stage.
			LoginUI newLoginPane = new LoginUI(sScreen.getStatusBarText(), () -> {
				stage.close();
			});
			ContextInjectionFactory.inject(newLoginPane, context);
			sScreen.getStackPane().getChildren().add(newLoginPane);
			// Only non-null values are copied into the context under "clearPersistedState", so
			// clearing the property never removes an earlier choice.
			newLoginPane.clearPersisedStateProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue != null) {
					context.set("clearPersistedState", newValue); //$NON-NLS-1$
				}
			});
			sScreen.show();
			newLoginPane.requestFocus();
			// Waits on the pane's login block, and the task's result is the HookResult that the
			// block is released with.
			return uiSync.block(newLoginPane.getLoginBlock());
		});

		Platform.runLater(task);
		try {
			return task.get();
		} catch (InterruptedException | ExecutionException e) {
			// An ExecutionException wraps whatever the UI task threw, for example a failed
			// injection.
			e.printStackTrace();
			return SHUTDOWN;
		}
	}
}
