/*
 * Opens a time-range dialog on the active scene's window. It passes the dialog an action that
 * forwards the chosen from/to bounds to the server-side historical value import.
 */
package de.selnenia.ewms.engin.gui.tools.handlers;

import de.selnenia.ewms.core.client.datasource.DataSourceServerDAO;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.engin.gui.tools.controls.TimeRangeActionDialog;

import javafx.scene.Scene;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.fx.core.ThreadSynchronize;

public class ImportHistoricalValuesHandler {
	@Execute
	public void execute(Scene scene, ThreadSynchronize sync, @Optional ITimeRangeFilter timeRangeFilter) {
		TimeRangeActionDialog dlg = new TimeRangeActionDialog(//
		        scene.getWindow(), //
		        sync, //
		        timeRangeFilter, //
		        (from, to) -> DataSourceServerDAO.importHistoricalValues(from, to));

		dlg.show();
	}

	@CanExecute
	public boolean canExecute() {
		// Always enabled, with no condition checked.
		return true;
	}
}
