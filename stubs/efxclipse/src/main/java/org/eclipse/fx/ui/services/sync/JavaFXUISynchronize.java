/*
 * Stand-in for the e(fx)clipse 3.x JavaFX UISynchronize implementation (not served by any package
 * registry).
 */
package org.eclipse.fx.ui.services.sync;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs code on the JavaFX application thread. {@link #block(BlockCondition)} enters a nested event
 * loop on that thread (loops may nest and may be released in any order) and waits plainly on any
 * other thread. A failing syncExec is logged and gives the default value.
 */
public class JavaFXUISynchronize implements UISynchronize {

	private static final Logger LOGGER = LogManager.getLogger(JavaFXUISynchronize.class);

	@Override
	public <V> V syncExec(Callable<V> callable, V defaultValue) {
		if (Platform.isFxApplicationThread()) {
			try {
				return callable.call();
			} catch (Exception e) {
				LOGGER.error("Error in syncExec", e); //$NON-NLS-1$
				return defaultValue;
			}
		}
		CompletableFuture<V> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(callable.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		try {
			return result.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return defaultValue;
		} catch (ExecutionException e) {
			LOGGER.error("Error in syncExec", e.getCause()); //$NON-NLS-1$
			return defaultValue;
		}
	}

	@Override
	public void syncExec(Runnable runnable) {
		if (Platform.isFxApplicationThread()) {
			runnable.run();
			return;
		}
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				runnable.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		try {
			done.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			LOGGER.error("Error in syncExec", e.getCause()); //$NON-NLS-1$
		}
	}

	@Override
	public void asyncExec(Runnable runnable) {
		Platform.runLater(runnable);
	}

	@Override
	public <T> T block(BlockCondition<T> blockCondition) {
		AtomicReference<T> result = new AtomicReference<>();
		if (Platform.isFxApplicationThread()) {
			Object key = new Object();
			boolean[] looping = { false };
			blockCondition.subscribeUnblockedCallback(value -> {
				result.set(value);
				Runnable exit = () -> {
					if (looping[0]) {
						looping[0] = false;
						Platform.exitNestedEventLoop(key, null);
					}
				};
				if (Platform.isFxApplicationThread()) {
					exit.run();
				} else {
					Platform.runLater(exit);
				}
			});
			if (blockCondition.isBlocked()) {
				looping[0] = true;
				Platform.enterNestedEventLoop(key);
			}
			return result.get();
		}
		CountDownLatch released = new CountDownLatch(1);
		blockCondition.subscribeUnblockedCallback(value -> {
			result.set(value);
			released.countDown();
		});
		try {
			released.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result.get();
	}
}
