/*
 * Stores one text value for each combination of user, content view key and optional structure
 * object as a JPA entity. The unique constraint covers those three columns. The id comes from a
 * database sequence and is filled in when the row is persisted. The user column is required, so a
 * user must be set before saving, while the structure object may stay null.
 */
package de.selnenia.ewms.core.preferences;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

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
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "ewms_prefs_user_content_view", uniqueConstraints = @UniqueConstraint(columnNames = {"content_view_key", "structure_object", "user_id"}))
@Access(AccessType.PROPERTY)
public class UserContentViewPreference implements UIModelElement, IdObject {

    public static final String DAO_NAMESPACE = "preferences/user_content_view_prefs";

    private Integer id;
    private String contentViewKey;
    private StructureObject structureObject;
    private User user;
    private String value;

    public UserContentViewPreference() {
    }

    // Sets only the id and leaves every other field null.
    public UserContentViewPreference(int id) {
        this.id = id;
    }

    // Leaves the id, user and value null. setUser must be called before persisting, because
    // user_id is not nullable.
    public UserContentViewPreference(String contentViewKey, StructureObject structureObject) {
        this.contentViewKey = contentViewKey;
        this.structureObject = structureObject;
    }

    @Id
    @Override
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_prefs_user_content_view_sequence")
    @SequenceGenerator(name = "ewms_prefs_user_content_view_sequence", sequenceName = "ewms_prefs_user_content_view_sequence")
    public Integer getId() {
        return id;
    }

    // Package-private, so outside this package only JPA sets the id, through property access.
    void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "content_view_key", nullable = false)
    public String getContentViewKey() {
        return contentViewKey;
    }

    public void setContentViewKey(String contentViewKey) {
        this.contentViewKey = contentViewKey;
    }

    @ManyToOne
    @JoinColumn(name = "structure_object", nullable = true)
    public StructureObject getStructureObject() {
        return structureObject;
    }

    public void setStructureObject(StructureObject structureObject) {
        this.structureObject = structureObject;
    }

    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    // The TEXT column definition lets the value grow past the default length of a plain string
    // column.
    @Column(name = "value", columnDefinition = "TEXT")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
