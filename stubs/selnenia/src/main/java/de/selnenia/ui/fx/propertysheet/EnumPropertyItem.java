/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.model.ComparableEnum;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;

/**
 * An item for a constant of an enum, chosen from all its constants (in the order of their sort
 * order for a ComparableEnum).
 */
public class EnumPropertyItem<T extends Enum<T>> extends ChoicePropertyItem<T> {

	private final Class<T> enumClass;

	public EnumPropertyItem(String name, Class<T> enumClass, ObservableValue<T> valueProperty) {
		this(null, name, null, enumClass, valueProperty);
	}

	public EnumPropertyItem(String category, String name, Class<T> enumClass, ObservableValue<T> valueProperty) {
		this(category, name, null, enumClass, valueProperty);
	}

	public EnumPropertyItem(String category, String name, String description, Class<T> enumClass,
			ObservableValue<T> valueProperty) {
		super(category, name, description, valueProperty, constants(enumClass));
		this.enumClass = enumClass;
	}

	private static <T extends Enum<T>> List<T> constants(Class<T> enumClass) {
		List<T> constants = Arrays.asList(enumClass.getEnumConstants());
		if (ComparableEnum.class.isAssignableFrom(enumClass)) {
			return constants.stream().sorted(Comparator.comparingInt(c -> ((ComparableEnum) c).getSortOrder()))
					.collect(Collectors.toList());
		}
		return constants;
	}

	@Override
	public Class<?> getType() {
		return enumClass;
	}
}
