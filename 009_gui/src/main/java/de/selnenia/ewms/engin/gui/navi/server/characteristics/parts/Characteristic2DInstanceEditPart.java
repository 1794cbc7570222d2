/*
 * An Eclipse e4 part that edits one two-dimensional characteristic instance in a ControlsFX
 * property sheet. On construction it reloads the injected instance and the objects it refers to
 * inside one transaction, then binds sheet items to the instance's properties. Change and error
 * flags gathered from all items drive the part's dirty state and decide whether saving may go
 * ahead. Saving writes the instance in a new transaction, resets change tracking, and then
 * refreshes parts registered for Characteristic2DInstance.
 */
package de.selnenia.ewms.engin.gui.navi.server.characteristics.parts;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DInstanceDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.ValuesBoundsDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.ValuesBounds;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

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

public class Characteristic2DInstanceEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c2dieditpart"; //$NON-NLS-1$
	
	@Inject
	private Characteristic2DInstance characteristicInstance;
	@Inject
	private MPart part;
	@Inject
	private EPartService partService;
	private final PropertySheet sheet = new PropertySheet();
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	private NumberPropertyItem<Integer> idItem;
	/**
	 * Holds the serialized functions text apart from the instance; a listener added in
	 * postConstruct copies each edit back into the instance.
	 */
	private final StringProperty functionsJson = new SimpleStringProperty();
	
	@PostConstruct
	public void postConstruct(final BorderPane parent)
	{
		// Choice lists for the two bounds items, filled with every bounds entry of the
		// characteristic's input or output physical unit.
		final Collection<ValuesBounds> inputValuesBounds =  new LinkedList<>();
		final Collection<ValuesBounds> outputValuesBounds =  new LinkedList<>();
		final Transaction trx = Transactions.begin();
		try {
			// Only an instance that has an id is replaced by a fresh load; a new one keeps the
			// injected object. Either way, the characteristic and structure object must already be
			// set with ids, since their getId() is called unconditionally below.
			if (characteristicInstance.getId() != null)
			{
				characteristicInstance = Characteristic2DInstanceDAO.get(trx, this.characteristicInstance.getId());
			}
			characteristicInstance.setCharacteristic(Characteristic2DDAO.get(trx, this.characteristicInstance.getCharacteristic().getId()));
			characteristicInstance.setStructureObject(StructureObjectDAO.get(trx, this.characteristicInstance.getStructureObject().getId().intValue()));
			Collections.addAll(inputValuesBounds, ValuesBoundsDAO.getAll(trx, characteristicInstance.getCharacteristic().getInputPhysicalUnit()));
			Collections.addAll(outputValuesBounds, ValuesBoundsDAO.getAll(trx, characteristicInstance.getCharacteristic().getOutputPhysicalUnit()));
			// Bounds are optional: a null reference stays null and the item simply starts empty.
			if (characteristicInstance.getInputValuesBounds() != null)
			{
				characteristicInstance.setInputValuesBounds(ValuesBoundsDAO.get(trx, this.characteristicInstance.getInputValuesBounds().getId()));
			}
			if (characteristicInstance.getOutputValuesBounds() != null)
			{
				characteristicInstance.setOutputValuesBounds(ValuesBoundsDAO.get(trx, this.characteristicInstance.getOutputValuesBounds().getId()));
			}
			functionsJson.set(this.characteristicInstance.getFunctionsSerialized());
		}
		finally
		{
			// The transaction is closed without a commit, even when a DAO call throws.
			Transactions.close(trx);
		}
		idItem = new IntegerPropertyItem("Id", this.characteristicInstance.idProperty()); //$NON-NLS-1$
		// The id is never edited by hand; it changes only when save stores the id returned by
		// saveOrUpdate.
		idItem.setReadOnly(true);
		ChoicePropertyItem<Characteristic2D> c2dItem = new ChoicePropertyItem<Characteristic2D>("Characteristic", characteristicInstance.characteristicProperty()); //$NON-NLS-1$
		ChoicePropertyItem<StructureObject> objectItem = new ChoicePropertyItem<StructureObject>("Structure Object", characteristicInstance.structureObjectProperty()); //$NON-NLS-1$
		ChoicePropertyItem<ValuesBounds> inputValuesBoundsItem = new ChoicePropertyItem<ValuesBounds>(
				"Input Values Bounds", characteristicInstance.inputValuesBoundsProperty(), inputValuesBounds); //$NON-NLS-1$
		ChoicePropertyItem<ValuesBounds> outputValuesBoundsItem = new ChoicePropertyItem<ValuesBounds>(
				"Output Values Bounds", characteristicInstance.outputValuesBoundsProperty(), outputValuesBounds); //$NON-NLS-1$
		StringPropertyItem characteristicJsonDefinitionItem = new StringPropertyItem("Json Definition", functionsJson);
		characteristicJsonDefinitionItem.useAreaEditor(true);
		// Without this listener, saveOrUpdate would write the JSON the instance was loaded with
		// rather than the edited text.
		functionsJson.addListener((observable, oldValue, newValue) -> characteristicInstance.setFunctionsSerialized(newValue));
		sheet.getItems().addAll(idItem, c2dItem, objectItem, inputValuesBoundsItem, outputValuesBoundsItem, characteristicJsonDefinitionItem);
		// Both flags cover all six items, so an edit or validation error in any of them counts.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		// an instance without id has never been saved, so it stays dirty
		hasChanges.addListener((observable, oldValue, newValue) -> part.setDirty(newValue || idItem.getValue() == null));
		part.setLabel(String.format("Characteristic2D Instance: %s", characteristicInstance.toString())); //$NON-NLS-1$
		
		parent.setCenter(sheet);
	}
	
	@Persist
	public void save()
	{
		// An unchanged instance is skipped only if it already has an id. A new instance with a
		// null id and no edits still gets through, which is how a freshly created entry is first
		// stored.
		if (!hasChanges.get() && idItem.getValue() != null)
		{
			return;
		}
		// With errors, nothing is written and the part stays dirty until the user fixes them.
		if (hasErrors.get())
		{
			final Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", characteristicInstance.toString()));
			alert.showAndWait();
			return;
		}
		final Transaction trx = Transactions.begin();
		try
		{
			// Storing the returned id makes later saves and the dirty listener treat the instance
			// as persisted.
			idItem.setValue(Characteristic2DInstanceDAO.saveOrUpdate(trx, this.characteristicInstance));
			Transactions.commitSync(trx);
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			// Set explicitly because the dirty listener only fires when hasChanges changes. For a
			// new unchanged instance hasChanges was already false, so resetting it would not clear
			// the dirty flag.
			part.setDirty(false);
			part.setLabel(String.format("Characteristic2D Instance: %s", characteristicInstance.toString())); //$NON-NLS-1$
			EnginPartUtils.refreshItems(this.characteristicInstance, part);
		}
		catch (final DAOOperationException exc)
		{
			// On failure the part stays dirty and the method returns before other parts are
			// refreshed.
			Transactions.rollback(trx);
			final ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving characteristic2d instance");
			dlg.show();
			return;
		}
		finally
		{
			Transactions.close(trx);
		}
		// Reached only after a successful commit.
		PartUtils.refreshParts(partService, Characteristic2DInstance.class);
	}
	
	@PreDestroy
	protected void close()
	{
		// Clears the dirty flag on disposal; unsaved edits are not written by this method.
		part.setDirty(false);
	}
}
