/*
 * Plain UI model node that groups background workers under an id and a display name, both held in
 * JavaFX string properties so views can bind to or listen on them.
 */
package de.selnenia.ewms.core.worker;

import de.selnenia.ui.model.UIModelElement;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A named group of background workers, as shown in the worker tree.
 */
public class BackgroundWorkerGroup implements UIModelElement {

	private final StringProperty id = new SimpleStringProperty();

	private final StringProperty name = new SimpleStringProperty();

	public BackgroundWorkerGroup() {
	}

	/**
	 * Goes through the setters, so the values land in the same properties that the getters and
	 * bindings read.
	 */
	public BackgroundWorkerGroup(String id, String name) {
		setId(id);
		setName(name);
	}

	public StringProperty idProperty() {
		return id;
	}

	public String getId() {
		return idProperty().get();
	}

	public void setId(String id) {
		idProperty().set(id);
	}

	public StringProperty nameProperty() {
		return name;
	}

	public String getName() {
		return nameProperty().get();
	}

	public void setName(String name) {
		nameProperty().set(name);
	}

	@Override
	public String toString() {
		// The name is the shown text; this is null while the group is unnamed.
		return getName();
	}
}
