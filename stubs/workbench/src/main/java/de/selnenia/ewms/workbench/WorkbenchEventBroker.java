/*
 * Part of the plain stand-in of the e(fx)clipse JavaFX workbench (not served by any package
 * registry): the event broker of the application context.
 */
package de.selnenia.ewms.workbench;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.log.Logger;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Delivers events to the handlers subscribed to their topic (a topic, a topic prefix ending in
 * "/*", or "*"). Handlers run on the UI thread unless they subscribed headless: {@link #send} waits
 * for them, {@link #post} does not. A failing handler is logged and does not stop the others.
 */
final class WorkbenchEventBroker implements IEventBroker {

	private record Subscription(String topic, Filter filter, EventHandler handler, boolean headless) {

		boolean matches(Event event) {
			String eventTopic = event.getTopic();
			boolean topicMatches = this.topic.equals("*") || this.topic.equals(eventTopic) //$NON-NLS-1$
					|| this.topic.endsWith("/*") && eventTopic.startsWith(this.topic.substring(0, this.topic.length() - 1)); //$NON-NLS-1$
			return topicMatches && (this.filter == null || event.matches(this.filter));
		}
	}

	private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

	private final ThreadSynchronize sync;

	private final Logger logger;

	WorkbenchEventBroker(ThreadSynchronize sync, Logger logger) {
		this.sync = sync;
		this.logger = logger;
	}

	@Override
	public boolean send(String topic, Object data) {
		deliver(event(topic, data), true);
		return true;
	}

	@Override
	public boolean post(String topic, Object data) {
		Event event = event(topic, data);
		// Here even headless handlers get a posted event on the JavaFX thread. e4's broker posts
		// through the OSGi EventAdmin, which delivers on its own thread.
		Platform.runLater(() -> deliver(event, false));
		return true;
	}

	@Override
	public boolean subscribe(String topic, EventHandler eventHandler) {
		return subscribe(topic, null, eventHandler, false);
	}

	@Override
	public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headless) {
		try {
			this.subscriptions.add(new Subscription(topic, filter == null ? null : FrameworkUtil.createFilter(filter),
					eventHandler, headless));
			return true;
		} catch (InvalidSyntaxException e) {
			this.logger.error("Invalid event filter " + filter, e); //$NON-NLS-1$
			return false;
		}
	}

	@Override
	public boolean unsubscribe(EventHandler eventHandler) {
		return this.subscriptions.removeIf(s -> s.handler() == eventHandler);
	}

	/** Drops every subscription (when the application context goes). */
	void dispose() {
		this.subscriptions.clear();
	}

	private void deliver(Event event, boolean wait) {
		for (Subscription subscription : this.subscriptions) {
			if (!subscription.matches(event)) {
				continue;
			}
			Runnable call = () -> {
				try {
					subscription.handler().handleEvent(event);
				} catch (RuntimeException e) {
					this.logger.error("Event handler failed on " + event.getTopic(), e); //$NON-NLS-1$
				}
			};
			if (subscription.headless() || Platform.isFxApplicationThread()) {
				call.run();
			} else if (wait) {
				this.sync.syncExec(call);
			} else {
				this.sync.asyncExec(call);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Event event(String topic, Object data) {
		if (data instanceof Dictionary) {
			return new Event(topic, (Dictionary<String, ?>) data);
		}
		if (data instanceof Map) {
			return new Event(topic, (Map<String, ?>) data);
		}
		Map<String, Object> properties = new HashMap<>();
		properties.put(EventConstants.EVENT_TOPIC, topic);
		if (data != null) {
			properties.put(IEventBroker.DATA, data);
		}
		return new Event(topic, properties);
	}
}
