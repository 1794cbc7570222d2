/*
 * Stand-in for the maker's UI bindings library (not served by any package registry).
 */
package de.selnenia.ui.fx.binding;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;

/**
 * Bindings that JavaFX lacks.
 */
public final class Bindings {

	private Bindings() {
	}

	/**
	 * A local date-time in the system zone that follows the instant and writes back to it; null
	 * stays null on both sides.
	 */
	public static ObjectProperty<LocalDateTime> mapBidirectionalToLocalDateTime(Property<Instant> instant) {
		ObjectProperty<LocalDateTime> local = new SimpleObjectProperty<>(toLocal(instant.getValue()));
		boolean[] updating = { false };
		instant.addListener((o, oldValue, newValue) -> {
			if (!updating[0]) {
				updating[0] = true;
				local.set(toLocal(newValue));
				updating[0] = false;
			}
		});
		local.addListener((o, oldValue, newValue) -> {
			if (!updating[0]) {
				updating[0] = true;
				instant.setValue(newValue == null ? null : newValue.atZone(ZoneId.systemDefault()).toInstant());
				updating[0] = false;
			}
		});
		return local;
	}

	private static LocalDateTime toLocal(Instant instant) {
		return instant == null ? null : LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
	}

	/** True while any of the values is true (false for none). */
	public static BooleanBinding or(ObservableBooleanValue... values) {
		return new BooleanBinding() {
			{
				bind(values);
			}

			@Override
			protected boolean computeValue() {
				for (ObservableBooleanValue value : values) {
					if (value.get()) {
						return true;
					}
				}
				return false;
			}
		};
	}
}
