package de.selnenia.ewms.engin.gui.navi.server;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.children;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.dialog;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.menu;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.save;
import static de.selnenia.ewms.client.ClientFixture.saved;
import static de.selnenia.ewms.client.ClientFixture.select;
import static de.selnenia.ewms.client.ClientFixture.set;
import static de.selnenia.ewms.client.ClientFixture.startSave;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.client.characteristic.Characteristic2DDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.time.TimelineDAO;
import de.selnenia.ewms.core.client.time.TimelinePhaseDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.engin.gui.navi.server.characteristics.parts.Characteristic2DEditPart;
import de.selnenia.ewms.engin.gui.navi.server.timeline.parts.PhaseEditPart;
import de.selnenia.ewms.engin.gui.navi.server.timeline.parts.PhaseTypeEditPart;
import de.selnenia.ewms.engin.gui.navi.server.timeline.parts.TimelineEditPart;
import de.selnenia.ewms.engin.gui.navi.server.units.parts.PhysicalUnitEditPart;

import java.time.LocalDate;
import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.Test;

/**
 * Characteristics, units and timelines with their phases made, changed and deleted through the
 * navigation, its popup menus and the editors, against the server.
 */
class DefinitionsTest {

	@Test
	void createEditAndDeleteACharacteristic() throws Exception {
		// the class and the medium are saved first, so the editor's choices offer "Pipe" and
		// "Steam"
		commit(trx -> {
			StructureClass pipe = new StructureClass();
			pipe.setName("Pipe"); //$NON-NLS-1$
			pipe.setToken("pipe"); //$NON-NLS-1$
			StructureClassDAO.saveOrUpdate(trx, pipe);
			// the medium save's result is what commit returns, and it is not used
			return MediumDAO.saveOrUpdate(trx, new Medium("steam", "Steam")); //$NON-NLS-1$ //$NON-NLS-2$
		});
		select("Server", "Characteristics"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("New", "2D Characteristic"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart editor = opened(Characteristic2DEditPart.ID);
		set(editor, "Structure Class", "Pipe"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Medium", "Steam"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Input\tPhysical Unit", "T (temperature)"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Output\tPhysical Unit", "T (temperature)"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "\t\tMeasuring Unit", "degree celsius"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// the tree lists the characteristic under this name, built from what was set above: class
		// token "pipe", medium "steam", input and output unit T
		String name = "pipe.steam.T~T"; //$NON-NLS-1$
		// it is the only characteristic under "Pipe"
		assertEquals(Arrays.asList(name), children("Server", "Characteristics", "Pipe")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Server", "Characteristics", "Pipe", name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// selecting the characteristic opens its editor without a popup
		editor = opened(Characteristic2DEditPart.ID);
		set(editor, "Description", "inlet to outlet"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// index 0 holds only while this is the only 2D characteristic on the server
		assertEquals("inlet to outlet", commit(trx -> Characteristic2DDAO.getAll(trx)[0].getDescription())); //$NON-NLS-1$

		select("Server", "Characteristics", "Pipe", name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Characteristics Delete"); //$NON-NLS-1$
		answer(name, ButtonType.OK);
		assertEquals(0, commit(Characteristic2DDAO::getAll).length);
	}

	@Test
	void createEditAndDeleteAUnit() throws Exception {
		select("Server", "Units"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Create Physical Unit"); //$NON-NLS-1$
		MPart editor = opened(PhysicalUnitEditPart.ID);
		set(editor, "Key", "heat flow"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Name (Token)", "Hf"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Aggregation", Aggregation.Avg); //$NON-NLS-1$
		// each unit save shows a note that must be answered, so saveNoting is used instead of save
		saveNoting(editor);
		assertTrue(children("Server", "Units").contains("heat flow")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Server", "Units", "heat flow"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		editor = opened(PhysicalUnitEditPart.ID);
		set(editor, "Name (Token)", "Qh"); //$NON-NLS-1$ //$NON-NLS-2$
		// only the token changes; the key "heat flow" that the tree shows stays, so the next
		// select still finds it
		saveNoting(editor);

		select("Server", "Units", "heat flow"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Delete Physical Unit"); //$NON-NLS-1$
		answer("heat flow", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Server", "Units").contains("heat flow")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Saves a unit's editor, which notes that units are cached by the client. */
	private static void saveNoting(MPart editor) throws Exception {
		// startSave is used instead of save, since the note must be answered before the save can
		// end
		startSave(editor);
		answer("Physical Units are cached on client side", ButtonType.OK); //$NON-NLS-1$
		// waits for the save to finish once the note is closed
		saved(editor);
	}

	@Test
	void createEditAndDeleteATimelineWithAPhase() throws Exception {
		select("Server", "Timelines"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Create Timeline"); //$NON-NLS-1$
		MPart editor = opened(TimelineEditPart.ID);
		set(editor, "Key", "shifts"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Name", "Shifts"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		assertTrue(children("Server", "Timelines").contains("Shifts")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Server", "Timelines", "Shifts"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Create Phase Type"); //$NON-NLS-1$
		editor = opened(PhaseTypeEditPart.ID);
		set(editor, "Key", "early"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Name", "Early"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// the phase type appears as the only child of the timeline
		assertEquals(Arrays.asList("Early"), children("Server", "Timelines", "Shifts")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// a click on the timeline opens its phases
		select("Server", "Timelines", "Shifts"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// the phases editor opens from the selection alone, with no popup
		MPart phases = opened(PhaseEditPart.ID);
		TableView<?> table = fx(() -> nodes((Node) phases.getWidget(), TableView.class).get(0));
		// "Add" in the phase table's context menu opens the phase dialog
		menu(fx(table::getContextMenu), "Add"); //$NON-NLS-1$
		// the dialog is found by its "From" label once it shows
		DialogPane phase = await(() -> dialog("From")); //$NON-NLS-1$
		set(phase, "Type", "Early"); //$NON-NLS-1$ //$NON-NLS-2$
		set(phase, "Name", "Early shift"); //$NON-NLS-1$ //$NON-NLS-2$
		set(phase, "From", LocalDate.of(2024, 1, 1)); //$NON-NLS-1$
		// OK only closes the dialog; the phase reaches the server only with the save of the phases
		// editor
		answer("From", ButtonType.OK); //$NON-NLS-1$
		save(phases);
		// index 0 twice: the only timeline and its only phase
		assertEquals("Early shift", commit(trx -> TimelinePhaseDAO.getAll(trx, TimelineDAO.getAll(trx)[0])[0].toString())); //$NON-NLS-1$

		select("Server", "Timelines", "Shifts"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Timeline Edit"); //$NON-NLS-1$
		editor = opened(TimelineEditPart.ID);
		set(editor, "Name", "Shift Plan"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// only the name changes; the key "shifts" stays
		assertTrue(children("Server", "Timelines").contains("Shift Plan")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Server", "Timelines", "Shift Plan"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Timeline Delete"); //$NON-NLS-1$
		answer("Shift Plan", ButtonType.OK); //$NON-NLS-1$
		// only timelines are counted; the phase type and the phase are not checked separately
		assertEquals(0, commit(TimelineDAO::getAll).length);
	}
}
