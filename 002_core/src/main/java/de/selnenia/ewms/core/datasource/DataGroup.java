/*
 * Persists a named group of data points under one DataSource through JPA property access, with
 * each mapped column backed by a JavaFX property so views can bind to the same object that is
 * saved. A type listener registered in the constructor keeps the transient icon URI in step with
 * the group type. getResultNamespace turns the stored namespace pattern into a concrete one by
 * replacing {alias} placeholders with values from a data source's alias map. Identity rests on the
 * generated id once it is set, and falls back to object identity before the first save. Ordering
 * is by name.
 */
package de.selnenia.ewms.core.datasource;

import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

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
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint allows the same name in different data sources but not twice within one.
 * Property access makes the persistence provider read and write through the getters and setters
 * below, not through the fields.
 */
@Entity
@Table(name = "ewms_datasource_group",
	   uniqueConstraints = {@UniqueConstraint(columnNames = {"data_source", "name"})})
@Access(AccessType.PROPERTY)
public class DataGroup implements UIModelElement, IdObject {	
	/**
	 * Namespace für die Hibernate DAOs.
	 */
	public static final String DAO_NAMESPACE = "datasource/datagroup";	
	
	
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty namespace = new SimpleStringProperty();	
	private final StringProperty properitesDefinition = new SimpleStringProperty();
	// Defaults to Read, which matches the read icon given to iconUri below, since the type
	// listener only fires on an actual change.
	private final ObjectProperty<DataGroupType> type = new SimpleObjectProperty<>(DataGroupType.Read);
	private final ObjectProperty<RawValuesViewType> writeValueSource = new SimpleObjectProperty<>(RawValuesViewType.GlobalView);
	// Starts at 0 rather than null because the int getter unboxes it.
	private final ObjectProperty<Integer> writeValueLastValidValueSearchTimespan = new SimpleObjectProperty<>(0);
	private final ObjectProperty<Integer> updateRate = new SimpleObjectProperty<>();
	private final ObjectProperty<Integer> keepAlive = new SimpleObjectProperty<>();
	private final ObjectProperty<Raster> sampleRaster = new SimpleObjectProperty<>(Raster.Second_1);
	private final BooleanProperty disableHistoricalImport = new SimpleBooleanProperty(false);
	private final ObjectProperty<DataSource> dataSource = new SimpleObjectProperty<>();
	// Derived only: the getter is transient and there is no setter, so the value comes from this
	// initializer and the type listener. The static icon URLs below are initialized with the
	// class, before any instance field, so DEFAULT_READ_ICON is already loaded here.
	private final ObjectProperty<String> iconUri = new SimpleObjectProperty<>(DEFAULT_READ_ICON.toString());
	public static final URL DEFAULT_READ_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/plugin_obj.png");
	public static final URL DEFAULT_WRITE_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/frgmt_obj.png");

	
	// Every other constructor chains here, so each instance registers the listener. The
	// persistence provider also builds instances through this constructor and then calls setType,
	// which swaps the icon whenever the loaded type is not Read.
	public DataGroup() {
		super();
		// Icon folgt dem Gruppentyp (lesend / schreibend)
		type.addListener((ChangeListener<DataGroupType>) (observable, oldValue, newValue) -> {
				// isRead is true only for Read, so Write and WriteAndLog both get the write icon.
				// The new value is dereferenced, so the type is expected never to be set to null.
				iconUri.set(newValue.isRead()
							? DEFAULT_READ_ICON.toString()
							: DEFAULT_WRITE_ICON.toString());
		});
	}
	
	
	public DataGroup(int id) {
		this();
		setId(id);
	}
	
	
	public DataGroup(DataSource dataSource) {
		this();
		setDataSource(dataSource);
	}
	
	
	// The type is set after this(dataSource) has registered the listener, so passing Write here
	// already switches the icon.
	public DataGroup(String name, DataGroupType type, DataSource dataSource) {
		this(dataSource);
		setName(name);
		setType(type);
	}	

	
	
