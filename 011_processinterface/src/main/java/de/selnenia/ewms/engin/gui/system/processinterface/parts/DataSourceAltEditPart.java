/*
 * Edits one DataSourceAlt record in a property sheet and writes it through DataSourceAltDAO when
 * the workbench persists the part. postConstruct reloads the record and its master in one shared
 * transaction, binds one property item to each field, and binds hasChanges and hasErrors to those
 * items. save uses the two flags to skip, warn or write. A listener copies hasChanges into the
 * part's dirty flag.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.datasource.DataSourceAltDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.DataSourceAlt;
import de.selnenia.ewms.core.datasource.opcua.MessageSecurityMode;
import de.selnenia.ewms.core.datasource.opcua.MessageSecurityPolicy;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PasswordPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.beans.property.SimpleBooleanProperty;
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

public class DataSourceAltEditPart {
   public static final String ID = "de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.datasourcealt";

   @Inject
   private DataSourceAlt dataSourceAlt;
   @Inject
   private MPart part;
   @Inject
   private Scene scene;
   @Inject
   private EPartService partService;

   /**
    * Filled in postConstruct. save resets the change markers of these items after a commit.
    */
   private final PropertySheet dataServerPropertySheet = new PropertySheet();

   private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
   /**
    * Reads true only until postConstruct binds it to the items.
    */
   private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(true);

   @PostConstruct
   public void postConstruct(final BorderPane parent,
         @Optional @Named(IServiceConstants.ACTIVE_SELECTION) final TreeItem<?> item) {

      // One transaction serves both loads and is closed in finally. There is no catch, so a load
      // failure propagates out of postConstruct.
      Transaction trx = Transactions.begin();
      try {
         if (dataSourceAlt.getId() != null) {
            int id = dataSourceAlt.getId();
            dataSourceAlt = DataSourceAltDAO.get(trx, id);
         }
         else {
            // A record without an id is not stored yet, so the part starts dirty.
            part.setDirty(true);
         }

         // The master reference is replaced by a freshly loaded DataSource with the same id, so
         // the read-only Master row shows the stored data source. A record without a master skips
         // this step.
         if (dataSourceAlt.getMaster() != null) {
            dataSourceAlt.setMaster(DataSourceDAO.get(trx, dataSourceAlt.getMaster().getId()));
         }
      }
      finally {
         Transactions.close(trx);
      }

      NumberPropertyItem<Integer> idItem = new IntegerPropertyItem("Id", dataSourceAlt.idProperty());
      idItem.setReadOnly(true);

      // The master is shown but cannot be changed in this part.
      ChoicePropertyItem<DataSource> master = new ChoicePropertyItem<DataSource>("Master", dataSourceAlt
            .masterProperty());
      master.setReadOnly(true);

      StringPropertyItem opcNameItem = new StringPropertyItem("Servername", dataSourceAlt.nameProperty());
      opcNameItem.setValidator(Validators.createNotEmptyValidator("Servername must be not empty"));

      StringPropertyItem hostNameItem = new StringPropertyItem("Hostname", dataSourceAlt.hostNameProperty());

      IntegerPropertyItem<Number> priorityItem = new IntegerPropertyItem("Priority", dataSourceAlt
            .priorityProperty());
      // Priority may not be left empty.
      priorityItem.setValidator(Validators.createNotEmptyValidator("Priority must be set"));

      StringPropertyItem ipAddressItem = new StringPropertyItem("IP-Address", dataSourceAlt.hostIpAddrProperty());
      // The address is checked by an IPv4 validator, and a failing value counts toward hasErrors.
      ipAddressItem.setValidator(Validators.createIPv4Validator("IP-Address is not valid"));

      StringPropertyItem instanceItem = new StringPropertyItem("Instance", dataSourceAlt.instanceProperty());

      // Both security settings are not nullable, so the user cannot clear them to empty.
      EnumPropertyItem<MessageSecurityPolicy> securityPolicyItem = new EnumPropertyItem<>("MessageSecurityPolicy", MessageSecurityPolicy.class,
            dataSourceAlt.securityPolicyProperty());
      securityPolicyItem.setNullable(false);

      EnumPropertyItem<MessageSecurityMode> messageSecurityModeItem = new EnumPropertyItem<>("MessageSecurityMode", MessageSecurityMode.class,
            dataSourceAlt.messageSecurityModeProperty());
      messageSecurityModeItem.setNullable(false);

      NumberPropertyItem<Integer> hostPortItem = new IntegerPropertyItem("Port", dataSourceAlt.hostPortNrProperty());
      
      StringPropertyItem userNameItem = new StringPropertyItem("Username", dataSourceAlt.userProperty());
      PasswordPropertyItem passwordItem = new PasswordPropertyItem("Password", dataSourceAlt.passwordProperty());
      
      StringPropertyItem plcAliasMap = new StringPropertyItem("Plc Alias Map", dataSourceAlt.plcAliasMapTextProperty());
      // The prompt shows the expected text format: key=value pairs, each ending with a semicolon.
      plcAliasMap.setPromptText("Ex.: key_1=value1;key_2=value_2;key_3=value_3;");
      
      // The row order comes from this list, not from the order of declaration. For example,
      // Priority appears right after Servername and before Hostname.
      dataServerPropertySheet.getItems().addAll(idItem, master, opcNameItem, priorityItem, hostNameItem,
            ipAddressItem, hostPortItem, instanceItem, securityPolicyItem, messageSecurityModeItem, userNameItem, passwordItem, plcAliasMap);

      // hasChanges and hasErrors follow the combined state of all items. Being bound, they cannot
      // be set directly.
      hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(dataServerPropertySheet.getItems()));
      hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(dataServerPropertySheet.getItems()));

      parent.setCenter(dataServerPropertySheet);

      // keep the part's dirty flag in sync with pending edits
      hasChanges.addListener((o, ov, nv) -> part.setDirty(nv));
   }

   /**
    * Called when the workbench persists the part. Without changes nothing happens. With validation
    * errors a warning is shown and nothing is written. Otherwise the record is saved and
    * committed. Here the dirty flag is cleared only through the reset of the change markers and
    * the hasChanges listener.
    */
   @Persist
   public void save() {
      if (!hasChanges.get()) {
         return;
      }

      if (hasErrors.get()) {
         final Alert alert = new Alert(Alert.AlertType.WARNING);
         alert.initOwner(scene.getWindow());
         alert.setContentText(String.format("Cannot save %s. Fix errors first.", dataSourceAlt.toString()));
         alert.showAndWait();
         return;
      }

      final Transaction trx = Transactions.begin();
      try {
         // The id returned by saveOrUpdate is written back before the commit, so a new record
         // shows its id afterwards.
         dataSourceAlt.setId(DataSourceAltDAO.saveOrUpdate(trx, dataSourceAlt));
         Transactions.commitSync(trx);

         PropertyItemsHelper.resetHasChangesProperties(dataServerPropertySheet.getItems());

         // The label uses the record's toString, not only its name.
         part.setLabel(dataSourceAlt.toString());
         EnginPartUtils.refreshItems(dataSourceAlt, part);
      }
      catch (Exception exc) {
         // On any failure the transaction is rolled back and the exception is shown in a dialog.
         // The change markers stay set, so the part stays dirty.
         Transactions.rollback(trx);

         final ExceptionDialog dlg = new ExceptionDialog(exc);
         dlg.initOwner(scene.getWindow());
         dlg.setContentText("Error saving alternative DataServer");
         dlg.show();
         return;
      }
      finally {
         Transactions.close(trx);
      }
      // Runs only after a successful save, because the catch block returns early.
      PartUtils.refreshParts(partService, DataSourceAlt.class);
   }

   /**
    * Clears the dirty flag when the part is disposed.
    */
   @PreDestroy
   protected void close() {
      part.setDirty(false);
   }
}
