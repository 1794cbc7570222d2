package de.selnenia.ewms.core.fx.properties;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.PropertyDAO;
import de.selnenia.ewms.core.client.structure.PropertyGroupDAO;
import de.selnenia.ewms.core.client.structure.PropertyValueDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.structure.IPropertyType;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.PropertyTypes;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ui.fx.propertysheet.DynamicEditorPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;

/**
 * A view that shows the properties of the given {@link StructureObject}.
 */
public class ObjectPropertiesView extends Control {

	/**
	 * Replaced in the constructor by a freshly loaded copy, so edits and saves work on that
	 * snapshot rather than on the instance the caller passed in.
	 */
	private final StructureObject structureObject;
	/**
	 * Unmodifiable and fixed at construction; only user-visible properties are included, each with
	 * its group already set.
	 */
	private final Collection<Property> properties;

	/**
	 * Filled only when the skin is created, so before that saveChanges has nothing to iterate and
	 * the change and error flags stay false.
	 */
	private final Map<Property, DynamicEditorPropertyItem<String>> editorProperties = new HashMap<>();

	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	/**
	 * Creates a new <code>ObjectPropertiesView</code> for the given structure
	 * object.
	 * <p>
	 * This <code>ObjectPropertiesView</code> will be based on a snapshot of the
	 * property values of the given <code>StructureObject</code>.
	 * 
	 * @param structureObject
	 *            The structure object whose properties are shown
	 */
	public ObjectPropertiesView(StructureObject structureObject) {
		List<Property> visibleProperties = new LinkedList<>();
		// Loading runs in one transaction that is always closed, even if a DAO call throws; the
		// caller then gets the exception and no view is built.
		Transaction trx = Transactions.begin();
		try {
			// Sync
			structureObject = StructureObjectDAO.get(trx, structureObject.getId().intValue());

			// Get all visible properties
			for (PropertyGroup group : PropertyGroupDAO.getAllByStructureClass(trx,
					structureObject.getStructureClass())) {
				for (Property property : PropertyDAO.get(trx, group)) {
					if (property.isUserVisible()) {
						// The group is attached here because the skin later reads p.getGroup() for
						// the sheet category; a property without it would fail there.
						property.setGroup(group);
						visibleProperties.add(property);
					}
				}
			}
		} finally {
			Transactions.close(trx);
		}
		// Assigned only after the reload so the field holds the synced object, not the argument.
		this.structureObject = structureObject;
		this.properties = Collections.unmodifiableList(visibleProperties);
	}

	/**
	 * Writes all changes made to the property values to the database.
	 * <p>
	 * Does nothing if the editor does not have any unsaved changes.
	 */
	public void saveChanges() {
		// Nothing to save
		if (!hasChanges.get())
			return;

		// There are errors preventing saving
		if (hasErrors.get()) {
			// Saving is refused as a whole, not partially, while any item reports an error.
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(
					String.format(Messages.properties_ObjectPropertiesView_Cannot_save_Fix_errors_first,
							structureObject.toString()));
			alert.showAndWait();
			return;
		}

		// A rollback happens only on DAOOperationException; any other exception just reaches the
		// finally block and the transaction is closed.
		Transaction trx = Transactions.begin();
		try {
			// Construct a new list of values
			List<PropertyValue> changedValues = new LinkedList<>();

			for (Map.Entry<Property, DynamicEditorPropertyItem<String>> entry : editorProperties.entrySet()) {
				// Only items flagged as changed are written, so an untouched temporary value
				// created by the skin is never persisted.
				if (entry.getValue().hasChangesProperty().get())
					changedValues.add(new PropertyValue(structureObject, entry.getKey(), entry.getValue().valueProperty().getValue()));
			}

			// Save
			PropertyValueDAO.saveOrUpdate(trx, changedValues);
			// Flags are reset only after a successful commit, so a failed save keeps the unsaved
			// state and can be retried.
			Transactions.commitSync(trx);

			// Reset the change properties
			PropertyItemsHelper.resetHasChangesProperties(editorProperties.values());
		} catch (DAOOperationException exc) {
			Transactions.rollback(trx);

			// Deferred with runLater so the dialog is shown on the FX thread and after the
			// transaction has been closed.
			Platform.runLater(() -> {
				ExceptionDialog dlg = new ExceptionDialog(exc);
				dlg.setContentText(Messages.properties_ObjectPropertiesView_Error_saving_variable);
				dlg.show();
			});
		} finally {
			Transactions.close(trx);
		}
	}

