/*
 * Opens the dialog for creating a raw values view, preset with a time range and a one-second
 * raster.
 */
package de.selnenia.ewms.gui.menu.handler;

import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.fx.dialogs.CreateRawValuesViewDialog;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRange;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javafx.scene.Scene;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.fx.core.ThreadSynchronize;

public class CreateRawValuesViewHandler {
	@Execute
	public void execute(Scene scene, ThreadSynchronize sync, @Optional ITimeRangeFilter timeRangeFilter) {
		TimeRange tr = null;
		// The filter is optional; without it tr stays null and the global archive range is used.
		if (timeRangeFilter != null)
			tr = timeRangeFilter.getTimeRange(null);
		// The REALTIME constant is compared by identity and replaced by the archive range
		// configured for realtime views.
		if (tr == TimeRange.REALTIME) {
			tr = ServerDAO.getRealtimeViewArchiveTimeRange();
		} else if (tr == null) {
			tr = ServerDAO.getGlobalViewArchiveTimeRange();
		}
		// Instants become local date-times in the system default zone; if no range can be found,
		// both ends stay null.
		LocalDateTime from = tr != null ? LocalDateTime.ofInstant(tr.getFrom(), ZoneOffset.systemDefault()) : null;
		LocalDateTime to = tr != null ? LocalDateTime.ofInstant(tr.getTo(), ZoneOffset.systemDefault()) : null;

		CreateRawValuesViewDialog dlg = new CreateRawValuesViewDialog(scene.getWindow(), sync, from, to, Raster.Second_1);
		dlg.showAndWait();
		
	}
}
