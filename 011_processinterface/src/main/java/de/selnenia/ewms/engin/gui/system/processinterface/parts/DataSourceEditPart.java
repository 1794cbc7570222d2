/*
 * Builds an editor for a single data source as a property sheet. postConstruct loads the provider
 * descriptors and, when the injected data source already has an id, reloads that record from the
 * database. It then binds each sheet item to a property of the data source and derives aggregate
 * change and error flags that drive the part's dirty state. save, run on persist, writes the data
 * source in a transaction only when there are changes and no errors. After a save it resets change
 * tracking, relabels the part and refreshes other parts that show data sources.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.client.datasource.ToolboxDAO;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.ToolboxDescriptor;
import de.selnenia.ewms.core.datasource.opcua.MessageSecurityMode;
import de.selnenia.ewms.core.datasource.opcua.MessageSecurityPolicy;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.PasswordPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class DataSourceEditPart {

  public static final String ID = "de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.datasource";

  @Inject
  private DataSource dataSource;

  @Inject
  private MPart part;

  @Inject
  private Scene scene;

  @Inject
  private EPartService partService;

  private final PropertySheet dataServerPropertySheet = new PropertySheet();
  private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
  /**
   * Both flags are bound in postConstruct; until then hasErrors reads true.
   */
  private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(true);

  @PostConstruct
  public void postConstruct(BorderPane parent,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {

    List<ToolboxDescriptor> descriptors = new ArrayList<>();
    SimpleObjectProperty<ToolboxDescriptor> descriptor = new SimpleObjectProperty<>();

    Transaction trx = Transactions.begin();
    try {
      descriptors.addAll(Arrays.asList(ToolboxDAO.getAll()));

      // A null id means the data source has not been stored yet. The part is then marked dirty at
      // once.
      if (dataSource.getId() != null) {

        // an existing datasource is opened
        int id = dataSource.getId();
        // Replaces the injected instance with the stored copy, so every property binding below
        // attaches to the loaded object.
        dataSource = DataSourceDAO.get(trx, id);
        // The descriptor is set before the listener at 100 is added, so loading does not write the
        // toolbox id back. For a new source the descriptor stays null, and the not-empty validator
        // reports that as an error.
        descriptor.set(ToolboxDAO.get(dataSource.getToolboxId()));
      } else {

        // a new datasource is created
        part.setDirty(true);
      }
    } finally {
      Transactions.close(trx);
    }

    IntegerPropertyItem idItem = new IntegerPropertyItem("Id", dataSource.idProperty());
    idItem.setReadOnly(true);

    ChoicePropertyItem<ToolboxDescriptor> dataSourceTypeItem =
        new ChoicePropertyItem<>("Provider", descriptor, descriptors);
    dataSourceTypeItem.setNullable(false);
    dataSourceTypeItem.setValidator(Validators.createNotEmptyValidator("Provider must be set"));
    // descriptor.getValue() is dereferenced directly, so this listener relies on the value not
    // becoming null; the item is marked non-nullable.
    descriptor.addListener(il -> dataSource.setToolboxId(descriptor.getValue().getId()));

    StringPropertyItem opcNameItem =
        new StringPropertyItem("Servername", dataSource.nameProperty());
    opcNameItem.setValidator(Validators.createNotEmptyValidator("Servername must be not empty"));
    StringPropertyItem hostNameItem =
        new StringPropertyItem("Hostname", dataSource.hostNameProperty());
    StringPropertyItem ipAddressItem =
        new StringPropertyItem("IP-Address", dataSource.hostIpAddrProperty());
    ipAddressItem.setValidator(Validators.createIPv4Validator("IP-Address is not valid"));
    StringPropertyItem instanceItem =
        new StringPropertyItem("Instance", dataSource.instanceProperty());
    EnumPropertyItem<MessageSecurityPolicy> securityPolicyItem = new EnumPropertyItem<>(
        "MessageSecurityPolicy", MessageSecurityPolicy.class, dataSource.securityPolicyProperty());
    securityPolicyItem.setNullable(false);

    EnumPropertyItem<MessageSecurityMode> messageSecurityModeItem = new EnumPropertyItem<>(
        "MessageSecurityMode", MessageSecurityMode.class, dataSource.messageSecurityModeProperty());
    messageSecurityModeItem.setNullable(false);

    IntegerPropertyItem hostPortItem = new IntegerPropertyItem("Port", dataSource.hostPortNrProperty());
    StringPropertyItem userNameItem =
        new StringPropertyItem("Username", dataSource.userProperty());
    PasswordPropertyItem passwordItem =
        new PasswordPropertyItem("Password", dataSource.passwordProperty());
    StringPropertyItem plcAliasMap =
        new StringPropertyItem("Plc Alias Map", dataSource.plcAliasMapTextProperty());
    plcAliasMap.setPromptText("Ex.: key_1=value1;key_2=value_2;key_3=value_3;");

    BooleanPropertyItem autoconnect =
        new BooleanPropertyItem("Auto-Connect", dataSource.autoconnectProperty());

    dataServerPropertySheet.getItems().addAll(idItem, dataSourceTypeItem, opcNameItem, hostNameItem,
        ipAddressItem, hostPortItem, instanceItem, securityPolicyItem, messageSecurityModeItem,
        userNameItem, passwordItem,plcAliasMap, autoconnect);

    // Each helper property combines the state of all sheet items. hasChanges gates save and,
    // through the listener at 141, the dirty flag.
    hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(dataServerPropertySheet.getItems()));
    hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(dataServerPropertySheet.getItems()));

    parent.setCenter(dataServerPropertySheet);

    // The listener is added after binding, so it does not fire for the initial value. For a new
    // source the earlier dirty flag stays set until hasChanges changes. If edits are reverted and
    // hasChanges goes from true back to false, the part becomes clean.
    hasChanges.addListener((observable, oldValue, newValue) -> part.setDirty(newValue));
  }

  @Persist
  public void save() {
    // Without changes nothing is written. A new source that was never edited is not saved, even
    // though it is marked dirty.
    if (!hasChanges.get()) {
      return;
    }
    if (hasErrors.get()) {
      Alert alert = new Alert(Alert.AlertType.WARNING);
      alert.initOwner(scene.getWindow());
      alert.setContentText(String.format("Cannot save %s. Fix errors first.", dataSource.toString()));
      alert.showAndWait();
      return;
    }
    Transaction trx = Transactions.begin();
    try {
      // The returned id is written back onto the data source, so after the first save of a new
      // source the read-only Id item shows it.
      dataSource.setId(DataSourceDAO.saveOrUpdate(trx, dataSource));
      Transactions.commitSync(trx);
      // Change tracking is reset only after the commit. If the commit throws, the flags stay set
      // and the part remains dirty.
      PropertyItemsHelper.resetHasChangesProperties(dataServerPropertySheet.getItems());
      part.setDirty(false);
      part.setLabel(dataSource.getName());
      EnginPartUtils.refreshItems(dataSource, part);
    } catch (Exception exc) {
      // The early return means refreshParts at 175 runs only after a successful commit.
      Transactions.rollback(trx);
      ExceptionDialog dlg = new ExceptionDialog(exc);
      dlg.initOwner(scene.getWindow());
      dlg.setContentText("Error saving OPC-Server");
      dlg.show();
      return;
    } finally {
      Transactions.close(trx);
    }

    PartUtils.refreshParts(partService, DataSource.class);
  }

  @PreDestroy
  protected void close() {
    // Clears the dirty flag when the part is disposed.
    part.setDirty(false);
  }

}
