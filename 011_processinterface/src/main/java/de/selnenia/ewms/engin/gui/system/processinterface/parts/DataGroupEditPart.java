/*
 * Edits one DataGroup in a property sheet and writes it through DataGroupDAO when the workbench
 * persists the part. postConstruct reloads a stored group by id and creates one property item for
 * each group property, bound directly to the group's JavaFX properties. It then binds hasChanges
 * and hasErrors to the combined state of those items. save reads the two flags to decide whether
 * to skip, warn or write, and a listener copies hasChanges into the part's dirty flag.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.datasource.DataGroupDAO;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataGroupType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;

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
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class DataGroupEditPart {
   public static final String ID = "de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.datagroupedit";

   @Log
   @Inject
   private Logger logger;

   @Inject
   private DataGroup dataGroup;
   @Inject
   private Scene scene;
   @Inject
   private MPart part;
   @Inject
   private EPartService partService;

   /**
    * Filled once in postConstruct. The flag bindings and the reset after a save both read this
    * same item list.
    */
   private final PropertySheet dataGroupPropertySheet = new PropertySheet();

   /**
    * The start values hold only until postConstruct binds both flags to the items. Until then the
    * part reports no changes and reports errors.
    */
   private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
   private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(true);

   @PostConstruct
   public void postConstruct(final BorderPane parent,
                             @Optional @Named(IServiceConstants.ACTIVE_SELECTION) final TreeItem<?> item) {

      // Only the plain list of rows is shown, because the mode switcher and the search box are
      // hidden.
      dataGroupPropertySheet.setModeSwitcherVisible(false);
      dataGroupPropertySheet.setSearchBoxVisible(false);

      // A group that has an id is reloaded in its own transaction, so the sheet edits the stored
      // state. If the load throws, the error is logged and the injected instance stays in use.
      if (dataGroup.getId() != null) {
         final Transaction trx = Transactions.begin();
         int id = dataGroup.getId();
         try {
            dataGroup = DataGroupDAO.get(trx, id);
         }
         catch (Exception e) {
            logger.errorf("DataGroupDAO.getAllVarInstances(trx, %s)", e, id);
         }
         finally {
            // Closed in finally, so the transaction ends whether or not the load succeeded.
            Transactions.close(trx);
         }
      }
      else {
         // A group without an id is not stored yet, so the part starts dirty even before any edit.
         part.setDirty(true);
      }

      // Every item is bound to the group's own property, so edits write straight into dataGroup.
      // The id is read-only because only save assigns it.
      NumberPropertyItem<Integer> idItem = new IntegerPropertyItem("Id", dataGroup.idProperty());
      idItem.setReadOnly(true);

      StringPropertyItem nameItem = new StringPropertyItem("Groupname", dataGroup.nameProperty());
      nameItem.setValidator(Validators.createNotEmptyValidator("Groupname must be not empty"));

      StringPropertyItem namespaceItem = new StringPropertyItem("Namespace", dataGroup.namespaceProperty());

      EnumPropertyItem<DataGroupType> typeItem = new EnumPropertyItem<>("Type", DataGroupType.class,
            dataGroup.typeProperty());
      typeItem.setValidator(Validators.createNotEmptyValidator("Type must be specifeid"));
      typeItem.setNullable(false);

      // Only the realtime and global views are offered as write value source, and the choice may
      // not be null.
      ChoicePropertyItem<RawValuesViewType> writeValuesSourceItem = new ChoicePropertyItem<RawValuesViewType>(
            "Write Values Source", dataGroup.writeValueSourceProperty(),
            Arrays.asList(RawValuesViewType.RealtimeView, RawValuesViewType.GlobalView));
      writeValuesSourceItem
            .setValidator(Validators.createNotEmptyValidator("Write Values Source must be specifeid"));
      writeValuesSourceItem.setNullable(false);

      IntegerPropertyItem<Integer> wwmaItem = new IntegerPropertyItem("Write Value Max Age Timespan", dataGroup
            .writeValueLastValidValueSearchTimespanProperty());
      // The max-age timespan must be positive and may not be empty.
      wwmaItem.setPositiveOnly(true);
      wwmaItem.setValidator(Validators.createNotEmptyValidator());

      NumberPropertyItem<Integer> updateRateItem = new IntegerPropertyItem("Update Rate", dataGroup
            .updateRateProperty());

      NumberPropertyItem<Integer> keepAliveRateItem = new IntegerPropertyItem("Keep Alive Rate", dataGroup
            .keepAliveProperty());

      EnumPropertyItem<Raster> sampleRasterItem = new EnumPropertyItem<>("Sample Raster", Raster.class,
            dataGroup.sampleRasterProperty());
      sampleRasterItem.setNullable(false);
      sampleRasterItem.setValidator(Validators.createNotEmptyValidator("Sampe Raster must be specified"));

      StringPropertyItem properitesItem = new StringPropertyItem("Properties", dataGroup
            .propertiesDefinitionProperty());
      // The properties definition is edited in a multi-line area editor, not in a single-line
      // field.
      properitesItem.useAreaEditor(true);

      BooleanPropertyItem disableHistoricalImportItem = new BooleanPropertyItem("Disable Historical Import",
            dataGroup.disableHistoricalImportProperty());



      // The order of this list is the order of the rows in the sheet.
      dataGroupPropertySheet.getItems().addAll(idItem, nameItem, namespaceItem, typeItem,
            writeValuesSourceItem, wwmaItem, updateRateItem, keepAliveRateItem, sampleRasterItem,
            properitesItem, disableHistoricalImportItem);

      // Both flags follow the combined state that PropertyItemsHelper computes from all items.
      // Once bound, they can no longer be set directly.
      hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(dataGroupPropertySheet.getItems()));
      hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(dataGroupPropertySheet.getItems()));

      // keep the part's dirty flag in sync with pending edits
      hasChanges.addListener((o, ov, nv) -> part.setDirty(nv));

      parent.setCenter(dataGroupPropertySheet);
   }

   /**
    * Called when the workbench persists the part. Without changes nothing happens. With validation
    * errors a modal warning is shown and the part stays dirty. Otherwise the group is written and
    * committed in one transaction. The id returned by saveOrUpdate is stored back, so a new group
    * (id null) now shows its id in the read-only row.
    */
   @Persist
   public void save() {
      if (!hasChanges.get()) {
         return;
      }

      if (hasErrors.get()) {
         final Alert alert = new Alert(Alert.AlertType.WARNING);
         alert.initOwner(scene.getWindow());
         alert.setContentText(String.format("Cannot save %s. Fix errors first.", dataGroup.toString()));
         alert.showAndWait();
         return;
      }

      final Transaction trx = Transactions.begin();
      try {
         dataGroup.setId(DataGroupDAO.saveOrUpdate(trx, dataGroup));
         Transactions.commitSync(trx);

         // Resetting the items turns hasChanges false, and through the listener that also clears
         // the dirty flag. The setDirty(false) call below does the same directly.
         PropertyItemsHelper.resetHasChangesProperties(dataGroupPropertySheet.getItems());

         part.setDirty(false);
         // The tab label follows the saved group name.
         part.setLabel(dataGroup.getName());
         PartUtils.refreshParts(partService, DataGroup.class);
         EnginPartUtils.refreshItems(dataGroup, part);
      }
      catch (Exception exc) {
         // On any failure the transaction is rolled back and a dialog shows the exception. The
         // change markers stay set, so the part remains dirty and the save can be tried again.
         Transactions.rollback(trx);

         final ExceptionDialog dlg = new ExceptionDialog(exc);
         dlg.initOwner(scene.getWindow());
         dlg.setContentText("Error saving OPC-Group");
         dlg.show();
         return;
      }
      finally {
         Transactions.close(trx);
      }
      // Reached only after a successful save, because the catch block returns.
      PartUtils.refreshParts(partService, DataGroup.class);
   }

   /**
    * Clears the dirty flag when the part is disposed.
    */
   @PreDestroy
   protected void close() {
      part.setDirty(false);
   }

   public final SimpleBooleanProperty hasChangesProperty() {
      return this.hasChanges;
   }

   public final boolean isHasChanges() {
      return this.hasChangesProperty().get();
   }

   /**
    * Throws once postConstruct has bound the property, because JavaFX refuses set on a bound
    * property. The same holds for setHasErrors.
    */
   public final void setHasChanges(final boolean hasChanges) {
      this.hasChangesProperty().set(hasChanges);
   }

   public final SimpleBooleanProperty hasErrorsProperty() {
      return this.hasErrors;
   }

   public final boolean isHasErrors() {
      return this.hasErrorsProperty().get();
   }

   public final void setHasErrors(final boolean hasErrors) {
      this.hasErrorsProperty().set(hasErrors);
   }

}
