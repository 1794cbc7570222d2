/*
 * Mutable holder for the inputs of a signal-id import: a target Variable, a parent
 * StructureObject, a DataSource, a search root given as namespace and identifier strings, four
 * regular-expression strings and one flag. Each value lives in its own JavaFX property, and every
 * getter and setter goes through the matching property accessor. Listeners and bindings attached
 * to a property therefore see changes made through the setters, and the getters see changes made
 * through a binding. The class itself neither checks nor uses the values it stores.
 */
package de.selnenia.ewms.core.datasource.handlers;

import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ImportSignalIdsRequest {

	/**
	 * Object and string properties start out null, so a reader must handle any setting that was
	 * never set.
	 */
	private final ObjectProperty<Variable> insertVariable = new SimpleObjectProperty<>();
	private final ObjectProperty<StructureObject> parentObject = new SimpleObjectProperty<>();
	private final ObjectProperty<DataSource> dataSource = new SimpleObjectProperty<>();
	private final StringProperty searchRootNamespace = new SimpleStringProperty();
	private final StringProperty searchRootIdentifier = new SimpleStringProperty();
	/**
	 * The regex settings are kept as plain strings; nothing here compiles or checks them.
	 */
	private final StringProperty searchFolderRegex = new SimpleStringProperty();
	private final StringProperty signalIdRegex = new SimpleStringProperty();
	private final StringProperty removeNamingPrefixRegex = new SimpleStringProperty();
	private final StringProperty removeNamingSuffixRegex = new SimpleStringProperty();
	/**
	 * The only setting with a non-null default: it starts as true until it is set otherwise.
	 */
	private final BooleanProperty onlyUnusedSignals = new SimpleBooleanProperty(true);

	/**
	 * Returns the same property instance on every call, so a view can bind to it once and keep
	 * following later setInsertVariable calls.
	 */
	public final ObjectProperty<Variable> insertVariableProperty() {
		return insertVariable;
	}

	/**
	 * Getters and setters are final and delegate to the property accessor, so a subclass cannot
	 * make them bypass the property.
	 */
	public final Variable getInsertVariable() {
		return insertVariableProperty().get();
	}

	public final void setInsertVariable(final Variable insertVariable) {
		insertVariableProperty().set(insertVariable);
	}

	public final ObjectProperty<StructureObject> parentObjectProperty() {
		return parentObject;
	}

	public final StructureObject getParentObject() {
		return parentObjectProperty().get();
	}

	public final void setParentObject(final StructureObject parentObject) {
		parentObjectProperty().set(parentObject);
	}

	public final ObjectProperty<DataSource> dataSourceProperty() {
		return dataSource;
	}

	public final DataSource getDataSource() {
		return dataSourceProperty().get();
	}

	public final void setDataSource(final DataSource dataSource) {
		dataSourceProperty().set(dataSource);
	}

	/**
	 * The search root is held as two separate strings; they are stored as given and not combined
	 * or converted here.
	 */
	public final StringProperty searchRootNamespaceProperty() {
		return searchRootNamespace;
	}

	public final String getSearchRootNamespace() {
		return searchRootNamespaceProperty().get();
	}

	public final void setSearchRootNamespace(final String searchRootNamespace) {
		searchRootNamespaceProperty().set(searchRootNamespace);
	}

	public final StringProperty searchRootIdentifierProperty() {
		return searchRootIdentifier;
	}

	public final String getSearchRootIdentifier() {
		return searchRootIdentifierProperty().get();
	}

	public final void setSearchRootIdentifier(final String searchRootIdentifier) {
		searchRootIdentifierProperty().set(searchRootIdentifier);
	}

	public final StringProperty searchFolderRegexProperty() {
		return searchFolderRegex;
	}

	public final String getSearchFolderRegex() {
		return searchFolderRegexProperty().get();
	}

	public final void setSearchFolderRegex(final String searchFolderRegex) {
		searchFolderRegexProperty().set(searchFolderRegex);
	}

	public final StringProperty signalIdRegexProperty() {
		return signalIdRegex;
	}

	public final String getSignalIdRegex() {
		return signalIdRegexProperty().get();
	}

	public final void setSignalIdRegex(final String signalIdRegex) {
		signalIdRegexProperty().set(signalIdRegex);
	}

	public final StringProperty removeNamingPrefixRegexProperty() {
		return removeNamingPrefixRegex;
	}

	public final String getRemoveNamingPrefixRegex() {
		return removeNamingPrefixRegexProperty().get();
	}

	public final void setRemoveNamingPrefixRegex(final String removeNamingPrefixRegex) {
		removeNamingPrefixRegexProperty().set(removeNamingPrefixRegex);
	}

	public final StringProperty removeNamingSuffixRegexProperty() {
		return removeNamingSuffixRegex;
	}

	public final String getRemoveNamingSuffixRegex() {
		return removeNamingSuffixRegexProperty().get();
	}

	public final void setRemoveNamingSuffixRegex(final String removeNamingSuffixRegex) {
		removeNamingSuffixRegexProperty().set(removeNamingSuffixRegex);
	}

	public final BooleanProperty onlyUnusedSignalsProperty() {
		return onlyUnusedSignals;
	}

	/**
	 * Returns a primitive boolean, so unlike the object and string getters it never yields null.
	 */
	public final boolean isOnlyUnusedSignals() {
		return onlyUnusedSignalsProperty().get();
	}

	public final void setOnlyUnusedSignals(final boolean onlyUnusedSignals) {
		onlyUnusedSignalsProperty().set(onlyUnusedSignals);
	}

}
