package de.selnenia.ewms.gui.login;

import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.button;
import static de.selnenia.ewms.client.ClientFixture.close;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.logIn;
import static de.selnenia.ewms.client.ClientFixture.press;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.core.client.ConnectionDefinition;
import de.selnenia.ewms.server.RestServerFixture;

import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The client's start as the workbench runs it, against the test server: Manager's life cycle and
 * its hooks show the login pane, which refuses an empty and a malformed login name, reports a
 * server it cannot reach, registers a user who waits for activation, refuses a wrong password, and with the right one the client opens
 * the main window with its perspectives, whose navigation tree lists the server's structure
 * classes.
 */
@Order(1)
class LoginLifecycleTest {

	@Test
	void loginThroughTheLifeCycle() throws Exception {
		// The class whose name the navigation tree must list at the end.
		RestServerFixture.plcInstance("LifecycleClass"); //$NON-NLS-1$
		LoginUI login = ClientFixture.start();
		TabPane tabs = fx(() -> (TabPane) login.lookup(".tab-pane")); //$NON-NLS-1$
		TextField user = fx(() -> {
			// The second tab holds the login form; it is selected before its text field is read.
			tabs.getSelectionModel().select(1);
			return (TextField) tabs.getTabs().get(1).getContent().lookup(".text-field"); //$NON-NLS-1$
		});
		Button loginButton = fx(() -> button(tabs.getTabs().get(1).getContent(), Messages.login_LoginDialog_login));
		assertTrue(fx(() -> {
			// An empty name must leave the login button disabled, checked on the FX thread right
			// after setting it.
			user.setText(""); //$NON-NLS-1$
			return loginButton.isDisabled();
		}), "an empty login name is refused"); //$NON-NLS-1$
		// The Java literal is a\b\c, a name with two backslashes, which the form refuses as
		// wrongly formatted.
		logIn(login, "a\\b\\c", ""); //$NON-NLS-1$ //$NON-NLS-2$
		close(Messages.login_LoginDataPanelController_WrongLoginFormat);
		Number port = fx(() -> ConnectionDefinition.INSTANCE.portProperty().getValue());
		// The port of a socket that closes at the end of the try, before the login, so the login
		// goes to a port this test no longer listens on.
		try (ServerSocket closed = new ServerSocket(0)) {
			fx(() -> {
				ConnectionDefinition.INSTANCE.portProperty().setValue(closed.getLocalPort());
				return null;
			});
		}
		logIn(login, RestServerFixture.ADMIN, RestServerFixture.ADMIN_PASSWORD);
		close(Messages.login_LoginDialog_Cannot_connect_server);
		fx(() -> {
			// The real port again, before any login that must reach the server.
			ConnectionDefinition.INSTANCE.portProperty().setValue(port);
			return null;
		});

		// a user registered after the first waits until an administrator activates it
		press(fx(() -> (Hyperlink) login.lookup(".link-create-account"))); //$NON-NLS-1$
		fx(() -> {
			Node form = tabs.getTabs().get(2).getContent();
			// The registration form's fields by position: the second takes the login name, the
			// fifth the mail address. A change in the form's order breaks this.
			List<Node> texts = List.copyOf(form.lookupAll(".text-field")); //$NON-NLS-1$
			((TextField) texts.get(1)).setText("lifecycle-test"); //$NON-NLS-1$
			((TextField) texts.get(4)).setText("lifecycle@example.org"); //$NON-NLS-1$
			// Every password field gets the same text, so any repeat of the password matches.
			form.lookupAll(".password-field").forEach(p -> ((PasswordField) p).setText("secret-1")); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		});
		press(fx(() -> button(tabs.getTabs().get(2).getContent(), Messages.loginpane_createuser_submit)));
		ClientFixture.trustServer();
		// The form's text fields go away once the registration is done.
		await(() -> tabs.getTabs().get(2).getContent().lookup(".text-field") == null ? Boolean.TRUE : null); //$NON-NLS-1$
		logIn(login, "lifecycle-test", "secret-1"); //$NON-NLS-1$ //$NON-NLS-2$
		// The new user is known but not active, so the login is refused.
		close(Messages.login_LoginDataPanelController_InactiveUser);

		logIn(login, RestServerFixture.ADMIN, "wrong"); //$NON-NLS-1$
		close(Messages.login_LoginDataPanelController_WrongPassword);
		logIn(login, RestServerFixture.ADMIN, RestServerFixture.ADMIN_PASSWORD);

		Stage stage = ClientFixture.stage();
		List<String> perspectives = fx(() -> stage.getScene().getRoot().lookupAll(".toggle-button").stream() //$NON-NLS-1$
				.map(b -> ((ToggleButton) b).getText()).collect(Collectors.toList()));
		// containsAll is used because the switcher may show more toggle buttons than these four.
		assertTrue(perspectives.containsAll(List.of("Engineering", "Monitoring", "Analysis", "Server")), perspectives.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(ClientFixture.children("Server", "Classes").contains("LifecycleClass")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
