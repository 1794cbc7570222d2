/*
 * Holds the persistable description of a measuring unit as JavaFX properties, so that a UI can
 * bind to each value while JPA reads and writes the same values through the getters and setters,
 * since access is set to property access. MeasuringUnit.toDefinition fills one from a live unit:
 * the physical unit key, the key, the common code, the three conversion numbers, the simple
 * display text and the default value pattern. The table allows only one row per pair of physical
 * unit key and key, the same pair that MeasuringUnit.createId joins into a unit ID. Once the
 * database has assigned an ID, that ID alone decides equality and hash code.
 */
package de.selnenia.ewms.core.units;

import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;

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
import javax.persistence.UniqueConstraint;

/**
 * Persistable definition of a {@link MeasuringUnit}.
 * 
 */
@Entity
@Table(name = "ewms_units_measuringunit",
	uniqueConstraints = {
		@UniqueConstraint(
			columnNames = {"physical_unit_key", "key"}
		)
	}
)
@Access(value = AccessType.PROPERTY)
public class MeasuringUnitDefinition implements UIModelElement, IdObject {

	public static final String DAO_NAMESPACE = "units/measuring_unit";
	
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final StringProperty physicalUnitKey = new SimpleStringProperty();
	private final StringProperty key = new SimpleStringProperty();
	private final StringProperty commonCode = new SimpleStringProperty();
	// Factor and divisor start at 1 and addend at 0, the same values MeasuringUnit returns by
	// default, so a fresh definition describes the identity conversion value × 1 / 1 + 0.
	private final DoubleProperty factor = new SimpleDoubleProperty(1);
	private final DoubleProperty divisor = new SimpleDoubleProperty(1);
	private final DoubleProperty addend = new SimpleDoubleProperty(0);
	private final StringProperty simpleDisplayUnit = new SimpleStringProperty();
	private final StringProperty simpleValueFormat = new SimpleStringProperty();


	public MeasuringUnitDefinition() {
		
	}

	public MeasuringUnitDefinition(int id) {
		setId(id);
	}

	
	// The ID comes from the named database sequence when the entity is persisted; until then it is
	// null, and equals and hashCode check for exactly that case.
	@Override
	@Id
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="ewms_units_measuringunit_sequence")
	@SequenceGenerator(name="ewms_units_measuringunit_sequence", sequenceName="ewms_units_measuringunit_sequence")
	public Integer getId() {
		return id.get();
	}
	
	// Package-private so that only code in this package and the int constructor can set the ID by
	// hand; the int is boxed into the Integer property.
	void setId(int id) {
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty() {
		return id;
	}	
	
	
	@Column(name = "physical_unit_key", nullable = false)
	public String getPhysicalUnitKey() {
		return physicalUnitKey.get();
	}

	public void setPhysicalUnitKey(String physicalUnitKey) {
		this.physicalUnitKey.set(physicalUnitKey);
	}

	public final StringProperty physicalUnitKeyProperty() {
		return physicalUnitKey;
	}


	@Column(name = "key", nullable = false)
	public String getKey() {
		return key.get();
	}

	public void setKey(String key) {
		this.key.set(key);
	}

	public final StringProperty keyProperty() {
		return key;
	}

	
	@Column(name = "common_code")
	public String getCommonCode() {
		return commonCode.get();
	}

	public void setCommonCode(String commonCode) {
		this.commonCode.set(commonCode);
	}

	public final StringProperty commonCodeProperty() {
		return commonCode;
	}

	
	@Column(name = "factor", nullable = false)
	public double getFactor() {
		return factor.get();
	}

	public void setFactor(double factor) {
		this.factor.set(factor);
	}

	public final DoubleProperty factorProperty() {
		return factor;
	}

	
	@Column(name = "divisor", nullable = false)
	public double getDivisor() {
		return divisor.get();
	}

	public void setDivisor(double divisor) {
		this.divisor.set(divisor);
	}

	public final DoubleProperty divisorProperty() {
		return divisor;
	}

	
	@Column(name = "addend", nullable = false)
	public double getAddend() {
		return addend.get();
	}

	public void setAddend(double addend) {
		this.addend.set(addend);
	}

	public final DoubleProperty addendProperty() {
		return addend;
	}

	
	@Column(name = "simple_display_unit")
	public String getSimpleDisplayUnit() {
		return simpleDisplayUnit.get();
	}

	public void setSimpleDisplayUnit(String simpleDisplayUnit) {
		this.simpleDisplayUnit.set(simpleDisplayUnit);
	}

	public final StringProperty simpleDisplayUnitProperty() {
		return simpleDisplayUnit;
	}


	@Column(name = "simple_value_format")
	public String getSimpleValueFormat() {
		return simpleValueFormat.get();
	}

	public void setSimpleValueFormat(String simpleValueFormat) {
		this.simpleValueFormat.set(simpleValueFormat);
	}

	public final StringProperty simpleValueFormatProperty() {
		return simpleValueFormat;
	}


	@Override
	public boolean equals(Object obj) {
		if (this.getId() == null) // before an UI model element is persisted
			return super.equals(obj);
		
		// Once persisted, equality is decided by comparing hash codes, so two definitions with the
		// same ID are equal even when they are different instances.
		if (obj != null && this.hashCode() == obj.hashCode())
			return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		if (this.getId() == null)
			return super.hashCode();

		// The class hash is added to 17 times the ID; for example, ID 3 gives the class hash plus
		// 51, with int arithmetic wrapping on overflow.
		return MeasuringUnitDefinition.class.hashCode() + 17 * this.getId();
	}
	
	@Override
	public String toString() {
		return getKey();
	}
	
	// Marked transient so that JPA, under property access, does not map this getter to a column.
	// It returns null while no simple display text is set; otherwise each call builds a new bold,
	// italic label with 5 pixels of padding on the left and right.
	@Override
	@Transient
	public Node getGraphic() {
		if (getSimpleDisplayUnit() != null) {
			Label l = new Label();
			l.setText(getSimpleDisplayUnit());
			l.setStyle("-fx-font-weight: bold; -fx-text-fill: cornflowerblue; -fx-font-style: italic;");
			l.setPadding(new Insets(0, 5, 0, 5));
			return l;
		}

		return null;
	}


}
