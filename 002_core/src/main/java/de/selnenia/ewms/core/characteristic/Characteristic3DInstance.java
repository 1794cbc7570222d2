/*
 * Persists one characteristic applied to one structure object, along with its time-keyed set of
 * functions. Id, characteristic and structure object live in JavaFX properties whose getters carry
 * the JPA mapping. The functions map is not mapped directly: it is written to and read from a
 * single TEXT column as JSON through the serialized getter and setter. Lookup helpers pick the
 * function that is in effect at a timestamp, meaning the one whose begin is the latest at or
 * before that instant.
 */
package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.CustomUILabelElement;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.time.Instant;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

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
 * The unique constraint allows only one instance per characteristic and structure object pair.
 * Property access makes the provider go through the getters and setters instead of the fields.
 */
@Entity
@Table(name = "ewms_characteristic_3d_instance", uniqueConstraints = {
		@UniqueConstraint(columnNames={"characteristic", "structure_object"})
})
@Access(AccessType.PROPERTY)
public class Characteristic3DInstance extends CustomUILabelElement implements UIModelElement, IdObject {
	public static final String DAO_NAMESPACE = "characteristic/3d_instance";
	
	public static final URL ENABLED_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/characteristic2DInstance_enabled.png");
	public static final URL DISABLED_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/characteristic2DInstance_disabled.png");
	
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final ObjectProperty<Characteristic3D> characteristic = new SimpleObjectProperty<>();
	private final ObjectProperty<StructureObject> structureObject = new SimpleObjectProperty<>();
	// Starts empty, so lookups work before any data has been loaded; replaced wholesale by
	// setFunctionsSerialized or setFunctions.
	private Characteristic3DFunctions functions = new Characteristic3DFunctions();
	
	public Characteristic3DInstance() {
		super();
	}
	
	public Characteristic3DInstance(Characteristic3D characteristic, StructureObject object) {
		this();
		setCharacteristic(characteristic);
		setStructureObject(object);
	}
	
	public Characteristic3DInstance(int id) {
		this();
		setId(id);
	}
	
	public ObjectProperty<Integer> idProperty() {
		return id;
	}
	
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator="ewms_characteristic_3d_instance_sequence")
	@SequenceGenerator(name="ewms_characteristic_3d_instance_sequence", sequenceName="ewms_characteristic_3d_instance_sequence")
	public Integer getId() {
		return idProperty().get();
	}
	
	public void setId(Integer id) {
		idProperty().set(id);
	}
	
	public ObjectProperty<Characteristic3D> characteristicProperty() {
		return characteristic;
	}
	
	@ManyToOne
	@JoinColumn(name="characteristic", nullable = false)
	public Characteristic3D getCharacteristic() {
		return characteristicProperty().get();
	}
	
	public void setCharacteristic(Characteristic3D characteristic) {
		characteristicProperty().set(characteristic);
	}
	
	public ObjectProperty<StructureObject> structureObjectProperty() {
		return structureObject;
	}

	@ManyToOne
	@JoinColumn(name="structure_object", nullable = false)
	public StructureObject getStructureObject() {
		return structureObjectProperty().get();
	}
	
	public void setStructureObject(StructureObject structureObject) {
		structureObjectProperty().set(structureObject);
	}
	
	// The JSON is built from the live map each time this getter is read, so putFunction and
	// removeFunction changes reach the column the next time it is written.
	@Column(name="functions", columnDefinition = "TEXT")
	public String getFunctionsSerialized() {
		if(functions == null) {
			return null;
		}
		return functions.toJson();
	}
	
	// Null text yields an empty map; text that fails to parse also yields an empty map, because
	// parse catches the exception.
	public void setFunctionsSerialized(String functionsSerialized) {
		if(functionsSerialized == null) {
			functions = new Characteristic3DFunctions();
		}
		else {
			functions = Characteristic3DFunctions.parse(functionsSerialized);
		}
	}
	
	
	public final void putFunction(Instant from, Characteristic3DFunction function) {
		functions.put(from, function);
	}
	
	@Transient
	public Characteristic3DFunctions getFunctions() {
		return functions;
	}
	
	public void setFunctions(Characteristic3DFunctions functions) {
		this.functions = functions;
	}
	
	@Transient
	public final Characteristic3DFunction getFunction(Instant beginTimestamp) {
		return functions.get(beginTimestamp);
	}
	
	@Transient
	public final Instant getCurrentFunctionTimestamp(Instant timestamp) {
		return functions.floorKey(timestamp);
	}
	
	// floorEntry picks the latest begin not after the timestamp: with functions beginning at 10:00
	// and 12:00, 11:30 resolves to the 10:00 function, and anything before 10:00 gives null.
	@Transient
	public final Characteristic3DFunction getCurrentFunction(Instant timestamp) {
		final Map.Entry<Instant, Characteristic3DFunction> currentFunctionEntry = functions.floorEntry(timestamp);
		return currentFunctionEntry != null ? currentFunctionEntry.getValue() : null;
	}
	
	@Transient
	public final Set<Instant> getFunctionsBeginTimestamps() {
		return functions.keySet();
	}
	
	public final void removeFunction(Instant beginTimestamp) {
		functions.remove(beginTimestamp);
	}
	
	@Override
	public String toString() {
		// A label callback set on the superclass takes precedence; otherwise the structure
		// object's text is used, then the id.
		if (buildTextLableCallback != null) {
			return buildTextLableCallback.buildTextLabel(this);
		} else {
			if (getStructureObject() != null) {
				return getStructureObject().toString();
			} else {
				return getId().toString();
			}
		}
	}
	
	@Transient
	public String getFullName() {
		return String.format("%s - %s", getCharacteristic(), getStructureObject());
	}
	
	@Transient
	public String getIconUri() {
		return DISABLED_ICON.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Identity is by id only; an unsaved instance with a null id falls back to the superclass
		// comparison.
		if (obj instanceof Characteristic3DInstance) {
			if (getId() == null)
				return super.equals(obj);
			if (getId().equals(((Characteristic3DInstance) obj).getId()))
				return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (getId() == null)
			return super.hashCode();
		// Kept consistent with equals by hashing the id alone: id 3 gives the class hash plus 51.
		return Characteristic3DInstance.class.hashCode() + 17 * getId();
	}
}
