/*
 * Persists a report profile as a JPA entity whose columns are read and written through the
 * annotated getters and setters, each backed by a JavaFX property so the UI can bind to it. A
 * profile must reference a structure class, may narrow the report to one structure object of that
 * class, and may point to a template. Its table reports are loaded from their own side of the
 * relation. The id, assigned by a sequence on first persist, decides equality and hashing.
 */
package de.selnenia.ewms.core.report;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.util.ArrayList;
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
 * A report over the objects of a structure class (or one fixed object of it): the template that
 * lays it out, how its elements are grouped, and the table reports it holds.
 */
@Entity
@Table(name = "ewms_report_profile")
@Access(AccessType.PROPERTY)
public class ReportProfile implements UIModelElement, IdObject {

	public static final String DAO_NAMESPACE = "report/profile";

	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/report_profile.png");

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	private final StringProperty name = new SimpleStringProperty();

	private final ObjectProperty<StructureClass> structureClass = new SimpleObjectProperty<>();

	private final ObjectProperty<StructureObject> structureObject = new SimpleObjectProperty<>();

	private final ObjectProperty<ReportTemplate> template = new SimpleObjectProperty<>();

	/**
	 * Defaults to grouping by object, so a new profile is grouped that way until setGroupBy is
	 * called.
	 */
	private final ObjectProperty<ReportItemGroupType> groupBy = new SimpleObjectProperty<>(ReportItemGroupType.Object);

	private final StringProperty description = new SimpleStringProperty();

	/** Inverse side: the profile link of TableReport owns the relation; removed with the profile. */
	private List<TableReport> tableReports = new ArrayList<>();

	public ReportProfile() {
	}

	public ReportProfile(int id) {
		this();
		setId(id);
	}

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_report_profile_sequence")
	@SequenceGenerator(name = "ewms_report_profile_sequence", sequenceName = "ewms_report_profile_sequence")
	public Integer getId() {
		return id.get();
	}

	protected void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	@Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName() {
		return name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public final StringProperty nameProperty() {
		return name;
	}

	/**
	 * Required: the column is not nullable, so a profile cannot be saved without a structure
	 * class.
	 */
	@ManyToOne
	@JoinColumn(name = "structure_class", nullable = false)
	public StructureClass getStructureClass() {
		return structureClass.get();
	}

	public void setStructureClass(StructureClass structureClass) {
		this.structureClass.set(structureClass);
	}

	public final ObjectProperty<StructureClass> structureClassProperty() {
		return structureClass;
	}

	/** Null when the profile covers every object of its class. */
	@ManyToOne
	@JoinColumn(name = "structure_object", nullable = true)
	public StructureObject getStructureObject() {
		return structureObject.get();
	}

	public void setStructureObject(StructureObject structureObject) {
		this.structureObject.set(structureObject);
	}

	public final ObjectProperty<StructureObject> structureObjectProperty() {
		return structureObject;
	}

	/**
	 * Optional, so a profile may be saved without a template.
	 */
	@ManyToOne
	@JoinColumn(name = "template", nullable = true)
	public ReportTemplate getTemplate() {
		return template.get();
	}

	public void setTemplate(ReportTemplate template) {
		this.template.set(template);
	}

	public final ObjectProperty<ReportTemplate> templateProperty() {
		return template;
	}

	@Column(name = "group_by")
	public ReportItemGroupType getGroupBy() {
		return groupBy.get();
	}

	public void setGroupBy(ReportItemGroupType groupBy) {
		this.groupBy.set(groupBy);
	}

	public final ObjectProperty<ReportItemGroupType> groupByProperty() {
		return groupBy;
	}

	@Column(name = "description", columnDefinition = "TEXT")
	public String getDescription() {
		return description.get();
	}

	public void setDescription(String description) {
		this.description.set(description);
	}

	public final StringProperty descriptionProperty() {
		return description;
	}

	/**
	 * Only REMOVE cascades: deleting a profile deletes its table reports, while a new table report
	 * must be persisted on its own and have its profile set, because that side owns the link.
	 */
	@OneToMany(mappedBy = "profile", cascade = CascadeType.REMOVE)
	public List<TableReport> getTableReports() {
		return tableReports;
	}

	/**
	 * Protected, so code outside the package and outside subclasses changes the list returned by
	 * getTableReports rather than replacing it.
	 */
	protected void setTableReports(List<TableReport> tableReports) {
		this.tableReports = tableReports;
	}

	@Override
	@Transient
	public String getIconUri() {
		return DEFAULT_ICON.toString();
	}

	@Override
	public String toString() {
		// Returns the name, which is null until setName is called.
		return getName();
	}

	@Override
	public int hashCode() {
		// Unsaved profiles hash by identity and saved ones by id, e.g. id 5 gives
		// ReportProfile.class.hashCode() + 85.
		if (getId() == null) {
			return super.hashCode();
		}
		return ReportProfile.class.hashCode() + 17 * getId();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ReportProfile)) {
			return false;
		}
		// With an id, equality is id equality, so a profile with an id never equals one without;
		// without an id, only the same instance is equal.
		if (getId() != null) {
			return getId().equals(((ReportProfile) obj).getId());
		}
		return super.equals(obj);
	}
}
