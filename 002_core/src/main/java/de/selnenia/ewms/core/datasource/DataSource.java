/*
 * Persists one connection endpoint with its address, OPC UA security settings, credentials,
 * heartbeat and autoconnect flag, each column backed by a JavaFX property for binding. It owns its
 * DataGroups and alternative sources through one-to-many lists whose foreign keys live on the
 * child side. The alias text is parsed on each request into a key/value map, which
 * DataGroup.getResultNamespace uses to fill namespace placeholders. The connection state is
 * runtime-only, never mapped to a column, and decides the icon. Equality and hashing follow the
 * generated id once it exists.
 */
package de.selnenia.ewms.core.datasource;

import de.selnenia.ewms.core.datasource.opcua.MessageSecurityMode;
import de.selnenia.ewms.core.datasource.opcua.MessageSecurityPolicy;
import de.selnenia.ewms.core.json.Exclude;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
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
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.SortNatural;

/**
 * Eine Datenquelle kann beispielsweise ein OPC Server sein.
 * 
 * Dabei fungieren die "DataGroup"s als logische Gruppierung für Datensätze.
 */
@Entity
@Table(name = "ewms_datasource_source")
@Access(AccessType.PROPERTY)
public class DataSource implements UIModelElement, IDataSource, IdObject {	
	/**
	 * Namespace für die Hibernate DAOs.
	 */
	public static final String DAO_NAMESPACE = "datasource/source";
	/**
	 * Icon, welches verwendet wird, wenn der OPC Server verbunden ist.
	 */
	public final static URL CONNECTED_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/server_datasource_connected.png");
	/**
	 * Icon, welches verwendet wird, wenn der OPC Server nicht verbunden ist.
	 */
	public final static URL DISCONNECTED_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/server_datasource_disconnected.png");	
	

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();	
	private final ObjectProperty<String> toolboxId = new SimpleObjectProperty<>();
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty hostName = new SimpleStringProperty();
	private final StringProperty hostIpAddr = new SimpleStringProperty();
	private final ObjectProperty<Integer> hostPortNr = new SimpleObjectProperty<>();
	private final StringProperty instance = new SimpleStringProperty();
	/**
	 * Both security fields default to None in Java. The column defaults 3 and 2 are ordinals in
	 * the respective enums and apply only to rows inserted without a value.
	 */
	private final ObjectProperty<MessageSecurityPolicy> securityPolicy = new SimpleObjectProperty<>(MessageSecurityPolicy.None);
	private final ObjectProperty<MessageSecurityMode> messageSecurityMode = new SimpleObjectProperty<>(MessageSecurityMode.None);
	private final StringProperty user = new SimpleStringProperty();
	private final StringProperty password = new SimpleStringProperty();
	private final StringProperty cultureInfo = new SimpleStringProperty();
	private final LongProperty heartbeatInterval = new SimpleLongProperty(3600000);
	private final BooleanProperty autoconnect = new SimpleBooleanProperty(false);
    private final StringProperty plcAliasMapText = new SimpleStringProperty();
	/**
	 * Plain lists rather than JavaFX properties; the persistence provider may replace them
	 * wholesale through the protected setters.
	 */
	private List<DataGroup> groups = new ArrayList<>();
	private List<DataSourceAlt> alternativeDataSources = new ArrayList<>();

	
	/**
	 * Runtime connection state that starts as null, which isConnected treats as not connected. Its
	 * getter is transient, so it is never written to the table.
	 */
	@Exclude
	private ObjectProperty<DataClientState> connected = new SimpleObjectProperty<>();
		
	

	
	public DataSource() {
		super();
	}
	
	
	/**
	 * There is no listener setup to chain to, so this only sets the id. An instance built this way
	 * equals any saved source with the same id.
	 */
	public DataSource(int id) {
		setId(id);
	}
	
	
	public final ObjectProperty<Integer> idProperty() {		
		return this.id;
	}
	
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_datasource_source_sequence")
	@SequenceGenerator(name = "ewms_datasource_source_sequence", 
					   sequenceName = "ewms_datasource_source_sequence")
	public Integer getId() {
		return this.id.get();
	}
	/**
	 * Takes a primitive int, so the id cannot be reset to null through this setter.
	 */
	public void setId(int id) {
		this.id.set(id);
	}
	
	
	
	/**
	 * Required column with no Java default, so it must be set before saving.
	 */
	@Column(name = "toolbox_id", nullable = false)
	public String getToolboxId() {
		return toolboxId.get();
	}	
	public void setToolboxId(String toolboxId) {
		this.toolboxId.set(toolboxId);
	}
	public final ObjectProperty<String> toolboxIdProperty() {
		return this.toolboxId;
	}
	
	
	@Column(name = "source_name")
	public String getName() {
		return name.get();
	}	
	public void setName(String opcName) {
		name.set(opcName);
	}
	public final StringProperty nameProperty() {
		return name;
	}
	
	
	
