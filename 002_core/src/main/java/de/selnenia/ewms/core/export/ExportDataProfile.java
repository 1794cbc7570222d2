/*
 * JPA entity holding one export configuration. With property access, persistence reads and writes
 * every column through the getters and setters. Each getter and setter delegates to a JavaFX
 * property, so bound UI controls and the stored entity always see the same value. The profile
 * stores where data comes from (view type and index), how it is cut (raster and slice size), which
 * writer formats it and with what options, and when it runs (interval and last execution). The
 * profile also stores an export policy and a linked set of variable instances.
 * applyInvalidationListener combines the policy with that set to answer whether a given instance
 * belongs to the export. Once the id is assigned, it alone decides equality and hashing.
 */
package de.selnenia.ewms.core.export;

import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;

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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "ewms_export_data_profile")
@Access(AccessType.PROPERTY)
public class ExportDataProfile implements UIModelElement, IdObject {

	public static final String DAO_NAMESPACE = "export/data_profile";
	/**
	 * Resolved once when the class loads; getIconUri hands out its string form for every profile.
	 */
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/export_data_profile.png");

	/**
	 * Kept as an Integer property so it can be null until persistence assigns a sequence value;
	 * equals and hashCode branch on that null.
	 */
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final StringProperty name = new SimpleStringProperty();

	/**
	 * The defaults here and on dataSliceSize, exportPolicy and active pre-fill not-null columns;
	 * dataRaster and dataWriterId have no default and must be set before saving, since their
	 * columns are also not nullable.
	 */
	private final ObjectProperty<RawValuesViewType> dataSourceValuesViewType =
		new SimpleObjectProperty<>(RawValuesViewType.GlobalView);
	private final ObjectProperty<Integer> dataSourceValuesViewIndex = new SimpleObjectProperty<>();
	private final ObjectProperty<ComplexRaster> dataRaster = new SimpleObjectProperty<>();
	private final ObjectProperty<ComplexRaster> dataSliceSize =
		new SimpleObjectProperty<>(ComplexRaster.OVERALL);
	private final StringProperty dataWriterId = new SimpleStringProperty();
	private final StringProperty dataWriterOptions = new SimpleStringProperty();
	private final ObjectProperty<Raster> executionInterval = new SimpleObjectProperty<>();
	private final ObjectProperty<Instant> lastExecution = new SimpleObjectProperty<>();
	private final StringProperty description = new SimpleStringProperty();
	private final ObjectProperty<ExportDataPolicy> exportPolicy =
		new SimpleObjectProperty<>(ExportDataPolicy.All);
	private final BooleanProperty active = new SimpleBooleanProperty(true);
	/**
	 * A plain field rather than a JavaFX property; the LinkedHashSet keeps insertion order until
	 * persistence replaces it through the setter.
	 */
	private Set<VariableInstance> variableInstances = new LinkedHashSet<>();

	public ExportDataProfile() {}

	/**
	 * Builds a detached profile with a known id; because equality compares ids, it equals a loaded
	 * profile with the same id.
	 */
	public ExportDataProfile(final int id) {
		setId(id);
	}

	public ObjectProperty<Integer> idProperty() {
		return id;
	}

	/**
	 * Returns null until the sequence generator has assigned an id on persist.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_export_data_profile_sequence")
	@SequenceGenerator(
		name = "ewms_export_data_profile_sequence",
		sequenceName = "ewms_export_data_profile_sequence")
	public Integer getId() {
		return idProperty().get();
	}

	/**
	 * Package-private, so code outside this package can only read or bind the id.
	 */
	void setId(final Integer id) {
		idProperty().set(id);
	}

	public StringProperty nameProperty() {
		return this.name;
	}

	@Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName() {
		return this.nameProperty().get();
	}

