/*
 * Stand-in for the maker's UI utilities (not served by any package registry).
 */
package de.selnenia.ui.fx.utils;

import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.thread.NamedThreadFactory;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;

/**
 * Runs {@link CallableTask}s in the background. A UI task is also listed in {@link #getUITasks()}
 * (the task view shows that list) until {@link #removeTaskFromView(CallableTask)} takes it out.
 */
public final class TaskUtils {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new NamedThreadFactory("task-"));

	private static final ObservableList<CallableTask<?>> UI_TASKS = FXCollections.observableArrayList();

	private TaskUtils() {
	}

	/** Called once when a task has ended, with its final state and its result (null unless it succeeded). */
	@FunctionalInterface
	public interface TaskFinishCallback<V> {
		void finished(Worker.State state, V result);
	}

	/**
	 * The future of a task, to which callbacks for its end can be added. A callback added after
	 * the end runs at once.
	 */
	public static class ConsumableFuture<V> implements Future<V> {

		private final CompletableFuture<V> result = new CompletableFuture<>();
		private volatile Future<?> execution;

		/** Calls back when the task has ended, in the thread that ended it. */
		public ConsumableFuture<V> consumeResult(TaskFinishCallback<V> callback) {
			result.whenComplete((value, error) -> {
				Worker.State state = error == null ? Worker.State.SUCCEEDED
						: error instanceof CancellationException ? Worker.State.CANCELLED : Worker.State.FAILED;
				callback.finished(state, value);
			});
			return this;
		}

		/** Calls back with the result when the task has succeeded. */
		public ConsumableFuture<V> consumeResult(Consumer<V> callback) {
			result.thenAccept(callback);
			return this;
		}

		public Future<V> getFuture() {
			return this;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			Future<?> running = execution;
			if (running != null) {
				running.cancel(mayInterruptIfRunning);
			}
			return result.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isCancelled() {
			return result.isCancelled();
		}

		@Override
		public boolean isDone() {
			return result.isDone();
		}

		@Override
		public V get() throws InterruptedException, ExecutionException {
			return result.get();
		}

		@Override
		public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return result.get(timeout, unit);
		}
	}

	/** Runs the task in the background. */
	public static <V> ConsumableFuture<V> executeTask(CallableTask<V> task) {
		ConsumableFuture<V> future = new ConsumableFuture<>();
		future.execution = EXECUTOR.submit(() -> {
			try {
				future.result.complete(task.call());
			} catch (Throwable t) {
				future.result.completeExceptionally(t);
			}
		});
		return future;
	}

	/** Runs the task in the background and lists it in the task view meanwhile. */
	public static <V> ConsumableFuture<V> executeUITask(CallableTask<V> task) {
		onFxThread(() -> UI_TASKS.add(task));
		return executeTask(task);
	}

	/**
	 * Runs the task in the background and lists it in the task view until it ends; meanwhile the
	 * pane (if any) shows its indicator with the task's progress.
	 */
	public static <V> ConsumableFuture<V> executeUITask(ProgressIndicatorPane pane, CallableTask<V> task) {
		ChangeListener<Number> progress = (o, oldValue, newValue) -> pane.setProgress(newValue.doubleValue());
		if (pane != null) {
			onFxThread(() -> {
				pane.setProgress(task.getProgress());
				pane.showIndicator();
				task.progressProperty().addListener(progress);
			});
		}
		return executeUITask(task).consumeResult((state, result) -> {
			removeTaskFromView(task);
			if (pane != null) {
				onFxThread(() -> {
					task.progressProperty().removeListener(progress);
					pane.hideIndicator();
				});
			}
		});
	}

	public static void removeTaskFromView(CallableTask<?> task) {
		onFxThread(() -> UI_TASKS.remove(task));
	}

	/** The UI tasks, for the task view (changed on the JavaFX thread when the toolkit runs). */
	public static ObservableList<CallableTask<?>> getUITasks() {
		return UI_TASKS;
	}

	private static void onFxThread(Runnable update) {
		try {
			Platform.runLater(update);
		} catch (IllegalStateException toolkitNotRunning) {
			synchronized (UI_TASKS) {
				update.run();
			}
		}
	}
}
