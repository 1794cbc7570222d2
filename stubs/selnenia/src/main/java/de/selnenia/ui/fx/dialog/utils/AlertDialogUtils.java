/*
 * Stand-in for the maker's UI dialog utilities (not served by any package registry).
 */
package de.selnenia.ui.fx.dialog.utils;

import de.selnenia.ui.fx.utils.FXUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

/**
 * Alerts with an owner, a header and a text. They may be asked for from any thread: they are
 * shown on the JavaFX thread.
 */
public final class AlertDialogUtils {

	private AlertDialogUtils() {
	}

	private static Alert createAlert(AlertType type, Window owner, String header, String content) {
		Alert alert = new Alert(type);
		alert.initOwner(owner);
		alert.setHeaderText(header);
		alert.setContentText(content);
		return alert;
	}

	/** Shows the alert and returns at once. */
	public static void showAlert(AlertType type, Window owner, String header, String content) {
		onFxThread(() -> createAlert(type, owner, header, content).show());
	}

	/** Shows the alert and waits until it is closed. */
	public static void showWaitAlert(AlertType type, Window owner, String header, String content) {
		if (Platform.isFxApplicationThread()) {
			createAlert(type, owner, header, content).showAndWait();
			return;
		}
		try {
			FXUtils.runAndWait(() -> {
				createAlert(type, owner, header, content).showAndWait();
			});
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			throw new IllegalStateException(e.getCause());
		}
	}

	/** Shows an error with the stack trace of the exception to expand. */
	public static void showExceptionAlert(Window owner, Throwable exception, String header, String content) {
		onFxThread(() -> {
			Alert alert = createAlert(AlertType.ERROR, owner, header, content);
			StringWriter trace = new StringWriter();
			exception.printStackTrace(new PrintWriter(trace));
			TextArea area = new TextArea(trace.toString());
			area.setEditable(false);
			alert.getDialogPane().setExpandableContent(area);
			alert.show();
		});
	}

	/** A confirmation with OK and cancel, not yet shown. */
	public static Alert getConfirmAlert(Window owner, String title, String header, String content) {
		Alert alert = createAlert(AlertType.CONFIRMATION, owner, header, content);
		alert.setTitle(title);
		alert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
		return alert;
	}

	private static void onFxThread(Runnable runnable) {
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}
}
