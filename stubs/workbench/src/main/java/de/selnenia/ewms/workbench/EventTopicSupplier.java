/*
 * Part of the plain stand-in of the e(fx)clipse JavaFX workbench (not served by any package
 * registry): the e4 DI supplier of @EventTopic.
 */
package de.selnenia.ewms.workbench;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.IInjector;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.di.suppliers.IObjectDescriptor;
import org.eclipse.e4.core.di.suppliers.IRequestor;
import org.eclipse.e4.core.internal.contexts.ContextObjectSupplier;
import org.eclipse.e4.core.internal.di.Requestor;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Supplies {@link EventTopic @EventTopic} arguments: a tracking requestor (an {@code @Inject}
 * method) is subscribed to the topic with the event broker of its context and called again with
 * each event, getting the event itself or, for any other type, its {@link IEventBroker#DATA}.
 * Until an event arrives there is no value, so an {@code @Optional} method is not called.
 */
final class EventTopicSupplier extends ExtendedObjectSupplier {

	/** the events being handed to their requestors, by topic */
	private final Map<String, Event> currentEvents = new ConcurrentHashMap<>();

	private final Map<IRequestor, EventHandler> subscriptions = new ConcurrentHashMap<>();

	@Override
	public Object get(IObjectDescriptor descriptor, IRequestor requestor, boolean track, boolean group) {
		String topic = descriptor.getQualifier(EventTopic.class).value();
		if (track) {
			this.subscriptions.computeIfAbsent(requestor, r -> subscribe(topic, r));
		}
		Event event = this.currentEvents.get(topic);
		if (event == null) {
			return IInjector.NOT_A_VALUE;
		}
		return descriptor.getDesiredType() == Event.class ? event : event.getProperty(IEventBroker.DATA);
	}

	private EventHandler subscribe(String topic, IRequestor requestor) {
		IEclipseContext context = ((ContextObjectSupplier) ((Requestor<?>) requestor).getPrimarySupplier()).getContext();
		IEventBroker broker = context.get(IEventBroker.class);
		EventHandler handler = new EventHandler() {
			@Override
			public void handleEvent(Event event) {
				if (!requestor.isValid()) {
					broker.unsubscribe(this);
					EventTopicSupplier.this.subscriptions.remove(requestor);
					return;
				}
				EventTopicSupplier.this.currentEvents.put(topic, event);
				try {
					requestor.resolveArguments(false);
				} finally {
					EventTopicSupplier.this.currentEvents.remove(topic);
				}
				requestor.execute();
			}
		};
		// This subscription is not headless, so with this broker the method runs on the JavaFX
		// thread. e4's @EventTopic calls it on the thread that delivers the event.
		broker.subscribe(topic, handler);
		return handler;
	}
}
