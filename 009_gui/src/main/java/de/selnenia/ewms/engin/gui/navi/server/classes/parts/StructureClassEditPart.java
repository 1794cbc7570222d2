/*
 * Edits one StructureClass in an e4 part through a ControlsFX property sheet whose items are bound
 * straight to the class's own properties and lists. postConstruct loads everything it needs in a
 * single transaction: the class with its parent and connected classes, all classes, the classes
 * allowed as parents, and all roles. It then builds the items and derives two flags from them.
 * hasChanges drives the part's dirty state, and both flags gate save. save writes the class in a
 * new transaction, writes the returned id back into the sheet, clears change tracking and
 * refreshes other parts that show structure classes.
 */
package de.selnenia.ewms.engin.gui.navi.server.classes.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureClassRoleDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.propertysheet.IconKeyPropertyItem;
import de.selnenia.ewms.core.structure.IStructureClassRole;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ewms.engin.gui.tools.validators.ValidatorUtils;
import de.selnenia.ewms.gui.dialogs.DialogFactory;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.MultChoicesPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import jidefx.scene.control.validation.ValidationEvent;
import jidefx.scene.control.validation.ValidationObject;

import org.controlsfx.control.PropertySheet;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Controller that is responsible for {@link StructureClass} data.
 * 
 * @see StructureClass
 **/
public class StructureClassEditPart {

    public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.classeditpart";

    /**
     * Every item goes into this one category, and the sheet runs in CATEGORY mode, so all of them
     * appear under a single heading.
     */
    private static final String MAIN_CATEGORY = "Main";

    /**
     * Injected class to edit; postConstruct replaces it with a freshly loaded instance when it has
     * an id, so every later read must go through this field.
     */
    @Inject
    private StructureClass structureClass;
    @Inject
    private MPart part;
    @Inject
    private EPartService partService;

    /**
     * Built once and filled in postConstruct; save and the error dialog also reach it for its
     * items and its window.
     */
    private final PropertySheet sheet = new PropertySheet();
    /**
     * Both flags are bound in postConstruct to helpers over the sheet items, and save only reads
     * them.
     */
    private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

    /**
     * Kept as a field so save can write the id returned by saveOrUpdate into the sheet.
     */
    private NumberPropertyItem<Integer> idItem;

