/*
 * Modal editor for an ObjectValues that works on a copy and shows the copy's properties in a
 * property sheet. A database transaction reloads the structure object and class and loads the
 * class choices. The class item drives the object choice list, which is rebuilt through
 * getObjectChoices whenever the class value changes. The caller reads the edited copy back through
 * getObjectValues, and the dialog writes only to the copy.
 */
package de.selnenia.ewms.core.fx.graph;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.graph.ObjectValues;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.DoublePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.PaintPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;

class ObjectValuesPrefsDialog extends Dialog<ButtonType> {
	/**
	 * Edited copy of the ObjectValues given to the constructor. The property items are built on
	 * its properties, so edits go here and not into the caller's object.
	 */
	private final ObjectValues copy;

	/**
	 * Bound in the constructor to the sheet's combined change and error state. Together with
	 * hasErrors it drives whether OK is disabled.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	public ObjectValuesPrefsDialog(Window owner, ObjectValues objectValues) {
		initModality(Modality.WINDOW_MODAL);
		initOwner(owner);

		// Copying first means cancelling the dialog leaves the caller's object as it was.
		// Everything below reads and writes copy.
		copy = objectValues.copy();

		final ChoicePropertyItem<StructureClass> classItem;

		// One transaction covers the reload and the class list. The finally block closes it even
		// if a DAO call throws, in which case the exception leaves the constructor.
		final Transaction trx = Transactions.begin();
		try {
			// When an object is set, it is fetched again by id, and so is its class. If the copy
			// has no class, the object's own class is used; otherwise the copy's current class is
			// reloaded. Without an object, the class stays as copied.
			if (objectValues.getStructureObject() != null) {
				copy.setStructureObject(StructureObjectDAO.get(trx, objectValues.getStructureObject().getId()));
				if (copy.getStructureClass() == null) {
					copy.setStructureClass(
							StructureClassDAO.get(trx, copy.getStructureObject().getStructureClass().getId()));
				} else {
					copy.setStructureClass(StructureClassDAO.get(trx, copy.getStructureClass().getId()));
				}
			}

			// Choices are all classes returned at construction time. The list is not reloaded
			// while the dialog is open.
			classItem = new ChoicePropertyItem<StructureClass>("Class", copy.structureClassProperty(),
					Arrays.asList(StructureClassDAO.getAll(trx)));
		} finally {
			Transactions.close(trx);
		}

		final PropertySheet sheet = new PropertySheet();

		// The class may not be cleared. An empty value makes the validator report an error, which
		// keeps OK disabled.
		classItem.setValidator(Validators.createNotEmptyValidator("Class must be not empty"));
		classItem.setNullable(false);

		final EnumPropertyItem<SearchPolicy> searchPolicyItem = new EnumPropertyItem<>("Object Search Policy",
				SearchPolicy.class, copy.structureObjectSearchPolicyProperty());
		searchPolicyItem.setNullable(false);
		searchPolicyItem.setValidator(Validators.createNotEmptyValidator());

		// Initial object choices come from the class already in the copy, or an empty list when
		// there is none.
		final ChoicePropertyItem<StructureObject> objectItem = new ChoicePropertyItem<>("Object",
				copy.structureObjectProperty(), getObjectChoices());

		final LocaleStringPropertyItem labelItem = new LocaleStringPropertyItem("Label",
				copy.labelProperty());

		final BooleanPropertyItem hideLabelItem = new BooleanPropertyItem("Hide Label",
				copy.hideLabelProperty());

		final PaintPropertyItem backgroundColorItem = new PaintPropertyItem("Background",
				copy.backgroundColorProperty());
		final PaintPropertyItem borderColorItem = new PaintPropertyItem("Border", copy.borderColorProperty());

		final DoublePropertyItem<Number> widthItem = new DoublePropertyItem<>("Width", copy.contentWidthProperty());
		final DoublePropertyItem<Number> heightItem = new DoublePropertyItem<>("Height",
				copy.contentHeightProperty());
		final DoublePropertyItem<Number> xItem = new DoublePropertyItem<>("Layout X", copy.contentLayoutXProperty());
		final DoublePropertyItem<Number> yItem = new DoublePropertyItem<>("Layout Y", copy.contentLayoutYProperty());

		// Any change of the class value replaces the object choices with a fresh lookup.
		// getObjectChoices reads the class from copy, not from the item.
		classItem.valueProperty().addListener(il -> objectItem.setChoices(getObjectChoices()));

		sheet.getItems().addAll(classItem, searchPolicyItem, objectItem, labelItem, hideLabelItem, backgroundColorItem, borderColorItem, widthItem, heightItem,
				xItem, yItem);

		// OK is enabled only while some item has changes and no item reports an error.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

		getDialogPane().setPrefWidth(500.0d);
		getDialogPane().setPrefHeight(500.0d);

		getDialogPane().setContent(sheet);

		getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

		// The button is disabled when there are no changes or there are errors. For example,
		// hasChanges true and hasErrors false gives false, so OK is enabled; any error disables it
		// whatever the change state.
		getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.not(hasChanges).or(hasErrors));
	}

	/**
	 * Returns all objects of copy's current class, or an empty list when no class is set. A
	 * transaction is opened and closed around the lookup either way.
	 */
	private Collection<StructureObject> getObjectChoices() {
		final Transaction trx = Transactions.begin();
		try {
			if (copy.getStructureClass() != null) {
				return StructureClassDAO.getAllObjects(copy.getStructureClass());
			} else {
				return Collections.emptyList();
			}
		} finally {
			Transactions.close(trx);
		}
	}

	/**
	 * The edited copy. ObjectValuesView.edit reads it only after OK is pressed.
	 */
	public ObjectValues getObjectValues() {
		return copy;
	}
}
