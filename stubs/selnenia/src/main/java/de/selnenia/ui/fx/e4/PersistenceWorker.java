/*
 * Stand-in for the maker's e4 UI library (not served by any package registry).
 */
package de.selnenia.ui.fx.e4;

import de.selnenia.ui.thread.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Node;

/**
 * Saves a part in the background: the jobs of all parts run one after the other on one thread,
 * while the content of the part is disabled and shows the wait cursor.
 */
public class PersistenceWorker {

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory("persistence-"));

	private final Node content;

	/**
	 * @param content the node that shows the part's content
	 */
	public PersistenceWorker(Node content) {
		this.content = content;
	}

	/**
	 * Runs the job; then, on the JavaFX thread, enables the content again and calls onSuccess or,
	 * when the job failed, onError (either may be null).
	 */
	public void persist(PersistenceJob job, Runnable onSuccess, Consumer<Exception> onError) {
		Cursor cursor = content.getCursor();
		content.setDisable(true);
		content.setCursor(Cursor.WAIT);
		EXECUTOR.execute(() -> {
			Exception failure = null;
			try {
				job.persist();
			} catch (Exception e) {
				failure = e;
			}
			Exception error = failure;
			Platform.runLater(() -> {
				content.setDisable(false);
				content.setCursor(cursor);
				if (error == null && onSuccess != null) {
					onSuccess.run();
				} else if (error != null && onError != null) {
					onError.accept(error);
				}
			});
		});
	}
}
