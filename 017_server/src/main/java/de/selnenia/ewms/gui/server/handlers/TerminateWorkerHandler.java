/*
 * Command handler that terminates the selected background worker. canExecute enables the command
 * for admins unless the injected "background-worker-selection" descriptor is Stopped, New or
 * Starting, and execute calls terminate on the calling thread.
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

public class TerminateWorkerHandler {

	@Execute
	public void execute(
			@Named("background-worker-selection") @Optional BackgroundWorkerDescriptor worker)
			throws DAOOperationException {
		if (worker != null) {
			// A DAOOperationException from terminate propagates to the framework.
			BackgroundWorkerDAO.terminate(worker.getId());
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
		// Unlike the other handlers this lists the disallowed states, so any other state, e.g.
		// Running, Paused or Interrupted, enables termination.
		if (worker.getState() == WorkerState.Stopped || worker.getState() == WorkerState.New
				|| worker.getState() == WorkerState.Starting) {
			return false;
		} else {
			return true;
		}
	}
}
