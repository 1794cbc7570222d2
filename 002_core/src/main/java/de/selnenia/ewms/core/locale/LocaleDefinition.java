/*
 * Persistent locale record for table ewms_locale_localedefinition, holding a unique locale key, a
 * flag logo key, a display name and two boolean flags. Each column value lives in a JavaFX
 * property, and with property access JPA reads and writes through the getters and setters, so
 * loaded values can be observed directly by bound UI controls. tryGetLocale turns the stored key
 * into a java.util.Locale, and toDescriptor combines that locale with the flag icon URL and the
 * name into a LocaleDescriptor. Once an id exists, equals and hashCode are based on it.
 */
package de.selnenia.ewms.core.locale;

import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleDescriptor;

import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * LocaleDefinition is a data object with data from the ewms_locale_localedefinition table. It is a JPA entity and
 * implements the UIModelElement interface.
 * 
 * 
 * @see de.selnenia.ui.model.UIModelElement
 * 
 */

@Entity
@Table(name = "ewms_locale_localedefinition", uniqueConstraints = { @UniqueConstraint(columnNames = { "locale_key" }) })
@Access(AccessType.PROPERTY)
public class LocaleDefinition implements UIModelElement, IdObject {
	public static final String DAO_NAMESPACE = "locale/localedefinition";

	private final ObjectProperty<Integer> id;
	private final StringProperty localeKey;
	private final StringProperty logoKey;
	private final StringProperty name;
	private final BooleanProperty engineeringLocale;
	private final BooleanProperty fallbackLocale;

	public LocaleDefinition() {
		this.id = new SimpleObjectProperty<Integer>();
		this.localeKey = new SimpleStringProperty();
		this.logoKey = new SimpleStringProperty();
		this.name = new SimpleStringProperty();
		// Both flags start false, matching the column defaults, so a new record is neither an
		// engineering nor a fallback locale unless set.
		this.engineeringLocale = new SimpleBooleanProperty(false);
		this.fallbackLocale = new SimpleBooleanProperty(false);
	}

	public LocaleDefinition(int id) {
		this();
		setId(id);
	}

	// Null until an id is set or JPA assigns one from the sequence on persist.
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_locale_localedefinition_sequence")
	@SequenceGenerator(name = "ewms_locale_localedefinition_sequence", sequenceName = "ewms_locale_localedefinition_sequence")
	public Integer getId() {
		return this.id.get();
	}

	// Package-private, so outside code can only set the id through the int constructor.
	void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return this.id;
	}

	@Column(name = "locale_key", nullable = false)
	public String getLocaleKey() {
		return this.localeKey.get();
	}

	public void setLocaleKey(String localeKey) {
		this.localeKey.set(localeKey);
	}

	public final StringProperty localeKeyProperty() {
		return this.localeKey;
	}

	// Splits on underscores and maps one to three parts onto the Locale constructors; for example
	// "de_DE" gives Locale("de", "DE"). Four or more parts return null, and any exception, such as
	// a null key, is caught and also yields null.
	public static Locale tryGetLocale(String localeKey) {
		try {
			String[] parts = localeKey.split("_");
			if (parts.length == 1) {
				return new Locale(parts[0]);
			} else if (parts.length == 2) {
				return new Locale(parts[0], parts[1]);
			} else if (parts.length == 3) {
				return new Locale(parts[0], parts[1], parts[2]);
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	@Column(name = "logo_key", nullable = false)
	public String getLogoKey() {
		return this.logoKey.get();
	}

	public void setLogoKey(String logoKey) {
		this.logoKey.set(logoKey);
	}

	public final StringProperty logoKeyProperty() {
		return this.logoKey;
	}

	@Column(name = "name", nullable = false)
	public String getName() {
		return this.name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	@Column(name = "engineering_locale", nullable = false, columnDefinition = "boolean default false")
	public boolean isEngineeringLocale() {
		return this.engineeringLocale.get();
	}

	public void setEngineeringLocale(boolean engineeringLocale) {
		this.engineeringLocale.set(engineeringLocale);
	}

	public final BooleanProperty engineeringLocaleProperty() {
		return this.engineeringLocale;
	}

	@Column(name = "fallback_locale", nullable = false, columnDefinition = "boolean default false")
	public boolean isFallbackLocale() {
		return this.fallbackLocale.get();
	}

	public void setFallbackLocale(boolean fallbackLocale) {
		this.fallbackLocale.set(fallbackLocale);
	}

	public final BooleanProperty fallbackLocaleProperty() {
		return this.fallbackLocale;
	}

	@Override
	public String toString() {
		return getName();
	}

	// Returns null when the locale key does not parse, so callers must handle a missing
	// descriptor.
	public LocaleDescriptor toDescriptor() {
		Locale locale = tryGetLocale(this.getLocaleKey());
		if (locale == null) {
			return null;
		}
		// The flag icon is looked up under /icons/16x16/flags/ by the logo key, the same way
		// getIconUri does.
		String flagURL = Resources.getResourceUrl("/icons/16x16/flags/", getLogoKey()).toString();
		if (flagURL == null) {
			return null;
		}
		LocaleDescriptor ld = new LocaleDescriptor(locale, flagURL, getName());
		return ld;
	}

	// Transient, so JPA does not map this derived value to a column.
	@Transient
	public String getIconUri() {
		return Resources.getResourceUrl("/icons/16x16/flags/", getLogoKey()).toString();
	}

	// Without an id, this falls back to Object identity; with an id, it equals any
	// LocaleDefinition holding the same id.
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LocaleDefinition) {
			if (getId() == null) {
				return super.equals(obj);
			}
			if (getId().equals(((LocaleDefinition) obj).getId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (getId() == null) {
			return super.hashCode();
		}
		// Matches equals, which compares ids; for id 5 this is the class hash plus 85.
		return LocaleDefinition.class.hashCode() + 17 * this.id.get();
	}
}
