/*
 * Maps a stored graph to a JPA table row, with every column read and written through an annotated
 * getter or setter that is backed by a JavaFX property UI code can bind to. The definition column
 * holds the graph layout as JSON text, and getRootObjectGroup turns that text into an ObjectGroup
 * tree. Once the id is set, equals and hashCode compare by id alone.
 */
package de.selnenia.ewms.core.graph;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;

import javafx.beans.property.ObjectProperty;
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "ewms_graphs_graph")
@Access(AccessType.PROPERTY)
public class GraphChart implements UIModelElement, IdObject {
	
	public static final String DAO_NAMESPACE = "graphs/graph";
	
	/**
	 * Resolved once when the class loads and shared by every instance through getIconUri.
	 */
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "charts/graph.png");

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<Integer>();
	private final ObjectProperty<StructureClass> structureClass = new SimpleObjectProperty<StructureClass>();
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty definition = new SimpleStringProperty();

	public GraphChart() {}
	
	/**
	 * Creates an instance that carries only an id, leaving name, definition and structure class
	 * null.
	 */
	public GraphChart(int id) {
		setId(id);
	}

	/**
	 * With property access the persistence provider reads the id through this getter; it stays
	 * null until one is assigned, and hashCode and equals branch on that null.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_graphs_graph_sequence")
	@SequenceGenerator(name = "ewms_graphs_graph_sequence", sequenceName = "ewms_graphs_graph_sequence")
	public Integer getId() {
		return id.get();
	}

	void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	/**
	 * Many graphs may point at the same StructureClass, joined through the structure_class column.
	 */
	@ManyToOne
	@JoinColumn(name = "structure_class")
	public StructureClass getStructureClass() {
		return structureClass.get();
	}

	public void setStructureClass(StructureClass structureClass) {
		this.structureClass.set(structureClass);
	}

	public final ObjectProperty<StructureClass> structureClassProperty() {
		return structureClass;
	}

	@Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName() {
		return name.get();
	}

	@Transient
	public String getLocalName() {
		// Parses the stored name with LocaleText and returns the text for the current locale or
		// its default; toString returns this value.
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public final StringProperty nameProperty() {
		return name;
	}

	@Column(name = "definition", nullable = false, columnDefinition = "TEXT")
	public String getDefinition() {
		return definition.get();
	}

	public void setDefinition(String definition) {
		this.definition.set(definition);
	}

	public final StringProperty definitionProperty() {
		return definition;
	}

	/**
	 * Parses the definition again on every call, so each call returns a fresh tree, and edits to
	 * it reach the entity only when its JSON is stored back with setDefinition.
	 */
	@Transient
	public ObjectGroup getRootObjectGroup() {
		final String json = getDefinition();

		// A missing or blank definition (a new graph) yields an empty group to build on.
		if (json == null || json.isBlank()) {
			return new ObjectGroup();
		}

		try {
			final ObjectGroup objectGroup = ObjectGroup.parse(json);

			return objectGroup;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return getLocalName();
	}

	@Override
	public int hashCode() {
		// Before an id exists the identity hash is used, so an unsaved instance matches only
		// itself.
		if (getId() == null) {
			return super.hashCode();
		}

		// For id 3 the hash is GraphChart.class.hashCode() + 51, so equal ids give equal hashes,
		// as equals requires.
		return GraphChart.class.hashCode() + 17 * id.get();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GraphChart) {
			// We can only compare POJOs from database
			if (getId() == null) {
				return super.equals(obj);
			}

			// If POJO has a valid id, then we can just compare their id
			if (getId().equals(((GraphChart) obj).getId())) {
				return true;
			}
		}

		// Null, non-GraphChart objects and graphs with a different or null id all end here.
		return false;
	}

	@Transient
	public String getIconUri() {
		return DEFAULT_ICON.toString();
	}
}