	@Override
	@Column(name = "host_name")
	public String getHostName() {
		return hostName.get();
	}	
	public void setHostName(String hostName) {
		this.hostName.set(hostName);
	}
	public final StringProperty hostNameProperty() {
		return hostName;
	}
	
	
	
	@Override
	@Column(name = "host_ip_addr")
	public String getHostIpAddr() {
		return hostIpAddr.get();
	}	
	public void setHostIpAddr(String hostIpAdd) {
		this.hostIpAddr.set(hostIpAdd);
	}
	public final StringProperty hostIpAddrProperty() {
		return hostIpAddr;
	}
	
	
	@Override
	@Column(name = "host_port_nr")
	public Integer getHostPortNr() {
		return hostPortNr.get();
	}	
	public void setHostPortNr(Integer hostPortNr) {
		this.hostPortNr.set(hostPortNr);
	}
	public final ObjectProperty<Integer> hostPortNrProperty() {
		return hostPortNr;
	}
	
	
	@Override
	@Column(name = "instance")
	public String getInstance() {
		return instance.get();
	}	
	public void setInstance(String instance) {
		this.instance.set(instance);
	}
	public final StringProperty instanceProperty() {
		return instance;
	}
	
	
	
	public final ObjectProperty<MessageSecurityPolicy> securityPolicyProperty() {
		return securityPolicy;
	}

	@Override
	@Column(name = "security_policy", nullable = false,
			columnDefinition = "INTEGER DEFAULT 3")
	public MessageSecurityPolicy getSecurityPolicy() {
		return securityPolicyProperty().get();
	}
	public void setSecurityPolicy(MessageSecurityPolicy securityPoliy) {
		securityPolicyProperty().set(securityPoliy);
	}


	public final ObjectProperty<MessageSecurityMode> messageSecurityModeProperty() {
		return messageSecurityMode;
	}
	
	@Override
	@Column(name = "message_security_mode", nullable = false,
			columnDefinition = "INTEGER DEFAULT 2")
	public MessageSecurityMode getMessageSecurityMode() {
		return messageSecurityModeProperty().get();
	}
	public void setMessageSecurityMode(MessageSecurityMode messageSecurityMode) {
		messageSecurityModeProperty().set(messageSecurityMode);
	}
	
	
	@Override
	@Column(name = "user_login")
	public String getUser() {
		return user.get();
	}	
	public void setUser(String user) {
		this.user.set(user);
	}
	public final StringProperty userProperty() {
		return user;
	}
	
	
	@Override
	@Column(name = "password")
	public String getPassword() {
		return password.get();
	}	
	public void setPassword(String password) {
		this.password.set(password);
	}
	public final StringProperty passwordProperty() {
		return password;
	}
	
	
	@Override
	@Column(name = "culture_info")
	public String getCultureInfo() {
		return cultureInfo.get();
	}	
	public void setCultureInfo(String cultureInfo) {
		this.cultureInfo.set(cultureInfo);
	}
	public final StringProperty cultureInfoProperty() {
		return cultureInfo;
	}
	
	
	/**
	 * Primitive long on a non-nullable column; new sources start with 3600000 from the field
	 * initializer.
	 */
	@Column(name = "heartbeat_interval", nullable = false)
	public long getHearbeatInterval() {
		return this.heartbeatInterval.get();
	}	
	public void setHearbeatInterval(long hearbeatInteval) {
		this.heartbeatInterval.set(hearbeatInteval);
	}
	public final LongProperty heartBeatIntervalProperty() {
		return this.heartbeatInterval;
	}
	
    @Column(name = "plc_alias_map_text", columnDefinition = "TEXT")
    public String getPlcAliasMapText() {
        return plcAliasMapText.get();
    }
	
    public void setPlcAliasMapText(String plcAliasMapText) {
        this.plcAliasMapText.set(plcAliasMapText);
    }
    public final StringProperty plcAliasMapTextProperty() {
        return this.plcAliasMapText;
    }

