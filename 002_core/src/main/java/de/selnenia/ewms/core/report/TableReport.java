/*
 * JPA entity for one data table inside a report profile, with its values held in JavaFX properties
 * so the UI can bind to the same object that is persisted. Property access makes the persistence
 * provider read and write through the getters and setters, so each column maps to one getter
 * backed by one property field. A report needs a profile and a data table, and it owns its
 * per-structure-object configs, which are deleted along with it. Identity rests on the database
 * id: equality and hash use the id once it is assigned and fall back to object identity before
 * that.
 */
package de.selnenia.ewms.core.report;

import de.selnenia.ewms.core.virtualtime.VirtualRaster;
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
import javax.persistence.Transient;

/**
 * A table of a report profile, shown in a fixed raster. It has one config per structure object it
 * is shown for.
 */
@Entity
@javax.persistence.Table(name = "ewms_report_table_report")
@Access(AccessType.PROPERTY)
public class TableReport implements UIModelElement, IdObject {

	public static final String DAO_NAMESPACE = "report/table";

	public static final URL DEFAULT_ICON = de.selnenia.ewms.core.tables.Table.DEFAULT_ICON;

	/**
	 * Null until the sequence assigns a value on persist, or until the int constructor sets it;
	 * equals and hashCode depend on it.
	 */
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	private final ObjectProperty<ReportProfile> profile = new SimpleObjectProperty<>();

	private final ObjectProperty<de.selnenia.ewms.core.tables.Table> table = new SimpleObjectProperty<>();

	private final ObjectProperty<VirtualRaster> virtualRaster = new SimpleObjectProperty<>();

	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();

	private final StringProperty description = new SimpleStringProperty();

	/** Inverse side: the tableReport link of TableReportConfig owns the relation; removed with the report. */
	private List<TableReportConfig> configs = new ArrayList<>();

	public TableReport() {
	}

	/**
	 * Builds a reference to an existing row by its id alone; every other property stays empty.
	 */
	public TableReport(int id) {
		this();
		setId(id);
	}

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_report_table_report_sequence")
	@SequenceGenerator(name = "ewms_report_table_report_sequence", sequenceName = "ewms_report_table_report_sequence")
	public Integer getId() {
		return id.get();
	}

	protected void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	@ManyToOne
	@JoinColumn(name = "profile", nullable = false)
	public ReportProfile getProfile() {
		return profile.get();
	}

	public void setProfile(ReportProfile profile) {
		this.profile.set(profile);
	}

	public final ObjectProperty<ReportProfile> profileProperty() {
		return profile;
	}

	@ManyToOne
	@JoinColumn(name = "data_table", nullable = false)
	public de.selnenia.ewms.core.tables.Table getTable() {
		return table.get();
	}

	public void setTable(de.selnenia.ewms.core.tables.Table table) {
		this.table.set(table);
	}

	public final ObjectProperty<de.selnenia.ewms.core.tables.Table> tableProperty() {
		return table;
	}

	@Column(name = "virtual_raster")
	public VirtualRaster getVirtualRaster() {
		return virtualRaster.get();
	}

	public void setVirtualRaster(VirtualRaster virtualRaster) {
		this.virtualRaster.set(virtualRaster);
	}

	public final ObjectProperty<VirtualRaster> virtualRasterProperty() {
		return virtualRaster;
	}

	@Override
	@Column(name = "visual_order_position")
	public Integer getVisualOrderPosition() {
		return visualOrderPosition.get();
	}

	public void setVisualOrderPosition(Integer visualOrderPosition) {
		this.visualOrderPosition.set(visualOrderPosition);
	}

	public final ObjectProperty<Integer> visualOrderPositionProperty() {
		return visualOrderPosition;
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
	 * Editing this list by itself writes nothing, because only each config's tableReport link is
	 * stored; a new config must point at this report itself.
	 */
	@OneToMany(mappedBy = "tableReport", cascade = CascadeType.REMOVE)
	public List<TableReportConfig> getConfigs() {
		return configs;
	}

	protected void setConfigs(List<TableReportConfig> configs) {
		this.configs = configs;
	}

	@Override
	@Transient
	public String getIconUri() {
		// Every table report shows the data table icon, whatever its state.
		return DEFAULT_ICON.toString();
	}

	/** The table's name; the id while no table is loaded. */
	@Override
	public String toString() {
		// Tests the table's name but returns its local name; with no table, or a table without a
		// name, it falls back to the id, which prints as "null" for an unsaved report.
		if (getTable() != null && getTable().getName() != null) {
			return getTable().getLocalName();
		}
		return String.valueOf(getId());
	}

	@Override
	public int hashCode() {
		// Before an id exists the identity hash is used, so the hash of a new instance changes
		// when it is saved; a hash set holding it before the save will not find it afterwards.
		if (getId() == null) {
			return super.hashCode();
		}
		// Example: id 5 gives the class hash plus 85, so two loaded copies of row 5 hash alike.
		return TableReport.class.hashCode() + 17 * getId();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TableReport)) {
			return false;
		}
		// With an id, any report with the same id is equal whatever its other fields are; without
		// an id, only the same instance is.
		if (getId() != null) {
			return getId().equals(((TableReport) obj).getId());
		}
		return super.equals(obj);
	}
}
