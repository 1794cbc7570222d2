/*
 * Opens the export dialog for an MS Access database and passes it the stage, the ThreadSynchronize
 * service and the current time range filter.
 */
package de.selnenia.ewms.gui.menu.handler;

import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.gui.menu.part.ExportMSAccessDBDialog;

import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class ExportMSAccessDBHandler {
	@Inject
	@Log
	private Logger logger;

	@Execute
	public void execute(Stage stage, ThreadSynchronize sync, ITimeRangeFilter timeRangeFilter) {
		ExportMSAccessDBDialog dialog = new ExportMSAccessDBDialog(stage, sync, timeRangeFilter);
		dialog.showAndWait();
	}
}
