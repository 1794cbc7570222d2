/*
 * Runs a schedule's job right away after the user confirms. The selected schedule is reloaded by
 * id inside a short transaction. ScheduleDAO.executeSync then runs in a background CallableTask
 * started through TaskUtils.executeUITask. When the task finishes, an OK or Error alert is shown
 * on the JavaFX thread and the task is removed from the task view. canExecute enables the command
 * only for a tree item that holds a Schedule.
 */
package de.selnenia.ewms.engin.gui.navi.server.schedules.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.schedules.ScheduleDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.utils.TaskUtils;

import javafx.application.Platform;
import javafx.concurrent.Worker.State;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

public class ScheduleExecuteNowHandler {

	
	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item, Scene scene) {
		Alert alert = new Alert(AlertType.CONFIRMATION, "Execute", ButtonType.OK, ButtonType.CANCEL);
		alert.initOwner(scene.getWindow());
		alert.setContentText(String.format("Execute '%s' now?", item.getValue().toString()));
		
		alert.showAndWait().ifPresent(buttonType -> {
			if (buttonType == ButtonType.OK) {
				final Transaction trx = Transactions.begin();
				try {
					// The schedule is fetched fresh by id, so the job runs with the stored state
					// rather than the tree item's copy.
					final Schedule schedule = ScheduleDAO.get(trx, ((Schedule)item.getValue()).getId());
					
					CallableTask<Void> task = new CallableTask<Void>() {
						{
							updateTitle(String.format("Executing schedule job for '%s'", schedule.toString()));
						}
						
						@Override
						public Void call() throws Exception {
							ScheduleDAO.executeSync(schedule);
							
							return null;
						}
						
					};
					
					
					TaskUtils.executeUITask(task)
							 .consumeResult(((TaskUtils.TaskFinishCallback<Void>)(status, result) -> {
								 // JavaFX requires the Alert to be created and shown on the JavaFX
								 // Application Thread, and runLater queues the work there.
								 Platform.runLater(() -> {
									// Any final state other than SUCCEEDED, such as FAILED or
									// CANCELLED, shows the error alert.
									Alert info = new Alert(status == State.SUCCEEDED ? AlertType.INFORMATION : AlertType.ERROR);
									info.initOwner(scene.getWindow());
									info.setContentText(status == State.SUCCEEDED ? "OK" : "Error");
									info.show();
									TaskUtils.removeTaskFromView(task);
								 });
							 }
					));
						
						
				} finally {
					// The transaction is closed as soon as the task is handed off, not when it
					// finishes; the task only uses the loaded schedule object.
					Transactions.close(trx);
				}
			}
		});
	}
	
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if (item != null && item.getValue() instanceof Schedule)
			return true;
		else
			return false;
	}
}
