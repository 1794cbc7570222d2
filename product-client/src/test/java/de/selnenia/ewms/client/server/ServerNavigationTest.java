package de.selnenia.ewms.client.server;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.children;
import static de.selnenia.ewms.client.ClientFixture.close;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.save;
import static de.selnenia.ewms.client.ClientFixture.select;
import static de.selnenia.ewms.client.ClientFixture.set;
import static de.selnenia.ewms.client.ClientFixture.startSave;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.client.events.EventActionDAO;
import de.selnenia.ewms.core.client.events.EventDAO;
import de.selnenia.ewms.core.client.export.ExportDataProfileDAO;
import de.selnenia.ewms.core.client.schedules.ScheduleDAO;
import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.core.export.ExportDataPolicy;
import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.engin.gui.navi.server.events.parts.EventActionEditPart;
import de.selnenia.ewms.engin.gui.navi.server.events.parts.EventEditPart;
import de.selnenia.ewms.engin.gui.navi.server.export.parts.ExportDataProfileEditPart;
import de.selnenia.ewms.engin.gui.navi.server.schedules.part.ScheduleEditPart;
import de.selnenia.ewms.server.Server;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.Test;

/**
 * Events with their actions, schedules (run at once too) and export profiles made, changed and
 * deleted through the engineering navigation, its popup menus and the editors, against the server.
 */
class ServerNavigationTest {