    /**
     * Liest die Alias-Zuordnungen im Format "key=value;key=value".
     * Gibt null zurück, wenn kein Text gesetzt ist.
     */
    @Override
    @Transient
	public Map<String, String> getPlcAliasMap() {
    				
    	// Builds a fresh map on every call. The text is split on semicolons, then each piece on
    	// equals signs, and only pieces with exactly two parts are kept after trimming. For
    	// example, "line=L2; hall = H1;bad;k=" gives line=L2 and hall=H1: "bad" has one part, and
    	// "k=" also has one because split drops trailing empty strings. "a=b=c" has three parts
    	// and is dropped, "=v" yields an empty key, and a repeated key keeps its last value.
    	String plcAliasMapText = getPlcAliasMapText();
		// Whitespace-only text counts as unset too and gives null, so callers must handle null, as
		// DataGroup.getResultNamespace does. Non-blank text without any valid pair gives an empty
		// map instead.
		if ((plcAliasMapText != null) && !plcAliasMapText.trim().isEmpty()) {
			
			Map<String, String> aliasMap = new HashMap<>(); 
			String[] aliases = plcAliasMapText.split(";");
			for (String alias : aliases) {
				String[] aliasParts = alias.split("=");
				if (aliasParts.length == 2) {
					String aliasKey = aliasParts[0].trim();
					String aliasValue = aliasParts[1].trim();					
					aliasMap.put(aliasKey, aliasValue);
				}
			}
			
			return aliasMap;		
		} else {
			return null;
		}
				
	}
	
	
	/**
	 * Non-nullable, with a database default of FALSE that matches the Java default.
	 */
	@Column(name = "autoconnect", 
			columnDefinition = "BOOLEAN DEFAULT FALSE", 
			nullable = false)
	public boolean isAutoconnect() {
		return this.autoconnect.get();
	}
	public void setAutoconnect(boolean autoconnect) {
		this.autoconnect.set(autoconnect);
	}
	public final BooleanProperty autoconnectProperty() {
		return autoconnect;
	}
	
	
	/**
	 * mappedBy makes the dataSource field of DataGroup the owner of the foreign key, so adding a
	 * group to this list alone does not link it. orphanRemoval deletes a group from the database
	 * once it is removed from this list. The natural order is DataGroup.compareTo, which sorts by
	 * name.
	 */
	@OneToMany(mappedBy = "dataSource", orphanRemoval = true)
	@SortNatural
	public List<de.selnenia.ewms.core.datasource.DataGroup> getGroups() {
		return groups;
	}	
	protected void setGroups(List<de.selnenia.ewms.core.datasource.DataGroup> groups) {
		this.groups = groups;
	}
	
	/**
	 * Same pattern for alternatives: the master field of DataSourceAlt owns the link, and entries
	 * removed from this list are deleted.
	 */
	@OneToMany(mappedBy = "master", orphanRemoval = true)
	@SortNatural
	public List<de.selnenia.ewms.core.datasource.DataSourceAlt> getAlternativeDataSources() {
		return alternativeDataSources;
	}	
	protected void setAlternativeDataSources(List<de.selnenia.ewms.core.datasource.DataSourceAlt> alternativeDataSources) {
		this.alternativeDataSources = alternativeDataSources;
	}
	
	
	/**
	 * Orders by the display text from toString, so a source without a name sorts by host name or
	 * IP address. Any non-DataSource argument yields -1.
	 */
	@Override
	public int compareTo(Object o) {
		if (!(o instanceof DataSource)) {
			return -1;
		} else {
			return toString().compareTo(((DataSource) o).toString());
		}
	}
	
	
	/**
	 * Falls back from name to host name to IP address. For example, no name and host name hostA
	 * gives hostA; with all three unset it returns null.
	 */
	@Override
	public String toString() {		
		if (getName() != null) {
			return getName();
		} else if (getHostName() != null) {
			return getHostName();
		} else {
			return getHostIpAddr();
		}	
	}
	
	
	/**
	 * Equality rests on the id only once it is assigned; before that, only the same instance is
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DataSource) {			
			if (getId() == null) {
				return super.equals(obj);
			}			
			if (getId().equals(((DataSource) obj).getId())) {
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
			// For id 3 this is DataSource.class.hashCode() + 51. As in DataGroup, the value
			// changes when the first save assigns the id.
			return DataSource.class.hashCode() + 17 * id.get();
		}
	}
	
	
	/**
	 * Computed on each call from the connection state. It is not an observable property, so views
	 * must re-read it after connectedProperty changes.
	 */
	@Transient
	public String getIconUri() {
		if (isConnected()) {
			return CONNECTED_ICON.toString();
		} else {
			return DISCONNECTED_ICON.toString();
		}
	}
	
	
	public final ObjectProperty<DataClientState> connectedProperty() {
		return connected;
	}	
	@Transient
	public boolean isConnected() {
		// Only Connected counts; New, Connecting, Disconnected, Fault and the initial null all
		// give false.
		if (connectedProperty().get() == DataClientState.Connected) {
			return true;
		} else {
			return false;
		}
	}
	public void setConnected(DataClientState connected) {
		this.connectedProperty().set(connected);
	}
	
}
