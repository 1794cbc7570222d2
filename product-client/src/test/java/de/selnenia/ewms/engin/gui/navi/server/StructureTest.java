package de.selnenia.ewms.engin.gui.navi.server;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.children;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.save;
import static de.selnenia.ewms.client.ClientFixture.select;
import static de.selnenia.ewms.client.ClientFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.engin.gui.navi.server.classes.parts.StructureClassEditPart;
import de.selnenia.ewms.engin.gui.navi.server.objects.parts.StructureObjectEditPart;

import java.util.List;

import javafx.scene.control.ButtonType;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Structure classes and objects made, changed and deleted through the navigation tree, its popup
 * menus and the editors, against the server.
 */
class StructureTest {

	/**
	 * the client application is set up once, before the first test of this class uses the tree
	 */
	@BeforeAll
	static void logIn() throws Exception {
		ClientFixture.application();
	}

	@Test
	void createEditAndDeleteAClass() throws Exception {
		select("Server", "Classes"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("New", "Class"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart editor = opened(StructureClassEditPart.ID);
		set(editor, "Display Name", "Boiler"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Token", "boiler"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		assertTrue(children("Server", "Classes").contains("Boiler")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Server", "Classes", "Boiler"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		editor = opened(StructureClassEditPart.ID);
		set(editor, "Display Name", "Steam Boiler"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// the tree shows classes by their display name, so the rename shows up there
		assertTrue(children("Server", "Classes").contains("Steam Boiler")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Server", "Classes", "Steam Boiler"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Structure Class Delete"); //$NON-NLS-1$
		// the confirmation dialog is found by the class's new name
		answer("Steam Boiler", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Server", "Classes").contains("Steam Boiler")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	void createEditAndDeleteAnObject() throws Exception {
		StructureClass pump = new StructureClass();
		pump.setName("Pump"); //$NON-NLS-1$
		pump.setToken("pump"); //$NON-NLS-1$
		// the class is saved straight through the DAO, so the object editor can choose it
		ClientFixture.commit(trx -> StructureClassDAO.saveOrUpdate(trx, pump));
		// the objects of the class, open in the tree, show the new object after the save too
		assertEquals(List.of(), children("Server", "Classes", "Pump", "Objects")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// the check above has already opened the class's "Objects" folder, so the later check
		// covers refreshing a folder that is open
		select("Server", "Objects"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("New", "Object"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart editor = opened(StructureObjectEditPart.ID);
		set(editor, "Structure Class", "Pump"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Display Name", "Feed Pump"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Key Identifier", "feedPump"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		assertTrue(children("Server", "Objects").contains("Feed Pump")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// the folder opened before the save now lists the object without being opened again
		assertEquals(List.of("Feed Pump"), children("Server", "Classes", "Pump", "Objects")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		select("Server", "Objects", "Feed Pump"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		editor = opened(StructureObjectEditPart.ID);
		set(editor, "Display Name", "Main Pump"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		assertTrue(children("Server", "Objects").contains("Main Pump")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Server", "Objects", "Main Pump"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Structure Object Delete"); //$NON-NLS-1$
		answer("Main Pump", ButtonType.OK); //$NON-NLS-1$
		// the object is gone only from the tree here; the server is not queried
		assertFalse(children("Server", "Objects").contains("Main Pump")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
