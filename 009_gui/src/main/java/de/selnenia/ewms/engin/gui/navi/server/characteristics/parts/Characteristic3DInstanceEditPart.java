/*
 * Edits one Characteristic3DInstance in a property sheet and saves it through the workbench save
 * cycle. postConstruct reloads the instance, its characteristic and its structure object in one
 * transaction. It then builds the sheet items and ties the part's dirty flag to their change
 * tracking. save writes through Characteristic3DInstanceDAO and then refreshes the tree and the
 * other open instance parts. A new instance without an id keeps the part dirty, so it can be saved
 * without any edits.
 */
package de.selnenia.ewms.engin.gui.navi.server.characteristics.parts;

import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DInstanceDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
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

public class Characteristic3DInstanceEditPart {

	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c3dieditpart";
	@Inject
	private Characteristic3DInstance characteristicInstance;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	private final PropertySheet sheet = new PropertySheet();
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	private NumberPropertyItem<Integer> idItem;
	/**
	 * Editable copy of the instance's serialized functions; the sheet edits this text, and a
	 * listener writes each change back into the instance.
	 */
	private final StringProperty functionsJson = new SimpleStringProperty();

	@PostConstruct
	public void postConstruct(BorderPane parent) {
		// One transaction covers every reload and is closed in finally even if a DAO call throws.
		Transaction trx = Transactions.begin();
		try {
			// An instance with an id is replaced by its stored version, and a new one keeps the
			// injected object. Either way it must already carry a characteristic and a structure
			// object with ids, because both are reloaded below without any check.
			if (characteristicInstance.getId() != null) {
				characteristicInstance = Characteristic3DInstanceDAO.get(trx, characteristicInstance.getId());
			}

			characteristicInstance.setCharacteristic(Characteristic3DDAO.get(trx, characteristicInstance.getCharacteristic().getId()));
			characteristicInstance.setStructureObject(
						StructureObjectDAO.get(trx, characteristicInstance.getStructureObject().getId().intValue()));

			// This is set before the listener below exists, so the initial load is not written
			// back into the instance.
			functionsJson.set(characteristicInstance.getFunctionsSerialized());
		} finally {
			Transactions.close(trx);
		}

		idItem = new IntegerPropertyItem("Id", characteristicInstance.idProperty());
		idItem.setReadOnly(true);
		ChoicePropertyItem<Characteristic3D> characteristicItem = new ChoicePropertyItem<>("Characteristic", characteristicInstance.characteristicProperty());
		ChoicePropertyItem<StructureObject> objectItem = new ChoicePropertyItem<>("Structure Object", characteristicInstance.structureObjectProperty());

		StringPropertyItem characteristicJsonDefinitionItem = new StringPropertyItem("Json Definition", functionsJson);
		characteristicJsonDefinitionItem.useAreaEditor(true);
		functionsJson.addListener((observable, oldValue, newValue) -> characteristicInstance.setFunctionsSerialized(newValue));

		sheet.getItems().addAll(
				idItem,
				characteristicItem,
				objectItem,
				characteristicJsonDefinitionItem
				);

		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		// While the id is null the part stays dirty, so a new instance can be saved even when no
		// field was edited.
		hasChanges.addListener((observable, oldValue, newValue) -> {
			part.setDirty(newValue || idItem.getValue() == null);
		});
		// The listener fires only on later changes, so the starting dirty state is set once here.
		part.setDirty(hasChanges.get() || idItem.getValue() == null);

		part.setLabel(String.format("Characteristic3D Instance: %s", characteristicInstance.toString()));
		parent.setCenter(sheet);

	}

	@Persist
	public void save() {
		// An unchanged instance that is already stored needs no write; a new instance is still
		// saved.
		if (!hasChanges.get() && idItem.getValue() != null) return;

		// When any item reports a validation error, the user is warned and nothing is written.
		if (hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", characteristicInstance.toString()));
			alert.showAndWait();
		} else {
			Transaction trx = Transactions.begin();
			try {
				// saveOrUpdate returns the id, and putting it in the id item makes the instance
				// count as stored for the dirty checks from now on.
				idItem.setValue(Characteristic3DInstanceDAO.saveOrUpdate(trx, characteristicInstance));
				Transactions.commitSync(trx);

				// This runs only after a successful commit, so a failed save leaves the change
				// markers and the dirty flag as they were.
				PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
				part.setDirty(false);
				part.setLabel(String.format("Characteristic3D Instance: %s", characteristicInstance.toString()));

				EnginPartUtils.refreshItems(characteristicInstance, part);
			} catch (DAOOperationException exc) {
				Transactions.rollback(trx);
				ExceptionDialog dlg = new ExceptionDialog(exc);
				dlg.setContentText("Error saving characteristic3d instance");
				dlg.show();
				// Returning skips the part refresh below, while the finally block still closes the
				// transaction.
				return;
			} finally {
				Transactions.close(trx);
			}

			PartUtils.refreshParts(partService, Characteristic3DInstance.class);
		}
	}

	@PreDestroy
	protected void close() {
		// The dirty flag is cleared on disposal so the closed part leaves no dirty state behind.
		part.setDirty(false);
	}
}
