/*
 * Holds the observable state of one graph object. That state is its structure class, search policy
 * and structure object references, a label that can be hidden, background and border colors,
 * content size and position, a parent group, and two observable lists of values and input values.
 * Each scalar sits in a JavaFX property reached by a getter, a setter and the property accessor,
 * so callers can bind or listen instead of polling. Colors start as a white background and a black
 * border, the doubles start at 0, hideLabel starts false, and the label and references start null.
 * copy builds a new instance from these settings plus copies of the list entries.
 */
package de.selnenia.ewms.core.graph;

import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ui.text.LocaleText;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

/**
 * <h1>ObjectValues</h1>
 * 
 * Stores the structure reference, label, colors, content bounds and the
 * {@link ObjectValue}s and {@link ObjectInputValue}s of a graph object.
 */

public class ObjectValues {

	/**
	 * reference to the associated {@link StructureClass}
	 */
	private final ObjectProperty<StructureClass> structureClass = new SimpleObjectProperty<>();

	/**
	 * reference to the associated {@link SearchPolicy}
	 */
	private final ObjectProperty<SearchPolicy> objectSearchPolicy = new SimpleObjectProperty<>();

	/**
	 * reference to the associated {@link StructureObject}
	 */
	private final ObjectProperty<StructureObject> object = new SimpleObjectProperty<>();

	/**
	 * label of this object
	 */
	private final StringProperty label = new SimpleStringProperty();
	
	/**
	 * should the associated label be hidden
	 */
	private final BooleanProperty hideLabel = new SimpleBooleanProperty();

	/**
	 * background color of this object
	 */
	private final ObjectProperty<Color> backgroundColor = new SimpleObjectProperty<>(Color.WHITE);

	/**
	 * border color of this object
	 */
	private final ObjectProperty<Color> borderColor = new SimpleObjectProperty<>(Color.BLACK);

	/**
	 * content width of this object
	 */
	private final DoubleProperty contentWidth = new SimpleDoubleProperty();

	/**
	 * content height of this object
	 */
	private final DoubleProperty contentHeight = new SimpleDoubleProperty();

	/**
	 * content layout x of this object
	 */
	private final DoubleProperty contentLayoutX = new SimpleDoubleProperty();

	/**
	 * content layout y of this object
	 */
	private final DoubleProperty contentLayoutY = new SimpleDoubleProperty();

	/**
	 * reference to the parent {@link ObjectGroup} of this {@link ObjectValues}
	 */
	private final ObjectProperty<ObjectGroup> parent = new SimpleObjectProperty<>();

	/**
	 * list of all associated {@link ObjectValue} of this {@link ObjectValues}
	 */
	private final ObservableList<ObjectValue> values = FXCollections.observableArrayList();

	/**
	 * list of all associated {@link ObjectInputValue} of this
	 * {@link ObjectValues}
	 */
	private final ObservableList<ObjectInputValue> inputValues = FXCollections.observableArrayList();

	/**
	 * constructor of the {@link ObjectValues} class
	 */
	public ObjectValues() {
	}

	/**
	 * Returns the live field itself, so a binding or listener attached here sees every later
	 * setStructureClass call.
	 */
	public final ObjectProperty<StructureClass> structureClassProperty() {
		return this.structureClass;
	}

	public final StructureClass getStructureClass() {
		return this.structureClassProperty().get();
	}

	public final void setStructureClass(final StructureClass structureClass) {
		this.structureClassProperty().set(structureClass);
	}

	/**
	 * The search policy is stored independently of the structure class and object; nothing here
	 * keeps the three consistent with each other.
	 */
	public final ObjectProperty<SearchPolicy> structureObjectSearchPolicyProperty() {
		return this.objectSearchPolicy;
	}

	public final SearchPolicy getStructureObjectSearchPolicy() {
		return this.structureObjectSearchPolicyProperty().get();
	}

	public final void setStructureObjectSearchPolicy(final SearchPolicy objectSearchPolicy) {
		this.structureObjectSearchPolicyProperty().set(objectSearchPolicy);
	}

	public StructureObject getStructureObject() {
		return object.get();
	}

	public void setStructureObject(StructureObject object) {
		this.object.set(object);
	}

	public final ObjectProperty<StructureObject> structureObjectProperty() {
		return this.object;
	}

	public String getLabel() {
		return label.get();
	}
	
