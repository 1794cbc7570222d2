/*
 * Stand-in for the maker's UI thread utilities (not served by any package registry).
 */
package de.selnenia.ui.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads like the default thread factory (not daemon, normal priority), named with a
 * prefix and a running number, e.g. "load-data-thread-1".
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String prefix;
	private final AtomicInteger counter = new AtomicInteger();

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, prefix + counter.incrementAndGet());
		thread.setDaemon(false);
		thread.setPriority(Thread.NORM_PRIORITY);
		return thread;
	}
}
