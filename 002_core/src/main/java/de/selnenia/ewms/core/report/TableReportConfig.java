/*
 * JPA entity linking one table report to one structure object, with a flag for whether the report
 * is shown there and an optional text holding saved column state. Like the report, it keeps its
 * columns in JavaFX properties that the provider reaches through property access, and it takes its
 * identity from the sequence-generated id. The report holds these configs in a list mapped by the
 * tableReport link here, so setting that link is what stores the relation, and removing the report
 * removes its configs.
 */
package de.selnenia.ewms.core.report;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;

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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * How a table report is shown for one structure object: whether it is part of the report, and the
 * saved column state of its table (null for the default columns).
 */
@Entity
@Table(name = "ewms_report_table_report_config")
@Access(AccessType.PROPERTY)
public class TableReportConfig implements UIModelElement, IdObject {

	public static final String DAO_NAMESPACE = "report/table_config";

	public static final URL ENABLED_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/report_config_enabled.png");

	public static final URL DISABLED_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/report_config_disabled.png");

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	private final ObjectProperty<TableReport> tableReport = new SimpleObjectProperty<>();

	private final ObjectProperty<StructureObject> structureObject = new SimpleObjectProperty<>();

	/**
	 * Starts true so a new config includes the report, the same as the database default for rows
	 * written without this column.
	 */
	private final BooleanProperty enabled = new SimpleBooleanProperty(true);

	private final StringProperty config = new SimpleStringProperty();

	public TableReportConfig() {
	}

	/**
	 * Builds a reference to an existing row by id only, enabled and with no saved column state.
	 */
	public TableReportConfig(int id) {
		this();
		setId(id);
	}

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_report_table_report_config_sequence")
	@SequenceGenerator(name = "ewms_report_table_report_config_sequence", sequenceName = "ewms_report_table_report_config_sequence")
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
	@JoinColumn(name = "table_report", nullable = false)
	public TableReport getTableReport() {
		return tableReport.get();
	}

	public void setTableReport(TableReport tableReport) {
		this.tableReport.set(tableReport);
	}

	public final ObjectProperty<TableReport> tableReportProperty() {
		return tableReport;
	}

	@ManyToOne
	@JoinColumn(name = "structure_object", nullable = false)
	public StructureObject getStructureObject() {
		return structureObject.get();
	}

	public void setStructureObject(StructureObject structureObject) {
		this.structureObject.set(structureObject);
	}

	public final ObjectProperty<StructureObject> structureObjectProperty() {
		return structureObject;
	}

	@Override
	@Column(name = "enabled", nullable = false, columnDefinition = "BOOLEAN DEFAULT TRUE")
	public boolean isEnabled() {
		return enabled.get();
	}

	public void setEnabled(boolean enabled) {
		this.enabled.set(enabled);
	}

	public final BooleanProperty enabledProperty() {
		return enabled;
	}

	/** The saved column state of the table, or null. */
	@Column(name = "config", columnDefinition = "TEXT")
	public String getConfig() {
		return config.get();
	}

	public void setConfig(String config) {
		this.config.set(config);
	}

	public final StringProperty configProperty() {
		return config;
	}

	@Override
	@Transient
	public String getIconUri() {
		// The icon is chosen on each call from the current enabled flag.
		return isEnabled() ? ENABLED_ICON.toString() : DISABLED_ICON.toString();
	}

	@Override
	public String toString() {
		// Shows the structure object's text; before one is set, it shows the id, or "null" while
		// unsaved.
		return getStructureObject() != null ? getStructureObject().toString() : String.valueOf(getId());
	}

	@Override
	public int hashCode() {
		// An unsaved config hashes by identity, so its hash changes once the id is assigned; id 3
		// gives the class hash plus 51.
		if (getId() == null) {
			return super.hashCode();
		}
		return TableReportConfig.class.hashCode() + 17 * getId();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TableReportConfig)) {
			return false;
		}
		// Configs with the same id are equal whatever their other fields are; without an id, only
		// the same instance is.
		if (getId() != null) {
			return getId().equals(((TableReportConfig) obj).getId());
		}
		return super.equals(obj);
	}
}
