/*
 * Builds a resizable dialog in which the user edits the options for copying an existing structure
 * object before the copy is made. The constructor loads the source object and its class in one
 * transaction and seeds the shared copy-options model with the source's key, name, alias map text
 * and parents, then closes the transaction. The property-sheet items are built on the options' own
 * properties and parent list, so edits go into the same object that getCopyOptions returns. The
 * Apply button is disabled while the sheet reports a validation error.
 */
package de.selnenia.ewms.engin.gui.navi.server.objects.controls;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.structure.StructureObjectCopyOptions;
import de.selnenia.ewms.engin.gui.tools.validators.ValidatorUtils;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.MultChoicesPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

import jidefx.scene.control.validation.ValidationEvent;
import jidefx.scene.control.validation.ValidationObject;

import org.controlsfx.control.PropertySheet;

public class StructureObjectCreateCopyDialog extends Dialog<ButtonType> {
    /**
     * A single options instance that the property items edit and the caller reads after the dialog
     * closes; it is final so the bindings made in the constructor keep pointing at it.
     */
    private final StructureObjectCopyOptions copyOptions = new StructureObjectCopyOptions();

    public StructureObjectCreateCopyDialog(Window owner, int srcObjectId) {
        this.initOwner(owner);
        this.setResizable(true);
        getDialogPane().setPrefSize(600, 400);

        StructureObject structureObject;
        List<StructureObject> allowedParents;
        // The transaction is opened before any DAO call and closed in finally, so it is released
        // even if a lookup throws; the sheet is then built with no transaction open.
        Transaction trx = Transactions.begin();
        try {
            structureObject = StructureObjectDAO.get(trx, srcObjectId);
            // The class reference on the loaded object is replaced by a full load of that class by
            // id within this transaction, and that loaded class is what getAllowedParents
            // receives.
            structureObject.setStructureClass(StructureClassDAO.get(trx, structureObject.getStructureClass().getId()));
            allowedParents = getAllowedParents(trx, structureObject.getStructureClass());

            // copy common values
            copyOptions.setKey(structureObject.getKey());
            copyOptions.setName(structureObject.getName());
            copyOptions.setPlcAliasMapText(structureObject.getPlcAliasMapText());
            // Parents are added to the options' existing list rather than replacing it, because
            // the multi-choice item below is given that same list.
            copyOptions.getParents().addAll(structureObject.getParents());
        }
        finally {
            Transactions.close(trx);
        }
        StringPropertyItem keyItem = new StringPropertyItem("Key Identifier", copyOptions.keyProperty());
        // This validator checks the value typed into the key field.
        keyItem.setValidator((ValidationObject vo) -> {
            // A null value stays null and is then treated the same as an empty key.
            String key = vo.getNewValue() == null ? null : vo.getNewValue().toString();
            // An empty key is allowed, so this returns an info event rather than an error.
            if (key == null || key.isEmpty()) {
                return new ValidationEvent(ValidationEvent.VALIDATION_INFO, 0, "You can provide unique key to reference this object directly in formulas.");
            }

            // Only the first character is checked here; for example "Pump1" is rejected, while
            // "pump1" goes on to the token check.
            if (Character.isUpperCase(key.charAt(0))) {
                return new ValidationEvent(ValidationEvent.VALIDATION_ERROR, 0, "Object key should not start with capital character.");
            }

            // The remaining syntax rules for the key come from the shared variable-name token
            // validator.
            return ValidatorUtils.VAR_NAME_TOKEN_VALIDATOR.call(vo);
        });

        LocaleStringPropertyItem displayNameItem = new LocaleStringPropertyItem("Display Name", copyOptions.nameProperty());
        displayNameItem.setValidator(Validators.createNotEmptyValidator("Display Name cannot be empty"));

        // The choices are limited to the parents allowed for the source object's class, and
        // selections edit copyOptions.getParents() directly.
        MultChoicesPropertyItem<StructureObject> parentObjectsItem = new MultChoicesPropertyItem<>("Parent Objects", copyOptions.getParents(), allowedParents);

        StringPropertyItem plcAliasMap = new StringPropertyItem("Plc Alias Map", copyOptions.plcAliasMapTextProperty());
        plcAliasMap.setPromptText("Ex.: key_1=value1;key_2=value_2;key_3=value_3;");

        BooleanPropertyItem copyPLCPropertiesItem = new BooleanPropertyItem("Copy PLC Props.", copyOptions.copyPLCInstancePropertiesProperty());

        // prepare dialog page
        PropertySheet sheet = new PropertySheet();
        sheet.getItems().addAll(keyItem, displayNameItem, parentObjectsItem, plcAliasMap, copyPLCPropertiesItem);


        BooleanProperty hasChanges = new SimpleBooleanProperty();
        BooleanProperty hasErrors = new SimpleBooleanProperty();

        // bind controls property to models
        hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
        // The error flag is derived from all five items on the sheet.
        hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

        // setup dialog content
        getDialogPane().setContent(sheet);
        getDialogPane().getButtonTypes().setAll(ButtonType.APPLY, ButtonType.CANCEL);

        // fetch buttons & bind properties
        Button applyButton = (Button) getDialogPane().lookupButton(ButtonType.APPLY);
        // Apply stays disabled while any item has an error; Cancel has no such binding.
        applyButton.disableProperty().bind(hasErrors);
    }


    public StructureObjectCopyOptions getCopyOptions() {
        return copyOptions;
    }

    /**
     * Wraps the DAO's array in a fixed-size list; it needs an open transaction, which is why the
     * constructor calls it inside its try block.
     */
    public List<StructureObject> getAllowedParents(Transaction trx, StructureClass structureClass) {
        return Arrays.asList(StructureClassDAO.getAllowedParentObjects(trx, structureClass.getId()));
    }
}