    /**
     * Creates the layout of and the {@link PropertySheet} based on the {@link #structureClass}. The changes will be observed and the sheet will be dirty (if something was
     * changed).
     * 
     * @param parent
     *            The parent component which is a border pane at this point of time
     */
    @PostConstruct
    public void postConstruct(BorderPane parent) {
        StructureClass clazz;
        StructureClass superClazz;
        // retrieve all classes inclusive all necessary classes, and the IStructureClassRoles
        Transaction trx = Transactions.begin();
        // All lists are filled inside the transaction and used after it is closed to build the
        // choices of the property items.
        List<StructureClass> allClasses = new LinkedList<StructureClass>();
        List<StructureClass> allSuperClasses = new LinkedList<StructureClass>();
        List<StructureClass> parentClasses = new LinkedList<StructureClass>();
        List<StructureClass> connectedClasses = new LinkedList<StructureClass>();
        List<IStructureClassRole> roles = new ArrayList<IStructureClassRole>();
        // Every DAO read below shares trx, which the finally block closes even if a read throws.
        try {
            // reload the class with its parent and connected classes
            if ( structureClass.getId() != null ) {
                // A class with a null id is new and keeps its injected state; only stored classes
                // are reloaded.
                structureClass = StructureClassDAO.get( trx, structureClass.getId() );

                // reset the list to resolve lazy loading
                for ( StructureClass pc : structureClass.getParentClasses() ) {
                    // Parents and connected classes are first collected into separate lists
                    // because the class's own lists are being iterated here and cannot be cleared
                    // during the loop.
                    parentClasses.add( StructureClassDAO.get( trx, pc.getId().intValue() ) );
                }
                for ( StructureClass pc : structureClass.getConnectedClasses() ) {
                    connectedClasses.add( StructureClassDAO.get( trx, pc.getId().intValue() ) );
                }

                // The lists are refilled in place rather than replaced, because the property items
                // below are handed these same list objects and edit them directly.
                structureClass.getParentClasses().clear();
                structureClass.getParentClasses().addAll( parentClasses );

                structureClass.getConnectedClasses().clear();
                structureClass.getConnectedClasses().addAll( connectedClasses );
            }

            // Every class goes into allClasses; it also becomes a parent candidate unless
            // isSubclass reports it for the edited class. For a new class (null id) no check is
            // made, so every class is offered.
            for ( StructureClass sc : StructureClassDAO.getAll( trx ) ) {
                clazz = sc;
                superClazz = sc;
                allClasses.add( clazz );
                // regard, only classes, there are not subclasses of this class
                if ( (structureClass.getId() == null) || !StructureClassDAO.isSubclass( trx, structureClass, superClazz ) ) {
                    allSuperClasses.add( superClazz );
                }
            }

            // Roles come from getAll() without the transaction; the returned array is copied into
            // a list so it can be shared as the choice list.
            roles.addAll( Arrays.asList( StructureClassRoleDAO.getAll() ) );
        } finally {
            // Closed before any UI is built; nothing below touches the DAOs until save.
            Transactions.close( trx );
        }

        // Read-only, so the shown id changes only through setValue in save.
        idItem = new IntegerPropertyItem( MAIN_CATEGORY, "Id", structureClass.idProperty() );
        idItem.setReadOnly( true );

        LocaleStringPropertyItem displayNameItem = new LocaleStringPropertyItem( MAIN_CATEGORY, "Display Name", structureClass.nameProperty() );
        // A failing validator counts toward hasErrors, which makes save refuse to write.
        displayNameItem.setValidator( Validators.createNotEmptyValidator( "Display Name cannot be empty" ) );

        // Edits the class's own parent list directly; choices are limited to allSuperClasses.
        MultChoicesPropertyItem<StructureClass> parentClassesItem = new MultChoicesPropertyItem<StructureClass>( MAIN_CATEGORY, "Extend Classes",
                structureClass.getParentClasses(), allSuperClasses );

        // connected classes, chosen from all classes
        MultChoicesPropertyItem<StructureClass> connectedClassesItem = new MultChoicesPropertyItem<StructureClass>( MAIN_CATEGORY, "Connected Classes",
                structureClass.getConnectedClasses(), allClasses );
        // define the roles of this class
        ObservableList<IStructureClassRole> selectedRoles = FXCollections.observableArrayList();
        // Preselects the roles whose id appears in roleIds. Ids with no matching role are not
        // shown, and they are dropped on the first selection change because the listener below
        // rebuilds roleIds.
        for ( IStructureClassRole r : roles ) {
            if ( structureClass.getRoleIds().contains( r.getId() ) ) {
                selectedRoles.add( r );
            }
        }

        // create possible list of roles for bindig
        MultChoicesPropertyItem<IStructureClassRole> rolesItem = new MultChoicesPropertyItem<IStructureClassRole>( MAIN_CATEGORY, "Roles", null, selectedRoles,
                roles );

        // Any change to the selection rewrites roleIds completely from the current selection, in
        // selection order. The listener is attached after preselection, so the initial fill does
        // not trigger it.
        selectedRoles.addListener( (InvalidationListener) il -> {
            structureClass.getRoleIds().clear();
            selectedRoles.forEach( r -> structureClass.getRoleIds().add( r.getId() ) );
        } );

        StringPropertyItem tokenItem = new StringPropertyItem( MAIN_CATEGORY, "Token", structureClass.tokenProperty() );

        IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem<Integer>( MAIN_CATEGORY, "Visual Order Position",
                structureClass.visualOrderPositionProperty() );

        // The check reads the token from structureClass rather than from the editor value, and vo
        // is only passed on. A root class (no parents) with an empty or null token gets an error.
        // A subclass with an empty token passes. Any non-empty token, for example "abc", goes to
        // VAR_NAME_TOKEN_VALIDATOR whether or not the class has parents.
        tokenItem.setValidator( value -> {
            ValidationObject vo = (ValidationObject) value;
            if ( structureClass.getParentClasses().isEmpty() ) {
                String c = structureClass.getToken();
                if ( c == null || c.isEmpty() ) {
                    return new ValidationEvent( ValidationEvent.VALIDATION_ERROR, 0,
                            "Token of root classes should not be empty!\r\n" + "Provide not empty text that will be used as abbreviation to this class (in formulas)." );
                }
            } else {
                if ( structureClass.getToken() == null || structureClass.getToken().isEmpty() ) {
                    // an empty token is allowed for subclasses
                    return ValidationEvent.OK;
                }
            }
            // Reached only for a non-empty token.
            return ValidatorUtils.VAR_NAME_TOKEN_VALIDATOR.call( vo );
        } );

        IconKeyPropertyItem iconKeyItem = new IconKeyPropertyItem( MAIN_CATEGORY, "Icon", null, structureClass.iconKeyProperty(), "ewms/icons/structure/class" );

        StringPropertyItem descriptionItem = new StringPropertyItem( MAIN_CATEGORY, "Description", structureClass.descriptionProperty() );
        // A multi-line editor that takes up any spare vertical space.
        descriptionItem.useAreaEditor( true );
        descriptionItem.setEditorVgrow( Priority.ALWAYS );

        // The change and error helpers below only see these nine items, so a new item must be
        // added here to count toward dirty state and save blocking.
        sheet.getItems().addAll( idItem, displayNameItem, parentClassesItem, connectedClassesItem, rolesItem, tokenItem, visualOrderPositionItem, iconKeyItem,
                descriptionItem );

        // revalidate token, if parent classes change
        parentClassesItem.valueProperty().addListener( (InvalidationListener) il -> tokenItem.forceValidate() );

        // Both helpers are built over the full item list, so a change or error in any single item
        // sets the flag.
        hasChanges.bind( PropertyItemsHelper.createHasChangesProperty( sheet.getItems() ) );
        hasErrors.bind( PropertyItemsHelper.createHasErrorsProperty( sheet.getItems() ) );

        sheet.setMode( PropertySheet.Mode.CATEGORY );
        parent.setCenter( sheet );

        // Fires only on transitions; the part starts clean because hasChanges starts false.
        hasChanges.addListener( (o, ov, nv) -> part.setDirty( nv ) );
        // The label uses the class's toString, so a new class shows whatever that returns before
        // its first save.
        part.setLabel( String.format( "Class: %s", structureClass.toString() ) );
    }

