/*
 * An Eclipse e4 editor part that shows one StructureObject in a ControlsFX PropertySheet and
 * writes it back to the database. On post-construct it reloads the object and its parents in a
 * short transaction. It then builds fixed items for the core fields and appends one dynamic editor
 * for each typed property of the object's structure class. The hasChanges and hasErrors flags are
 * derived from the current items and drive the part's dirty state; changing the structure class
 * rebuilds the dynamic items and rebinds both flags. save, run by @Persist, writes the object and
 * only the changed property values in one transaction, then resets change tracking and refreshes
 * labels and other parts.
 */
package de.selnenia.ewms.engin.gui.navi.server.objects.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.PropertyDAO;
import de.selnenia.ewms.core.client.structure.PropertyGroupDAO;
import de.selnenia.ewms.core.client.structure.PropertyValueDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.IPropertyType;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.PropertyTypes;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ewms.engin.gui.tools.validators.ValidatorUtils;
import de.selnenia.ewms.gui.dialogs.DialogFactory;
import de.selnenia.ui.fx.binding.Bindings;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.DynamicEditorPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocalDateTimePropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.MultChoicesPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PaintPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.TextUtils;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import jidefx.scene.control.validation.ValidationEvent;
import jidefx.scene.control.validation.Validator;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.PropertySheet.Item;
import org.controlsfx.control.PropertySheet.Mode;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class StructureObjectEditPart {
    
    public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.objecteditpart";


    /**
     * Injected by the context and replaced in postConstruct by a freshly loaded instance when it
     * already has an id, so every later method works on the reloaded object, not the injected one.
     */
    @Inject
    private StructureObject structureObject;
    
    @Inject
    private MPart part;
    
    @Inject
    private EPartService partService;

    /**
     * Holds the core items followed by the dynamic items; its item list is what the hasChanges and
     * hasErrors bindings are computed over.
     */
    private final PropertySheet sheet = new PropertySheet();
    
    /**
     * Aggregate of all items' change flags; mirrored into the part's dirty flag and checked first
     * by save.
     */
    private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
    
    private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
    
    /**
     * Stays null until the object has a structure class; a LinkedHashMap keeps the items in the
     * order the groups and properties were loaded.
     */
    private Map<Property, DynamicEditorPropertyItem<String>> dynamicProperties = null;
    
    /**
     * Kept as a field so save can push the id returned by the DAO back into the object's id
     * property.
     */
    private NumberPropertyItem<Integer> idItem;

    @PostConstruct
    public void postConstruct(BorderPane parent) {
        
        // All initial reads share one transaction, closed in finally even if a lookup throws. The
        // lists start empty so the sheet can still be built for a new object without class or id.
        Transaction trx = Transactions.begin();
        List<StructureObject> parentObjects = new LinkedList<>();
        List<StructureClass> allClasses = new LinkedList<>();
        List<StructureObject> allowedParents = new LinkedList<>();
        try {
            
            // Parent choices depend on the class, so an object without a class starts with no
            // selectable parents.
            if (structureObject.getStructureClass() != null) {
                allowedParents = getAllowedParents(trx, structureObject.getStructureClass());
            }
            
            // Only persisted objects are reloaded. Each parent is fetched again by id, and the
            // fetched list replaces the old entries through clear and addAll, so the same list
            // instance is kept and later handed to the parent objects item.
            if (structureObject.getId() != null) {
                structureObject = StructureObjectDAO.get(trx, structureObject.getId());
                for (StructureObject parentObject : structureObject.getParents()) {
                    parentObjects.add(StructureObjectDAO.get(trx, parentObject.getId()));
                }
                structureObject.getParents().clear();
                structureObject.getParents().addAll(parentObjects);
            }
            
            for (StructureClass clazz : StructureClassDAO.getAll(trx)) {
                allClasses.add(clazz);
            }
        } finally {
            Transactions.close(trx);
        }

        // Read-only because the id is only assigned by saveOrUpdate in save.
        idItem = new IntegerPropertyItem("Id", structureObject.idProperty());
        idItem.setReadOnly(true);
        StringPropertyItem keyItem = new StringPropertyItem("Key Identifier", structureObject.keyProperty());
        // The checks run in order: an empty key gives only an info hint because the key is
        // optional, and a leading capital is an error. Any other key is judged by the
        // variable-name token validator, so "Pump1" fails here and "pump1" goes on to that
        // validator.
        keyItem.setValidator(vo -> {
            if (structureObject.getKey() == null || structureObject.getKey().isEmpty()) {
                return new ValidationEvent(ValidationEvent.VALIDATION_INFO, 0, "You can provide unique key to reference this object directly in formulas.");
            } else if (Character.isUpperCase(structureObject.getKey().charAt(0))) {
                return new ValidationEvent(ValidationEvent.VALIDATION_ERROR, 0, "Object key should not start with capital character.");
            }
            return ValidatorUtils.VAR_NAME_TOKEN_VALIDATOR.call(vo);
        });
        LocaleStringPropertyItem displayNameItem = new LocaleStringPropertyItem("Display Name", structureObject.nameProperty());
        displayNameItem.setValidator(Validators.createNotEmptyValidator("Display Name cannot be empty"));
        ChoicePropertyItem<StructureClass> structureClassItem = new ChoicePropertyItem<>("Structure Class", structureObject.structureClassProperty(), allClasses);
        structureClassItem.setValidator(Validators.createNotEmptyValidator("Structure Class must be not empty"));
        structureClassItem.setNullable(false);
        // Edits the object's parents list directly, offering only the allowed parents of the
        // current class.
        MultChoicesPropertyItem<StructureObject> parentObjectsItem = new MultChoicesPropertyItem<>("Parent Objects", structureObject.getParents(), allowedParents);
        // The label is the parent's toString, plus the first line of a non-blank description cut
        // to 60 by TextUtils and shown in brackets, e.g. "P1 [Main pump]".
        parentObjectsItem.setTextCallback(obj-> {
            StructureObject p = (StructureObject)obj;
            if (p.getDescription() == null || p.getDescription().isBlank()) {
                return p.toString();
            } else {
                String descr = TextUtils.getFirstLine(p.getDescription(), 60);
                return String.format("%s [%s]", p.toString(), descr);
            }
        });
        LocalDateTimePropertyItem installedItem = new LocalDateTimePropertyItem(null, "Installed", "Object ist handeld by system beginning with installation timestamp if set.\r\nDo not affect allready available PLC, Supplement and Calculated values.", 
                Bindings.mapBidirectionalToLocalDateTime(structureObject.installedProperty()));
        LocalDateTimePropertyItem removedItem = new LocalDateTimePropertyItem(null, "Removed", "Object ist handeld by system until remove timestamp if set.\r\nAfter removed it will do no comupation and update PLC values for the object.", 
                Bindings.mapBidirectionalToLocalDateTime(structureObject.removedProperty()));
        // Shared by both timestamp items. It passes when either timestamp is unset or removed is
        // strictly after installed, so equal timestamps fail.
        Validator existsRangeValidator = Validators.createValidator((o,ov,nv) -> 
                structureObject.getInstalled() == null || structureObject.getRemoved() == null || structureObject.getRemoved().isAfter(structureObject.getInstalled()), 
                "Exists From must be before Exists Until timestamp");
        installedItem.setValidator(existsRangeValidator);
        removedItem.setValidator(existsRangeValidator);
        // Each timestamp change re-validates the other item as well; without this, an error on one
        // field would stay after the other field was fixed.
        installedItem.valueProperty().addListener((InvalidationListener)il -> removedItem.forceValidate());
        removedItem.valueProperty().addListener((InvalidationListener)il -> installedItem.forceValidate());
        PaintPropertyItem defaultColorItem = new PaintPropertyItem("Default UI Color", structureObject.defaultColorProperty());
        IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position", structureObject.visualOrderPositionProperty());
        StringPropertyItem plcAliasMap = new StringPropertyItem("Plc Alias Map", structureObject.plcAliasMapTextProperty());
        plcAliasMap.setPromptText("Ex.: key_1=value1;key_2=value_2;key_3=value_3;");
        StringPropertyItem descriptionItem = new StringPropertyItem("Description", structureObject.descriptionProperty());
        descriptionItem.useAreaEditor(true);
        descriptionItem.setEditorVgrow(Priority.ALWAYS);
        // The order of this call sets the order of the core items in the sheet.
        sheet.getItems().addAll(idItem, keyItem, displayNameItem, structureClassItem, parentObjectsItem, 
                installedItem, removedItem, defaultColorItem, visualOrderPositionItem, plcAliasMap, descriptionItem);
        // Snapshot of the core items taken before any dynamic items are added; the class-change
        // listener rebuilds the sheet from it.
        Collection<Item> coreItems = new LinkedList<>(sheet.getItems());

        // Dynamic items need a class to find property groups, so a new object without a class
        // shows only the core items.
        if (structureObject.getStructureClass() != null) {
            dynamicProperties = createPropertyItems();
            sheet.getItems().addAll(dynamicProperties.values());
        }
        
        hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
        hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
        
        sheet.setMode(Mode.CATEGORY);
        
        parent.setCenter(sheet);
        
        // The listener below only reacts to later transitions, so a sheet that already reports
        // changes on opening is marked dirty here.
        if (hasChanges.get()) {
            part.setDirty(true);
        }
        
        hasChanges.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            part.setDirty(newValue);
        });
        
        // When the class is cleared, only the parent choices are emptied and the existing dynamic
        // items stay. For a new class, the allowed parents are reloaded in their own transaction,
        // the sheet is rebuilt from the core snapshot plus fresh dynamic items, and both flags are
        // rebound, because the old bindings were built over the replaced items.
        structureClassItem.valueProperty().addListener((ChangeListener<StructureClass>) (observable, oldValue, newValue) -> {
            if (newValue == null) {
                parentObjectsItem.setChoises(new LinkedList<>());
            } else {
                Transaction rtrx = Transactions.begin();
                try {
                    parentObjectsItem.setChoises(getAllowedParents(rtrx, newValue));
                } finally {
                    Transactions.close(rtrx);
                }
                Collection<Item> newItems = new LinkedList<>(coreItems);
                this.dynamicProperties = createPropertyItems();
                newItems.addAll(dynamicProperties.values());
                sheet.getItems().setAll(newItems);
                hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
                hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
            }
        });
        
        part.setLabel(String.format("Object: %s", structureObject.toString()));
    }
    
    /**
     * Walks every property group of the object's class and every property in it, skipping
     * properties whose type id resolves to no known type. Returns the items keyed by their
     * Property, which save uses to build changed values.
     */
    private Map<Property, DynamicEditorPropertyItem<String>> createPropertyItems() {
        Map<Property, DynamicEditorPropertyItem<String>> items = new LinkedHashMap<>();
        Transaction trx = Transactions.begin();
        try {
            for (PropertyGroup pg : PropertyGroupDAO.getAllByStructureClass(trx, structureObject.getStructureClass())) {
                for (Property p : PropertyDAO.get(trx, pg)) {
                    // Links each loaded property to the group it was loaded through.
                    p.setGroup(pg);
                    IPropertyType<?, ?> type = PropertyTypes.getPropertyType(p.getTypeId());
                    if (type != null) { // try to find propertyValue if it was inited before
                        // Reuses a value already attached to the object. Otherwise it creates one
                        // and adds it to the object, so the editor always binds to a value the
                        // object owns.
                        PropertyValue propertyValue = structureObject.getPropertyValue(p);
                        if (propertyValue == null) { // create and register a new propertyValue
                            propertyValue = new PropertyValue(structureObject, p);
                            structureObject.getPropertyValues().add(propertyValue);
                        }
                    // Create binded editor
                        DynamicEditorPropertyItem<String> dynamicEditorItem = new DynamicEditorPropertyItem<>(pg.getLocalName(), p.getLocalName(), propertyValue.valueProperty());
                        // The item and the typed editor share the same string value property, so
                        // an edit in either shows up in the item's change tracking.
                        Node editor = createValueEditor(type, propertyValue.valueProperty(), p.getParameter());
                        dynamicEditorItem.setEditor(editor);
                    
                        items.put(p, dynamicEditorItem);
                    }                    
                }
            }
        } finally {
            Transactions.close(trx);
        }
        return items;
    }
    
    /**
     * The type wraps the stored string property in a typed property for its editor. The parameter
     * string is parsed only when the type provides a converter, otherwise null is passed.
     */
    private <V,P> Node createValueEditor(IPropertyType<V,P> type, javafx.beans.property.Property<String> valuesStrProperty, String paramStr) {
        javafx.beans.property.Property<V> valueProperty = type.createValueProperty(valuesStrProperty);
        P parameter = type.getParameterConverter() != null ? type.getParameterConverter().fromString(paramStr) : null;
        Node editor = type.createValueEditor(valueProperty, parameter, new ReadOnlyBooleanWrapper(true));
        return editor;
    }

    private List<StructureObject> getAllowedParents(Transaction trx, StructureClass structureClass) {
        // Arrays.asList gives a fixed-size list backed by the returned array.
        return Arrays.asList(StructureClassDAO.getAllowedParentObjects(trx, structureClass.getId()));
    }

    @Persist
    public void save() {
        // Nothing is written when no item reports changes.
        if (!hasChanges.get()) {
            return;
        }
        // With validation errors, the user is warned and nothing is written.
        if (hasErrors.get()) {
            Alert alert = new Alert(AlertType.WARNING);
            alert.setContentText(String.format("Cannot save %s. Fix errors first.", structureObject.toString()));
            alert.showAndWait();
            return;
        }
        Transaction trx = Transactions.begin();
        try {
            // saveOrUpdate returns the object's id; writing it through idItem fills in the id for
            // a newly created object.
            idItem.setValue(StructureObjectDAO.saveOrUpdate(trx, structureObject));
            List<PropertyValue> changedValues = new LinkedList<>();
            // Only dynamic items with pending changes become new PropertyValue rows, each carrying
            // the item's current string value.
            for (Entry<Property, DynamicEditorPropertyItem<String>> entry : dynamicProperties.entrySet()) {
                if (entry.getValue().hasChangesProperty().get()) {
                    PropertyValue pv = new PropertyValue(structureObject, entry.getKey(), entry.getValue().valueProperty().getValue());
                    changedValues.add(pv);
                }
            }
            PropertyValueDAO.saveOrUpdate(trx, changedValues);
            // The commit comes before the change flags are reset, so a failed commit skips the
            // reset and the part stays dirty.
            Transactions.commitSync(trx);
            PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
            part.setDirty(false);
            part.setLabel(structureObject.toString());
            EnginPartUtils.refreshItems(structureObject, part);
        } catch (Exception exc) {
            Transactions.rollback(trx);
            DialogFactory.showExceptionDialog("Save structure object", exc, sheet.getScene().getWindow());
            return;
        } finally {
            Transactions.close(trx);
        }
        // Runs after the transaction is closed, so other open parts that show structure objects
        // reload the committed state.
        PartUtils.refreshParts(partService, StructureObject.class);
        part.setLabel(String.format("Object: %s", structureObject.toString()));
    }
    
    @PreDestroy
    protected void close() {
        // Clears the dirty flag when the part is disposed.
        part.setDirty(false);
    }

}
