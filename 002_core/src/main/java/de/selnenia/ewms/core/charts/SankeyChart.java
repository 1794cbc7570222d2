/*
 * Persistent Sankey chart definition that ties together a structure class, an optional chart
 * group, a physical unit with a default measuring unit, and the nodes that make up the diagram.
 * Each persisted value sits in a JavaFX property. Under property access JPA reads and writes
 * through the getters and setters, so values loaded from the database also reach anything bound to
 * those properties. Name and title are stored as raw text and shown through LocaleText. Before an
 * id is assigned, equality is object identity; afterwards it follows the database id.
 */
package de.selnenia.ewms.core.charts;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.resources.Icons;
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
 * Chart-Variante Sankey
 */
@Entity
@Table(name = "ewms_charts_sankey_chart")
@Access(AccessType.PROPERTY)
public class SankeyChart implements UIModelElement, IdObject {
	public static final String DAO_NAMESPACE = "charts/sankey_chart";
	/**
	 * Every chart uses this same icon, and getIconUri returns it as a string.
	 */
	public static final URL DEFAULT_ICON = Icons.SANKEY_ITEM_URL;

	/**
	 * Stays null until the sequence generator assigns a value on persist or the int constructor
	 * sets one. The equals and hashCode methods change their behaviour on that null.
	 */
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final ObjectProperty<StructureClass> structureClass = new SimpleObjectProperty<>();
	private final ObjectProperty<ChartGroup> chartGroup = new SimpleObjectProperty<>();
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty title = new SimpleStringProperty();
	private final ObjectProperty<PhysicalUnit> physicalUnit = new SimpleObjectProperty<>();
	private final ObjectProperty<MeasuringUnit> defaultMeasuringUnit = new SimpleObjectProperty<>();
	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();

	/**
	 * Not final, because under property access the provider can install its own collection through
	 * setNodes. It holds every node whose chart points to this chart, at any depth of the tree,
	 * not only the roots.
	 */
	private List<SankeyNode> nodes = new LinkedList<SankeyNode>();
	/**
	 * Die einzelnen Wurzelknoten
	 */
	private final List<SankeyNode> rootNodes = new LinkedList<SankeyNode>();

	public SankeyChart() {
		super();
	}

	/**
	 * Gives a chart a known id from the start, since setId is protected and cannot be called from
	 * outside subclasses and the package.
	 */
	public SankeyChart(int id) {
		this();
		setId(id);
	}

	/**
	 * The key comes from the database sequence named here. Until then getId returns null, which
	 * equals and hashCode rely on.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_charts_sankey_chart_sequence")
	@SequenceGenerator(name = "ewms_charts_sankey_chart_sequence", sequenceName = "ewms_charts_sankey_chart_sequence")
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
	 * @return Strukturklasse, der das Diagramm zugewiesen ist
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
	 * @return Diagrammgruppe, in der das Diagramm referenziert wird (optional)
	 */
	@ManyToOne()
	@JoinColumn(name = "chart_group", nullable = true)
	public ChartGroup getChartGroup() {
		return chartGroup.get();
	}

	public void setChartGroup(ChartGroup chartGroup) {
		this.chartGroup.set(chartGroup);
	}

	public final ObjectProperty<ChartGroup> chartGroupProperty() {
		return this.chartGroup;
	}

	/**
	 * @return Intern gebräuchlicher Name
	 */
	@Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName() {
		return name.get();
	}

	@Transient
	public final String getLocalName() {
		// Passes the stored raw name through LocaleText and returns its text-or-default result.
		// toString uses this value, not the stored string.
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	/**
	 * @return Nach außen hin verwendeter Titel
	 */
	@Column(name = "title", columnDefinition = "TEXT")
	public String getTitle() {
		return title.get();
	}

	@Transient
	public final String getLocalTitle() {
		// Same handling as the local name, applied to the stored title.
		return LocaleText.tryParse(getTitle()).getTextOrDefault();
	}

	public void setTitle(String title) {
		this.title.set(title);
	}

	public final StringProperty titleProperty() {
		return this.title;
	}

	/**
	 * @return Physikalische Einheit
	 */
	@Column(name = "physical_unit_id", nullable = false)
	public PhysicalUnit getPhysicalUnit() {
		return physicalUnit.get();
	}

	public void setPhysicalUnit(PhysicalUnit physicalUnit) {
		this.physicalUnit.set(physicalUnit);
	}

	public final ObjectProperty<PhysicalUnit> physicalUnitProperty() {
		return this.physicalUnit;
	}

	/**
	 * @return Default-Messeinheit
	 */
	@Column(name = "default_measuring_unit_id")
	public MeasuringUnit getDefaultMeasuringUnit() {
		return defaultMeasuringUnit.get();
	}

	public void setDefaultMeasuringUnit(MeasuringUnit measuringUnit) {
		defaultMeasuringUnit.set(measuringUnit);
	}

	public final ObjectProperty<MeasuringUnit> defaultMeasuringUnitProperty() {
		return this.defaultMeasuringUnit;
	}

	@Column(name = "visual_order_position")
	@Override
	public Integer getVisualOrderPosition() {
		return visualOrderPosition.get();
	}

	public void setVisualOrderPosition(Integer visualOrderPosition) {
		this.visualOrderPosition.set(visualOrderPosition);
	}

	public final ObjectProperty<Integer> visualOrderPositionProperty() {
		return this.visualOrderPosition;
	}

	/**
	 * Inverse side of SankeyNode.chart, so the link is stored in each node's chart column. Adding
	 * a node to this list alone writes nothing to the database. Removing the chart cascades the
	 * removal to all of its nodes.
	 */
	@OneToMany(mappedBy = "chart", cascade = CascadeType.REMOVE)
	public List<SankeyNode> getNodes() {
		return nodes;
	}

	protected void setNodes(List<SankeyNode> nodes) {
		this.nodes = nodes;
	}

	/**
	 * Not mapped, so loading never fills it. It starts empty and has no setter, so its content
	 * changes only through the returned live list.
	 */
	@Transient
	public final List<SankeyNode> getRootNodes() {
		return rootNodes;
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
	 * Two charts without ids are equal only if they are the same object. Once this chart has an
	 * id, any SankeyChart with the same id is equal, and one whose id is still null is not.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SankeyChart) {
			if (getId() == null) {
				return super.equals(obj);
			}
			if (getId().equals(((SankeyChart)obj).getId())) {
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
		return SankeyChart.class.hashCode() + 17 * id.get();
	}
}
