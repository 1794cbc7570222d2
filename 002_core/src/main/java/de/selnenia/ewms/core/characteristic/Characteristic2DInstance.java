/*
 * JPA entity that binds one Characteristic2D to one StructureObject, a pair kept unique by a table
 * constraint. It can hold its own value bounds, which take precedence over the characteristic's,
 * and a time-versioned set of functions. Persistence uses property access, so the provider reads
 * and writes through the getters and setters, while JavaFX properties hold the values for UI
 * binding. The functions are stored as one JSON text column through getFunctionsSerialized and
 * setFunctionsSerialized. The remaining function accessors are @Transient and work on the
 * in-memory map.
 */
package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.ValuesBounds;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.CustomUILabelElement;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.time.Instant;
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

@Entity
@Table(name = "ewms_characteristic_2d_instance", uniqueConstraints = { @UniqueConstraint(columnNames = {"characteristic", "structure_object"}) })
@Access(AccessType.PROPERTY)
public class Characteristic2DInstance extends CustomUILabelElement implements UIModelElement, IdObject {

    public static final String DAO_NAMESPACE = "characteristic/2d_instance";
    public static final URL ENABLED_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/characteristic2DInstance_enabled.png");
    public static final URL DISABLED_ICON = Resources.getResourceUrl("/icons/16x16/", "ewms/characteristic2DInstance_disabled.png");

    // Observable holders; the persisted getters and setters read and write these.
    private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
    private final ObjectProperty<Characteristic2D> characteristic = new SimpleObjectProperty<>();
    private final ObjectProperty<StructureObject> structureObject = new SimpleObjectProperty<>();

    private final ObjectProperty<ValuesBounds> inputValuesBounds = new SimpleObjectProperty<>();

    private final ObjectProperty<ValuesBounds> outputValuesBounds = new SimpleObjectProperty<>();

    // Never null in practice: it is initialised here, and the serialized setter replaces it with
    // an empty set on null input.
    private Characteristic2DFunctions functions = new Characteristic2DFunctions();

    public Characteristic2DInstance() {
    }

    public Characteristic2DInstance(Characteristic2D characteristic, StructureObject object) {
        this();
        setCharacteristic(characteristic);
        setStructureObject(object);
    }

    public Characteristic2DInstance(int id) {
        this();
        setId(id);
    }

    // Null until the sequence assigns a value on persist; equals and hashCode fall back to the
    // superclass while it is null.
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_characteristic_2d_instance_sequence")
    @SequenceGenerator(name="ewms_characteristic_2d_instance_sequence", sequenceName="ewms_characteristic_2d_instance_sequence")
    public Integer getId() {
        return id.get();
    }

    protected void setId(int id) {
        this.id.set(id);
    }

    public final ObjectProperty<Integer> idProperty() {
        return id;
    }

    @ManyToOne
    @JoinColumn(name = "characteristic", nullable = false)
    public Characteristic2D getCharacteristic() {
        return characteristic.get();
    }

    public void setCharacteristic(Characteristic2D characteristic) {
        this.characteristic.set(characteristic);
    }

    public final ObjectProperty<Characteristic2D> characteristicProperty() {
        return characteristic;
    }

    @ManyToOne
    @JoinColumn(name = "structure_object", nullable = false)
    public StructureObject getStructureObject() {
        return structureObject.get();
    }

    public void setStructureObject(StructureObject structureObject) {
        this.structureObject.set(structureObject);
    }

    public final ObjectProperty<StructureObject> structureObjectProperty() {
        return structureObject;
    }

    @ManyToOne
    @JoinColumn(name = "input_values_bounds")
    public ValuesBounds getInputValuesBounds() {
        return inputValuesBounds.get();
    }

    public void setInputValuesBounds(ValuesBounds valuesBounds) {
        this.inputValuesBounds.set(valuesBounds);
    }

    public final ObjectProperty<ValuesBounds> inputValuesBoundsProperty() {
        return inputValuesBounds;
    }

    // The instance's own bounds win; otherwise a characteristic must be set to supply its bounds.
    @Transient
    public ValuesBounds getResultInputValuesBounds(){
        if(getInputValuesBounds() != null){
            return getInputValuesBounds();
        }

        return getCharacteristic().getInputValuesBounds();
    }

    @ManyToOne
    @JoinColumn(name = "output_values_bounds")
    public ValuesBounds getOutputValuesBounds() {
        return outputValuesBounds.get();
    }

    public void setOutputValuesBounds(ValuesBounds valuesBounds) {
        this.outputValuesBounds.set(valuesBounds);
    }

    public final ObjectProperty<ValuesBounds> outputValuesBoundsProperty() {
        return outputValuesBounds;
    }

    // The whole function map is rendered to JSON on each call.
    @Column(name = "functions", columnDefinition = "TEXT")
    public String getFunctionsSerialized() {
        if(functions == null){
            return null;
        }
        return functions.toJson();
    }

    // A null column gives an empty set, and unparsable text also gives an empty set via parse.
    public void setFunctionsSerialized(String functionsSerialized) {
        if(functionsSerialized == null){
            functions = new Characteristic2DFunctions();
        }else{
            functions = Characteristic2DFunctions.parse(functionsSerialized);
        }
    }

    @Transient
    public Characteristic2DFunctions getFunctions() {
        return functions;
    }

    // Replaces any function already stored under the same begin instant.
    public final void putFunction(Instant from, Characteristic2DFunction function){
        functions.put(from, function);
    }

    @Transient
    public final Instant getCurrentFunctionTimestamp(Instant timestamp){
        return functions.floorKey(timestamp);
    }

    @Transient
    public final Characteristic2DFunction getFunction(Instant beginTimestamp){
        return functions.get(beginTimestamp);
    }

    @Transient
    public final Set<Instant> getFunctionsBeginTimestamps(){
        // Live key view of the map in ascending order; removing from it removes functions.
        return functions.keySet();
    }

    public final void removeFunction(Instant beginTimestamp){
        functions.remove(beginTimestamp);
    }

    // Same fallback as the input bounds: own output bounds first, otherwise the characteristic's.
    @Transient
    public ValuesBounds getResultOutputValuesBounds(){
        if(getOutputValuesBounds() != null){
            return getOutputValuesBounds();
        }

        return getCharacteristic().getOutputValuesBounds();
    }

    // Prefers the label callback, then the structure object, and finally the id.
    @Override
    public String toString() {
        if(this.buildTextLableCallback != null){
            return this.buildTextLableCallback.buildTextLabel(this);
        }
        if(getStructureObject() != null){
            return getStructureObject().toString();
        }
        return getId().toString();
    }

    @Transient
    public String getFullName() {
        return String.format("%s - %s", getCharacteristic(), getStructureObject());
    }

    @Transient
    public String getIconUri() {
        return DISABLED_ICON.toString();
    }

    // Persisted instances are equal when their ids match; an instance without an id defers to the
    // superclass.
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Characteristic2DInstance) {
            if(getId() == null) return super.equals(obj);

            if(getId().equals(((Characteristic2DInstance) obj).getId()))
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same id gives the same hash, consistent with equals; without an id it defers to the
        // superclass.
        if(getId() == null) return super.hashCode();

        return Characteristic2DInstance.class.hashCode()+17*getId();
    }
}
