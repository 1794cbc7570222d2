/*
 * Persists a user as a JPA entity whose state lives in JavaFX properties, so one object can be
 * bound in the UI and also mapped to the table. With property access, JPA reads and writes each
 * column through the annotated getter and its setter, and these delegate to the matching property.
 * The id decides equality and hashing once it is assigned. The web user flag, the login phrase and
 * the icon are marked @Transient and are never stored.
 */
package de.selnenia.ewms.core.auth;

import de.selnenia.ewms.core.json.Exclude;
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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A user of the system. A user without a domain is a local user who logs in with a password
 * stored here (encrypted); a domain user is checked against the domain's login service. The login
 * phrase ("domain\login", or just "login" for a local user) names the user in a session.
 */
@Entity
@Table(name = "ewms_auth_user")
@Access(AccessType.PROPERTY)
public class User implements UIModelElement, IdObject {

	public static final String DAO_NAMESPACE = "auth/user";

	/**
	 * Resolved once when the class loads; getIconUri returns it as text for every user.
	 */
	public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/user.png");

	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

	private final StringProperty domain = new SimpleStringProperty();

	private final StringProperty login = new SimpleStringProperty();

	private final StringProperty firstName = new SimpleStringProperty();

	private final StringProperty lastName = new SimpleStringProperty();

	private final StringProperty email = new SimpleStringProperty();

	/** The password hash never leaves the server in JSON. */
	@Exclude
	private final StringProperty encryptedPassword = new SimpleStringProperty();

	/**
	 * Starts false, so a newly created user stays inactive until setActive(true) is called; the
	 * column default matches this.
	 */
	private final BooleanProperty active = new SimpleBooleanProperty(false);

	private final BooleanProperty admin = new SimpleBooleanProperty(false);

	/** Set per request for the web client; never stored. */
	private transient boolean webUser;

	public User() {
	}

	/**
	 * For a user whose id is already known; the other properties keep their defaults.
	 */
	public User(int id) {
		this();
		setId(id);
	}

	/**
	 * Null until the sequence assigns an id when the entity is first persisted; equals and
	 * hashCode depend on this.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_auth_user_sequence")
	@SequenceGenerator(name = "ewms_auth_user_sequence", sequenceName = "ewms_auth_user_sequence")
	public Integer getId() {
		return id.get();
	}

	/**
	 * Protected, so code outside the package and outside subclasses cannot reassign the id.
	 */
	protected void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}

	/** Null for a local user. */
	@Column(name = "domain")
	public String getDomain() {
		return domain.get();
	}

	public void setDomain(String domain) {
		this.domain.set(domain);
	}

	public final StringProperty domainProperty() {
		return domain;
	}

	@Column(name = "login", nullable = false)
	public String getLogin() {
		return login.get();
	}

	public void setLogin(String login) {
		this.login.set(login);
	}

	public final StringProperty loginProperty() {
		return login;
	}

	@Column(name = "first_name")
	public String getFirstName() {
		return firstName.get();
	}

	public void setFirstName(String firstName) {
		this.firstName.set(firstName);
	}

	public final StringProperty firstNameProperty() {
		return firstName;
	}

	@Column(name = "last_name")
	public String getLastName() {
		return lastName.get();
	}

	public void setLastName(String lastName) {
		this.lastName.set(lastName);
	}

	public final StringProperty lastNameProperty() {
		return lastName;
	}

	@Column(name = "email")
	public String getEmail() {
		return email.get();
	}

	public void setEmail(String email) {
		this.email.set(email);
	}

	public final StringProperty emailProperty() {
		return email;
	}

	/** Null for a domain user and for a local user without a password. */
	@Column(name = "encrypted_password", columnDefinition = "TEXT")
	public String getEncryptedPassword() {
		return encryptedPassword.get();
	}

	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword.set(encryptedPassword);
	}

	@Column(name = "active", nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
	public boolean isActive() {
		return active.get();
	}

	public void setActive(boolean active) {
		this.active.set(active);
	}

	public final BooleanProperty activeProperty() {
		return active;
	}

	@Column(name = "admin", nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
	public boolean isAdmin() {
		return admin.get();
	}

	public void setAdmin(boolean admin) {
		this.admin.set(admin);
	}

	public final BooleanProperty adminProperty() {
		return admin;
	}

	@Transient
	public boolean isWebUser() {
		return webUser;
	}

	public void setIsWebUser(boolean webUser) {
		this.webUser = webUser;
	}

	/** "domain\login" for a domain user, the login for a local user. */
	@Transient
	public String getLoginPhrase() {
		// For domain plant and login operator this gives plant\operator, with one backslash that
		// is escaped in the literal; with a null domain only the login is returned.
		return getDomain() == null ? getLogin() : getDomain() + "\\" + getLogin();
	}

	@Override
	@Transient
	public String getIconUri() {
		return DEFAULT_ICON.toString();
	}

	@Override
	public String toString() {
		return getLoginPhrase();
	}

	@Override
	public int hashCode() {
		// An unsaved user has no id, so identity hashing is used; after saving, the id decides,
		// e.g. id 3 gives User.class.hashCode() + 51.
		if (getId() == null) {
			return super.hashCode();
		}
		return User.class.hashCode() + 17 * getId();
	}

	@Override
	public boolean equals(Object obj) {
		// Also rejects null, since instanceof is false for null.
		if (!(obj instanceof User)) {
			return false;
		}
		// Two users with ids are equal when the ids match; a user with an id never equals one
		// without an id.
		if (getId() != null) {
			return getId().equals(((User) obj).getId());
		}
		// Without an id, only the same instance is equal.
		return super.equals(obj);
	}
}
