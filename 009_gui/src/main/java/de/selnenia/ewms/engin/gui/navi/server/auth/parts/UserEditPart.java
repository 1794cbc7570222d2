/*
 * Edits one User in a property sheet and stores it through UserDAO when the part is persisted.
 * postConstruct reloads a stored user by id, builds sheet items bound to the user's properties and
 * ties the part's dirty flag to the combined change state. save checks for changes and errors, and
 * asks for confirmation when a stored user's login credentials changed. It then trims domain and
 * login and creates or updates the user in one transaction. Finally it refreshes related parts. A
 * null id marks a new user to insert; any other id leads to an update.
 */
package de.selnenia.ewms.engin.gui.navi.server.auth.parts;

import de.selnenia.ewms.core.auth.LoginCredentialsValidator;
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

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import jidefx.scene.control.validation.ValidationEvent;
import jidefx.scene.control.validation.ValidationObject;
import jidefx.scene.control.validation.Validator;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Editor part for user instances.
 *
 */
public class UserEditPart {

   /**
    * Part descriptor id that the handlers use to open or close this editor for a given user.
    */
   public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.auth.user";
   private static final String MAIN_CATEGORY = "Main";

   @Inject
   private User user;
   @Inject
   private MPart part;
   @Inject
   private EPartService partService;

   @Inject
   private Scene scene;

   private final PropertySheet sheet = new PropertySheet();

   /**
    * Both flags are bound in postConstruct to aggregates over all sheet items. save reads them to
    * decide whether to store anything.
    */
   private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
   private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

   private NumberPropertyItem<Integer> idItem;
   /**
    * Holds the login phrase as last loaded or saved. save compares against it to detect credential
    * changes.
    */
   private String initialLoginPhrase;

   @PostConstruct
   public void postConstruct(BorderPane parent) {
      User currentUser = UserDAO.get();
      Transaction trx = Transactions.begin();
      try {
         // A stored user is replaced by a fresh copy from the database so the sheet edits current
         // values. A new user with a null id is edited as injected.
         if (user.getId() != null) {
            user = UserDAO.get(trx, user.getId());
         }
      }
      finally {
         Transactions.close(trx);
      }

      idItem = new IntegerPropertyItem(MAIN_CATEGORY, "Id", user.idProperty());
      idItem.setReadOnly(true);

      StringPropertyItem domainItem = new StringPropertyItem(MAIN_CATEGORY, "Domain", user.domainProperty());
      domainItem.setValidator(new Validator() {

         @Override
         public ValidationEvent call(ValidationObject param) {
            // The domain and login validators pass different flags to checkLoginToken. Only the
            // first reported error is shown.
            List<String> errors = LoginCredentialsValidator.checkLoginToken((String) param.getNewValue(), false);
            if (errors != null && !errors.isEmpty()) {
               return new ValidationEvent(ValidationEvent.VALIDATION_ERROR, 0, errors.get(0));
            }
            return ValidationEvent.OK;
         }
      });

      StringPropertyItem loginItem = new StringPropertyItem(MAIN_CATEGORY, "Login", user.loginProperty());
      loginItem.setValidator(new Validator() {

         @Override
         public ValidationEvent call(ValidationObject param) {
            List<String> errors = LoginCredentialsValidator.checkLoginToken((String) param.getNewValue(), true);
            if (errors != null && !errors.isEmpty()) {
               return new ValidationEvent(ValidationEvent.VALIDATION_ERROR, 0, errors.get(0));
            }
            return ValidationEvent.OK;
         }
      });

      StringPropertyItem firstNameItem = new StringPropertyItem(MAIN_CATEGORY, "First Name", user.firstNameProperty());
      StringPropertyItem lastNameItem = new StringPropertyItem(MAIN_CATEGORY, "Last Name", user.lastNameProperty());
      StringPropertyItem emailItem = new StringPropertyItem(MAIN_CATEGORY, "E-Mail", user.emailProperty());
      emailItem.setValidator(Validators.combine(Validators.createEmailValidator("Invalid E-Mail"), Validators.createNotEmptyValidator("Empy E-Mail", ValidationEvent.VALIDATION_WARNING)));

      BooleanPropertyItem activeItem = new BooleanPropertyItem(MAIN_CATEGORY, "Active", user.activeProperty());
      // Active and Administrator are editable only by an admin who is editing another user, so an
      // admin cannot change these flags on their own account.
      activeItem.setReadOnly(!currentUser.isAdmin() || currentUser.equals(user));

      BooleanPropertyItem adminItem = new BooleanPropertyItem(MAIN_CATEGORY, "Administrator", user.adminProperty());
      adminItem.setReadOnly(!currentUser.isAdmin() || currentUser.equals(user));

      sheet.getItems().addAll(idItem, domainItem, loginItem, firstNameItem, lastNameItem, emailItem, activeItem, adminItem);

      hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
      hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

      initialLoginPhrase = user.getLoginPhrase();
      parent.setCenter(sheet);
      // Mirrors hasChanges into the part's dirty flag so the workbench offers save whenever any
      // item changed.
      hasChanges.addListener((ChangeListener<Boolean>) (o, ov, nv) -> {
         part.setDirty(nv);
      });
   }

