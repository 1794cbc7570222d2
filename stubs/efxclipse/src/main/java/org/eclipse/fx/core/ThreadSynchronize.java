/*
 * Stand-in for e(fx)clipse 3.x ThreadSynchronize (not served by any package registry): the members
 * the project calls, written from its callers.
 */
package org.eclipse.fx.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Runs code on the UI thread and blocks until a condition is released.
 */
public interface ThreadSynchronize {

	/**
	 * Runs the callable on the UI thread and waits for its result.
	 *
	 * @return the result, or the default value if the callable fails
	 */
	<V> V syncExec(Callable<V> callable, V defaultValue);

	/** Runs the runnable on the UI thread and waits until it is done. */
	void syncExec(Runnable runnable);

	/** Runs the runnable later on the UI thread. */
	void asyncExec(Runnable runnable);

	/**
	 * Waits until the condition is released and returns the value it was released with. On the UI
	 * thread the wait runs a nested event loop, so the UI stays responsive.
	 */
	<T> T block(BlockCondition<T> blockCondition);

	/**
	 * A condition that {@link ThreadSynchronize#block(BlockCondition)} waits for; released once
	 * with a value.
	 */
	class BlockCondition<T> {
		private final List<Consumer<T>> callbacks = new ArrayList<>();
		private boolean blocked = true;
		private T value;

		public synchronized boolean isBlocked() {
			return this.blocked;
		}

		/** Releases the condition with the given value and wakes up everyone waiting for it. */
		public void release(T value) {
			List<Consumer<T>> toCall;
			synchronized (this) {
				this.blocked = false;
				this.value = value;
				toCall = new ArrayList<>(this.callbacks);
				this.callbacks.clear();
			}
			toCall.forEach(c -> c.accept(value));
		}

		/**
		 * Calls the callback with the released value, at once if the condition is already released.
		 */
		public void subscribeUnblockedCallback(Consumer<T> callback) {
			T released;
			synchronized (this) {
				if (this.blocked) {
					this.callbacks.add(callback);
					return;
				}
				released = this.value;
			}
			callback.accept(released);
		}
	}
}