	public final ObjectProperty<Integer> idProperty() {		
		return this.id;
	}
	
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_datasource_group_sequence")
	@SequenceGenerator(name = "ewms_datasource_group_sequence", 
					   sequenceName = "ewms_datasource_group_sequence")
	public Integer getId() {
		// Null until the sequence assigns an id on first persist; equals and hashCode change
		// behaviour at that point.
		return this.id.get();
	}
	public void setId(Integer id) {
		this.id.set(id);
	}
	

	
	@Column(name = "name", nullable = false)
	public String getName() {
		return name.get();
	}
	public void setName(String name) {
		this.name.set(name);
	}
	
	public final StringProperty nameProperty() {
		return name;
	}

	
	
	@Column(name = "namespace")
	public String getNamespace() {
		return namespace.get();
	}	
	public void setNamespace(String namespace) {
		this.namespace.set(namespace);
	}
	public final StringProperty namespaceProperty() {
		return namespace;
	}
	// Each alias key K replaces every {K} in the pattern with its value. For example, namespace
	// plant/{line}/in with the alias line=L2 gives plant/L2/in. Placeholders without a matching
	// key stay as written, and a null or empty alias map returns the stored pattern unchanged. The
	// aliases come from the data source passed in, which need not be the one returned by
	// getDataSource.
	@Transient
	public String getResultNamespace(IDataSource currentDataSource) {
		String namespacePattern = getNamespace();
		Map<String, String> aliasKeyMap = currentDataSource.getPlcAliasMap();
		if ((aliasKeyMap != null) && !aliasKeyMap.isEmpty()) {
			for (Map.Entry<String, String> alias : aliasKeyMap.entrySet()) {
				String aliasKeyPlaceholder = String.format("{%s}", alias.getKey());
				namespacePattern = namespacePattern.replace(aliasKeyPlaceholder, alias.getValue());
			}
			return namespacePattern;
		} else {
			return namespacePattern;
		}		
	}
	
	
	@Column(name = "properties_definition", columnDefinition = "TEXT")
	public String getPropertiesDefinition() {
		return properitesDefinition.get();
	}
	public void setPropertiesDefinition(String properties) {
		this.properitesDefinition.set(properties);
	}
	public StringProperty propertiesDefinitionProperty() {
		return properitesDefinition;
	}


	// Without an @Enumerated annotation the enum is stored by ordinal, so the column default 0 is
	// Read. Reordering the DataGroupType constants would change the meaning of stored rows.
	@Column(name = "type", nullable = false,
			columnDefinition = "INTEGER DEFAULT 0")
	public DataGroupType getType() {
		return type.get();
	}
	public void setType(DataGroupType type) {
		this.type.set(type);
	}
	public final ObjectProperty<DataGroupType> typeProperty() {
		return this.type;
	}


    // Stored by ordinal like type, so the column default 1 denotes the constant at position 1 of
    // RawValuesViewType, independent of the GlobalView default set in Java.
    public final ObjectProperty<RawValuesViewType> writeValueSourceProperty()
    {
        return this.writeValueSource;
    }
    /**
     * Getter für die Eigenschaft writeValueSource.
     *
     * @return Wert der Eigenschaft
     */
    @Column(name = "write_values_source", nullable = false, columnDefinition = "INTEGER DEFAULT 1")
    public RawValuesViewType getWriteValueSource()
    {
        return this.writeValueSourceProperty().get();
    }
    /**
     * Setzt die Eigenschaft.
     *
     * @param value Der neue Wert
     */
    public void setWriteValueSource(RawValuesViewType value)
    {
    	writeValueSourceProperty().set(value);
    }

    public ObjectProperty<Integer> writeValueLastValidValueSearchTimespanProperty() {
		return writeValueLastValidValueSearchTimespan;
    }

    // The property holds an Integer, but the column is non-nullable and the getter returns int, so
    // setting the property itself to null would make this getter fail on unboxing.
    @Column(name = "write_values_last_valid_value_search_timespan", nullable = false, columnDefinition = "INTEGER DEFAULT 0")
	public int getWriteValueLastValidValueSearchTimespan() {
		return writeValueLastValidValueSearchTimespanProperty().get();
    }

