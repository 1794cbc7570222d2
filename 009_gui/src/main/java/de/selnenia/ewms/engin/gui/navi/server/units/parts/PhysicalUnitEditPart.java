/*
 * Edits one physical unit definition in a property sheet placed in the given BorderPane.
 * postConstruct reloads the definition by id when it has one, binds id, key, name and aggregation
 * items to its properties, and derives change and error flags from them. The change flag drives
 * the part's dirty state. save writes through PhysicalUnitDAO in a separate transaction, then
 * refreshes views showing columns. A key that matches a predefined physical unit makes every item
 * read-only.
 */
package de.selnenia.ewms.engin.gui.navi.server.units.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.units.PhysicalUnitDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnitDefinition;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ewms.engin.gui.tools.validators.ValidatorUtils;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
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
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class PhysicalUnitEditPart
{
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.units.physicalunit";

	@Inject
	private PhysicalUnitDefinition puDefinition;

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
	 * Read by save to detect a never-saved unit through its null value, and written with the id
	 * that the DAO returns.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(BorderPane parent)
	{
		final Transaction trx = Transactions.begin();
		try
		{
			// Without an id the injected definition is treated as new; otherwise it is replaced by
			// the stored one, and the transaction is closed even if the lookup throws.
			if (this.puDefinition.getId() != null)
			{
				this.puDefinition = PhysicalUnitDAO.get(trx, this.puDefinition.getId());
			}
		}
		finally
		{
			Transactions.close(trx);
		}

		// Predefined units are read-only
		final boolean readOnly = this.puDefinition.getKey() != null
				&& Arrays.stream(PhysicalUnitDAO.getAllPredefined()).anyMatch(pud -> pud.getKey().equals(this.puDefinition.getKey()));

		// Properties
		this.idItem = new IntegerPropertyItem("Id", this.puDefinition.idProperty());
		this.idItem.setReadOnly(true);
		final StringPropertyItem keyItem = new StringPropertyItem("Key", this.puDefinition.keyProperty());
		keyItem.setValidator(ValidatorUtils.UNIT_KEY_VALIDATOR);
		final StringPropertyItem nameItem = new StringPropertyItem("Name (Token)", this.puDefinition.nameProperty());
		// The name must be non-empty and contain no blank characters; a violation of either raises
		// hasErrors.
		nameItem.setValidator(Validators.combine(
				Validators.createNotEmptyValidator("Token must be not empty"),
				Validators.createNoBlankCharacterValidator("Token should not contain any blank characters")));
		final EnumPropertyItem<Aggregation> aggregationItem = new EnumPropertyItem<>("Aggregation", Aggregation.class, this.puDefinition.aggregationProperty());
		// Aggregation cannot be cleared in the editor and is also validated as non-empty.
		aggregationItem.setNullable(false);
		aggregationItem.setValidator(Validators.createNotEmptyValidator("Aggregation must be not empty"));

		this.sheet.getItems().addAll(this.idItem, keyItem, nameItem, aggregationItem);

		this.hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(this.sheet.getItems()));
		this.hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(this.sheet.getItems()));

		parent.setCenter(this.sheet);

		if (readOnly)
		{
			PropertyItemsHelper.setReadOnly(this.sheet.getItems());
		}

		// Marks the part dirty while edits are pending or while the unit has no id yet, and reacts
		// only to later changes of hasChanges.
		this.hasChanges.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
				this.part.setDirty(newValue.booleanValue() || this.puDefinition.getId() == null));
	}

	@Persist
	public void save()
	{
		// A new unit (null id) is always saved; a stored unit only when some item changed.
		if (!this.hasChanges.get() && this.idItem.getValue() != null)
		{
			return;
		}

		if (this.hasErrors.get())
		{
			final Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", this.puDefinition.toString()));
			alert.showAndWait();
			return;
		}

		final Transaction trx = Transactions.begin();
		try
		{
			// The returned id goes into the id item before commit, so after success the part
			// treats the unit as stored.
			this.idItem.setValue(PhysicalUnitDAO.saveOrUpdate(trx, this.puDefinition));
			Transactions.commitSync(trx);

			// Reached only after the commit succeeds; on failure the change markers and dirty flag
			// remain.
			PropertyItemsHelper.resetHasChangesProperties(this.sheet.getItems());
			this.part.setDirty(false);
			this.part.setLabel(this.puDefinition.toString());
			EnginPartUtils.refreshItems(this.puDefinition, this.part);
		}
		catch (DAOOperationException exc)
		{
			// The rollback is followed by a non-blocking error dialog, and the early return skips
			// the column refresh and the cache notice.
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.initOwner(this.scene.getWindow());
			dlg.setContentText("Error saving physical unit");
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
		alert.setContentText("Physical Units are cached on client side.\r\n"
				+ "All clients needs to be restartet to apply changes!");
		alert.show();
	}

	@PreDestroy
	protected void close()
	{
		// Clears the dirty flag when the part is disposed.
		this.part.setDirty(false);
	}
}
