package de.selnenia.ewms.engin.gui.navi.client;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.children;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.save;
import static de.selnenia.ewms.client.ClientFixture.select;
import static de.selnenia.ewms.client.ClientFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.client.dataview.ViewPerspectiveDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.engin.gui.navi.client.dataview.parts.NodeEditPart;
import de.selnenia.ewms.engin.gui.navi.client.dataview.parts.PerspectiveEditPart;

import java.util.Arrays;
import java.util.List;

import javafx.scene.control.ButtonType;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.Test;

/**
 * A data view perspective with a view node made through the data views navigation, its popup menu
 * and the editors, changed and deleted, against the server.
 */
class DataViewsTest {

	/**
	 * the class is saved straight through the DAO so that the node editor can offer it as a data
	 * class, and its id is kept to check what the saved node points at
	 */
	@Test
	void createEditAndDeleteAPerspectiveWithANode() throws Exception {
		int kilnId = commit(trx -> {
			StructureClass kiln = new StructureClass();
			kiln.setName("Kiln"); //$NON-NLS-1$
			kiln.setToken("kiln"); //$NON-NLS-1$
			return StructureClassDAO.saveOrUpdate(trx, kiln);
		});

		// a perspective is created from the selected "Data Views" folder
		select("Client", "Data Views"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Create Perspective"); //$NON-NLS-1$
		MPart editor = opened(PerspectiveEditPart.ID);
		set(editor, "Name", "Kilns"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// only contains is checked, so entries under the folder other than this one don't fail the
		// test
		assertTrue(children("Client", "Data Views").contains("Kilns")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Client", "Data Views", "Kilns"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Create View Node"); //$NON-NLS-1$
		MPart node = opened(NodeEditPart.ID);
		set(node, "Data Class", "Kiln"); //$NON-NLS-1$ //$NON-NLS-2$
		set(node, "Custom Name", "Kiln overview"); //$NON-NLS-1$ //$NON-NLS-2$
		save(node);
		// the new perspective holds just this node, so the whole child list is compared
		assertEquals(List.of("Kiln overview"), children("Client", "Data Views", "Kilns")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		select("Client", "Data Views", "Kilns", "Kiln overview"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		popup("Data View Edit"); //$NON-NLS-1$
		node = opened(NodeEditPart.ID);
		set(node, "Custom Name", "Kiln values"); //$NON-NLS-1$ //$NON-NLS-2$
		save(node);
		// index 0 is the renamed node, the only root node of the perspective
		ViewNode saved = commit(trx -> ViewPerspectiveDAO.getRootNodes(trx, perspective(trx))[0]);
		assertEquals("Kiln values", saved.getLocalCustomName()); //$NON-NLS-1$
		assertEquals(kilnId, saved.getDataClass().getId());

		// the tree now shows the node under its new custom name
		select("Client", "Data Views", "Kilns", "Kiln values"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		popup("Data View Delete"); //$NON-NLS-1$
		// the delete is confirmed in the dialog found by the node's name
		answer("Kiln values", ButtonType.OK); //$NON-NLS-1$
		// the perspective stays; only its root nodes are gone
		assertEquals(0, commit(trx -> ViewPerspectiveDAO.getRootNodes(trx, perspective(trx))).length);

		select("Client", "Data Views", "Kilns"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Data View Delete"); //$NON-NLS-1$
		answer("Kilns", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Client", "Data Views").contains("Kilns")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// the lookup goes by the name "Kilns", so null means no perspective of that name is left
		// on the server
		assertNull(commit(DataViewsTest::perspective));
	}

	/** The perspective named so, or null. */
	private static ViewPerspective perspective(Transaction trx) {
		// toString is compared with the name given in the editor; if names repeat, the first match
		// wins
		return Arrays.stream(ViewPerspectiveDAO.getAll(trx)).filter(p -> "Kilns".equals(p.toString())).findFirst().orElse(null); //$NON-NLS-1$
	}
}
