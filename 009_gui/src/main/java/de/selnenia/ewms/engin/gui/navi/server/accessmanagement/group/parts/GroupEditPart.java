/*
 * Edits a User's fields in a property sheet and persists them on save. postConstruct reloads the
 * injected user from the database when it has an id, binds one property item to each of the user's
 * JavaFX properties and derives hasChanges and hasErrors from all items; hasChanges drives the
 * part's dirty flag. save creates or updates the user in a transaction, then resets the change
 * markers, relabels the part and refreshes other parts that show users. The Active and
 * Administrator flags are editable only by an administrator working on someone else's record.
 */
package de.selnenia.ewms.engin.gui.navi.server.accessmanagement.group.parts;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import jidefx.scene.control.validation.ValidationEvent;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class GroupEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.auth.user";
	
	private static final String MAIN_CATEGORY = "Main";
	
	@Inject 
	private User user;
	
	@Inject
	private MPart part;
	
	@Inject
	private EPartService partService;
	
	private final PropertySheet sheet = new PropertySheet();
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	
	private NumberPropertyItem<Integer> idItem;
	
	
	@PostConstruct
	public void postConstruct(BorderPane parent) {
		// The user returned here is compared below to decide whether Active and Administrator may
		// be edited.
		User currentUser= UserDAO.get();
		
		Transaction trx = Transactions.begin();
		try {
			// A user without an id is new and is edited as injected; otherwise the stored copy
			// replaces the injected instance, so the items bind to database values.
			if( user.getId() != null ) {
				user = UserDAO.get(trx, user.getId().intValue());
			}
		}
		finally {
			Transactions.close(trx);
		}
		
		idItem = new IntegerPropertyItem(MAIN_CATEGORY, "Id", user.idProperty());
		// The id comes only from UserDAO.create in save, never from the user typing it.
		idItem.setReadOnly(true);
		
		StringPropertyItem domainItem = new StringPropertyItem(MAIN_CATEGORY, "Domain", user.domainProperty());
		StringPropertyItem loginItem = new StringPropertyItem(MAIN_CATEGORY, "Login", user.loginProperty());
		loginItem.setValidator(Validators.createNotEmptyValidator("Login cannot be empty"));
		
		StringPropertyItem firstNameItem = new StringPropertyItem(MAIN_CATEGORY, "First Name", user.firstNameProperty());
		StringPropertyItem lastNameItem = new StringPropertyItem(MAIN_CATEGORY, "Last Name", user.lastNameProperty());
		
		StringPropertyItem emailItem = new StringPropertyItem(MAIN_CATEGORY, "E-Mail", user.emailProperty());
		// Combines an e-mail format check with an empty check that reports at warning level rather
		// than as an error.
		emailItem.setValidator(Validators.combine(
				Validators.createEmailValidator("Invalid E-Mail"), 
				Validators.createNotEmptyValidator("Empy E-Mail", ValidationEvent.VALIDATION_WARNING)
			));

		BooleanPropertyItem activeItem = new BooleanPropertyItem(MAIN_CATEGORY, "Active", user.activeProperty());
		// Read-only unless the current user is an admin editing another user; an admin who opens
		// their own record cannot change their own active flag.
		activeItem.setReadOnly( !currentUser.isAdmin() || currentUser.equals(user) ); 

		BooleanPropertyItem adminItem = new BooleanPropertyItem(MAIN_CATEGORY, "Administrator", user.adminProperty());
		adminItem.setReadOnly( !currentUser.isAdmin() || currentUser.equals(user) ); 
		
		sheet.getItems().addAll(
			idItem, domainItem, loginItem, firstNameItem, lastNameItem, emailItem, activeItem, adminItem
		);
		
		// Binding both flags to aggregates over all sheet items lets save test them without
		// visiting each item.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		
		parent.setCenter(sheet);
		
		// From here on every edit updates the part's dirty state; save and close also clear it
		// directly.
		hasChanges.addListener((obs, oldValue, newValue) -> part.setDirty(newValue.booleanValue()));
	}
	
	@Persist
	public void save() {
		// With nothing changed, save returns without opening a transaction.
		if( !hasChanges.get()) {
			return;
		}
		
		// Any validation error stops the save before a transaction starts, and the part stays
		// dirty.
		if( hasErrors.get() ) {
			Alert alert = new Alert(AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", user.toString()));
			alert.showAndWait();
			
			return;
		}

		Transaction trx = Transactions.begin();
		try {
			if( user.getId() == null) {
				// The id returned by create is written through the id item bound to
				// user.idProperty, so the next save takes the update branch.
				idItem.setValue(UserDAO.create(trx, user, null));
			}
			else {
				UserDAO.update(trx, user);
				
			}
			Transactions.commitSync(trx);

			// Resetting the items' change markers lets hasChanges drop back to false for the next
			// round of edits.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(user.toString());

			EnginPartUtils.refreshItems(user,part);
		}
		catch( DAOOperationException exc ) {
			// After the rollback the method returns early, so the part refresh and relabel below
			// are skipped and the part stays dirty.
			Transactions.rollback(trx);
			
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving variable");
			dlg.show();
			return;
		}
		finally {
			Transactions.close(trx);
		}
		
		// Reached only after a successful commit; refreshes the parts that show User objects so
		// they pick up the saved values.
		PartUtils.refreshParts(partService, User.class);
		
		part.setLabel(user.toString());
	}
	
	@PreDestroy
	protected void close() {
		// Clears the dirty flag when the part is destroyed, so unsaved edits are no longer
		// reported for it.
		part.setDirty(false);
	}
}
