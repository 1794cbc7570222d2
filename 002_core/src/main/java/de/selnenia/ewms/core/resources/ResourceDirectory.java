/*
 * Defines a persisted storage location for resources, mapped through its getters to the resource
 * directory table and backed by JavaFX properties so UI controls can bind to each field. A
 * location is either a file system or a remote FTPS or SFTP server with address, login and
 * password, and getBrowsePath joins its initial directory with a relative path in the form its
 * type needs. Identity rests on the generated id once one is set and on object identity before
 * that, and equals and hashCode follow the same rule.
 */
package de.selnenia.ewms.core.resources;

import de.selnenia.ewms.core.Messages;
import de.selnenia.resources.Icons;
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
 * This class represents different types of directories, where resources
 * can be stored and fetched.
 */
@Entity
@Table(name = "ewms_resources_resource_directory")
@Access(AccessType.PROPERTY)
public class ResourceDirectory implements UIModelElement, IdObject {

	public static final String DAO_NAMESPACE = "resources/resource_directory";
	
	/**
	 * Every directory returns this icon from getIconUri, whatever its type.
	 */
	public static final URL DEFAULT_ICON = Icons.FOLDER_ITEM_URL;
	
	private static final String PATH_DELIMITER = "/";
	
	/**
	 * Built without an id, so until one is set it equals only itself.
	 */
	public static final ResourceDirectory LOCAL_FS = new ResourceDirectory(ResourceDirectoryType.LOCAL_FS, Messages.resources_ResourceDirectory_localfs);
	
	/**
	 * With property access the persistence provider reads and writes through the annotated getters
	 * and setters, so each column value lives in its JavaFX property.
	 */
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final ObjectProperty<ResourceDirectoryType> type = new SimpleObjectProperty<>();
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty remoteAddr = new SimpleStringProperty();
	private final StringProperty remoteConnectionData = new SimpleStringProperty();
	private final StringProperty initialDirectory = new SimpleStringProperty();
	private final StringProperty login = new SimpleStringProperty();
	private final StringProperty password = new SimpleStringProperty();
	
	public ResourceDirectory() {
		// Initial empty constructor
	}

	/**
	 * Builds a reference carrying only an id, which is enough for equals and hashCode.
	 */
	public ResourceDirectory(int id) {
		this();
		this.setId(id);
	}
	
	public ResourceDirectory(ResourceDirectoryType type, String name) {
		this();
		this.setType(type);
		this.setName(name);
	}
	
	public ObjectProperty<Integer> idProperty() {
		return this.id;
	}
	
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_resources_resource_directory_sequence")
	@SequenceGenerator(name = "ewms_resources_resource_directory_sequence", sequenceName = "ewms_resources_resource_directory_sequence")
	public Integer getId() {
		return idProperty().get();
	}
	
	/**
	 * Package-private, so code outside this package cannot assign an id; a new entity gets one
	 * from the sequence named above when persisted.
	 */
	void setId(Integer id) {
		idProperty().set(id);
	}
	
	public ObjectProperty<ResourceDirectoryType> typeProperty() {
		return this.type;
	}
	
	@Column(name = "type", nullable = false)
	public ResourceDirectoryType getType() {
		return typeProperty().get();
	}
	
	public void setType(ResourceDirectoryType type) {
		typeProperty().set(type);
	}
	
	public StringProperty nameProperty() {
		return this.name;
	}
	
	@Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName() {
		return this.nameProperty().get();
	}
	
	/**
	 * Not mapped to a column; the stored name is passed through LocaleText.tryParse and
	 * getTextOrDefault, and toString shows this result.
	 */
	@Transient
	public final String getLocalName() {
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}
	
	public void setName(String name) {
		this.nameProperty().set(name);
	}
	
	public StringProperty remoteAddrProperty() {
		return this.remoteAddr;
	}
	
