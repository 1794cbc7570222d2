package de.selnenia.ewms.client.server;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.children;
import static de.selnenia.ewms.client.ClientFixture.close;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.dialog;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.properties;
import static de.selnenia.ewms.client.ClientFixture.save;
import static de.selnenia.ewms.client.ClientFixture.select;
import static de.selnenia.ewms.client.ClientFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.auth.LoginResponse.LoginResponseType;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.client.locale.LocaleDefinitionDAO;
import de.selnenia.ewms.core.locale.LocaleDefinition;
import de.selnenia.ewms.engin.gui.navi.client.locale.parts.LocaleDefinitionEditPart;
import de.selnenia.ewms.engin.gui.navi.server.auth.parts.UserEditPart;
import de.selnenia.ewms.server.RestServerFixture;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;

import org.controlsfx.control.PropertySheet;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.Test;

/**
 * Users made, changed, given a password and deleted by the administrator, and locale definitions
 * made, changed and deleted, through the engineering navigation, its popup menus and the editors,
 * against the server.
 */
class UsersAndLocalesTest {

	@Test
	void createEditChangePasswordOfAndDeleteAUser() throws Exception {
		select("Server", "Users"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Create User"); //$NON-NLS-1$
		MPart editor = opened(UserEditPart.ID);
		set(editor, "Login", "operator"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "First Name", "Olga"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "E-Mail", "olga@example.org"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Active", true); //$NON-NLS-1$
		save(editor);
		assertTrue(children("Server", "Users").contains("operator")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Server", "Users", "operator"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		editor = opened(UserEditPart.ID);
		set(editor, "Last Name", "Meier"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// The last name is read back from the server, not from the editor.
		assertEquals("Meier", commit(trx -> user(UserDAO.getAll(trx), "operator").getLastName())); //$NON-NLS-1$ //$NON-NLS-2$

		// the administrator is not asked for the old password
		select("Server", "Users", "operator"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Users Change Password"); //$NON-NLS-1$
		// Waits until the password dialog is shown.
		DialogPane password = await(() -> dialog(null));
		List<PasswordField> fields = fx(() -> nodes(password, PasswordField.class));
		// Two fields only: the new password and its confirmation.
		assertEquals(2, fields.size());
		Node ok = fx(() -> password.lookupButton(ButtonType.OK));
		// OK is refused while the confirmation differs
		assertTrue(fx(() -> {
			// The fields are set and the button is read inside fx, so the button state is taken
			// after the change on the FX thread.
			fields.get(0).setText("n3w-Secret"); //$NON-NLS-1$
			fields.get(1).setText("n3w-Secre"); //$NON-NLS-1$
			return ok.isDisabled();
		}));
		assertFalse(fx(() -> {
			fields.get(1).setText("n3w-Secret"); //$NON-NLS-1$
			return ok.isDisabled();
		}));
		answer("OK", ButtonType.OK); //$NON-NLS-1$
		// Logging in is retried until it succeeds; a null result means the new password is not in
		// effect yet.
		assertEquals(LoginResponseType.Success, await(() -> {
			LoginResponseType type = RestServerFixture.login("operator", "n3w-Secret").getType(); //$NON-NLS-1$ //$NON-NLS-2$
			return type == LoginResponseType.Success ? type : null;
		}));

		select("Server", "Users", "operator"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Users Delete"); //$NON-NLS-1$
		answer("operator", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Server", "Users").contains("operator")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The user is gone from the database as well as from the tree.
		assertNull(commit(trx -> user(UserDAO.getAll(trx), "operator"))); //$NON-NLS-1$
	}

	@Test
	void theAdministratorCannotDeleteNorDemoteHimself() throws Exception {
		select("Server", "Users", RestServerFixture.ADMIN); //$NON-NLS-1$ //$NON-NLS-2$
		MPart editor = opened(UserEditPart.ID);
		// The administrator's own Administrator and Active flags are read-only; the flag name is
		// the failure message.
		for (String flag : List.of("Administrator", "Active")) { //$NON-NLS-1$ //$NON-NLS-2$
			PropertySheet.Item item = properties(editor, flag).get(0);
			assertFalse(fx(item::isEditable), flag);
		}

		popup("Users Delete"); //$NON-NLS-1$
		answer(RestServerFixture.ADMIN, ButtonType.OK);
		// The deletion is refused, and the error dialog that says so is closed.
		close("User cannot detele itself"); //$NON-NLS-1$
		// The administrator is still listed after the refused delete.
		assertTrue(children("Server", "Users").contains(RestServerFixture.ADMIN)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static User user(User[] users, String login) {
		// First user with this login, or null.
		return Arrays.stream(users).filter(u -> login.equals(u.getLogin())).findFirst().orElse(null);
	}

	@Test
	void createEditAndDeleteALocaleDefinition() throws Exception {
		select("Client", "Locales"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Create Locale Definition"); //$NON-NLS-1$
		MPart created = opened(LocaleDefinitionEditPart.ID);
		set(created, "Locale Key", "en_GB"); //$NON-NLS-1$ //$NON-NLS-2$
		// The combo box is changed on the FX thread. The index lookup only finds "gb.png" if that
		// icon is in the flags folder.
		fx(() -> {
			// the flags offered are the icons found in the flags folder
			ComboBox<?> flags = nodes((Node) created.getWidget(), ComboBox.class).get(0);
			flags.getSelectionModel().select(flags.getItems().indexOf("gb.png")); //$NON-NLS-1$
			return null;
		});
		set(created, "Name", "English (UK)"); //$NON-NLS-1$ //$NON-NLS-2$
		save(created);
		assertTrue(children("Client", "Locales").contains("English (UK)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Client", "Locales", "English (UK)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		MPart editor = opened(LocaleDefinitionEditPart.ID);
		set(editor, "Name", "British English"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		LocaleDefinition saved = commit(trx -> Arrays.stream(LocaleDefinitionDAO.getAll(trx))
				.filter(l -> "British English".equals(l.getName())).findFirst().orElseThrow()); //$NON-NLS-1$
		// Key and logo are checked in one assertion: both must be stored under the renamed
		// definition.
		assertEquals("en_GB gb.png", saved.getLocaleKey() + " " + saved.getLogoKey()); //$NON-NLS-1$ //$NON-NLS-2$

		select("Client", "Locales", "British English"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Delete Locale Definition"); //$NON-NLS-1$
		answer("British English", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Client", "Locales").contains("British English")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(commit(trx -> Arrays.stream(LocaleDefinitionDAO.getAll(trx)).map(LocaleDefinition::getName)
				.collect(Collectors.toList())).contains("British English")); //$NON-NLS-1$
	}
}
