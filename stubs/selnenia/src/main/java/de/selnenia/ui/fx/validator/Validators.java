/*
 * Stand-in for the maker's UI validation helpers (not served by any package registry).
 */
package de.selnenia.ui.fx.validator;

import java.util.Collection;
import java.util.regex.Pattern;

import javafx.event.EventType;

import jidefx.scene.control.validation.ValidationEvent;
import jidefx.scene.control.validation.Validator;

/**
 * Factories for jidefx {@link Validator}s.
 */
public final class Validators {

	public static final String DEFAULT_EMPTY_MESSAGE = "Value must not be empty";

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	private Validators() {
	}

	/**
	 * Decides whether a value is valid; gets the validated control (or value), the old and the new
	 * value. A caller that names the value type (<code>Validators.&lt;Integer&gt;createValidator(..)</code>)
	 * gets the values as that type.
	 */
	@FunctionalInterface
	public interface ValidationCondition<T> {
		boolean isValid(Object source, T oldValue, T newValue);
	}

	/** A validator that fails with an error and the message when the condition does not hold. */
	public static <T> Validator createValidator(ValidationCondition<T> condition, String message) {
		return createValidator(condition, ValidationEvent.VALIDATION_ERROR, message);
	}

	/** A validator that fails with the given event type and the message when the condition does not hold. */
	@SuppressWarnings("unchecked")
	public static <T> Validator createValidator(ValidationCondition<T> condition, EventType<ValidationEvent> failType,
			String message) {
		return param -> condition.isValid(param.getSource(), (T) param.getOldValue(), (T) param.getNewValue())
				? ValidationEvent.OK
				: new ValidationEvent(failType, 0, message);
	}

	public static Validator createNotEmptyValidator() {
		return createNotEmptyValidator(DEFAULT_EMPTY_MESSAGE);
	}

	/** Fails for null, blank texts and empty collections. */
	public static Validator createNotEmptyValidator(String message) {
		return createNotEmptyValidator(message, ValidationEvent.VALIDATION_ERROR);
	}

	public static Validator createNotEmptyValidator(String message, EventType<ValidationEvent> failType) {
		return createValidator((source, oldValue, newValue) -> !isEmpty(newValue), failType, message);
	}

	/** Fails for a text that is no e-mail address; an empty text passes. */
	public static Validator createEmailValidator(String message) {
		return createValidator((source, oldValue, newValue) -> isEmpty(newValue)
				|| EMAIL.matcher(newValue.toString().trim()).matches(), message);
	}

	/** Fails for a text that is no IPv4 address; an empty text passes. */
	public static Validator createIPv4Validator(String message) {
		return createValidator((source, oldValue, newValue) -> isEmpty(newValue)
				|| IPV4.matcher(newValue.toString().trim()).matches(), message);
	}

	/** Fails for a text that holds a blank character. */
	public static Validator createNoBlankCharacterValidator(String message) {
		return createValidator((source, oldValue, newValue) -> newValue == null
				|| newValue.toString().chars().noneMatch(Character::isWhitespace), message);
	}

	/** All validators in turn; the first failure is the result. */
	public static Validator combine(Validator... validators) {
		return param -> {
			for (Validator validator : validators) {
				ValidationEvent event = validator.call(param);
				if (event != null && event.getEventType() != ValidationEvent.VALIDATION_OK) {
					return event;
				}
			}
			return ValidationEvent.OK;
		};
	}

	private static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return ((String) value).isBlank();
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		return false;
	}
}
