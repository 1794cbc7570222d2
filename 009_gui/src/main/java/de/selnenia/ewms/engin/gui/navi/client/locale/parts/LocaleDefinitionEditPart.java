/*
 * Edits one locale definition in a property sheet. postConstruct reloads a stored definition,
 * builds validated items bound to its properties, and mirrors the combined change state into the
 * part's dirty flag. save writes the definition only when something changed and nothing is
 * invalid. It then resets change tracking, relabels the part, refreshes tree items and refreshes
 * parts registered for ColumnGroup.
 */
package de.selnenia.ewms.engin.gui.navi.client.locale.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.locale.LocaleDefinitionDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.locale.LocaleDefinition;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.IconPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class LocaleDefinitionEditPart {

	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.locales.localedefinition";

	/**
	 * When its id is null it is edited as injected; otherwise postConstruct replaces it with the
	 * copy loaded from the database, and all edits go to that copy.
	 */
	@Inject
	private LocaleDefinition localeDefinition;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	private final PropertySheet sheet = new PropertySheet();
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty( false );
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty( false );

	/**
	 * Kept as a field so save can put the value returned by saveOrUpdate into the sheet.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct( BorderPane parent ) {

		Transaction trx = Transactions.begin();
		try {
			// The property items below must be created after this reload so they bind to the
			// loaded object's properties rather than the injected one.
			if( localeDefinition.getId() != null )
				localeDefinition = LocaleDefinitionDAO.get( trx, localeDefinition.getId() );
		}
		finally {
			Transactions.close( trx );
		}

		idItem = new IntegerPropertyItem( "Id", localeDefinition.idProperty() );
		idItem.setReadOnly( true );

		StringPropertyItem localeKeyItem = new StringPropertyItem( "Locale Key", localeDefinition.localeKeyProperty() );
		localeKeyItem.setValidator( Validators.createValidator( ( o, ov, nv ) -> LocaleDefinition.tryGetLocale( (String) nv ) != null, "Locale Key is not a Valid" ) );

		IconPropertyItem logoKeyItem = new IconPropertyItem( "Flag", localeDefinition.logoKeyProperty() );
		logoKeyItem.setIconsFolderPrefix( "/icons/16x16/flags/" );
		logoKeyItem.setNullable( false );
		logoKeyItem.setValidator( Validators.createNotEmptyValidator( "Select Flag" ) );

		StringPropertyItem nameItem = new StringPropertyItem( "Name", localeDefinition.nameProperty() );
		nameItem.setValidator( Validators.createNotEmptyValidator( "Name must be not empty" ) );

		BooleanPropertyItem engineeringItem = new BooleanPropertyItem( "Engineering Locale", localeDefinition.engineeringLocaleProperty() );
		BooleanPropertyItem fallbackItem = new BooleanPropertyItem( "Fallback Locale", localeDefinition.fallbackLocaleProperty() );

		// add items
		sheet.getItems().addAll( idItem, localeKeyItem, logoKeyItem, nameItem, engineeringItem, fallbackItem );
		// Both flags are derived from all six sheet items; save reads them to decide whether to
		// write.
		hasChanges.bind( PropertyItemsHelper.createHasChangesProperty( sheet.getItems() ) );
		hasErrors.bind( PropertyItemsHelper.createHasErrorsProperty( sheet.getItems() ) );

		parent.setCenter( sheet );

		// Marks the part dirty while any item has unsaved changes and clears it when change
		// tracking is reset.
		hasChanges.addListener( ( o, ov, nv ) -> part.setDirty( nv ) );

	}

	@Persist
	public void save() {
		// No item changed, so nothing is written and no transaction is opened.
		if( !hasChanges.get() )
			return;

		// Invalid input is never written; the user gets a warning and the part stays dirty.
		if( hasErrors.get() ) {
			Alert alert = new Alert( Alert.AlertType.WARNING );
			alert.setContentText( String.format( "Cannot save %s. Fix errors first.", localeDefinition.toString() ) );
			alert.showAndWait();
			return;
		}

		Transaction trx = Transactions.begin();
		try {
			idItem.setValue( LocaleDefinitionDAO.saveOrUpdate( trx, localeDefinition ) );
			Transactions.commitSync( trx );
			// Change tracking is reset only after the commit succeeds, so a failed save leaves the
			// part dirty and the edits in place.
			PropertyItemsHelper.resetHasChangesProperties( sheet.getItems() );
			part.setDirty( false );
			part.setLabel( localeDefinition.toString() );
			EnginPartUtils.refreshItems( localeDefinition, part );
		}
		catch( DAOOperationException exc ) {
			// On a DAO failure the transaction is rolled back, the error is shown, and the method
			// returns before other parts are refreshed.
			Transactions.rollback( trx );
			ExceptionDialog dlg = new ExceptionDialog( exc );
			dlg.setContentText( "Error saving locale definition" );
			dlg.show();
			return;
		}
		finally {
			Transactions.close( trx );
		}

		PartUtils.refreshParts( partService, ColumnGroup.class );
	}

	@PreDestroy
	protected void close() {
		// Clears the dirty flag when the part is disposed, so unsaved edits are dropped along with
		// it.
		part.setDirty( false );
	}

}
