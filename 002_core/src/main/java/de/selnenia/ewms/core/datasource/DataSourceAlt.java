/*
 * Describes one alternate endpoint of a master DataSource as a JPA entity whose persisted values
 * live in JavaFX properties, so the same object can be both bound to the UI and saved. The mapping
 * annotations sit on the getters, so JPA reads and writes every column through the getter and
 * setter pairs. A transient connection state, set from outside, drives isConnected and the icon
 * choice. Identity follows the generated id once it exists. The alias map is parsed from stored
 * text each time it is read.
 */
package de.selnenia.ewms.core.datasource;

import de.selnenia.ewms.core.datasource.opcua.MessageSecurityMode;
import de.selnenia.ewms.core.datasource.opcua.MessageSecurityPolicy;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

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
 * The unique constraint stops two alternates of the same master from sharing a source name.
 */
public @Entity @Table(name = "ewms_datasource_source_alt", uniqueConstraints = {
		@UniqueConstraint(columnNames = { "master", "source_name" }) }) class DataSourceAlt
		implements UIModelElement, IDataSource, IdObject {
	public static final String DAO_NAMESPACE = "datasource/source_alt";

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<Integer>();
	private final ObjectProperty<DataSource> master = new SimpleObjectProperty<DataSource>();
	private final StringProperty name = new SimpleStringProperty();
	// A new alternate starts with priority 1 until setPriority or loading from the database
	// replaces it.
	private final IntegerProperty pritority = new SimpleIntegerProperty(1);
	private final StringProperty hostName = new SimpleStringProperty();
	private final StringProperty hostIpAddr = new SimpleStringProperty();
	private final ObjectProperty<Integer> hostPortNr = new SimpleObjectProperty<Integer>();
	private final StringProperty instance = new SimpleStringProperty();
	// In memory the policy and the mode start at None, while the column definitions give
	// database-side defaults for rows inserted without these columns.
	private final ObjectProperty<MessageSecurityPolicy> securityPolicy = new SimpleObjectProperty<MessageSecurityPolicy>(
			MessageSecurityPolicy.None);
	private final ObjectProperty<MessageSecurityMode> messageSecurityMode = new SimpleObjectProperty<MessageSecurityMode>(
			MessageSecurityMode.None);
	private final StringProperty user = new SimpleStringProperty();
	private final StringProperty password = new SimpleStringProperty();
	private final StringProperty cultureInfo = new SimpleStringProperty();
	private final StringProperty plcAliasMapText = new SimpleStringProperty();

	// Runtime-only connection state. It has no mapped getter, so it is never stored, and it stays
	// null until setConnected is called.
	private SimpleObjectProperty<DataClientState> connected = new SimpleObjectProperty<>();

	public DataSourceAlt() {
	}

	// Presets the id, which equals and hashCode then use straight away without a database round
	// trip.
	public DataSourceAlt(int id) {
		setId(id);
	}

	// Because @Id is on this getter, JPA uses property access for the whole entity. The id is
	// drawn from the named sequence when the entity is first persisted and is null before that.
	public @Override @Id @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_datasource_source_alt_sequence") @SequenceGenerator(name = "ewms_datasource_source_alt_sequence", sequenceName = "ewms_datasource_source_alt_sequence") Integer getId() {
		return id.get();
	}

	public void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	// Each alternate must point to exactly one master, and many alternates may share the same
	// master.
	public @ManyToOne @JoinColumn(name = "master", nullable = false) DataSource getMaster() {
		return master.get();
	}

	public void setMaster(DataSource master) {
		this.master.set(master);
	}

	public final ObjectProperty<DataSource> masterProperty() {
		return master;
	}

	public @Column(name = "priority", nullable = false) int getPriority() {
		return pritority.get();
	}

	public void setPriority(int priority) {
		this.pritority.set(priority);
	}

	public final IntegerProperty priorityProperty() {
		return pritority;
	}

	public @Column(name = "source_name") String getName() {
		return name.get();
	}

	public void setName(String opcName) {
		this.name.set(opcName);
	}

	public final StringProperty nameProperty() {
		return name;
	}

	public @Override @Column(name = "host_name") String getHostName() {
		return hostName.get();
	}

	public void setHostName(String hostName) {
		this.hostName.set(hostName);
	}

	public final StringProperty hostNameProperty() {
		return hostName;
	}

	public @Override @Column(name = "host_ip_addr") String getHostIpAddr() {
		return hostIpAddr.get();
	}

	public void setHostIpAddr(String hostIpAdd) {
		this.hostIpAddr.set(hostIpAdd);
	}

	public final StringProperty hostIpAddrProperty() {
		return hostIpAddr;
	}

	public @Override @Column(name = "host_port_nr") Integer getHostPortNr() {
		return hostPortNr.get();
	}

	public void setHostPortNr(Integer hostPortNr) {
		this.hostPortNr.set(hostPortNr);
	}

	public final ObjectProperty<Integer> hostPortNrProperty() {
		return hostPortNr;
	}

	public @Override @Column(name = "instance") String getInstance() {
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

	public @Override @Column(name = "security_policy", nullable = false, columnDefinition = "INTEGER DEFAULT 3") MessageSecurityPolicy getSecurityPolicy() {
		return securityPolicyProperty().get();
	}

	public void setSecurityPolicy(MessageSecurityPolicy securityPoliy) {
		securityPolicyProperty().set(securityPoliy);
	}

	public final ObjectProperty<MessageSecurityMode> messageSecurityModeProperty() {
		return messageSecurityMode;
	}

	public @Override @Column(name = "message_security_mode", nullable = false, columnDefinition = "INTEGER DEFAULT 2") MessageSecurityMode getMessageSecurityMode() {
		return messageSecurityModeProperty().get();
	}

	public void setMessageSecurityMode(MessageSecurityMode messageSecurityMode) {
		messageSecurityModeProperty().set(messageSecurityMode);
	}

	public @Override @Column(name = "user_login") String getUser() {
		return user.get();
	}

	public void setUser(String user) {
		this.user.set(user);
	}

	public StringProperty userProperty() {
		return user;
	}

	public @Override @Column(name = "password") String getPassword() {
		return password.get();
	}

	public void setPassword(String password) {
		this.password.set(password);
	}

	public StringProperty passwordProperty() {
		return password;
	}

	public @Override @Column(name = "culture_info") String getCultureInfo() {
		return cultureInfo.get();
	}

	public void setCultureInfo(String cultureInfo) {
		this.cultureInfo.set(cultureInfo);
	}

	public StringProperty cultureInfoProperty() {
		return cultureInfo;
	}

	public @Column(name = "plc_alias_map_text", columnDefinition = "TEXT") String getPlcAliasMapText() {
		return plcAliasMapText.get();
	}

	public void setPlcAliasMapText(String plcAliasMapText) {
		this.plcAliasMapText.set(plcAliasMapText);
	}

	public final StringProperty plcAliasMapTextProperty() {
		return plcAliasMapText;
	}

	// Parses "key=value;key=value"; malformed entries are skipped
	public @Override @Transient Map<String, String> getPlcAliasMap() {
		// Blank or null text yields null, not an empty map, and every call builds a new map.
		// Example: "a=1; b = 2;c;x=y=z" gives {a=1, b=2}. "c" splits into one part and "x=y=z"
		// into three, so both are skipped. A repeated key keeps its last value.
		String text = getPlcAliasMapText();
		if (text == null || text.trim().isEmpty())
			return null;
		Map<String, String> map = new HashMap<String, String>();
		// String.split drops trailing empty pieces, so a text ending in ";" adds no extra entry.
		// "=v" still yields an entry with an empty key.
		for (String alias : text.split(";")) {
			String[] pair = alias.split("=");
			if (pair.length != 2)
				continue;
			String key = pair[0].trim();
			String value = pair[1].trim();
			map.put(key, value);
		}
		return map;
	}

	public @Transient String getIconUri() {
		// Both icons come from DataSource, so alternates and masters show the same symbols for
		// each connection state.
		if (isConnected()) {
			return DataSource.CONNECTED_ICON.toString();
		} else {
			return DataSource.DISCONNECTED_ICON.toString();
		}
	}

	public final ObjectProperty<DataClientState> connectedProperty() {
		return connected;
	}

	@Transient
	public boolean isConnected() {
		// Any state other than Connected, including the initial null, counts as disconnected.
		if (this.connectedProperty().get() == DataClientState.Connected) {
			return true;
		} else {
			return false;
		}
	}

	public void setConnected(DataClientState connected) {
		this.connectedProperty().set(connected);
	}

	public @Override String toString() {
		// The label falls back from the source name to the host name and then to the IP address.
		// It may be null if all three are unset.
		if (getName() != null) {
			return getName();
		} else if (getHostName() != null) {
			return getHostName();
		} else {
			return getHostIpAddr();
		}
	}

	public @Override boolean equals(Object obj) {
		if (obj instanceof DataSourceAlt == false)
			return false;
		// Before an id is assigned, equality is object identity. Afterwards, two instances are
		// equal when their ids match, even if the other fields differ.
		if (getId() == null)
			return super.equals(obj);
		DataSourceAlt other = (DataSourceAlt) obj;
		if (getId().equals(other.getId()))
			return true;
		return false;
	}

	public @Override int hashCode() {
		// This mirrors equals: it uses the identity hash without an id, and otherwise the class
		// hash plus 17 times the id. The value therefore changes when an id is assigned.
		if (getId() == null)
			return super.hashCode();
		int hc = DataSourceAlt.class.hashCode();
		hc += 17 * id.get();
		return hc;
	}
}
