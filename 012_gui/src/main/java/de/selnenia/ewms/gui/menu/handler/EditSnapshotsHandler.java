/*
 * Opens the snapshot select-or-edit dialog, limited to the start and end of the current time range
 * filter.
 */
package de.selnenia.ewms.gui.menu.handler;

import de.selnenia.ewms.core.fx.dialogs.SelectOrEditVariableInstanceSnapshotDialog;
import de.selnenia.ewms.core.time.ITimeRangeFilter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.scene.Scene;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.fx.core.ThreadSynchronize;

public class EditSnapshotsHandler {
	/**
	 * Service-Methode wird beim Klick aufs Menu aufgerufen
	 */
	@Execute
	public void execute(ITimeRangeFilter timeRangeFilter, ThreadSynchronize sync, Scene scene) {
		Instant fromTs = timeRangeFilter.getFrom();
		Instant toTs = timeRangeFilter.getTo();

		// Going through epoch milliseconds drops sub-millisecond precision: an instant at
		// 12:00:00.123456789 becomes 12:00:00.123 in the system default zone; a missing end stays
		// null.
		LocalDateTime from = fromTs != null ? LocalDateTime.ofInstant(Instant.ofEpochMilli(fromTs.toEpochMilli()), ZoneId.systemDefault()) : null;
		LocalDateTime to = toTs != null ? LocalDateTime.ofInstant(Instant.ofEpochMilli(toTs.toEpochMilli()), ZoneId.systemDefault()) : null;

		SelectOrEditVariableInstanceSnapshotDialog dlg = new SelectOrEditVariableInstanceSnapshotDialog(scene.getWindow(), sync, null, from, to);
		dlg.showAndWait();
	}

}