	@Test
	void createEditAndDeleteAnEventWithAnAction() throws Exception {
		select("Server", "Events"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Event Create"); //$NON-NLS-1$
		MPart editor = opened(EventEditPart.ID);
		set(editor, "Name", "Overheat"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Fire When Expr.", "x > 120"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		assertTrue(children("Server", "Events").contains("Overheat")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Server", "Events", "Overheat"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Event Action Create"); //$NON-NLS-1$
		MPart action = opened(EventActionEditPart.ID);
		set(action, "Name", "Log overheat"); //$NON-NLS-1$ //$NON-NLS-2$
		set(action, "Job", "Message Log Event Job"); //$NON-NLS-1$ //$NON-NLS-2$
		set(action, "Message Pattern", "Overheated: %1$s"); //$NON-NLS-1$ //$NON-NLS-2$
		save(action);
		assertEquals(List.of("Log overheat"), children("Server", "Events", "Overheat")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		select("Server", "Events", "Overheat"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		editor = opened(EventEditPart.ID);
		set(editor, "Name", "Overheating"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// Only the name was changed, so the fire expression and the action's message pattern must
		// have survived the rename.
		Event event = commit(trx -> event(trx, "Overheating")); //$NON-NLS-1$
		assertEquals("x > 120", event.getFireWhenExpression()); //$NON-NLS-1$
		assertEquals("Overheated: %1$s", //$NON-NLS-1$
				commit(trx -> EventActionDAO.getByEvent(trx, event)[0].getMessagePattern()));

		select("Server", "Events", "Overheating"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Event Delete"); //$NON-NLS-1$
		answer("Overheating", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Server", "Events").contains("Overheating")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNull(commit(trx -> event(trx, "Overheating"))); //$NON-NLS-1$
	}

	/**
	 * First event whose toString equals the name, or null. The null case is what the deletion
	 * check relies on.
	 */
	private static Event event(de.selnenia.ewms.core.db.Transaction trx, String name) {
		return Arrays.stream(EventDAO.getAll(trx)).filter(e -> name.equals(e.toString())).findFirst().orElse(null);
	}

	@Test
	void createEditRunAndDeleteASchedule() throws Exception {
		select("Server", "Schedules"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Create Schedule"); //$NON-NLS-1$
		// Set inactive, so the single zip counted below can only come from Execute Now.
		MPart editor = opened(ScheduleEditPart.ID);
		set(editor, "Active", false); //$NON-NLS-1$
		set(editor, "Name", "Backup"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Job", "Backup Values Databases"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Begin", LocalDateTime.of(2024, 1, 1, 0, 0)); //$NON-NLS-1$
		set(editor, "Execution Interval", ComplexRaster.DAY); //$NON-NLS-1$
		save(editor);
		assertTrue(children("Server", "Schedules").contains("Backup")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Server", "Schedules", "Backup"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		editor = opened(ScheduleEditPart.ID);
		set(editor, "Name", "Nightly Backup"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		assertTrue(children("Server", "Schedules").contains("Nightly Backup")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// run now: the server runs the backup job, which leaves a zip of the value databases
		File backups = Server.getConfig().getBackupPath().toFile();
		select("Server", "Schedules", "Nightly Backup"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Schedule Execute Now"); //$NON-NLS-1$
		answer("Execute 'Nightly Backup' now?", ButtonType.OK); //$NON-NLS-1$
		close("OK"); //$NON-NLS-1$
		// Exactly one zip: any zip left in the backup folder, or a second run, fails this check.
		// listFiles returns null, not an empty array, if the folder does not exist.
		assertEquals(1, backups.listFiles((dir, name) -> name.endsWith(".zip")).length); //$NON-NLS-1$

		select("Server", "Schedules", "Nightly Backup"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Schedule Delete"); //$NON-NLS-1$
		answer("Nightly Backup", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Server", "Schedules").contains("Nightly Backup")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The schedule is checked in the database too, not only in the tree.
		assertFalse(commit(trx -> Arrays.stream(ScheduleDAO.getAll(trx)).map(Schedule::toString).collect(Collectors.toList()))
				.contains("Nightly Backup")); //$NON-NLS-1$
	}

	@Test
	void aScheduleWhoseJobTheServerLacksFailsToRun() throws Exception {
		// The schedule is stored straight through the DAO with a job id that no server job has. It
		// is inactive, so only Execute Now runs it.
		commit(trx -> {
			Schedule schedule = new Schedule();
			schedule.setActive(false);
			schedule.setName("Obsolete"); //$NON-NLS-1$
			schedule.setJobId("de.selnenia.ewms.server.schedules.obsolete"); //$NON-NLS-1$
			schedule.setJobBegin(LocalDateTime.of(2024, 1, 1, 0, 0));
			schedule.setExecutionInterval(ComplexRaster.DAY);
			return ScheduleDAO.saveOrUpdate(trx, schedule);
		});
		select("Server", "Schedules", "Obsolete"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Schedule Execute Now"); //$NON-NLS-1$
		answer("Execute 'Obsolete' now?", ButtonType.OK); //$NON-NLS-1$
		// The run fails, and the error dialog that reports it is closed.
		close("Error"); //$NON-NLS-1$
	}

	@Test
	void createEditAndDeleteAnExportProfile() throws Exception {
		select("Server", "Export"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("New", "Export Data Profile"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart editor = opened(ExportDataProfileEditPart.ID);
		set(editor, "Name", "Hourly CSV"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Data Source Type", RawValuesViewType.GlobalView); //$NON-NLS-1$
		set(editor, "Data Slice Size", ComplexRaster.DAY); //$NON-NLS-1$
		set(editor, "Data Writer", "Acron CSV Data Writer"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Execution Interval", Raster.Hour); //$NON-NLS-1$
		set(editor, "ExportPolicy", ExportDataPolicy.All); //$NON-NLS-1$
		// the data raster may not be finer than the server's global view raster (15 minutes)
		set(editor, "Data Raster", ComplexRaster.of(Raster.Minute_5)); //$NON-NLS-1$
		// startSave, not save, because this save is refused and stops at the error dialog answered
		// below.
		startSave(editor);
		answer("Fix errors first", ButtonType.OK); //$NON-NLS-1$
		set(editor, "Data Raster", ComplexRaster.HOUR); //$NON-NLS-1$
		// With an hourly data raster the profile passes the check and is stored.
		save(editor);
		assertTrue(children("Server", "Export").contains("Hourly CSV")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Server", "Export", "Hourly CSV"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		editor = opened(ExportDataProfileEditPart.ID);
		set(editor, "Description", "to the plant's archive"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// orElseThrow fails the test if no profile was stored under this name.
		ExportDataProfile profile = commit(trx -> Arrays.stream(ExportDataProfileDAO.getAll(trx))
				.filter(p -> "Hourly CSV".equals(p.toString())).findFirst().orElseThrow()); //$NON-NLS-1$
		assertEquals("to the plant's archive", profile.getDescription()); //$NON-NLS-1$
		// The slice size set on creation is kept through the description edit.
		assertEquals(ComplexRaster.DAY, profile.getDataSliceSize());

		select("Server", "Export", "Hourly CSV"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Export Delete"); //$NON-NLS-1$
		answer("Hourly CSV", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Server", "Export").contains("Hourly CSV")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(commit(trx -> Arrays.stream(ExportDataProfileDAO.getAll(trx)).map(ExportDataProfile::toString)
				.collect(Collectors.toList())).contains("Hourly CSV")); //$NON-NLS-1$
	}
}
