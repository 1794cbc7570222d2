/*
 * Stand-in for the maker's UI concurrency library (not served by any package registry).
 */
package de.selnenia.ui.concurrent;

import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

/**
 * A piece of work with a title, a message and a progress that a view can show while it runs
 * (see TaskUtils). It needs no running JavaFX toolkit: the observable values are updated on the
 * JavaFX thread when the toolkit runs, and directly otherwise (e.g. in the server).
 */
public abstract class CallableTask<V> implements Callable<V> {

	private final ReadOnlyStringWrapper title = new ReadOnlyStringWrapper(this, "title");
	private final ReadOnlyStringWrapper message = new ReadOnlyStringWrapper(this, "message");
	private final ReadOnlyDoubleWrapper progress = new ReadOnlyDoubleWrapper(this, "progress", -1);

	/** Wraps a callable. */
	public static <V> CallableTask<V> create(Callable<V> callable) {
		return new CallableTask<V>() {
			@Override
			public V call() throws Exception {
				return callable.call();
			}
		};
	}

	@Override
	public abstract V call() throws Exception;

	protected void updateTitle(String title) {
		onFxThread(() -> this.title.set(title));
	}

	protected void updateMessage(String message) {
		onFxThread(() -> this.message.set(message));
	}

	/** Progress as a fraction of max; -1 when unknown. */
	protected void updateProgress(double workDone, double max) {
		double value = max > 0 && workDone >= 0 ? Math.min(1, workDone / max) : -1;
		onFxThread(() -> this.progress.set(value));
	}

	protected void updateProgress(long workDone, long max) {
		updateProgress((double) workDone, (double) max);
	}

	public ReadOnlyStringProperty titleProperty() {
		return title.getReadOnlyProperty();
	}

	public ReadOnlyStringProperty messageProperty() {
		return message.getReadOnlyProperty();
	}

	public ReadOnlyDoubleProperty progressProperty() {
		return progress.getReadOnlyProperty();
	}

	public String getTitle() {
		return title.get();
	}

	public String getMessage() {
		return message.get();
	}

	public double getProgress() {
		return progress.get();
	}

	private static void onFxThread(Runnable update) {
		try {
			Platform.runLater(update);
		} catch (IllegalStateException toolkitNotRunning) {
			update.run();
		}
	}
}