	/**
	 * Passes the stored label through LocaleText.tryParse and returns its text or default, so a
	 * label stored in LocaleText form comes back readable, while getLabel returns the stored
	 * string unchanged.
	 */
	public String getLocalLabel() {
		return LocaleText.tryParse(getLabel()).getTextOrDefault();
	}

	public void setLabel(String label) {
		this.label.set(label);
	}

	public final StringProperty labelProperty() {
		return this.label;
	}

	public boolean isHideLabel() {
		return hideLabel.get();
	}

	public void setHideLabel(boolean hideLabel) {
		this.hideLabel.set(hideLabel);
	}
	public final BooleanProperty hideLabelProperty() {
		return this.hideLabel;
	}

	public Color getBackgroundColor() {
		return backgroundColor.get();
	}

	public void setBackgroundColor(Color background) {
		this.backgroundColor.set(background);
	}

	public final ObjectProperty<Color> backgroundColorProperty() {
		return this.backgroundColor;
	}

	public Color getBorderColor() {
		return borderColor.get();
	}

	public void setBorderColor(Color background) {
		this.borderColor.set(background);
	}

	public final ObjectProperty<Color> borderColorProperty() {
		return this.borderColor;
	}

	/**
	 * Content size and layout position are plain doubles with no range or sign check; each starts
	 * at 0 until set.
	 */
	public double getContentWidth() {
		return contentWidth.get();
	}

	public void setContentWidth(double width) {
		this.contentWidth.set(width);
	}

	public final DoubleProperty contentWidthProperty() {
		return this.contentWidth;
	}

	public double getContentHeight() {
		return contentHeight.get();
	}

	public void setContentHeight(double height) {
		this.contentHeight.set(height);
	}

	public final DoubleProperty contentHeightProperty() {
		return this.contentHeight;
	}

	public double getContentLayoutX() {
		return contentLayoutX.get();
	}

	public void setContentLayoutX(double layoutX) {
		this.contentLayoutX.set(layoutX);
	}

	public final DoubleProperty contentLayoutXProperty() {
		return this.contentLayoutX;
	}

	public double getContentLayoutY() {
		return contentLayoutY.get();
	}

	public void setContentLayoutY(double layoutY) {
		this.contentLayoutY.set(layoutY);
	}

	public final DoubleProperty contentLayoutYProperty() {
		return this.contentLayoutY;
	}

	/**
	 * Parent is the ObjectGroup this object belongs to; copy does not carry it over, so a copy
	 * starts with a null parent.
	 */
	public ObjectGroup getParent() {
		return parent.get();
	}

	public void setParent(ObjectGroup objectGroup) {
		this.parent.set(objectGroup);
	}

	public final ObjectProperty<ObjectGroup> parentProperty() {
		return this.parent;
	}

	/**
	 * Returns the live list rather than a copy, so adds and removes through it change this object
	 * directly and notify its list listeners.
	 */
	public ObservableList<ObjectValue> getValues() {
		return values;
	}

	public ObservableList<ObjectInputValue> getInputValues() {
		return inputValues;
	}

	/**
	 * Sets every scalar property of a fresh instance from this one, then appends a copy of each
	 * value and input value in list order. The structure class, search policy, structure object
	 * and colors are assigned as the same references, so both instances point at the same
	 * structure objects.
	 */
	public ObjectValues copy() {
		ObjectValues ovs = new ObjectValues();
		ovs.setStructureClass(getStructureClass());
		ovs.setStructureObjectSearchPolicy(getStructureObjectSearchPolicy());
		ovs.setStructureObject(getStructureObject());
		ovs.setLabel(getLabel());
		ovs.setHideLabel(isHideLabel());
		ovs.setBackgroundColor(getBackgroundColor());
		ovs.setBorderColor(getBorderColor());
		ovs.setContentWidth(getContentWidth());
		ovs.setContentHeight(getContentHeight());
		ovs.setContentLayoutX(getContentLayoutX());
		ovs.setContentLayoutY(getContentLayoutY());
		// Entries are duplicated through each entry's own copy method, so later edits to the new
		// lists leave this object's lists as they were.
		for (final ObjectValue ov : getValues()) {
			ovs.getValues().add(ov.copy());
		}
		for (final ObjectInputValue ov : getInputValues()) {
			ovs.getInputValues().add(ov.copy());
		}
		return ovs;
	}



}
