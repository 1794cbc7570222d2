/*
 * Command handler that starts or resumes the selected background worker. canExecute enables the
 * command for admins when the injected "background-worker-selection" descriptor is New, Paused,
 * Stopped or Interrupted; execute then picks resume or start from that same state, so both methods
 * must agree on which states lead where.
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

public class StartWorkerHandler {

	@Execute
	public void execute(
			@Named("background-worker-selection") @Optional BackgroundWorkerDescriptor worker)
			throws Exception {
		if (worker != null) {
			// A Paused worker is resumed on the calling thread, with exceptions propagating; every
			// other state goes through the asynchronous start below.
			if (worker.getState() == WorkerState.Paused) {
				// Resume paused Worker
				BackgroundWorkerDAO.resume(worker.getId());
			} else {
				// Only DAOOperationException is caught and printed here; the start result is never
				// reported back to execute.
				new Thread(() -> {
					try {
						// Start Worker asynchronously
						BackgroundWorkerDAO.startAsync(worker.getId());
					} catch (DAOOperationException e) {
						e.printStackTrace();
					}
				}).start();
			}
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
		// Any state not listed here, such as Running or Starting, keeps the command disabled.
		if (worker.getState() == WorkerState.New || worker.getState() == WorkerState.Paused
				|| worker.getState() == WorkerState.Stopped
				|| worker.getState() == WorkerState.Interrupted) {
			return true;
		} else {
			return false;
		}
	}
}