    public void setWriteValueLastValidValueSearchTimespan(int writeValueLastValidValueSearchTimespan) {
		writeValueLastValidValueSearchTimespanProperty().set(writeValueLastValidValueSearchTimespan);
    }

	// Nullable and without a Java default, so null stands for a rate that was never set; keep
	// alive below behaves the same way.
	@Column(name = "update_rate")
	public Integer getUpdateRate() {
		return this.updateRate.get();
	}
	public void setUpdateRate(Integer updateRate) {
		this.updateRate.set(updateRate);
	}
	public final ObjectProperty<Integer> updateRateProperty() {
		return this.updateRate;
	}	

	
	@Column(name = "keep_alive")
	public Integer getKeepAlive() {
		return keepAlive.get();
	}	
	public void setKeepAlive(Integer keepAlive) {
		this.keepAlive.set(keepAlive);
	}	
	public final ObjectProperty<Integer> keepAliveProperty() {
		return this.keepAlive;
	}	
	
	
	// The column is nullable, but new groups start with Second_1 from the field initializer.
	@Column(name = "sample_raster")
	public Raster getSampleRaster() {
		return this.sampleRaster.get();
	}	
	public void setSampleRaster(Raster raster) {
		this.sampleRaster.set(raster);
	}
	public final ObjectProperty<Raster> sampleRasterProperty() {
		return this.sampleRaster;
	}
	
	
	public final BooleanProperty disableHistoricalImportProperty() {
		return disableHistoricalImport;
	}

	@Column(name = "disable_historical_import", nullable = false,
			columnDefinition = "BOOLEAN DEFAULT FALSE")
	public boolean isDisableHistoricalImport() {
		return disableHistoricalImportProperty().get();
	}
	public void setDisableHistoricalImport(boolean disableHistoricalImport) {
		disableHistoricalImportProperty().set(disableHistoricalImport);
	}			
	
	
	// The owning side of DataSource.getGroups. The non-null join column is also half of the unique
	// key together with name.
	@ManyToOne
	@JoinColumn(name = "data_source", nullable = false)
	public DataSource getDataSource() {
		return this.dataSource.get();
	}	
	public void setDataSource(DataSource dataSource) {
		this.dataSource.set(dataSource);
	}
    public final ObjectProperty<DataSource> dataSourceProperty() {
    	return this.dataSource;
    }
	
    
	// Orders groups by name, which is the natural order used for a data source's group list. Any
	// non-DataGroup argument yields -1. The name must be non-null here, as the column requires.
	@Override
	public int compareTo(Object o) {
		if (!(o instanceof DataGroup)) {
			return -1;
		} else {
			return getName().compareTo(((DataGroup) o).getName());
		}
	}
	
	
	// Exposed as a read-only ObservableValue, so callers can bind to the icon while only the type
	// listener changes it.
	public ObservableValue<String> iconUriProperty() {
		return this.iconUri;
	}	
	@Transient
	public String getIconUri() {
		return iconUri.get();
	}
	
	
	@Override
	public String toString() {
		// Returns the name, which stays null on a fresh group until setName is called.
		return this.getName();
	}
	
	
	// Before an id is assigned, equality falls back to object identity. Afterwards, two groups are
	// equal when their ids match, so an unsaved group and a saved one are never equal in either
	// direction.
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DataGroup) {			
			if (getId() == null) {
				return super.equals(obj);
			}			
			if (getId().equals(((DataGroup) obj).getId())) {
				return true;
			}
		}
		
		return false;
	}
	
	
	@Override
	public int hashCode() {
		if (getId() == null) {
			return super.hashCode();		
		} else {
			// For id 5 this is DataGroup.class.hashCode() + 85, with int overflow simply wrapping.
			// The hash switches from identity to id-based once the id is set, so a group added to
			// a hash-based collection before its first save is not found there afterwards.
			return DataGroup.class.hashCode() + 17 * id.get();
		}
	}	
	
}
