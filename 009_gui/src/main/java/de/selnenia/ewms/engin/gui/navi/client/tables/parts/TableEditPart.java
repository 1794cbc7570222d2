/*
 * Edits one injected Table in a property sheet inside an e4 part. postConstruct loads the
 * structure classes, reloads the table and its columns in one transaction, and builds property
 * items bound to the table's own properties. The hasChanges and hasErrors flags are aggregated
 * from all items, and hasChanges drives the part's dirty flag. save runs on persist and writes the
 * table only when there are changes and no errors; it then resets change tracking and refreshes
 * other Table parts. focus hands the same table to the preview part.
 */
package de.selnenia.ewms.engin.gui.navi.client.tables.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.tables.ColumnDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ITableRole;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.tables.TableStyle;
import de.selnenia.ewms.core.tables.TableType;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ewms.gui.roles.Roles;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.CustomEditorPropertyItem;
import de.selnenia.ui.fx.propertysheet.DoublePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.PropertySheet.Item;
import org.controlsfx.control.PropertySheet.Mode;
import org.controlsfx.dialog.ExceptionDialog;
import org.controlsfx.property.editor.PropertyEditor;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;

public class TableEditPart {

    public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.tables.table";
    /**
     * Category that groups the style editor and the CSS item once the sheet is switched to
     * category mode.
     */
    private static final String STYLE_CATEGORXY = "Styles";

    @Inject
    private Table table;

    @Inject
    private MPart part;

    @Inject
    private EPartService partService;

    /**
     * hasChanges and hasErrors are bound in postConstruct to the combined state of every sheet
     * item, and save reads both.
     */
    private final PropertySheet sheet = new PropertySheet();
    private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

    /**
     * Kept as a field so save can write the id returned by saveOrUpdate back through the bound id
     * property.
     */
    private NumberPropertyItem<Integer> idItem;

    @PostConstruct
    public void postConstruct(BorderPane parent) {

        // One transaction covers all loading and is closed in finally, even when a DAO call
        // throws.
        Transaction trx = Transactions.begin();

        List<StructureClass> classes = new LinkedList<StructureClass>();
        List<Column> allColumns = new LinkedList<Column>();

        try {
            for (StructureClass structureClass : StructureClassDAO.getAll(trx)) {
                classes.add(structureClass);
            }

            // A new table with a null id keeps the injected instance and gets no columns, so the
            // aggregation label column choice starts empty.
            if (table.getId() != null) {
                // Reassigns the field, so every binding below targets the reloaded instance rather
                // than the injected one.
                table = TableDAO.get(trx, table.getId());
                for (Column column : table.getColumns()) {
                    allColumns.add(ColumnDAO.get(trx, column.getId()));
                }
            }

            if (table.getStructureClass() != null) {
                // Swaps the class reference for an instance loaded in the same transaction as the
                // choice list.
                table.setStructureClass(StructureClassDAO.get(trx, table.getStructureClass().getId()));
            }
        } finally {
            Transactions.close(trx);
        }

        idItem = new IntegerPropertyItem("Id", table.idProperty());
        idItem.setReadOnly(true);

        ChoicePropertyItem<StructureClass> classItem = new ChoicePropertyItem<StructureClass>("At Class", table.structureClassProperty(), classes);
        classItem.setValidator(Validators.createNotEmptyValidator("Class cannot be empty"));

        EnumPropertyItem<TableType> typeItem = new EnumPropertyItem<TableType>("Type", TableType.class, table.typeProperty());
        typeItem.setNullable(false);

        EnumPropertyItem<SearchPolicy> objectSearchPolicyItem = new EnumPropertyItem<SearchPolicy>("Object Search Policy", SearchPolicy.class,
                table.objectSearchPolicyProperty());
        objectSearchPolicyItem.setNullable(false);

        // The table stores only a role key, so a separate property holds the role object and the
        // listener below writes its id back.
        SimpleObjectProperty<ITableRole> tableRole = new SimpleObjectProperty<>(Roles.getTableRole(table.getRoleKey()));
        ChoicePropertyItem<ITableRole> tableRoleItem = new ChoicePropertyItem<>("Role", tableRole, Roles.getTableRoles());
        tableRoleItem.setTextCallback(p -> p.getName());

        // Choices are computed for the type at opening and are refreshed by the type listener.
        ChoicePropertyItem<Variable> phasingVariableItem = new ChoicePropertyItem<Variable>("Phasing Variable", table.phasingVariableProperty(),
                getAvailablePhasingVariables());

        DoublePropertyItem<java.lang.Number> phasingDeltaItem = new DoublePropertyItem<>("Phasing Δ", table.phasingDeltaProperty());

        LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", table.nameProperty());
        nameItem.setValidator(Validators.createNotEmptyValidator("Name cannot be empty"));

        LocaleStringPropertyItem titleItem = new LocaleStringPropertyItem("Title", table.titleProperty());

        EnumPropertyItem<VirtualRaster> defaultRaster = new EnumPropertyItem<>("Default Raster", VirtualRaster.class, table.defaultRasterProperty());

        IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem<>("Visual Order Position",
                table.visualOrderPositionProperty());

        ChoicePropertyItem<Column> aggrLabelColumnItem = new ChoicePropertyItem<>("Aggr. label column", table.aggrLabelColumnProperty(),
                allColumns);

        CustomEditorPropertyItem<TableStyle> styleItem = new CustomEditorPropertyItem<TableStyle>(STYLE_CATEGORXY, "Table Styles",
                TableStylePropertyEditor.class, table.styleProperty());

        StringPropertyItem customFxStylesheetItem = new StringPropertyItem(STYLE_CATEGORXY, "CSS Style ext.", table.fxStylesheetProperty());
        customFxStylesheetItem.useAreaEditor(true);

        // Wraps the default factory so the style item gets a TableStylePropertyEditor that also
        // receives the table, letting its extract action append CSS to the table's stylesheet;
        // every other item keeps the default editor.
        Callback<Item, PropertyEditor<?>> defaultFactory = sheet.getPropertyEditorFactory();
        sheet.setPropertyEditorFactory(item -> {
            if (item == styleItem) {
                return new TableStylePropertyEditor(item, table);
            }

            return defaultFactory.call(item);
        });

        // On a type change, the phasing items are shown only for Time tables and the variable list
        // is reloaded, which comes back empty for other types.
        typeItem.valueProperty().addListener((InvalidationListener) il -> {
            phasingVariableItem.setHidden(table.getType() != TableType.Time);
            phasingDeltaItem.setHidden(table.getType() != TableType.Time);
            phasingVariableItem.setChoices(getAvailablePhasingVariables());
        });

        tableRoleItem.valueProperty().addListener((InvalidationListener) il -> {
            // Clearing the role writes a null key.
            table.setRoleKey(tableRole.get() != null ? tableRole.get().getId() : null);
        });

        sheet.getItems().addAll(idItem, classItem, typeItem, objectSearchPolicyItem, tableRoleItem, phasingVariableItem, phasingDeltaItem, nameItem,
                titleItem, defaultRaster, visualOrderPositionItem, aggrLabelColumnItem, styleItem, customFxStylesheetItem);

        sheet.setMode(Mode.CATEGORY);

        // Built from the full item list added above.
        hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
        hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

        parent.setCenter(sheet);
        // The part's dirty marker follows hasChanges, so it clears when change tracking is reset
        // after a save.
        hasChanges.addListener((o, ov, nv) -> part.setDirty(nv));

        // Called once here so the preview shows this table as soon as the part opens.
        focus();
    }