	/**
	 * Transient, so no column is mapped; the stored name is parsed as locale text and its text, or
	 * the default text, is returned.
	 */
	@Transient
	public String getLocalName() {
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	public void setName(final String name) {
		this.nameProperty().set(name);
	}

	public ObjectProperty<RawValuesViewType> dataSourceValuesViewTypeProperty() {
		return this.dataSourceValuesViewType;
	}

	@Column(name = "data_source_values_view_type", nullable = false)
	public RawValuesViewType getDataSourceValuesViewType() {
		return this.dataSourceValuesViewTypeProperty().get();
	}

	public void setDataSourceValuesViewType(final RawValuesViewType dataSourceValuesViewType) {
		this.dataSourceValuesViewTypeProperty().set(dataSourceValuesViewType);
	}

	public ObjectProperty<Integer> dataSourceValuesViewIndexProperty() {
		return this.dataSourceValuesViewIndex;
	}

	@Column(name = "data_source_values_view_index", nullable = true)
	public Integer getDataSourceValuesViewIndex() {
		return this.dataSourceValuesViewIndexProperty().get();
	}

	public void setDataSourceValuesViewIndex(final Integer dataSourceValuesViewIndex) {
		this.dataSourceValuesViewIndexProperty().set(dataSourceValuesViewIndex);
	}

	public ObjectProperty<ComplexRaster> dataRasterProperty() {
		return this.dataRaster;
	}

	/**
	 * Not nullable and without a field default, so callers must supply a raster before persisting.
	 */
	@Column(name = "data_raster", nullable = false)
	public ComplexRaster getDataRaster() {
		return this.dataRasterProperty().get();
	}

	public void setDataRaster(final ComplexRaster dataRaster) {
		this.dataRasterProperty().set(dataRaster);
	}

	public ObjectProperty<ComplexRaster> dataSliceSizeProperty() {
		return this.dataSliceSize;
	}

	@Column(name = "data_slice_size", nullable = false)
	public ComplexRaster getDataSliceSize() {
		return this.dataSliceSizeProperty().get();
	}

	public void setDataSliceSize(final ComplexRaster dataSliceSize) {
		this.dataSliceSizeProperty().set(dataSliceSize);
	}

	public StringProperty dataWriterIdProperty() {
		return this.dataWriterId;
	}

	/**
	 * Required column with no default; a new profile needs a writer id before it can be saved.
	 */
	@Column(name = "data_writer_id", nullable = false, columnDefinition = "TEXT")
	public String getDataWriterId() {
		return this.dataWriterIdProperty().get();
	}

	public void setDataWriterId(final String dataWriterId) {
		this.dataWriterIdProperty().set(dataWriterId);
	}

	public StringProperty dataWriterOptionsProperty() {
		return this.dataWriterOptions;
	}

	@Column(name = "data_writer_options", nullable = true, columnDefinition = "TEXT")
	public String getDataWriterOptions() {
		return this.dataWriterOptionsProperty().get();
	}

	public void setDataWriterOptions(final String dataWriterOptions) {
		this.dataWriterOptionsProperty().set(dataWriterOptions);
	}

	public ObjectProperty<Raster> executionIntervalProperty() {
		return this.executionInterval;
	}

	@Column(name = "execution_interval", nullable = true)
	public Raster getExecutionInterval() {
		return this.executionIntervalProperty().get();
	}

	public void setExecutionInterval(final Raster executionInterval) {
		this.executionIntervalProperty().set(executionInterval);
	}

	public ObjectProperty<Instant> lastExecutionProperty() {
		return this.lastExecution;
	}

	@Column(name = "last_execution", nullable = true)
	public Instant getLastExecution() {
		return this.lastExecutionProperty().get();
	}

	public void setLastExecution(final Instant lastExecution) {
		this.lastExecutionProperty().set(lastExecution);
	}

	public StringProperty descriptionProperty() {
		return this.description;
	}

	@Column(name = "description", columnDefinition = "TEXT")
	public String getDescription() {
		return this.descriptionProperty().get();
	}

	public void setDescription(final String description) {
		this.descriptionProperty().set(description);
	}

	public final ObjectProperty<ExportDataPolicy> exportPolicyProperty() {
		return this.exportPolicy;
	}

	@Column(name = "export_policy", nullable = false)
	public ExportDataPolicy getExportPolicy() {
		return this.exportPolicyProperty().get();
	}

	public void setExportPolicy(final ExportDataPolicy exportPolicy) {
		this.exportPolicyProperty().set(exportPolicy);
	}

	public final BooleanProperty activeProperty() {
		return this.active;
	}

	/**
	 * The column default true matches the field default, so rows and new objects agree when
	 * nothing is set.
	 */
	@Column(name = "active", nullable = false, columnDefinition = "BOOLEAN DEFAULT TRUE")
	public boolean isActive() {
		return this.activeProperty().get();
	}

	public void setActive(final boolean active) {
		this.activeProperty().set(active);
	}

	@ManyToMany
	@JoinTable(
			name = "ewms_export_data_profile_variable_instances",
			joinColumns = @JoinColumn(name = "export_data_profile"),
			inverseJoinColumns = @JoinColumn(name = "variable_instance"))
	public Set<VariableInstance> getVariableInstances() {
		return variableInstances;
	}

	/**
	 * Protected, so outside callers can only mutate the existing set, not swap it.
	 */
	protected void setVariableInstances(final Set<VariableInstance> variableInstances) {
		this.variableInstances = variableInstances;
	}

	/**
	 * Answers whether an instance falls under this profile's policy. Example: with
	 * SelectedInstances and a set {a, b}, instance a gives true and c gives false;
	 * UnselectedInstances inverts this (a false, c true). PLC and NoPLC ignore the set and test
	 * only the instance type. A null policy makes the switch throw NullPointerException.
	 */
	public boolean applyInvalidationListener(final VariableInstance instance) {
		final ExportDataPolicy policy = getExportPolicy();
		final boolean result;
		switch (policy) {
			case All:
				result = true;
				break;
			case PLC:
				result = instance.getType() == VariableInstanceType.PLC;
				break;
			case NoPLC:
				result = instance.getType() != VariableInstanceType.PLC;
				break;
			case SelectedInstances:
				result = getVariableInstances().contains(instance);
				break;
			case UnselectedInstances:
				result = !getVariableInstances().contains(instance);
				break;
			// Reached only by an enum constant that has no case above.
			default:
				throw new IllegalArgumentException("Unexpected value: " + policy);
		}
		return result;
	}

	@Transient
	public String getIconUri() {
		return DEFAULT_ICON.toString();
	}

	@Override
	public String toString() {
		// Lists and combo boxes that call toString show the localized name.
		return getLocalName();
	}

	@Override
	public int hashCode() {
		// Before an id exists, the identity hash is used. Afterwards the hash is the class hash
		// plus 17 times the id, e.g. id 3 gives class hash + 51. The value therefore changes when
		// the id is first set.
		if (getId() == null) return super.hashCode();

		return ExportDataProfile.class.hashCode() + 17 * getId();
	}

	@Override
	public boolean equals(final Object obj) {
		// A non-profile or null argument is never equal.
		if (!(obj instanceof ExportDataProfile)) return false;

		// An unsaved profile is equal only to itself.
		if (getId() == null) return super.equals(obj);

		final ExportDataProfile other = (ExportDataProfile) obj;
		// If this id is set but the other's is null, equals(null) yields false.
		if (getId().equals(other.getId())) return true;

		return false;
	}
}