    /**
     * Stores the data that was edited at {@link #structureClass}. Uses the {@link StructureClassDAO} to store.
     */
    @Persist
    public void save() {
        // Returns silently when nothing changed, so a save request on a clean part writes nothing.
        if ( !hasChanges.get() ) {
            return;
        }

        // With validation errors a warning is shown and nothing is written; the part stays dirty.
        if ( hasErrors.get() ) {
            Alert alert = new Alert( Alert.AlertType.WARNING );
            alert.setContentText( String.format( "Cannot save %s. Fix errors first.", structureClass.toString() ) );
            alert.showAndWait();
            return;
        }

        Transaction trx = Transactions.begin();
        try {
            // For a new class the returned id fills the read-only id field; for an existing one it
            // sets the same id again.
            idItem.setValue( StructureClassDAO.saveOrUpdate( trx, structureClass ) );
            // Committed before the change tracking is reset, so the flags only clear once the
            // write has succeeded.
            Transactions.commitSync( trx );
            // Resetting the items makes hasChanges false, which also clears the dirty flag through
            // the listener; the explicit setDirty below does the same directly.
            PropertyItemsHelper.resetHasChangesProperties( sheet.getItems() );
            part.setDirty( false );
            // This label lacks the "Class:" prefix; on success it is replaced again after the
            // finally block.
            part.setLabel( structureClass.toString() );

            // now update other parts, hat can use this class
            EnginPartUtils.refreshItems( structureClass, part );
        } catch ( Exception exc ) {
            // On any failure the write is rolled back and an error dialog is shown. The return
            // skips the refresh and relabel, and change tracking stays set, so the part remains
            // dirty.
            Transactions.rollback( trx );
            // show error
            DialogFactory.showExceptionDialog( "Save structure class", exc, sheet.getScene().getWindow() );
            return;
        } finally {
            Transactions.close( trx );
        }

        // Refreshes all parts that show structure classes.
        PartUtils.refreshParts( partService, StructureClass.class );
        // Restores the prefixed label format used in postConstruct.
        part.setLabel( String.format( "Class: %s", structureClass.toString() ) );
    }

    /**
     * Sets the part as not dirty.
     */
    @PreDestroy
    protected void close() {
        // Clears the dirty flag when the part is disposed, whether or not unsaved changes remain.
        part.setDirty( false );
    }
}
