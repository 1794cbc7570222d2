/*
 * Creates a resource directory of type SERVER_FS with the popup "Create Resource Directory" under
 * the Server tree's resource directories node, then fills and saves the editor. It renames the
 * directory in a second editor and reads it back from the server. Finally it deletes the directory
 * after a confirmation and checks that both the tree and the server no longer have it. The tree
 * steps, the editors and the confirmation each go through ClientFixture's helpers, while
 * ResourceDirectoryDAO inside commit gives the server's side.
 */
package de.selnenia.ewms.engin.gui.navi.server;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.client.resources.ResourceDirectoryDAO;
import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.core.resources.ResourceDirectoryType;
import de.selnenia.ewms.engin.gui.navi.server.resources.parts.EditResourceDirectoryPart;

import java.util.Arrays;

import javafx.scene.control.ButtonType;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.Test;

/**
 * A resource directory made through the resource directories navigation, its popup and the
 * editor, changed and deleted, against the server.
 */
class ResourceDirectoriesTest {

	/**
	 * Label of the tree node under "Server"; each select and children path goes through it.
	 */
	private static final String DIRECTORIES = "Resource Directories"; //$NON-NLS-1$

	@Test
	void createEditAndDeleteAResourceDirectory() throws Exception {
		// The popup acts on the selected node, so the selection must come first.
		select("Server", DIRECTORIES); //$NON-NLS-1$
		popup("Create Resource Directory"); //$NON-NLS-1$
		MPart editor = opened(EditResourceDirectoryPart.ID);
		set(editor, "Type", ResourceDirectoryType.SERVER_FS); //$NON-NLS-1$
		set(editor, "Name", "Reports"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Initial Directory", "reports"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// The tree lists the new directory by its name, so the save has reached the tree.
		assertTrue(children("Server", DIRECTORIES).contains("Reports")); //$NON-NLS-1$ //$NON-NLS-2$

		select("Server", DIRECTORIES, "Reports"); //$NON-NLS-1$ //$NON-NLS-2$
		editor = opened(EditResourceDirectoryPart.ID);
		set(editor, "Name", "Monthly reports"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// The directory is read back from the server, not from the editor, so the assertions check
		// what the rename really stored.
		ResourceDirectory[] directories = commit(trx -> ResourceDirectoryDAO.getAll(trx));
		// The lookup goes by the initial directory "reports", which the rename leaves unchanged;
		// orElseThrow fails the test if no stored directory has it.
		ResourceDirectory directory = Arrays.stream(directories).filter(d -> "reports".equals(d.getInitialDirectory())).findFirst().orElseThrow(); //$NON-NLS-1$
		// The stored directory's toString gives the name that the edit changed to.
		assertEquals("Monthly reports", directory.toString()); //$NON-NLS-1$
		assertEquals(ResourceDirectoryType.SERVER_FS, directory.getType());
		assertEquals("reports", directory.getInitialDirectory()); //$NON-NLS-1$

		select("Server", DIRECTORIES, "Monthly reports"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Delete Resource Directories"); //$NON-NLS-1$
		// The confirmation is found by the directory's name, and OK carries out the delete.
		answer("Monthly reports", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Server", DIRECTORIES).contains("Monthly reports")); //$NON-NLS-1$ //$NON-NLS-2$
		directories = commit(trx -> ResourceDirectoryDAO.getAll(trx));
		// noneMatch holds when no stored directory keeps the initial directory "reports", and also
		// when the server has no directories left.
		assertTrue(Arrays.stream(directories).noneMatch(d -> "reports".equals(d.getInitialDirectory()))); //$NON-NLS-1$
	}
}
