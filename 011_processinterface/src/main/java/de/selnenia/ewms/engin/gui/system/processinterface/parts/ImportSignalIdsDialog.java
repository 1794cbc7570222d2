/*
 * Collects the parameters for a signal-id import in an ImportSignalIdsRequest, which callers read
 * through getRequest. Structure classes and data sources are loaded once in the constructor.
 * Picking a structure class reloads the variable choices, and picking a parent-object structure
 * class reloads the parent object choices; each reload runs in its own transaction and clears the
 * dependent request value. The two structure class items bind to local properties that are not
 * part of the request; only the choices that depend on them reach it. OK stays disabled while any
 * item reports a validation error.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.handlers.ImportSignalIdsRequest;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;

public class ImportSignalIdsDialog extends Dialog<ButtonType> {

  /**
   * Sheet items bind to this instance's properties, and getRequest returns this same instance.
   */
  private final ImportSignalIdsRequest request = new ImportSignalIdsRequest();

  private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
  /**
   * Bound in the constructor to the combined validation state of all items; it disables the OK
   * button.
   */
  private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

  public ImportSignalIdsDialog(Window window) {

    initOwner(window);
    setResizable(true);

    PropertySheet sheet = new PropertySheet();
    sheet.setPrefWidth(600);
    sheet.setPrefHeight(500);

    // Init arrays for PropertySheet Item
    StructureClass[] structureClasses;
    // Both arrays are read in one transaction that is closed before the items are built, so their
    // contents stay fixed for the dialog's lifetime.
    DataSource[] dataSources;
    Transaction trx = Transactions.begin();
    try {
      structureClasses = StructureClassDAO.getAll(trx);
      dataSources = DataSourceDAO.getAll(trx);
    } finally {
      Transactions.close(trx);
    }

    ChoicePropertyItem<StructureClass> structureClassItem =
        new ChoicePropertyItem<>("Structure Class", new SimpleObjectProperty<StructureClass>(),
            structureClasses);
    structureClassItem.setNullable(false);
    structureClassItem.setValidator(Validators.createNotEmptyValidator("Select Structure Class"));

    // Starts with no choices and is filled only after a structure class is picked. Until then the
    // not-empty validator has nothing to accept.
    ChoicePropertyItem<Variable> insertVariableItem =
        new ChoicePropertyItem<>("Insert Variable", request.insertVariableProperty(), new Variable[0]);
    insertVariableItem.setNullable(false);
    insertVariableItem.setValidator(
        Validators.createNotEmptyValidator("Select Variable to insert PLC Variable Instances"));

    ChoicePropertyItem<StructureClass> parentObjectStructureClassItem = new ChoicePropertyItem<>(
        "Parent Object Structure Class", new SimpleObjectProperty<StructureClass>(),
        structureClasses);
    parentObjectStructureClassItem.setNullable(false);
    parentObjectStructureClassItem.setValidator(Validators.createNotEmptyValidator("Select Structure Class"));

    // Like the variable item, this starts empty and is filled by the listener at 320.
    ChoicePropertyItem<StructureObject> parentObjectItem =
        new ChoicePropertyItem<>("Parent Object", request.parentObjectProperty(), new StructureObject[0]);
    parentObjectItem.setNullable(false);
    parentObjectItem.setValidator(Validators.createNotEmptyValidator("Select parent object to insert new structure objects"));

    ChoicePropertyItem<DataSource> dataSourceItem =
        new ChoicePropertyItem<>("Data Source", request.dataSourceProperty(), dataSources);
    dataSourceItem.setNullable(false);
    dataSourceItem.setValidator(Validators.createNotEmptyValidator("Select Data Source"));

    StringPropertyItem searchRootNamespaceItem = new StringPropertyItem("Search Root Item Namespace",
        request.searchRootNamespaceProperty());
    // Prompt texts only hint at a format in empty fields; they set no request values.
    searchRootNamespaceItem.setPromptText("urn:com:eos");

    StringPropertyItem searchRootIdentifierItem = new StringPropertyItem("Search Root Item Identifier",
        request.searchRootIdentifierProperty());
    searchRootIdentifierItem.setPromptText("EOS/Variables");

    StringPropertyItem searchFolderRegexItem = new StringPropertyItem("Search Folder Regex",
            request.searchFolderRegexProperty());
    searchFolderRegexItem.setPromptText("(Objects|OpenPCS7|Named Connections)");

    StringPropertyItem signalIdRegexItem =
        new StringPropertyItem("SignalID Regex", request.signalIdRegexProperty());
    signalIdRegexItem.setPromptText("^(t\\.*)(Out#Value|PV_Out#Value)$");

    StringPropertyItem removeNamingPrefixRegexItem =
        new StringPropertyItem("Remove Naming Prefix Regex",
            request.removeNamingPrefixRegexProperty());
    removeNamingPrefixRegexItem.setPromptText("^(t\\|GHKW_OS_OS::)(.*)");

    StringPropertyItem removeNamingSuffixRegexItem = new StringPropertyItem("Remove Naming Suffix Regex",
            request.removeNamingSuffixRegexProperty());
    removeNamingSuffixRegexItem.setPromptText("^(.*)(Out#Value|PV_Out#Value)$");

    BooleanPropertyItem onlyUnusedSignalIdsItem =
        new BooleanPropertyItem("Only Unused Signals", request.onlyUnusedSignalsProperty());

    sheet.getItems().addAll(structureClassItem, insertVariableItem, new SeparatorItem(),
        parentObjectStructureClassItem, parentObjectItem, new SeparatorItem(), dataSourceItem,
        searchRootNamespaceItem, searchRootIdentifierItem, searchFolderRegexItem,
        new SeparatorItem(), signalIdRegexItem, removeNamingPrefixRegexItem, removeNamingSuffixRegexItem,
        new SeparatorItem(), onlyUnusedSignalIdsItem);

    hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
    hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

    getDialogPane().setContent(sheet);
    getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
    // The binding keeps OK in step with validation, so an incomplete request cannot be confirmed
    // with OK.
    getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(hasErrors);

    // On each change, the variables for the newly chosen class replace the choice list in a
    // short-lived transaction.
    structureClassItem.valueProperty().addListener(il -> {
      Transaction trxI = Transactions.begin();
      try {
      insertVariableItem
          .setChoicesArray(VariableDAO.getByClass(trxI, structureClassItem.getValue()));
      } finally {
        Transactions.close(trxI);
      }

      // Cleared after the choices change, so a variable picked for the previous class does not
      // stay in the request.
      request.setInsertVariable(null);
    });

    // Same pattern as above: each change of the class queries that class's objects and replaces
    // the parent object choices.
    parentObjectStructureClassItem.valueProperty().addListener(il -> {
      Transaction trxI = Transactions.begin();
      try {
        parentObjectItem.setChoicesArray(StructureClassDAO.getAllObjects(trxI, parentObjectStructureClassItem.getValue()));
      } finally {
        Transactions.close(trxI);
      }

      // Resets the parent object, because the previous selection came from the old class's object
      // list.
      request.setParentObject(null);
    });

  }

  /**
   * Returns the live request, whose values reflect the sheet at the time of the call.
   */
  public ImportSignalIdsRequest getRequest() {
    return this.request;
  }

}
