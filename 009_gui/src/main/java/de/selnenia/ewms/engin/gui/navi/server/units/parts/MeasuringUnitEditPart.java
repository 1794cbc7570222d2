/*
 * Edits one measuring unit definition in a property sheet placed in the given BorderPane.
 * postConstruct reloads the injected definition when it already has an id, binds one item per
 * field to its properties, and derives change and error flags from those items. The change flag
 * drives the part's dirty state, and save, the persist handler, writes the definition in its own
 * transaction. On success, save puts the returned id back into the id item and refreshes related
 * views. A unit whose key matches a predefined unit of the same physical unit is shown fully
 * read-only.
 */
package de.selnenia.ewms.engin.gui.navi.server.units.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.units.MeasuringUnitDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.units.MeasuringUnitDefinition;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ewms.engin.gui.tools.validators.ValidatorUtils;
import de.selnenia.ui.fx.propertysheet.DoublePropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class MeasuringUnitEditPart
{
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.units.measuringunit";

	@Inject
	private IEclipseContext context;

	@Inject
	private MeasuringUnitDefinition muDefinition;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	@Inject
	private Scene scene;

	private final PropertySheet sheet = new PropertySheet();
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	/**
	 * Kept as a field because save reads it to tell a never-saved unit (null value) from a stored
	 * one, and writes the id returned by the DAO into it.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(BorderPane parent)
	{
		final Transaction trx = Transactions.begin();
		try
		{
			// A definition without an id is new and is edited as injected; otherwise the stored
			// version replaces it, and the transaction serves only this lookup.
			if (this.muDefinition.getId() != null)
			{
				this.muDefinition = MeasuringUnitDAO.get(trx, this.muDefinition.getId());
			}
		}
		finally
		{
			Transactions.close(trx);
		}

		// Predefined units are read-only
		final boolean readOnly = this.muDefinition.getKey() != null
				&& Arrays.stream(MeasuringUnitDAO.getAllPredefined(this.muDefinition.getPhysicalUnitKey()))
						.anyMatch(pud -> pud.getKey().equals(this.muDefinition.getKey()));

		// Properties
		this.idItem = new IntegerPropertyItem("Id", this.muDefinition.idProperty());
		this.idItem.setReadOnly(true);
		final StringPropertyItem puKeyItem = new StringPropertyItem("Physical Unit Key", this.muDefinition.physicalUnitKeyProperty());
		puKeyItem.setReadOnly(true);
		final StringPropertyItem keyItem = new StringPropertyItem("Key", this.muDefinition.keyProperty());
		keyItem.setValidator(ValidatorUtils.UNIT_KEY_VALIDATOR);
		final StringPropertyItem commonCodeItem = new StringPropertyItem("Common Code", this.muDefinition.commonCodeProperty());
		final DoublePropertyItem<Number> factorItem = new DoublePropertyItem("Factor", this.muDefinition.factorProperty());
		// Factor, divisor and addend each reject an empty value, which raises hasErrors and makes
		// save stop with a warning.
		factorItem.setValidator(Validators.createNotEmptyValidator("Factor cannot be empty"));
		final DoublePropertyItem<Number> divisorItem = new DoublePropertyItem("Divisor", this.muDefinition.divisorProperty());
		divisorItem.setValidator(Validators.createNotEmptyValidator("Divisor cannot be empty"));
		final DoublePropertyItem<Number> addendItem = new DoublePropertyItem("Addend", this.muDefinition.addendProperty());
		addendItem.setValidator(Validators.createNotEmptyValidator("Addend cannot be empty"));
		final StringPropertyItem sduItem = new StringPropertyItem("Simple Display Unit", this.muDefinition.simpleDisplayUnitProperty());

		this.sheet.getItems().addAll(this.idItem, puKeyItem, keyItem, commonCodeItem,
				factorItem, divisorItem, addendItem, sduItem);

		this.hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(this.sheet.getItems()));
		this.hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(this.sheet.getItems()));

		parent.setCenter(this.sheet);

		if (readOnly)
		{
			// Runs after the items are added and bound, so a predefined unit loses even its
			// otherwise editable key, code and factors.
			PropertyItemsHelper.setReadOnly(this.sheet.getItems());
		}
		// The part counts as dirty while edits are pending or while the unit has no id, so a new
		// unit stays dirty even if its edits are undone. The listener fires only on later
		// transitions of hasChanges, not for the value at registration.
		this.hasChanges.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> this.part.setDirty(
				newValue.booleanValue() || this.muDefinition.getId() == null));
	}

	@Persist
	public void save()
	{
		// Skips writing when nothing changed and the id item already holds a value; a new unit
		// with a null id is saved even without edits.
		if (!this.hasChanges.get() && this.idItem.getValue() != null)
		{
			return;
		}

		if (this.hasErrors.get())
		{
			final Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", this.muDefinition.toString()));
			alert.showAndWait();
			return;
		}

		final Transaction trx = Transactions.begin();
		try
		{
			// saveOrUpdate returns the unit's id, which is stored in the id item so that a later
			// save with no edits returns early.
			this.idItem.setValue(MeasuringUnitDAO.saveOrUpdate(trx, this.muDefinition));
			Transactions.commitSync(trx);

			PropertyItemsHelper.resetHasChangesProperties(this.sheet.getItems());
			this.part.setDirty(false);
			this.part.setLabel(this.muDefinition.toString());
			EnginPartUtils.refreshItems(this.muDefinition, this.part);
		}
		catch (DAOOperationException exc)
		{
			// After a DAO failure the transaction is rolled back and the method returns, so the
			// column refresh and cache notice run only after a successful commit; the finally
			// block still closes the transaction.
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.initOwner(this.scene.getWindow());
			dlg.setContentText("Error saving measuring unit");
			dlg.show();
			return;
		}
		finally
		{
			Transactions.close(trx);
		}

		// Refresh columns view
		PartUtils.refreshParts(this.partService, Column.class);

		// Notify user
		final Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.initOwner(this.scene.getWindow());
		alert.setContentText("Measuring Units are cached on client side.\r\n"
				+ "All clients needs to be restartet to apply changes!");
		alert.show();
	}

	@PreDestroy
	protected void close()
	{
		// Clears the dirty flag when the part is disposed, whatever edits are still pending.
		this.part.setDirty(false);
	}
}
