/*
 * Persistent node of a Sankey chart. It points to its chart, an optional parent node, a structure
 * class and a variable, and carries its own name and title. Nodes form a tree: the parent link is
 * stored on the child, and the children list is the inverse view of that link, so deleting a node
 * cascades through its whole subtree. The node type starts as Recursive. As in the chart, every
 * value lives in a JavaFX property that JPA fills through property access, and equality rests on
 * the database id once one exists.
 */
package de.selnenia.ewms.core.charts;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Einzelne Obejktknoten in einem Sankey-Diagramm
 */
@Entity
@Table(name = "ewms_charts_sankey_node")
@Access(AccessType.PROPERTY)
public class SankeyNode implements UIModelElement, IdObject {
	public static final String DAO_NAMESPACE = "charts/sankey_node";
	/**
	 * Resolved from the resources once when the class loads, and shared by every node.
	 */
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "figure/rectangle.png");

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<Integer>();
	private final ObjectProperty<SankeyChart> chart = new SimpleObjectProperty<SankeyChart>();
	/**
	 * Null when the node has no parent. This column allows null, while chart, structure class and
	 * variable are required.
	 */
	private final ObjectProperty<SankeyNode> parentNode = new SimpleObjectProperty<SankeyNode>();
	/**
	 * A new node starts as Recursive. A node loaded from a row takes the stored type instead.
	 */
	private final ObjectProperty<SankeyNodeType> type = new SimpleObjectProperty<SankeyNodeType>(SankeyNodeType.Recursive);
	private final ObjectProperty<StructureClass> structureClass = new SimpleObjectProperty<StructureClass>();
	private final ObjectProperty<Variable> variable = new SimpleObjectProperty<Variable>();
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty title = new SimpleStringProperty();

	/**
	 * The provider can replace this list through setChildren on load. It holds the nodes whose
	 * parentNode is this node.
	 */
	private List<SankeyNode> children = new LinkedList<SankeyNode>();

	public SankeyNode() {
		super();
	}

	/**
	 * Lets callers outside subclasses and the package create a node with a known id, since setId
	 * is protected.
	 */
	public SankeyNode(int id) {
		this();
		setId(id);
	}

	/**
	 * Generated from the named sequence on persist. It stays null before that, and equals and
	 * hashCode branch on that null.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_charts_sankey_node_sequence")
	@SequenceGenerator(name = "ewms_charts_sankey_node_sequence", sequenceName = "ewms_charts_sankey_node_sequence")
	@Override
	public Integer getId() {
		return id.get();
	}

	protected void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return this.id;
	}

	/**
	 * @return Sankey-Diagramm, dem der Knoten zugeordnet ist
	 */
	@ManyToOne()
	@JoinColumn(name = "sankey_chart", nullable = false)
	public SankeyChart getChart() {
		return chart.get();
	}

	public void setChart(SankeyChart chart) {
		this.chart.set(chart);
	}

	public final ObjectProperty<SankeyChart> chartProperty() {
		return this.chart;
	}

	/**
	 * @return Übergeordneten Knoten
	 */
	@ManyToOne()
	@JoinColumn(name = "parent_node", nullable = true)
	public SankeyNode getParentNode() {
		return parentNode.get();
	}

	public void setParentNode(SankeyNode parentNode) {
		this.parentNode.set(parentNode);
	}

	public final ObjectProperty<SankeyNode> parentNodeProperty() {
		return this.parentNode;
	}

	/**
	 * @return Position, die der Knoten in seiner Hierarchie hat
	 */
	@Column(name = "type")
	public SankeyNodeType getType() {
		return type.get();
	}

	public void setType(SankeyNodeType type) {
		this.type.set(type);
	}

	public final ObjectProperty<SankeyNodeType> typeProperty() {
		return this.type;
	}

	/**
	 * Die Strukturklasse, die im Scope der Variable (so vorhanden) stehen sollte
	 * 
	 * @return Referenzierte Strukturklasse
	 */
	@ManyToOne()
	@JoinColumn(name = "structure_class", nullable = false)
	public StructureClass getStructureClass() {
		return structureClass.get();
	}

	public void setStructureClass(StructureClass structureClass) {
		this.structureClass.set(structureClass);
	}

	public final ObjectProperty<StructureClass> structureClassProperty() {
		return this.structureClass;
	}

	/**
	 * @return Referenzierte Variable
	 */
	@ManyToOne()
	@JoinColumn(name = "variable", nullable = false)
	public Variable getVariable() {
		return variable.get();
	}

	public void setVariable(Variable variable) {
		this.variable.set(variable);
	}

	public final ObjectProperty<Variable> variableProperty() {
		return this.variable;
	}

	/**
	 * @return Intern gebräuchlicher Name, kann vom Namen der Variablen abweichen
	 */
	@Column(name = "name", columnDefinition = "TEXT")
	public String getName() {
		return name.get();
	}

	@Transient
	public final String getLocalName() {
		// Passes the stored name through LocaleText. toString shows this result, not the raw
		// column value.
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	/**
	 * @return Nach außen hin verwendeter Titel, kann vom Namen der Variablen
	 *         abweichen
	 */
	@Column(name = "title", columnDefinition = "TEXT")
	public String getTitle() {
		return title.get();
	}

	@Transient
	public final String getLocalTitle() {
		return LocaleText.tryParse(getTitle()).getTextOrDefault();
	}

	public void setTitle(String title) {
		this.title.set(title);
	}

	public final StringProperty titleProperty() {
		return this.title;
	}

	/**
	 * Inverse side of parentNode, so adding a child here without setting its parentNode writes
	 * nothing. Removing this node removes its children, which in turn remove their own children,
	 * all the way down the tree.
	 */
	@OneToMany(mappedBy = "parentNode", cascade = CascadeType.REMOVE)
	public List<SankeyNode> getChildren() {
		return children;
	}

	protected void setChildren(List<SankeyNode> children) {
		this.children = children;
	}

	@Override
	public String toString() {
		return getLocalName();
	}

	@Transient
	public String getIconUri() {
		return DEFAULT_ICON.toString();
	}

	/**
	 * Without an id, only the same object is equal. With an id, any SankeyNode holding the same id
	 * is equal, and one whose id is still null is not.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SankeyNode) {
			if (getId() == null) {
				return super.equals(obj);
			}
			if (getId().equals(((SankeyNode)obj).getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirrors equals. For example, id 10 gives SankeyNode.class.hashCode() + 170, and an unsaved
	 * node keeps its identity hash.
	 */
	@Override
	public int hashCode() {
		if (getId() == null) {
			return super.hashCode();
		}
		return SankeyNode.class.hashCode() + 17 * id.get();
	}
}
