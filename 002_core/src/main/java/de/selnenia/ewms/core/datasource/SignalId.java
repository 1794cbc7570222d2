/*
 * Models the address of one signal node for the UI as a namespace, an identifier string and an
 * identifier kind stored by its IdentifierType name. getIdentifierObject turns the identifier
 * string into a typed value for that kind. A SignalType picks the tree icon and tags the full id.
 * Free-form key and value pairs travel in an ordered map beside these properties.
 */
package de.selnenia.ewms.core.datasource;

import de.selnenia.resources.Icons;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Transient;

public class SignalId implements UIModelElement {
	private final StringProperty namespace = new SimpleStringProperty(this, "Namespace");
	private final StringProperty identifier = new SimpleStringProperty(this, "Identifier");
	/**
	 * Holds an IdentifierType constant name, such as "Numeric", rather than the enum itself.
	 * getIdentifierObject switches on this exact spelling.
	 */
	private final StringProperty identifierType = new SimpleStringProperty();
	private final StringProperty displayName = new SimpleStringProperty(this, "Display Name");
	private final ObjectProperty<SignalType> type = new SimpleObjectProperty<SignalType>(this, "Type");
	/**
	 * A LinkedHashMap keeps the properties in the order they were added. A repeated key overwrites
	 * the value but keeps its first position.
	 */
	private Map<String, String> genericProperites = new LinkedHashMap<String, String>();

	public static final URL FOLDER_ICON = Icons.FOLDER_ITEM_URL;
	public static final URL PROPERTY_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/opc/document-properties.png");
	public static final URL VARIABLE_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/opc/tag.png");
	public static final URL METHOD_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/opc/method.png");
	public static final URL DATA_READ_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/read_obj.gif");
	public static final URL DATA_READWRITE_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/readwrite_obj.gif");
	public static final URL DATA_WRITE_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/write_obj.gif");
	public static final URL NO_ACCESS_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/error_co.gif");
	public static final URL OTHER_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/opc/folder-information.png");
	public static final URL UNKNOWN_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/unknown_obj.gif");

	public SignalId() {
	}

	/**
	 * identifierType must be non-null here, because its name() is read directly.
	 */
	public SignalId(String namespace, String identifier, IdentifierType identifierType) {
		setNamespace(namespace);
		setIdentifier(identifier);
		setIdentifierType(identifierType.name());
	}

	public String getNamespace() {
		return namespace.get();
	}

	public void setNamespace(String namespace) {
		this.namespace.set(namespace);
	}

	public String getIdentifier() {
		return identifier.get();
	}

	public void setIdentifier(String identifier) {
		this.identifier.set(identifier);
	}

	public String getIdentifierType() {
		return identifierType.get();
	}

	/**
	 * Example: identifier "42" with type "Numeric" gives Integer 42. A null or empty identifier
	 * gives null before the type is checked.
	 */
	public Object getIdentifierObject() {
		if (getIdentifier() == null || getIdentifier().isEmpty())
			return null;
		// If the identifier is set but the type is null, switching on the null string throws
		// NullPointerException. An unrecognised type name falls through to null.
		switch (getIdentifierType()) {
		case "Numeric":
			// A non-numeric identifier makes parseInt throw NumberFormatException, and "UUID"
			// likewise throws IllegalArgumentException for malformed text.
			return Integer.parseInt(getIdentifier());
		case "String":
			return getIdentifier();
		case "UUID":
			return UUID.fromString(getIdentifier());
		case "Opaque":
			// getBytes uses the platform default charset.
			return getIdentifier().getBytes();
		default:
			return null;
		}
	}

	public void setIdentifierType(String identifierType) {
		this.identifierType.set(identifierType);
	}

	public String getDisplayName() {
		return displayName.get();
	}

	public void setDisplayName(String displayName) {
		this.displayName.set(displayName);
	}

	public SignalType getType() {
		return type.get();
	}

	public void setType(SignalType type) {
		this.type.set(type);
	}

	public final ObjectProperty<SignalType> typeProperty() {
		return type;
	}

	/**
	 * Returns the live map, so changes made by callers show up in this object.
	 */
	public Map<String, String> getGenericProperties() {
		return genericProperites;
	}

	public void addGenericProperty(String key, String value) {
		genericProperites.put(key, value);
	}

	public void deleteGenericProperty(String key) {
		genericProperites.remove(key);
	}

	/**
	 * Falls back to the identifier when no display name is set.
	 */
	public @Override String toString() {
		String displayName = getDisplayName();
		if (displayName == null)
			return getIdentifier();
		return displayName;
	}

	/**
	 * Example: namespace "2", identifier "Pump1" and no type give "2/Pump1[Unknown]".
	 */
	public @Transient String getFullId() {
		return String.format("%s/%s[%s]", getNamespace(), getIdentifier(),
				getType() != null ? getType().name() : SignalType.Unknown.name());
	}

	public String getIconUri() {
		SignalType signalType = getType();
		if (signalType == null)
			return UNKNOWN_ICON.toString();
		// Value and Unknown have no case of their own and fall to the default icon.
		switch (signalType) {
		case Folder:
			return FOLDER_ICON.toString();
		case Property:
			return PROPERTY_ICON.toString();
		case Method:
			return METHOD_ICON.toString();
		case Variable:
			return VARIABLE_ICON.toString();
		case Other:
			return OTHER_ICON.toString();
		default:
			return UNKNOWN_ICON.toString();
		}
	}
}