	/**
	 * Returns a Boolean property that identifies whether there are any unsaved
	 * data changes in the view.
	 * 
	 * @return True if there is unsaved data
	 */
	public ObservableBooleanValue hasChangesProperty() {
		return hasChanges;
	}

	/**
	 * Returns whether there are any unsaved changes in the view.
	 * 
	 * @return True if there is unsaved data
	 */
	public boolean hasChanges() {
		return hasChanges.get();
	}

	/**
	 * Returns whether there are any errors preventing the modified state from
	 * getting saved.
	 */
	public boolean hasErrors() {
		return hasErrors.get();
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new ObjectPropertiesViewSkin(this);
	}

	private final class ObjectPropertiesViewSkin extends SkinBase<ObjectPropertiesView> {

		protected ObjectPropertiesViewSkin(ObjectPropertiesView control) {
			super(control);

			PropertySheet sheet = new PropertySheet();

			// Map the properties of the object class to valid properties and create the
			// corresponding editors
			for (Property p : properties) {
				// Properties with an unknown type id get no editor and are never saved, while the
				// rest still show.
				IPropertyType<?, ?> type = PropertyTypes.getPropertyType(p.getTypeId());
				if (type == null)
					continue;

				// Get the value (or a temporary one if it does not exist) from the object
				PropertyValue propertyValue = structureObject.getPropertyValue(p);
				if (propertyValue == null) {
					// A missing value is added to the object so the editor has a property to bind
					// to; it is only stored if the user changes it.
					propertyValue = new PropertyValue(structureObject, p);
					structureObject.getPropertyValues().add(propertyValue);
				}

				DynamicEditorPropertyItem<String> dynamicEditorItem = new DynamicEditorPropertyItem<>(p.getGroup().getLocalName(),
						p.getLocalName(), propertyValue.valueProperty());

				// The editor writes through propertyValue.valueProperty(), the same property the
				// sheet item observes, so changes reach hasChanges.
				Node editor = createValueEditor(type, propertyValue.valueProperty(), p.getParameter(), p.userEditableProperty());
				dynamicEditorItem.setEditor(editor);

				sheet.getItems().add(dynamicEditorItem);
				editorProperties.put(p, dynamicEditorItem);
			}

			// Bind the hasChanges/hasErrors properties to the properties of the item
			// properties
			hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
			// Both flags are bound, so they cannot be set directly afterwards; a second skin would
			// rebind them to its own items.
			hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

			sheet.setMode(PropertySheet.Mode.CATEGORY);

			getChildren().add(sheet);
		}
	}

	/**
	 * Creates an editor node of the given type for the given property.
	 * 
	 * @param <V>
	 *            The property value type
	 * @param <P>
	 *            The parameter type
	 * 
	 * @param type
	 *            The type of property to create the editor for
	 * @param valuesStrProperty
	 *            The String property containing the (serialized) property value. All
	 *            changes made to the editor value will be mirrored to this property
	 * @param paramStr
	 *            The parameter String of the property
	 * @param editableProperty
	 *            The ObservableBooleanValue indicating whether this property is
	 *            editable by the user
	 * @return The editor node
	 */
	private <V, P> Node createValueEditor(IPropertyType<V, P> type,
			javafx.beans.property.Property<String> valuesStrProperty, String paramStr,
			ObservableBooleanValue editableProperty) {
		javafx.beans.property.Property<V> valueProperty = type.createValueProperty(valuesStrProperty);

		// Types without a parameter converter always receive a null parameter, whatever the
		// property's parameter string holds.
		P parameter = type.getParameterConverter() != null ? type.getParameterConverter().fromString(paramStr) : null;
		Node editor = type.createValueEditor(valueProperty, parameter, editableProperty);

		return editor;
	}
}
