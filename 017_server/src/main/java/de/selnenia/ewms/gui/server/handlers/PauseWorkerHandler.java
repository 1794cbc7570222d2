/*
 * Command handler that pauses the selected background worker. The framework calls canExecute to
 * enable the command and execute to run it, each receiving the descriptor injected from the
 * "background-worker-selection" context entry, which is null when nothing is selected.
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

public class PauseWorkerHandler {

	@Execute
	public void execute(
			@Named("background-worker-selection") @Optional BackgroundWorkerDescriptor worker)
			throws InterruptedException, DAOOperationException {
		if (worker != null) {
			// The pause runs on the calling thread, so its exceptions reach the framework.
			BackgroundWorkerDAO.pause(worker.getId());
		}
	}

	@CanExecute
	public boolean canExecute(
			@Named("background-worker-selection") @Optional BackgroundWorkerDescriptor worker) {
		if (worker == null) {
			return false;
		}
		// Non-admin users never get the command enabled, whatever is selected.
		User user = UserDAO.get();
		if (!user.isAdmin()) {
			return false;
		}
		// Only a Running worker can be paused; Paused, Stopped or New leave it disabled.
		if (worker.getState() == WorkerState.Running) {
			return true;
		} else {
			return false;
		}
	}
}
