package de.selnenia.ewms.gui.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.client.ConnectionDefinition;
import de.selnenia.ewms.workbench.Workbench;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's start as the workbench runs it: Manager's life cycle and its hooks up to the login
 * pane, which refuses an empty login name and a malformed one. With a server named by
 * {@code -Deos.login.host}/{@code -Deos.login.port} (its certificate is trusted when asked) the user
 * {@value #USER} is registered (on a new database it is the first, active user; or it is an active
 * user with the password {@value #PASSWORD} already), a wrong password is refused and the right one
 * opens the main window with its perspectives, whose model is saved on exit; without one, the login
 * reports that it cannot connect and closing the pane ends the start.
 */
class LoginLifecycleTest {

	private static final String USER = "lifecycle-test";

	private static final String PASSWORD = "secret-1";

	@Test
	void loginThroughTheLifeCycle(@TempDir Path workspace) throws Exception {
		System.setProperty("osgi.instance.area", workspace.toString());
		boolean server = System.getProperty("eos.login.host") != null;
		Platform.startup(() -> {
		});
		Workbench workbench = new Workbench();
		CountDownLatch started = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				Workbench.startHost();
				workbench.start(false);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			} finally {
				started.countDown();
			}
		});
		LoginUI login = await(() -> windows().stream().map(w -> w.getScene().getRoot().lookup(".tab-pane"))
				.filter(Objects::nonNull).map(n -> n.getParent().getParent()).filter(LoginUI.class::isInstance)
				.map(LoginUI.class::cast).findFirst().orElse(null));
		TabPane tabs = fx(() -> (TabPane) login.lookup(".tab-pane"));
		TextField user = fx(() -> {
			tabs.getSelectionModel().select(1);
			return (TextField) tabs.getTabs().get(1).getContent().lookup(".text-field");
		});
		Button loginButton = fx(() -> button(tabs.getTabs().get(1).getContent(), Messages.login_LoginDialog_login));

		assertTrue(fx(() -> {
			user.setText(""); //$NON-NLS-1$
			return loginButton.isDisabled();
		}), "an empty login name is refused"); //$NON-NLS-1$
		fx(() -> {
			user.setText("a\\b\\c"); //$NON-NLS-1$
			return null;
		});
		press(loginButton);
		close(Messages.login_LoginDataPanelController_WrongLoginFormat);

		if (!server) {
			try (ServerSocket socket = new ServerSocket(0)) {
				fx(() -> {
					ConnectionDefinition.INSTANCE.hostNameProperty().setValue("127.0.0.1"); //$NON-NLS-1$
					ConnectionDefinition.INSTANCE.portProperty().setValue(socket.getLocalPort());
					user.setText(USER);
					return null;
				});
			}
			press(loginButton);
			close(Messages.login_LoginDialog_Cannot_connect_server);
			press(fx(() -> (Button) login.lookup(".close-btn")));
			assertTrue(started.await(60, TimeUnit.SECONDS));
			assertNull(workbench.getApplication(), "no model without a login"); //$NON-NLS-1$
			return;
		}

		press(fx(() -> (Hyperlink) login.lookup(".link-create-account")));
		fx(() -> {
			Node form = tabs.getTabs().get(2).getContent();
			List<Node> texts = List.copyOf(form.lookupAll(".text-field"));
			((TextField) texts.get(1)).setText(USER);
			((TextField) texts.get(4)).setText("lifecycle@example.org"); //$NON-NLS-1$
			form.lookupAll(".password-field").forEach(p -> ((PasswordField) p).setText(PASSWORD));
			return null;
		});
		press(fx(() -> button(tabs.getTabs().get(2).getContent(), Messages.loginpane_createuser_submit)));
		// the server's certificate is trusted when asked; the user is registered or was before
		while (true) {
			String state = await(() -> dialog(Messages.login_UntrustedCertDialog_Accept) != null ? "certificate" //$NON-NLS-1$
					: dialog(Messages.login_createuser_user_exists) != null ? "exists" //$NON-NLS-1$
							: tabs.getTabs().get(2).getContent().lookup(".text-field") == null ? "registered" : null); //$NON-NLS-1$ //$NON-NLS-2$
			if (!state.equals("certificate")) { //$NON-NLS-1$
				if (state.equals("exists")) { //$NON-NLS-1$
					close(Messages.login_createuser_user_exists);
				}
				break;
			}
			press(fx(() -> button(dialog(Messages.login_UntrustedCertDialog_Accept), Messages.login_UntrustedCertDialog_AcceptAndSave)));
			await(() -> dialog(Messages.login_UntrustedCertDialog_Accept) == null ? Boolean.TRUE : null);
		}

		PasswordField password = fx(() -> {
			tabs.getSelectionModel().select(1);
			user.setText(USER);
			return (PasswordField) tabs.getTabs().get(1).getContent().lookup(".password-field");
		});
		fx(() -> {
			password.setText("wrong"); //$NON-NLS-1$
			return null;
		});
		press(loginButton);
		close(Messages.login_LoginDataPanelController_WrongPassword);
		fx(() -> {
			password.setText(PASSWORD);
			return null;
		});
		press(loginButton);

		MWindow window = await(() -> workbench.getApplication() == null ? null : workbench.getApplication().getChildren().get(0));
		Stage stage = await(() -> window.getWidget() instanceof Stage && ((Stage) window.getWidget()).isShowing()
				? (Stage) window.getWidget() : null);
		List<String> perspectives = fx(() -> stage.getScene().getRoot().lookupAll(".toggle-button").stream()
				.map(b -> ((ToggleButton) b).getText()).collect(Collectors.toList()));
		assertTrue(perspectives.containsAll(List.of("Engineering", "Monitoring", "Analysis")), perspectives.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fx(workbench::close);
		assertTrue(Files.isRegularFile(workspace.resolve(".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi"))); //$NON-NLS-1$
	}

	/** Closes the dialog that shows the message, asserting it is there. */
	private static void close(String message) throws Exception {
		DialogPane pane = await(() -> dialog(message));
		assertEquals(message, fx(pane::getContentText));
		press(fx(() -> (ButtonBase) pane.lookupButton(pane.getButtonTypes().get(0))));
	}

	private static DialogPane dialog(String text) {
		for (Window window : windows()) {
			Parent root = window.getScene().getRoot();
			if (root instanceof DialogPane && (text.equals(((DialogPane) root).getContentText())
					|| button(root, text) != null)) {
				return (DialogPane) root;
			}
		}
		return null;
	}

	private static Button button(Node root, String text) {
		return root.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText())).map(Button.class::cast)
				.findFirst().orElse(null);
	}

	private static List<Window> windows() {
		return Window.getWindows().stream().filter(Window::isShowing).collect(Collectors.toList());
	}

	/** Fires the button later, as a click would, since its action may wait in a nested event loop. */
	private static void press(ButtonBase button) {
		Platform.runLater(button::fire);
	}

	private static <T> T fx(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	/** Waits up to a minute for the callable, run on the JavaFX thread, to give a value. */
	private static <T> T await(Callable<T> callable) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (true) {
			T value = fx(callable);
			if (value != null) {
				return value;
			}
			assertTrue(System.currentTimeMillis() < end, "timed out"); //$NON-NLS-1$
			Thread.sleep(200);
		}
	}
}