   @Persist
   public void save() {
      // With nothing changed, save returns before opening a transaction.
      if (!hasChanges.get()) {
         return;
      }
      if (hasErrors.get()) {
         Alert alert = new Alert(AlertType.WARNING);
         alert.initOwner(scene.getWindow());
         alert.setContentText(String.format("Cannot save %s. Fix errors first.", user.toString()));
         alert.showAndWait();
         return;
      }
      // The credential confirmation applies only to stored users; a new user skips it.
      if (user.getId() != null) {
         String loginPhrase = user.getLoginPhrase();
         if (!loginPhrase.equals(initialLoginPhrase)) {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.initOwner(scene.getWindow());
            alert.setContentText("Login credentials changed. Active session of user, if exists, will be closed and user logged off. Proceed?");
            ButtonType buttonType = alert.showAndWait().get();
            if (buttonType != ButtonType.OK) {
               return;
            }
         }
      }

      // The domain is trimmed, and a blank domain becomes null. For example, "   " is stored as
      // null and " abc " as "abc".
      if (user.getDomain() != null) {
         user.setDomain(user.getDomain().trim());
         if (user.getDomain().isBlank()) {
            user.setDomain(null);
         }
      }
      user.setLogin(user.getLogin().trim());

      Transaction trx = Transactions.begin();
      try {
         if (user.getId() == null) {
            // The id returned by create is written through idItem, which wraps user.idProperty, so
            // both the user and the sheet show it. Later saves then take the update branch.
            idItem.setValue(UserDAO.create(trx, user, null));
         }
         else {
            UserDAO.update(trx, user);
         }
         Transactions.commitSync(trx);

         // After the commit, the change markers are reset so hasChanges turns false. The baseline
         // login phrase moves to the saved value, and the navigation items for this user are
         // refreshed.
         PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
         part.setDirty(false);
         part.setLabel(user.toString());
         initialLoginPhrase = user.getLoginPhrase();
         EnginPartUtils.refreshItems(user, part);
      }
      catch (final DAOOperationException exc) {
         Transactions.rollback(trx);
         ExceptionDialog dlg = new ExceptionDialog(exc);
         dlg.initOwner(scene.getWindow());
         dlg.setContentText("Error saving User");
         dlg.show();
         // Returning here skips refreshParts, since nothing was stored.
         return;
      }
      finally {
         Transactions.close(trx);
      }
      // Other open parts showing users are refreshed only after a successful save.
      PartUtils.refreshParts(partService, User.class);
      part.setLabel(user.toString());
   }

   @PreDestroy
   protected void close() {
      // Clears the dirty flag when the part is disposed, so it is no longer reported as having
      // unsaved changes.
      part.setDirty(false);
   }
}
