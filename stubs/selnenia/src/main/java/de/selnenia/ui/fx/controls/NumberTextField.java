/*
 * Stand-in for the maker's UI controls (not served by any package registry).
 */
package de.selnenia.ui.fx.controls;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;

/**
 * The non-generic base of {@link NumericField}: its members keep their types where callers use
 * the field raw. A text field for a number of one type (Integer, Long, Double ...). The value follows the text while it parses as a number
 * of that type (an empty text is null); the text is formatted from the value when the value is set
 * and when the field loses the focus. A unit suffix is shown beside the text.
 */
public class NumberTextField extends TextField {

	public enum SuffixOrientation {
		Left, Right
	}

	private final Class<?> type;
	private final ObjectProperty<Number> value = new SimpleObjectProperty<>(this, "value");
	private final ObjectProperty<NumberFormat> format = new SimpleObjectProperty<>(this, "format");
	private final StringProperty suffixText = new SimpleStringProperty(this, "suffixText");
	private final ObjectProperty<SuffixOrientation> suffixOrientation = new SimpleObjectProperty<>(this,
			"suffixOrientation", SuffixOrientation.Right);
	private final BooleanProperty showAllFractionDigits = new SimpleBooleanProperty(this, "showAllFractionDigits");
	private final BooleanProperty positiveOnly = new SimpleBooleanProperty(this, "positiveOnly");

	private boolean updating;

	public NumberTextField(Class<?> type, NumberFormat format) {
		this.type = type;
		this.format.set(format);
		textProperty().addListener((o, oldText, newText) -> {
			if (!updating) {
				Number parsed = parse(newText);
				if (parsed != null || newText == null || newText.isBlank()) {
					updating = true;
					try {
						value.set(parsed);
					} finally {
						updating = false;
					}
				}
			}
		});
		value.addListener((o, oldValue, newValue) -> {
			if (!updating) {
				showValue();
			}
		});
		showAllFractionDigits.addListener(o -> showValue());
		this.format.addListener(o -> showValue());
		focusedProperty().addListener((o, wasFocused, isFocused) -> {
			if (!isFocused) {
				showValue();
			}
		});
	}

	private void showValue() {
		updating = true;
		try {
			setText(value.get() == null ? null : displayFormat().format(value.get()));
		} finally {
			updating = false;
		}
	}

	private NumberFormat displayFormat() {
		NumberFormat f = (NumberFormat) format.get().clone();
		if (showAllFractionDigits.get() && !isIntegral()) {
			f.setMaximumFractionDigits(340);
		}
		return f;
	}

	private boolean isIntegral() {
		return type == Integer.class || type == int.class || type == Long.class || type == long.class
				|| type == Short.class || type == short.class || type == Byte.class || type == byte.class;
	}

	private Number parse(String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		String trimmed = text.trim();
		NumberFormat f = (NumberFormat) format.get().clone();
		if (f instanceof DecimalFormat) {
			((DecimalFormat) f).setParseBigDecimal(true);
		}
		ParsePosition position = new ParsePosition(0);
		Number number = f.parse(trimmed, position);
		if (number == null || position.getIndex() != trimmed.length()) {
			return null;
		}
		BigDecimal decimal = number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
		if (positiveOnly.get() && decimal.signum() < 0) {
			return null;
		}
		try {
			if (type == Integer.class || type == int.class) {
				return Integer.valueOf(decimal.intValueExact());
			} else if (type == Long.class || type == long.class) {
				return Long.valueOf(decimal.longValueExact());
			} else if (type == Short.class || type == short.class) {
				return Short.valueOf(decimal.shortValueExact());
			} else if (type == Byte.class || type == byte.class) {
				return Byte.valueOf(decimal.byteValueExact());
			} else if (type == Float.class || type == float.class) {
				return Float.valueOf(decimal.floatValue());
			} else if (type == BigDecimal.class) {
				return decimal;
			}
			return Double.valueOf(decimal.doubleValue());
		} catch (ArithmeticException notOfType) {
			return null;
		}
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new SuffixSkin(this);
	}

	/** The text field's skin with the suffix label on the left or right of the text. */
	private static class SuffixSkin extends TextFieldSkin {

		private final NumberTextField field;
		private final Label suffix = new Label();

		SuffixSkin(NumberTextField field) {
			super(field);
			this.field = field;
			suffix.textProperty().bind(field.suffixTextProperty());
			suffix.setManaged(false);
			getChildren().add(suffix);
		}

		@Override
		protected void layoutChildren(double x, double y, double w, double h) {
			String text = suffix.getText();
			double width = text == null || text.isEmpty() ? 0 : suffix.prefWidth(-1) + 4;
			if (field.getSuffixOrientation() == SuffixOrientation.Left) {
				super.layoutChildren(x + width, y, w - width, h);
				suffix.resizeRelocate(x, y, width, h);
			} else {
				super.layoutChildren(x, y, w - width, h);
				suffix.resizeRelocate(x + w - width + 4, y, width - 4, h);
			}
		}

		@Override
		protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset,
				double leftInset) {
			String text = suffix.getText();
			double width = text == null || text.isEmpty() ? 0 : suffix.prefWidth(-1) + 4;
			return super.computePrefWidth(height, topInset, rightInset, bottomInset, leftInset) + width;
		}
	}

	/** The value, a number of the field's type or null. */
	public ObjectProperty<Number> valueProperty() {
		return value;
	}

	public Number getValue() {
		return value.get();
	}

	public void setValue(Number value) {
		this.value.set(value);
	}

	public ObjectProperty<NumberFormat> formatProperty() {
		return format;
	}

	public void setFormat(NumberFormat format) {
		this.format.set(format);
	}

	public StringProperty suffixTextProperty() {
		return suffixText;
	}

	public void setSuffixText(String text) {
		suffixText.set(text);
	}

	public SuffixOrientation getSuffixOrientation() {
		return suffixOrientation.get();
	}

	public void setSuffixOrientation(SuffixOrientation orientation) {
		suffixOrientation.set(orientation);
	}

	public void setShowAllFractionDigits(boolean show) {
		showAllFractionDigits.set(show);
	}

	public void setPositiveOnly(boolean positiveOnly) {
		this.positiveOnly.set(positiveOnly);
	}
}
