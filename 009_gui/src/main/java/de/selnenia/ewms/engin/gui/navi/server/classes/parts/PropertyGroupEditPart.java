/*
 * Edit part for a property group, built the same way as the class property editor: sheet items
 * bind to the group's JavaFX properties. postConstruct reloads the group and its structure class
 * in a short transaction, then builds the sheet. save, triggered on persist, validates the items,
 * writes the group through PropertyGroupDAO, and refreshes the tree items and the chart group
 * parts.
 */
package de.selnenia.ewms.engin.gui.navi.server.classes.parts;

import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.PropertyGroupDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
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

public class PropertyGroupEditPart {

	/**
	 * Descriptor id that StructureClassEditHandler uses to open this part.
	 */
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.propertygroup";

	@Inject
	private PropertyGroup propertyGroup;	
	@Inject
	private MPart part;
	@Inject
	private EPartService partService;
	
	private final PropertySheet sheet = new PropertySheet();
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);	
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	
	
	@PostConstruct
	public void	postConstruct(BorderPane parent) {		
		
		Transaction trx = Transactions.begin();
		try {
			// A group without a key is treated as new and edited as injected. Otherwise the stored
			// copy replaces the injected instance.
			if(propertyGroup.getKey() != null) {
				propertyGroup = PropertyGroupDAO.get(trx, propertyGroup.getKey());			
			}
			// The structure class is re-fetched by id, so even a new group must already carry a
			// structure class.
			propertyGroup.setStructureClass(StructureClassDAO.get(trx, propertyGroup.getStructureClass().getId()));
		} finally {
			Transactions.close(trx);
		}
		
		ChoicePropertyItem<StructureClass> structureClassItem = new ChoicePropertyItem<StructureClass>("Structure Class", propertyGroup.structureClassProperty());	
		
		StringPropertyItem keyItem = new StringPropertyItem("Key", propertyGroup.keyProperty());
		// Only emptiness is checked here. The uniqueness named in the message is not enforced by
		// this validator.
		keyItem.setValidator(Validators.createNotEmptyValidator("Property group key must be not empty and unique"));
		
		LocaleStringPropertyItem displayNameItem = new LocaleStringPropertyItem("Display Name", propertyGroup.nameProperty());
		displayNameItem.setValidator(Validators.createNotEmptyValidator("Display Name must be not empty"));
		
		IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position", propertyGroup.visualOrderPositionProperty());
		
		sheet.getItems().addAll(structureClassItem, keyItem, displayNameItem, visualOrderPositionItem);		
		// Both flags aggregate all four items and decide whether save writes, warns or does
		// nothing.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));		
				
		parent.setCenter(sheet);

		// The part is marked dirty only when hasChanges changes. There is no initial setDirty call
		// as in the property editor.
		hasChanges.addListener((o, oldV, newV) -> {
			part.setDirty(newV);
		});
	}
	
	@Persist
	public void save() {
		// Nothing is written without changes. While any item reports an error, a warning is shown
		// instead.
		if(!hasChanges.get()) {
			return;
		}
		if(hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", propertyGroup.toString()));
			alert.showAndWait();
			return;
		}
		Transaction trx = Transactions.begin();
		try {
			// Unlike the property editor, the return value of saveOrUpdate is not used, because no
			// id row is shown.
			PropertyGroupDAO.saveOrUpdate(trx, propertyGroup);
			Transactions.commitSync(trx);
			// The change flags are reset only after a successful commit, so the part stays dirty
			// after a failed save.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(propertyGroup.toString());
			EnginPartUtils.refreshItems(propertyGroup, part);
		} catch(DAOOperationException exc) {
			// Rolls back the transaction and reports the failure. The early return skips the chart
			// refresh.
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving property group");
			dlg.show();
			return;
		} finally {
			Transactions.close(trx);
		}
		// Reached only after a successful save.
		PartUtils.refreshParts(partService, ChartGroup.class);
	}
	
	@PreDestroy
	protected void close() {
		// Clears the dirty flag when the part is disposed.
		part.setDirty(false);
	}
}
