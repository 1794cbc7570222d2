/*
 * Keeps one preference as a key/value pair of strings in a JPA entity. JPA reads and writes the
 * columns through the getters and setters, while the values live in JavaFX string properties. The
 * key is the primary key, so each key has at most one row.
 */
package de.selnenia.ewms.core.preferences;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Generic entity class to handle various preferences in EWMS. IMPORTANT: <pre>Preference.value</pre> does not
 * refer to the corresponding <pre>VarValue</pre> class!
 */
@Entity
@Table(name = "ewms_prefs_preference")
@Access(AccessType.PROPERTY)
public class Preference {

    /**
     * Both properties start empty, so an instance made with the no-argument constructor has a null
     * key and a null value until the setters run.
     */
    private final StringProperty key = new SimpleStringProperty();
    private final StringProperty value = new SimpleStringProperty();

    public Preference() {
    }

    public Preference(String key, String value) {
        setKey(key);
        setValue(value);
    }

    @Id
    @Column(name = "key")
    public String getKey() {
        return key.get();
    }

    public void setKey(String key) {
        this.key.set(key);
    }

    @Column(name = "value")
    public String getValue() {
        return value.get();
    }

    public void setValue(String value) {
        this.value.set(value);
    }

}
