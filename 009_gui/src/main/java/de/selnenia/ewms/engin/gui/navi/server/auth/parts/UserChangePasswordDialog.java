/*
 * Builds a modal password dialog with a new-password field, a confirmation field and, on request,
 * an old-password field, and exposes the typed values through two string properties. Both new
 * fields carry a combined validator. It raises an error when the two fields differ and a warning
 * when the password is shorter than four characters. Each field re-validates the other on every
 * edit, and the OK button stays disabled while the validation group is invalid. Callers read
 * getOldPassword and getNewPassword after showAndWait returns.
 */
package de.selnenia.ewms.engin.gui.navi.server.auth.parts;

import de.selnenia.ui.fx.validator.Validators;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

import jidefx.scene.control.decoration.DecorationPane;
import jidefx.scene.control.validation.ValidationEvent;
import jidefx.scene.control.validation.ValidationGroup;
import jidefx.scene.control.validation.ValidationMode;
import jidefx.scene.control.validation.ValidationUtils;
import jidefx.scene.control.validation.Validator;

/**
 * A dialog to change user password.
 *
 */
public class UserChangePasswordDialog extends Dialog<ButtonType> {

   /**
    * Bound to the old-password field only when that field is shown. Otherwise it keeps its initial
    * null value.
    */
   private final SimpleStringProperty oldPassword = new SimpleStringProperty();
   private final SimpleStringProperty newPassword = new SimpleStringProperty();

   /**
    * Returns a new instance of {@link UserChangePasswordDialog}.
    *
    * @param window
    *           the owner for the dialog
    * @param enterCurrentPassword
    *           if true, a field old password is added
    */
   public UserChangePasswordDialog(final Window window, boolean enterCurrentPassword) {
      initOwner(window);

      GridPane pane = new GridPane();
      pane.setHgap(5);
      pane.setVgap(10);
      pane.setPadding(new Insets(10));
      pane.setPrefWidth(500);
      // Gives the label column a minimum width of 100 so the labels are not squeezed by the
      // growing fields.
      pane.getColumnConstraints().add(new ColumnConstraints() {
         {
            setMinWidth(100);
         }
      });

      // Counts rows so that the new-password rows shift down when the old-password row is present.
      // With that row the rows are 0, 1 and 2; without it they are 0 and 1.
      int row = 0;
      if (enterCurrentPassword) {
         TextField oldPasswdField = new PasswordField();
         GridPane.setHgrow(oldPasswdField, Priority.ALWAYS);
         oldPassword.bind(oldPasswdField.textProperty());
         pane.addRow(row++, new Label("Old Password"), oldPasswdField);
      }

      TextField newPasswdField = new PasswordField();
      GridPane.setHgrow(newPasswdField, Priority.ALWAYS);
      // Only the new-password field is bound. The confirmation field is used just for the equality
      // check.
      newPassword.bind(newPasswdField.textProperty());

      TextField newPasswdConfirmationField = new PasswordField();
      GridPane.setHgrow(newPasswdConfirmationField, Priority.ALWAYS);

      Validator passwdEqValidator = Validators.createValidator((o, ov, nv) -> {
         // While either text is null the check passes, leaving the result to the length validator.
         if (newPasswdField.getText() != null && newPasswdConfirmationField.getText() != null) {
            return newPasswdField.getText().equals(newPasswdConfirmationField.getText());
         }
         return true;
      }, "Password and its Confirmation must be equal");

      Validator shortPasswdValidator = Validators.createValidator((o, ov, nv) -> {
         // nv is the field's new text. For example, "abc" (3 characters) gives the warning and
         // "abcd" passes.
         if (nv != null && ((String) nv).length() >= 4) {
            return true;
         }
         return false;
      }, ValidationEvent.VALIDATION_WARNING, "Password is to short");

      // The same two validator instances are installed on both fields, so each field reports both
      // mismatch and length.
      ValidationUtils.install(newPasswdField, Validators.combine(passwdEqValidator, shortPasswdValidator));
      ValidationUtils.install(newPasswdConfirmationField, Validators.combine(passwdEqValidator, shortPasswdValidator));

      // each field re-validates the other so the equality check stays current
      newPasswdField.textProperty().addListener(il -> {
         ValidationUtils.forceValidate(newPasswdConfirmationField, ValidationMode.ON_FLY);
      });

      newPasswdConfirmationField.textProperty().addListener(il -> {
         ValidationUtils.forceValidate(newPasswdField, ValidationMode.ON_FLY);
      });
      pane.addRow(row++, new Label("New Password"), newPasswdField);
      pane.addRow(row++, new Label("New Password (conf.)"), newPasswdConfirmationField);

      // The DecorationPane wraps the grid so the validation decorations installed on the fields
      // can be drawn over them.
      getDialogPane().setContent(new DecorationPane(pane));
      getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

      ValidationGroup validationGroup = new ValidationGroup(newPasswdField, newPasswdConfirmationField);
      Node confirmNode = getDialogPane().lookupButton(ButtonType.OK);
      // While the group reports invalid, OK cannot be pressed, so the dialog can only return OK
      // once the fields validate.
      confirmNode.disableProperty().bind(validationGroup.invalidProperty());
      // Forcing validation here evaluates the initial empty fields, so the OK button starts in the
      // right state before any typing.
      ValidationUtils.forceValidate(newPasswdField, ValidationMode.ON_FLY);
      ValidationUtils.forceValidate(newPasswdConfirmationField, ValidationMode.ON_FLY);
   }

   /**
    * Returns the old password.
    *
    * @return old password
    */
   public String getOldPassword() {
      return oldPassword.get();
   }

   /**
    * Returns the new password.
    *
    * @return new password
    */
   public String getNewPassword() {
      return newPassword.get();
   }
}
