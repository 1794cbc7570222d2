/*
 * Command handler that restarts the selected background worker. canExecute enables the command for
 * admins when the injected "background-worker-selection" descriptor is Running or Paused, and
 * execute hands the restart to a separate thread so the calling thread is not held.
 */
package de.selnenia.ewms.gui.server.handlers;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.client.worker.BackgroundWorkerDAO;
import de.selnenia.ewms.core.worker.BackgroundWorkerDescriptor;
import de.selnenia.ewms.core.worker.WorkerState;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

public class RestartWorkerHandler {

	@Execute
	public void execute(
			@Named("background-worker-selection") @Optional BackgroundWorkerDescriptor worker)
			throws InterruptedException {
		if (worker != null) {
			// The execute method returns immediately; any exception inside the thread is only
			// printed, so a failed restart never reaches the caller.
			new Thread(() -> {
				try {
					// Restart Worker asynchronously
					BackgroundWorkerDAO.restartAsync(worker.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
		}
	}

	@CanExecute
	public boolean canExecute(
			@Named("background-worker-selection") @Optional BackgroundWorkerDescriptor worker) {
		if (worker == null) {
			return false;
		}
		User user = UserDAO.get();
		if (!user.isAdmin()) {
			return false;
		}
		// A restart needs a live worker: e.g. Running or Paused enables it, Stopped does not.
		if (worker.getState() == WorkerState.Running || worker.getState() == WorkerState.Paused) {
			return true;
		} else {
			return false;
		}
	}
}
