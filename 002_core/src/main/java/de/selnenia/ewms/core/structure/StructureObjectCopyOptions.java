/*
 * Holds the inputs for copying a structure object: the copy's name, key and alias map text, a flag
 * (true by default) for copying PLC instance properties, and the parents to attach it to. The
 * values are JavaFX properties that a form can bind directly. The parents set is insertion-ordered
 * and mutated in place through getParents.
 */
package de.selnenia.ewms.core.structure;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class StructureObjectCopyOptions {
	private StringProperty name = new SimpleStringProperty();
	private StringProperty key = new SimpleStringProperty();
	private StringProperty plcAliasMapText = new SimpleStringProperty();
	/**
	 * Defaults to true, so PLC instance properties are copied unless a caller turns this off.
	 */
	private BooleanProperty copyPLCInstanceProperties = new SimpleBooleanProperty(true);
	private Set<StructureObject> parents = new LinkedHashSet<>();

	public final StringProperty nameProperty() {
		return name;
	}

	public final java.lang.String getName() {
		return nameProperty().get();
	}

	public final void setName(final java.lang.String name) {
		nameProperty().set(name);
	}

	public final StringProperty keyProperty() {
		return key;
	}

	public final java.lang.String getKey() {
		return keyProperty().get();
	}

	public final void setKey(final java.lang.String key) {
		keyProperty().set(key);
	}

	public final StringProperty plcAliasMapTextProperty() {
		return plcAliasMapText;
	}

	public final java.lang.String getPlcAliasMapText() {
		return plcAliasMapTextProperty().get();
	}

	public final void setPlcAliasMapText(final java.lang.String plcAliasMapText) {
		plcAliasMapTextProperty().set(plcAliasMapText);
	}

	public final BooleanProperty copyPLCInstancePropertiesProperty() {
		return copyPLCInstanceProperties;
	}

	public final boolean isCopyPLCInstanceProperties() {
		return copyPLCInstancePropertiesProperty().get();
	}

	public final void setCopyPLCInstanceProperties(final boolean copyPLCInstanceProperties) {
		copyPLCInstancePropertiesProperty().set(copyPLCInstanceProperties);
	}

	/**
	 * Returns the live set, so callers add parents here instead of replacing the set.
	 */
	public Set<StructureObject> getParents() {
		return parents;
	}

	protected void setParents(Set<StructureObject> parents) {
		this.parents = parents;
	}
}
