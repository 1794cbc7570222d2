/*
 * Command handler that stops the selected background worker. canExecute enables the command for
 * admins when the injected "background-worker-selection" descriptor is Paused or Running, and
 * execute issues the stop for that worker's id.
 */
package de.selnenia.ewms.gui.server.handlers;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.client.worker.BackgroundWorkerDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.worker.BackgroundWorkerDescriptor;
import de.selnenia.ewms.core.worker.WorkerState;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

public class StopWorkerHandler {

	@Execute
	public void execute(
			@Named("background-worker-selection") @Optional BackgroundWorkerDescriptor worker)
			throws InterruptedException, DAOOperationException {
		if (worker != null) {
			// Called on the calling thread without a new thread, so DAOOperationException or
			// InterruptedException propagate to the framework.
			BackgroundWorkerDAO.stopAsync(worker.getId());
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
		// Both Paused and Running workers can be stopped; a Stopped or New worker leaves the
		// command disabled.
		if (worker.getState() == WorkerState.Paused || worker.getState() == WorkerState.Running) {
			return true;
		} else {
			return false;
		}
	}
}
