/*
 * Edits one injected ViewPerspective in an e4 part through a property sheet whose items are bound
 * directly to the perspective's properties. postConstruct reloads an already stored perspective
 * from the database. It then builds the items and binds two aggregate flags, and the change flag
 * drives the part's dirty marker. save is the persist hook: it returns without work when nothing
 * changed and stops with a warning on validation errors. Otherwise it writes the perspective in a
 * transaction, resets change tracking, updates the label and refreshes the ChartGroup parts.
 */
package de.selnenia.ewms.engin.gui.navi.client.dataview.parts;

import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.dataview.ViewPerspectiveDAO;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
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

public class PerspectiveEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.dataview.perspective";
	
	@Inject
	private ViewPerspective perspective;
	@Inject
	private MPart part;
	@Inject
	private EPartService partService;
	
	private final PropertySheet sheet = new PropertySheet();
	/**
	 * Both flags are bound in postConstruct, so setting them directly afterwards would throw; they
	 * change only through the sheet items.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	
	/**
	 * Kept as a field so save can write the id returned by the DAO back into the sheet.
	 */
	private NumberPropertyItem<Integer> idItem;
	
	@PostConstruct
    public void postConstruct(BorderPane parent) {
		
		// A perspective without an id is new and is edited as injected. One with an id is replaced
		// by the stored copy, so every item below binds to the loaded instance. The transaction is
		// closed even if the load throws.
		Transaction trx = Transactions.begin();
		try {
			if (perspective.getId() != null) {
				perspective = ViewPerspectiveDAO.get(trx, perspective.getId());
			}
		} finally {
			Transactions.close(trx);
		}
		
		
		// Property Items
		idItem = new IntegerPropertyItem("Id", perspective.idProperty());
		// The id comes from saveOrUpdate, never from the user.
		idItem.setReadOnly(true);
		
		StringPropertyItem targetPartStackItem = new StringPropertyItem("Target Part Stack ID", perspective.targetPartStackIdProperty());
		targetPartStackItem.setPromptText("Monitoring Target Stack: de.selnenia.ewms.monitoring.gui.partstack.left");
		targetPartStackItem.setValidator(Validators.createNotEmptyValidator("Target Part Stack ID must be specified."));
		
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", perspective.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Name cannot be empty"));
		
		StringPropertyItem iconUriItem = new StringPropertyItem("Icon URI", perspective.iconProperty());

		IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position", perspective.visualOrderPositionProperty());
		
		
		sheet.getItems().addAll(idItem, targetPartStackItem, nameItem, iconUriItem, visualOrderPositionItem);
		
		// Bound only after all items are in the sheet, so the aggregates are built over the full
		// item list.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		
		sheet.setMode(PropertySheet.Mode.CATEGORY);
		parent.setCenter(sheet);
		
		// The listener fires only on changes, so a freshly opened editor starts clean because
		// hasChanges starts false.
		hasChanges.addListener((o,ov,nv) -> part.setDirty(nv));
		
	}
	
	
	@Persist
	public void save() {
			
		// An unchanged editor saves nothing and opens no transaction.
		if (!hasChanges.get()) return;
		
		// The warning blocks until dismissed, and the part stays dirty because nothing was
		// written.
		if (hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", perspective.toString()));	
			alert.showAndWait();
			return;
		}
		
		Transaction trx = Transactions.begin();
		try {
			// The value saveOrUpdate returns goes into the read-only id item. A newly created
			// perspective thus shows its id, and later saves pass it to saveOrUpdate again.
			idItem.setValue(ViewPerspectiveDAO.saveOrUpdate(trx, perspective));
			
			Transactions.commitSync(trx);
			
			// Resetting the item baselines makes hasChanges false; the explicit setDirty call also
			// clears the marker directly.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(perspective.toString());
			
			EnginPartUtils.refreshItems(perspective, part);
		} catch (DAOOperationException exc) {
			// On a DAO failure the write is rolled back and a non-blocking error dialog is shown.
			// The early return skips the ChartGroup refresh, and finally still closes the
			// transaction.
			Transactions.rollback(trx);
			
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving view perspective");
			dlg.show();
			
			return;
			
		} finally {
			Transactions.close(trx);
		}
		
		// Reached only after a successful commit, so chart group parts never reload uncommitted
		// data.
		PartUtils.refreshParts(partService, ChartGroup.class);
	}
	
	@PreDestroy
	protected void close() {
		// Clears the dirty marker as the editor is disposed, so the part is not left flagged with
		// unsaved changes.
		part.setDirty(false);
	}
	
}
