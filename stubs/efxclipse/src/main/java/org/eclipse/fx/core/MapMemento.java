/*
 * Stand-in for the e(fx)clipse 3.x Memento of a model element (not served by any package registry).
 */
package org.eclipse.fx.core;

import java.util.Map;

/**
 * A {@link Memento} over a string map, such as the persisted state of an e4 model element. Each
 * value is stored with the id of its serializer under {@code <key>.serializer}; serializers are
 * the {@link ObjectSerializer} services.
 */
public class MapMemento implements Memento {

	private static final String SERIALIZER_SUFFIX = ".serializer"; //$NON-NLS-1$

	private final Map<String, String> state;

	public MapMemento(Map<String, String> state) {
		this.state = state;
	}

	@Override
	public <O> void put(String key, O object, String serializerId) {
		if (object == null) {
			this.state.remove(key);
			this.state.remove(key + SERIALIZER_SUFFIX);
			return;
		}
		this.state.put(key, serializer(serializerId).serialize(object));
		this.state.put(key + SERIALIZER_SUFFIX, serializerId);
	}

	@Override
	public <O> O get(String key, Class<O> clazz, O defaultValue) {
		String value = this.state.get(key);
		String serializerId = this.state.get(key + SERIALIZER_SUFFIX);
		if (value == null || serializerId == null) {
			return value != null && clazz.isInstance(value) ? clazz.cast(value) : defaultValue;
		}
		O object = serializer(serializerId).deserialize(clazz, value);
		return object != null ? object : defaultValue;
	}

	private static ObjectSerializer serializer(String id) {
		return ServiceUtils.getServiceList(ObjectSerializer.class).stream().filter(s -> s.getId().equals(id)).findFirst()
				.orElseThrow(() -> new IllegalStateException("No object serializer with id " + id)); //$NON-NLS-1$
	}
}
