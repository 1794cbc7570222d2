package de.selnenia.ewms.core.variable.snapshot;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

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

/**
 * An instance of {@link VariableInstanceSnapshotGroup} contains
 * multiple instances of this class to form a snapshot group.<br>
 * Each of these instances contains snapshot data (see {@link #valuesDataStream})
 * for a specific {@link VariableInstance}, which is specified in the field {@link #instance}.
 */
@Entity
@Table(name = "ewms_variables_variableinstance_snapshot")
@Access(AccessType.PROPERTY)
public class VariableInstanceSnapshot implements UIModelElement, IdObject {

    public static final String DAO_NAMESPACE = "variable/instance/snapshot";

    /**
     * Boxed id stays null until the entity is stored and the sequence assigns a value.
     */
    private final ObjectProperty<Integer>                  id = new SimpleObjectProperty<>();
    private final ObjectProperty<VariableInstance>         instance = new SimpleObjectProperty<>();
    private final ObjectProperty<VariableInstanceSnapshotGroup> snapshotGroup = new SimpleObjectProperty<>();
    private final ObjectProperty<byte[]> valuesDataStream = new SimpleObjectProperty<>();

    public VariableInstanceSnapshot() {
    }

    /**
     * Sets a known id, for example to refer to an existing row.
     */
    public VariableInstanceSnapshot(final int id) { this.setId(id); }

    public ObjectProperty<Integer> idProperty() { return this.id; }

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_variables_variableinstance_values_snapshot_sequence")
    @SequenceGenerator(name = "ewms_variables_variableinstance_values_snapshot_sequence", sequenceName = "ewms_variables_variableinstance_values_snapshot_sequence")
    public Integer getId() { return this.idProperty().get(); }

    /**
     * Package-private so only this package and the persistence layer can set the id.
     */
    void setId(final Integer id) { this.idProperty().set(id); }

    public ObjectProperty<VariableInstance> instanceProperty() { return this.instance; }

    /**
     * @return self explanatory
     * See {@link #instanceProperty()}
     */
    @ManyToOne
    @JoinColumn(name = "instance", nullable = false)
    public VariableInstance getInstance() { return this.instanceProperty().get(); }

    public void setInstance(final VariableInstance variableInstance) { this.instanceProperty().set(variableInstance); }

    public ObjectProperty<VariableInstanceSnapshotGroup> snapshotGroupProperty() {
        return this.snapshotGroup;
    }

    /**
     * Returns the snapshot group that this values snapshot references.<br>
     * See {@link #snapshotGroup}
     * @return the snapshot group.
     */
    @ManyToOne
    @JoinColumn(name = "snapshot_group", nullable = false)
    public VariableInstanceSnapshotGroup getSnapshotGroup() { return this.snapshotGroupProperty().get(); }

    public void setSnapshotGroup(final VariableInstanceSnapshotGroup group) {
        this.snapshotGroupProperty().set(group);
    }

    /**
     * The byte array is held as given; changing it afterwards changes the stored value.
     */
    public ObjectProperty<byte[]> valuesDataStreamProperty() {
        return this.valuesDataStream;
    }

    /**
     * Returns the values data of this values snapshot item, i.e. a stream of values data in binary form.<br>
     * See {@link #valuesDataStream}
     * @return the values data bytes.
     */
    @Column(name = "values_data_stream")
    public byte[] getValuesDataStream() { return this.valuesDataStreamProperty().get(); }

    public void setValuesDataStream(final byte[] data) {
        this.valuesDataStreamProperty().set(data);
    }
}
