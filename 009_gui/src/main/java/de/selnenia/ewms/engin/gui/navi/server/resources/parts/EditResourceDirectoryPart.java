/*
 * Property-sheet editor for a single resource directory. postConstruct reloads the injected
 * directory from the DAO when it has an id; a new directory with a null id is edited as given. It
 * then binds one property item per field to the directory's JavaFX properties, so edits write
 * straight into the object. Two derived flags, hasChanges and hasErrors, are bound to the sheet
 * items, and hasChanges drives the part's dirty marker. save runs on persist: it skips unchanged
 * data, refuses to store while errors exist, and otherwise saves or updates in a transaction,
 * resets change tracking, and refreshes the label and related parts.
 */
package de.selnenia.ewms.engin.gui.navi.server.resources.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.resources.ResourceDirectoryDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.core.resources.ResourceDirectoryType;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ewms.gui.dialogs.DialogFactory;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PasswordPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class EditResourceDirectoryPart {

	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.editresourcedirectory";

	@Inject
	private ResourceDirectory rd;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	@Inject
	private Scene scene;

	private final PropertySheet sheet = new PropertySheet();
	/**
	 * Both flags are bound in postConstruct, so from then on they may only be read, never set
	 * directly.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	/**
	 * Kept as a field so save can push the id returned by the DAO back into the sheet.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(BorderPane parent) {

		Transaction trx = Transactions.begin();
		try {
			// A null id means the directory has never been stored. The reload replaces the
			// injected instance, so all later code works on the fresh copy held in rd.
			if (rd.getId() != null) {
				rd = ResourceDirectoryDAO.get(trx, rd.getId());
			}
		} finally {
			Transactions.close(trx);
		}

		idItem = new IntegerPropertyItem("Id", rd.idProperty());
		// The id is shown but not editable; its value comes from saveOrUpdate.
		idItem.setReadOnly(true);
		EnumPropertyItem<ResourceDirectoryType> typeItem = new EnumPropertyItem<>("Type",
				ResourceDirectoryType.class, rd.typeProperty());
		// The type cannot be null and has a not-empty validator, so a missing type sets hasErrors
		// and blocks save.
		typeItem.setNullable(false);
		typeItem.setValidator(Validators.<ResourceDirectoryType>createNotEmptyValidator());
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", rd.nameProperty());
		
		typeItem.setValidator(Validators.<ResourceDirectoryType>createNotEmptyValidator());
		StringPropertyItem remoteAddrItem = new StringPropertyItem("Remote Address", rd.remoteAddrProperty());
		StringPropertyItem remoteConnectionDataItem = new StringPropertyItem("Remote Connection Data", rd.remoteConnectionDataProperty());
		StringPropertyItem initialDirectoryItem = new StringPropertyItem("Initial Directory", rd.initialDirectoryProperty());
		StringPropertyItem loginItem = new StringPropertyItem("Login", rd.loginProperty());
		PasswordPropertyItem passwordItem = new PasswordPropertyItem("Password", rd.passwordProperty());
		sheet.getItems().addAll(
				idItem,
				typeItem,
				nameItem,
				remoteAddrItem,
				remoteConnectionDataItem,
				initialDirectoryItem,
				loginItem,
				passwordItem
				);
		

		// Both flags are computed from every item that is on the sheet at this point.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		parent.setCenter(sheet);
		// The listener fires on each transition of hasChanges, mirroring it into the part's dirty
		// flag; the raw listener type requires casting newValue.
		hasChanges.addListener((ChangeListener) (observable, oldValue, newValue) -> {
			part.setDirty((Boolean) newValue);
		});
	}


	@Persist
	public void save() {
		// With no changes, nothing is opened or written.
		if (!hasChanges.get()) {
			return;
		}

		if (hasErrors.get()) {
			Alert alert = new Alert(AlertType.WARNING);
			alert.initOwner(scene.getWindow());
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", rd.toString()));
			alert.showAndWait();
			return;
		}

		Transaction trx = Transactions.begin();
		try {
			// For a new directory, the id assigned on first save appears in the read-only id item.
			idItem.setValue(ResourceDirectoryDAO.saveOrUpdate(trx, rd));
			Transactions.commitSync(trx); 
			// Resetting change tracking after the commit drops hasChanges back to false.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(rd.toString());
			EnginPartUtils.refreshItems(rd, part);
		} catch (Exception exc) {
			// On failure the early return skips the part refresh and label update, so the part
			// stays dirty with the user's edits intact.
			Transactions.rollback(trx);
			DialogFactory.showExceptionDialog("Save resource directory", exc, sheet.getScene().getWindow());
			return;
		} finally {
			Transactions.close(trx);
		}
		// Parts showing StructureClass are refreshed only after a successful save, once the
		// transaction is closed.
		PartUtils.refreshParts(partService, StructureClass.class);

		// Replaces the plain label set inside the try with a prefixed form, e.g. "Resource
		// Directory: " followed by the directory's text.
		part.setLabel(String.format("Resource Directory: %s", rd.toString()));
	}

	@PreDestroy
	protected void close() {
		// Clearing the dirty flag on dispose means a closed editor is no longer reported as having
		// unsaved changes.
		part.setDirty(false);
	}
}