    /**
     * For any type other than Time this returns an empty list without opening a transaction;
     * otherwise it loads all variables in a transaction of its own.
     */
    public Collection<Variable> getAvailablePhasingVariables() {
        List<Variable> variables = new LinkedList<Variable>();
        if (table.getType() != TableType.Time) {
            return variables;
        }
        Transaction trx = Transactions.begin();
        try {
            for (Variable var : VariableDAO.getAll(trx)) {
                variables.add(var);
            }
            return variables;
        } finally {
            Transactions.close(trx);
        }
    }

    @Persist
    public void save() {

        // Nothing edited, so nothing is written.
        if (!hasChanges.get()) {
            return;
        }

        // Errors block the save and the part stays dirty.
        if (hasErrors.get()) {
            Alert alert = new Alert(AlertType.WARNING);
            alert.setContentText(String.format("Cannot save %s. Fix errors first.", table.toString()));
            alert.showAndWait();
            return;
        }

        Transaction trx = Transactions.begin();
        try {
            // saveOrUpdate's return value is set through idItem, which is bound to the table's id
            // property; for a new table this fills in its id.
            idItem.setValue(TableDAO.saveOrUpdate(trx, table));
            Transactions.commitSync(trx);
            // Resetting the items drops hasChanges to false; the dirty flag and label are also set
            // directly from the saved table.
            PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
            part.setDirty(false);
            part.setLabel(table.toString());
            EnginPartUtils.refreshItems(table, part);
        } catch (DAOOperationException exc) {
            // On failure the transaction is rolled back, the error is shown and the early return
            // skips refreshing other parts, so the part stays dirty.
            Transactions.rollback(trx);
            ExceptionDialog dlg = new ExceptionDialog(exc);
            dlg.setContentText("Error saving table");
            dlg.show();
            return;
        } finally {
            Transactions.close(trx);
        }

        // Reached only after a successful commit.
        PartUtils.refreshParts(partService, Table.class);
    }

    @PreDestroy
    protected void close() {
        // Clears the dirty flag when the part is disposed; unsaved edits are not written.
        part.setDirty(false);
    }

    @Focus
    public void focus() {
        // The preview part is looked up by a fixed id and is expected to exist.
        MPart part = partService.findPart("de.selnenia.ewms.engin.gui.bottom.preview");
        // Only bring the preview forward when it is not in the same container as this part
        if (!part.getParent().equals(this.part.getParent())) {
            partService.showPart(part, PartState.VISIBLE);
        }
        // The preview reads the table from its context under this key.
        part.getContext().set("preview-object", table);
    }
}
