/*
 * Starts the JavaFX toolkit on the first call, then hands each piece of code to Platform.runLater
 * and blocks the calling test until it ends, passing its failure back.
 */
package de.selnenia.ewms.core.fx;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Runs test code on the JavaFX thread, starting the toolkit once.
 */
public final class FxThread {

	private static boolean started;

	private FxThread() {
	}

	public interface FxCode {
		void run() throws Exception;
	}

	/**
	 * Synchronized so that two tests never both see started as false and start the toolkit twice.
	 */
	public static synchronized void run(FxCode code) throws Exception {
		if (!started) {
			Platform.startup(() -> {
			});
			// Keeps the toolkit running when a test hides its last window.
			Platform.setImplicitExit(false);
			started = true;
		}
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				code.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		try {
			done.get(30, TimeUnit.SECONDS);
		} catch (java.util.concurrent.ExecutionException exc) {
			// Checked and unchecked exceptions are rethrown as they are; errors such as failed
			// assertions come back wrapped in an AssertionError.
			if (exc.getCause() instanceof Exception) {
				throw (Exception) exc.getCause();
			}
			throw new AssertionError(exc.getCause());
		}
	}
}
