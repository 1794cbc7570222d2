/*
 * Stand-in for the maker's UI controls (not served by any package registry).
 */
package de.selnenia.ui.fx.controls;

import de.selnenia.ui.text.LocaleText;

import java.util.Locale;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;

/**
 * A text field for a text in several languages: it shows and edits the text of the default
 * locale and keeps the texts of the other locales. The value is also offered in its stored JSON
 * form.
 */
public class LocaleTextField extends TextField {

	private final ObjectProperty<LocaleText> value = new SimpleObjectProperty<>(this, "value");
	private final StringProperty localeText = new SimpleStringProperty(this, "localeText");

	private boolean updating;

	public LocaleTextField() {
		textProperty().addListener((o, oldText, newText) -> update(() -> {
			LocaleText current = value.get() != null ? value.get() : LocaleText.tryParse(null);
			LocaleText edited = current.withText(Locale.getDefault(), newText == null || newText.isEmpty() ? null : newText);
			value.set(edited);
			localeText.set(edited.toJson());
		}));
		value.addListener((o, oldValue, newValue) -> update(() -> {
			setText(newValue == null ? null : newValue.getTextOrDefault());
			localeText.set(newValue == null ? null : newValue.toJson());
		}));
		localeText.addListener((o, oldJson, newJson) -> update(() -> {
			LocaleText parsed = newJson == null ? null : LocaleText.tryParse(newJson);
			value.set(parsed);
			setText(parsed == null ? null : parsed.getTextOrDefault());
		}));
	}

	private void update(Runnable change) {
		if (!updating) {
			updating = true;
			try {
				change.run();
			} finally {
				updating = false;
			}
		}
	}

	public ObjectProperty<LocaleText> valueProperty() {
		return value;
	}

	public LocaleText getValue() {
		return value.get();
	}

	public void setValue(LocaleText value) {
		this.value.set(value);
	}

	/** The value in its stored JSON form. */
	public StringProperty localeTextProperty() {
		return localeText;
	}
}
