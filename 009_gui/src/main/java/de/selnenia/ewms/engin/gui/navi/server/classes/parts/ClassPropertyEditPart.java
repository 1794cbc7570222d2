/*
 * Edit part for a single class property, built as a ControlsFX property sheet whose items bind
 * directly to the property's JavaFX properties. postConstruct reloads the property and its group
 * from the database, builds the items, and ties the part's dirty flag to the sheet's combined
 * change state. The type choice drives a second editor for the type-specific parameter, which is
 * rebuilt whenever the type changes. save, called on persist, writes through PropertyDAO in one
 * transaction, resets the change flags, and refreshes dependent parts.
 */
package de.selnenia.ewms.engin.gui.navi.server.classes.parts;

import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.PropertyDAO;
import de.selnenia.ewms.core.client.structure.PropertyGroupDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.IPropertyType;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.PropertyTypes;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.DynamicEditorPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Collection;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ClassPropertyEditPart {

	/**
	 * Part descriptor id that StructureClassEditHandler uses to open this part.
	 */
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.classpropertyedit";

	/**
	 * Replaced in postConstruct by the stored copy when it has an id, so later code must read this
	 * field and not the injected instance.
	 */
	@Inject
	private Property property;
	@Inject
	private MPart part;
	@Inject
	private EPartService partService;

	private final PropertySheet sheet = new PropertySheet();
	/**
	 * Bound in postConstruct to the aggregate change and error state of all sheet items. save
	 * reads both before writing.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	/**
	 * Kept as a field so save can show the id assigned on the first save.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(BorderPane parent) {

		Transaction trx = Transactions.begin();
		try {
			// A new property has no id yet. In that case the injected instance is edited as is.
			if (property.getId() != null) {
				property = PropertyDAO.get(trx, property.getId());
			}
			// The group is always re-fetched by its key, so a group must already be set, even on a
			// new property.
			property.setGroup(PropertyGroupDAO.get(trx, property.getGroup().getKey()));
		} finally {
			Transactions.close(trx);
		}

		idItem = new IntegerPropertyItem("Id", property.idProperty());
		idItem.setReadOnly(true);

		ChoicePropertyItem<PropertyGroup> pgItem = new ChoicePropertyItem<PropertyGroup>("Group", property.groupProperty());

		StringPropertyItem keyItem = new StringPropertyItem("Key", property.keyProperty());
		keyItem.setValidator(Validators.createNotEmptyValidator("Property key must be not empty and unique for a group"));

		LocaleStringPropertyItem displayNameItem = new LocaleStringPropertyItem("Display Name", property.nameProperty());
		displayNameItem.setValidator(Validators.createNotEmptyValidator("Display Name must be not empty"));

		// Preselects the type whose id equals the stored type id. If no id matches, the choice
		// starts empty.
		Collection<IPropertyType<?, ?>> types = PropertyTypes.getPropertyTypes();
		SimpleObjectProperty<IPropertyType<?, ?>> typeProperty = new SimpleObjectProperty<IPropertyType<?, ?>>();
		for (IPropertyType<?, ?> type : types) {
			if (type.getId().equals(property.getTypeId())) {
				typeProperty.set(type);
			}
		}
		// Only the type id is stored on the property, so each new choice is written back as its
		// id.
		typeProperty.addListener((o, oldV, newV) -> {
			property.setTypeId(newV.getId());
		});

		ChoicePropertyItem<IPropertyType<?, ?>> propertyTypeItem = new ChoicePropertyItem<>("Type", typeProperty, types);
		// Together with the not-empty validator, a missing type counts as an error and blocks
		// save.
		propertyTypeItem.setNullable(false);
		propertyTypeItem.setValidator(Validators.createNotEmptyValidator("Type must be not empty"));

		DynamicEditorPropertyItem<String> parameterItem = new DynamicEditorPropertyItem<String>("Parameter", property.parameterProperty());
		// The first editor follows the initially matched type. A type without a parameter property
		// gets no editor, and the row stays hidden.
		Node parameterEditor = createParameterEditor(typeProperty.get());
		if (parameterEditor != null) {
			parameterItem.setEditor(parameterEditor, typeProperty.get().getParameterValidator());
		} else {
			parameterItem.setHidden(true);
		}
		// the parameter editor depends on the selected type
		typeProperty.addListener(o -> {
			Node editor = createParameterEditor(typeProperty.get());
			// Rebuilding replaces the previous editor and validator, so parameter editing always
			// matches the current type.
			parameterItem.setEditor(editor, typeProperty.get().getParameterValidator());
			parameterItem.setHidden(editor == null);
		});

		BooleanPropertyItem userVisibleItem = new BooleanPropertyItem("User Visible", property.userVisibleProperty());
		BooleanPropertyItem userEditableItem = new BooleanPropertyItem("User Editable", property.userEditableProperty());
		// an invisible property cannot be user editable
		userVisibleItem.valueProperty().addListener((o, oldV, newV) -> {
			if (!newV) {
				property.setUserEditable(false);
				userEditableItem.setReadOnly(true);
			} else {
				userEditableItem.setReadOnly(false);
			}
		});

		IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position", property.visualOrderPositionProperty());

		sheet.getItems().addAll(idItem, pgItem, keyItem, displayNameItem, propertyTypeItem, parameterItem, userVisibleItem,
				userEditableItem, visualOrderPositionItem);
		// These bindings must exist before the dirty-state handling below, which reads hasChanges.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		parent.setCenter(sheet);

		// Sets the initial dirty state once, then follows every later change.
		part.setDirty(hasChanges.get());
		hasChanges.addListener((o, oldV, newV) -> {
			part.setDirty(newV);
		});
	}

	/**
	 * Returns null when there is no type, or when the type offers no parameter property. Callers
	 * use that null to hide the parameter row.
	 */
	public <P> Node createParameterEditor(IPropertyType<?, P> type) {
		if (type == null) {
			return null;
		}
		// The parameter is stored as a string. The type wraps it in a property of its own
		// parameter type P, which its editor then edits.
		javafx.beans.property.Property<P> parameterProperty = type.createParameterProperty((javafx.beans.property.Property<String>) property.parameterProperty());
		if (parameterProperty == null) {
			return null;
		}
		return type.createParameterEditor(parameterProperty);
	}

	@Persist
	public void save() {
		// Saving is skipped when nothing changed, and blocked with a warning while any item
		// reports an error.
		if (!hasChanges.get()) {
			return;
		}
		if (hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", property.toString()));
			alert.showAndWait();
			return;
		}
		Transaction trx = Transactions.begin();
		try {
			// saveOrUpdate returns the id, which fills the read-only Id row after a property is
			// first saved.
			idItem.setValue(PropertyDAO.saveOrUpdate(trx, property));
			Transactions.commitSync(trx);
			// The change flags are reset only after the commit succeeds, so a failed save leaves
			// the part dirty.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(property.toString());
			EnginPartUtils.refreshItems(property, part);
		} catch (DAOOperationException exc) {
			// On a DAO failure the transaction is rolled back and the error is shown. The early
			// return skips the chart refresh below.
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving class property");
			dlg.show();
			return;
		} finally {
			Transactions.close(trx);
		}
		// Runs only after a successful save, so parts showing ChartGroup elements pick up the
		// edited property.
		PartUtils.refreshParts(partService, ChartGroup.class);
	}

	@PreDestroy
	protected void close() {
		// Clears the dirty flag when the part is disposed.
		part.setDirty(false);
	}
}
