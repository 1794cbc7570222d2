package de.selnenia.ewms.core.variable.snapshot;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.time.Instant;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * This class represents a snapshot group, i.e. a holds multiple instances of {@link VariableInstanceSnapshot}
 * which (each) contain rawValues snapshot data packed as a stream in binary form for a specific {@link VariableInstance}.<br>
 * <tt>VariableInstanceSnapshotGroups</tt> are used to reflect the current values of a set of variable instances.
 */
@Entity
@Table(name = "ewms_variables_variableinstance_snapshot_group")
@Access(AccessType.PROPERTY)
public class VariableInstanceSnapshotGroup implements UIModelElement, IdObject {

    public static final String DAO_NAMESPACE = "variable/instance/snapshot_group";

    private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
    private final ObjectProperty<User> owner = new SimpleObjectProperty<>();
    private final StringProperty name = new SimpleStringProperty();
    private final ObjectProperty<Instant> timestamp = new SimpleObjectProperty<>();
    private final ObjectProperty<Raster> baseRaster = new SimpleObjectProperty<>();
    private final ObjectProperty<Instant> valuesDataFrom = new SimpleObjectProperty<>();
    private final ObjectProperty<Instant> valuesDataTo = new SimpleObjectProperty<>();
    /**
     * Starts at 0 and, being a primitive int, can never be null.
     */
    private final IntegerProperty snapshotDataSize = new SimpleIntegerProperty(0);
    private final BooleanProperty isPublic = new SimpleBooleanProperty();

    /**
     * Filled by the persistence layer from each snapshot's group reference; adding here alone does
     * not set that reference.
     */
    private List<VariableInstanceSnapshot> snapshots = new LinkedList<>();

    /**
     * We write this to make it work with hibernate(s) reflections. Do not use!
     */
    public VariableInstanceSnapshotGroup() {
    }

    /**
     * Sets a known id, for example to refer to an existing row.
     */
    public VariableInstanceSnapshotGroup(int id) {
        this.setId(id);
    }

    public ObjectProperty<Integer> idProperty() { return this.id; }

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_variables_variableinstance_snapshot_group_sequence")
    @SequenceGenerator(name = "ewms_variables_variableinstance_snapshot_group_sequence", sequenceName = "ewms_variables_variableinstance_snapshot_group_sequence")
    public Integer getId() { return this.idProperty().get(); }

    /**
     * Package-private so only this package and the persistence layer can set the id.
     */
    void setId(final Integer id) { this.idProperty().set(id); }

    public ObjectProperty<User> ownerProperty() {
        return this.owner;
    }

    /**
     * Returns the owner of this snapshot group<br>
     * See {@link #owner}
     * @return the owner.
     */
    @ManyToOne
    @JoinColumn(name = "owner", nullable = false)
    public User getOwner() {
        return this.ownerProperty().get();
    }

    public void setOwner(final User user) {
        this.ownerProperty().set(user);
    }

    public ObjectProperty<Instant> timestampProperty() {
        return this.timestamp;
    }

    /**
     * Returns a timestampProperty for this snapshot group
     * See {@link #timestamp}
     * @return a timestampProperty.
     */
    public Instant getTimestamp() {
        return this.timestampProperty().get();
    }

    public void setTimestamp(final Instant timestamp) {
        this.timestampProperty().set(timestamp);
    }

    public ObjectProperty<Raster> baseRasterProperty() {
        return this.baseRaster;
    }

    /**
     * Returns the base raster that is shared among all the raw values snapshots of this snapshot group.<br>
     * See {@link #baseRaster}
     * @return the base raster.
     */
    @Column(name = "base_raster", nullable = false)
    public Raster getBaseRaster() {
        return this.baseRasterProperty().get();
    }

    public void setBaseRaster(final Raster baseRaster) {
        this.baseRasterProperty().set(baseRaster);
    }

    public ObjectProperty<Instant> valuesDataFromProperty() {
        return this.valuesDataFrom;
    }

    /**
     * Returns the date of the earliest entry of the values data contained in this snapshot group.<br>
     * See {@link #valuesDataFrom}
     * @return the earliest datetime for values data.
     */
    @Column(name = "values_data_from", nullable = false)
    public Instant getValuesDataFrom() {
        return this.valuesDataFromProperty().get();
    }

    public void setValuesDataFrom(final Instant valuesDataFrom) {
        this.valuesDataFromProperty().set(valuesDataFrom);
    }

    public ObjectProperty<Instant> valuesDataToProperty() {
        return this.valuesDataTo;
    }

    /**
     * Returns the date of the latest entry of the values data contained in this snapshot group.<br>
     * See {@link #valuesDataTo}
     * @return the latest time for values data.
     */
    @Column(name = "values_data_to", nullable = false)
    public Instant getValuesDataTo() { return this.valuesDataToProperty().get(); }

    public void setValuesDataTo(final Instant valuesDataTo) {
        this.valuesDataToProperty().set(valuesDataTo);
    }

    public IntegerProperty snapshotDataSizeProperty() {
        return this.snapshotDataSize;
    }

    /**
     * Returns the data size, in bytes, of all snapshot raw values contained in this group<br>
     * See {@link #snapshotDataSize}
     * @return the size of snapshot data.
     */
    @Column(name = "snapshot_data_size")
    public int getSnapshotDataSize() {
        return this.snapshotDataSizeProperty().get();
    }

    public void setSnapshotDataSize(final int amount) {
        this.snapshotDataSizeProperty().set(amount);
    }

    /**
     * Marked transient so the property accessor is not taken as a persistent attribute of its own.
     */
    @Transient
    public BooleanProperty isPublicProperty() {
        return this.isPublic;
    }

    @Column(name = "is_public")
    public boolean isPublic() {
        return this.isPublicProperty().get();
    }

    public void setPublic(boolean isPublic) {
        this.isPublicProperty().set(isPublic);
    }

    /**
     * Returns the name property of this snapshot group
     * See {@link #name}
     * @return the name property.
     */
    public StringProperty nameProperty() {
        return this.name;
    }

    @Column(name = "name", columnDefinition = "TEXT")
    public String getName() { return this.nameProperty().get(); }

    @Transient
    public final String getLocalName() { return LocaleText.tryParse(this.getName()).getTextOrDefault(); }

    public void setName(final String name) {
        this.nameProperty().set(name);
    }

    /**
     * Inverse side: the snapshot's group column owns the link.
     */
    @OneToMany(mappedBy = "snapshotGroup")
    public List<VariableInstanceSnapshot> getSnapshots() {
        return this.snapshots;
    }

    /**
     * Protected so the persistence layer can replace the list.
     */
    protected void setSnapshots(List<VariableInstanceSnapshot> snapshots) {
        this.snapshots = snapshots;
    }

    @Override
    public String toString() {
        // Shows the localized name rather than the raw stored text.
        return this.getLocalName();
    }
}
