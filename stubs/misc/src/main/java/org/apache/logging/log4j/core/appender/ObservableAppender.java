/*
 * Stand-in for the log4j ObservableAppender (not served by any package registry): a Log4j 2 core
 * plugin that hands each log event to its listeners.
 */
package org.apache.logging.log4j.core.appender;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;

/**
 * Passes each event it receives to the listeners added with {@link #addListener(Consumer)}, on the
 * logging thread. Declared in a log4j2.xml as {@code <Observable name="..."/>}, with an optional
 * filter. The event may be reused by Log4j after the call, so a listener copies what it keeps.
 */
@Plugin(name = ObservableAppender.PLUGIN_NAME, category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE, printObject = true)
public final class ObservableAppender extends AbstractAppender {

	public static final String PLUGIN_NAME = "Observable";

	private final List<Consumer<LogEvent>> listeners = new CopyOnWriteArrayList<>();

	private ObservableAppender(String name, Filter filter) {
		super(name, filter, null, true, Property.EMPTY_ARRAY);
	}

	@PluginFactory
	public static ObservableAppender createAppender(@PluginAttribute("name") @Required String name,
			@PluginElement("Filter") Filter filter) {
		return new ObservableAppender(name, filter);
	}

	public void addListener(Consumer<LogEvent> listener) {
		listeners.add(listener);
	}

	@Override
	public void append(LogEvent event) {
		for (Consumer<LogEvent> listener : listeners) {
			listener.accept(event);
		}
	}
}