	@Column(name = "remote_addr")
	public String getRemoteAddr() {
		return this.remoteAddrProperty().get();
	}
	
	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddrProperty().set(remoteAddr);
	}
	
	public StringProperty remoteConnectionDataProperty() {
		return this.remoteConnectionData;
	}

	@Column(name = "remote_connection_data", columnDefinition = "TEXT")
	public String getRemoteConnectionData() {
		return this.remoteConnectionDataProperty().get();
	}

	public void setRemoteConnectionData(String remoteConnectionData) {
		this.remoteConnectionDataProperty().set(remoteConnectionData);
	}
	
	public StringProperty initialDirectoryProperty() {
		return this.initialDirectory;
	}

	@Column(name = "initial_directory", columnDefinition = "TEXT")
	public String getInitialDirectory() {
		return this.initialDirectoryProperty().get();
	}

	public void setInitialDirectory(String initialDirectory) {
		this.initialDirectoryProperty().set(initialDirectory);
	}
	
	public StringProperty loginProperty() {
		return this.login;
	}
	
	@Column(name = "login")
	public String getLogin() {
		return this.loginProperty().get();
	}
	
	public void setLogin(String login) {
		this.loginProperty().set(login);
	}
	
	public StringProperty passwordProperty() {
		return this.password;
	}
	
	@Column(name = "password")
	public String getPassword() {
		return this.passwordProperty().get();
	}
	
	public void setPassword(String password) {
		this.passwordProperty().set(password);
	}
	
	@Transient
	public String getBrowsePath(String relativePath) {
		// Rejects any relative path that could climb above the initial directory: "a/../b",
		// "..\x", ".." and "a/.." all return null. A null argument throws NullPointerException
		// here.
		if (relativePath.contains("../") || relativePath.contains("..\\") || relativePath.equals("..")
				|| relativePath.endsWith("/..") || relativePath.endsWith("\\.."))
			return null;
		
		if (this.getInitialDirectory() != null && !this.getInitialDirectory().isEmpty()) {
			// A null type makes this switch throw NullPointerException.
			switch (getType()) {
				case LOCAL_FS:
				// Example: initial directory "data" and "x.pdf" give "data/x.pdf" here and
				// "./data/x.pdf" for FTPS or SFTP.
				case SERVER_FS: return this.getInitialDirectory() + PATH_DELIMITER + relativePath;
				case FTPS:
				case SFTP: return "./" + this.getInitialDirectory() + PATH_DELIMITER + relativePath;
				default:
					break;
			}
		} else {
			// With no initial directory, file-system types use an empty one, so a null or empty
			// directory yields a leading "/" followed by the path.
			switch (getType()) {
				case LOCAL_FS:
				case SERVER_FS: return PATH_DELIMITER + relativePath;
				case FTPS:
				// Remote types keep the "./" prefix here as well, so "x.pdf" gives "./x.pdf".
				case SFTP: return "./" + relativePath;
				default:
					break;
			}
		}
		
		// All four directory types return above, so this is reached only for a type the switches
		// do not list.
		return null;
	}
	
	@Override
	public String toString() {
		return this.getLocalName();
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument or one of another class is never equal.
		if (!(obj instanceof ResourceDirectory))
			return false;
		
		// Before an id exists, equality falls back to object identity.
		if (this.getId() == null)
			return super.equals(obj);
		
		// Directories with ids are equal when the ids match; an argument without an id has a null
		// id, so it never equals one that has an id.
		return this.getId().equals(((ResourceDirectory) obj).getId());
	}
	
	@Override
	public int hashCode() {
		// Mirrors equals: id 5 gives the class hash plus 85, the same for every instance with that
		// id; without an id the identity hash is used.
		if (this.getId() != null)
			return ResourceDirectory.class.hashCode() + 17 * this.getId();
		else
			return super.hashCode();
	}

	@Transient
	public String getIconUri() {
		return DEFAULT_ICON.toString();
	}
	
}
