/*
 * Persists a report template as a JPA entity with property access, each column backed by a JavaFX
 * property so editors can bind to it. The name column holds LocaleText JSON, and getLocalName runs
 * it through LocaleText so that lists and toString show a single text rather than the raw JSON.
 * The id, assigned by a sequence on first persist, decides equality and hashing.
 */
package de.selnenia.ewms.core.report;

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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A report layout (the bytes of a JasperReports template) with a name in several languages.
 */
@Entity
@Table(name = "ewms_report_template")
@Access(AccessType.PROPERTY)
public class ReportTemplate implements UIModelElement, IdObject {

	public static final String DAO_NAMESPACE = "report/template";

	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/report_template.png");

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	/** Stored as LocaleText JSON. */
	private final StringProperty name = new SimpleStringProperty();

	/**
	 * Holds the template bytes; the data column gives no length or type, so the database type
	 * comes from how the persistence provider maps byte[].
	 */
	private final ObjectProperty<byte[]> data = new SimpleObjectProperty<>();

	private final StringProperty description = new SimpleStringProperty();

	public ReportTemplate() {
	}

	public ReportTemplate(int id) {
		this();
		setId(id);
	}

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_report_template_sequence")
	@SequenceGenerator(name = "ewms_report_template_sequence", sequenceName = "ewms_report_template_sequence")
	public Integer getId() {
		return id.get();
	}

	protected void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	/**
	 * Required; display code should call getLocalName rather than show this value.
	 */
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

	@Transient
	public String getLocalName() {
		// Parses the name on every call, so nothing is cached; @Transient keeps this derived value
		// out of the table.
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	@Column(name = "data")
	public byte[] getData() {
		return data.get();
	}

	public void setData(byte[] data) {
		this.data.set(data);
	}

	public final ObjectProperty<byte[]> dataProperty() {
		return data;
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

	@Override
	@Transient
	public String getIconUri() {
		return DEFAULT_ICON.toString();
	}

	@Override
	public String toString() {
		return getLocalName();
	}

	@Override
	public int hashCode() {
		// Unsaved templates hash by identity and saved ones by id, e.g. id 2 gives
		// ReportTemplate.class.hashCode() + 34.
		if (getId() == null) {
			return super.hashCode();
		}
		return ReportTemplate.class.hashCode() + 17 * getId();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ReportTemplate)) {
			return false;
		}
		// A template with an id equals only a template with the same id; without an id, only the
		// same instance is equal.
		if (getId() != null) {
			return getId().equals(((ReportTemplate) obj).getId());
		}
		return super.equals(obj);
	}
}
