/*
 * Edits a single report template in a property sheet inside an e4 part: a localized name, the
 * template file read as bytes through a file chooser filtered to .jasper, and a description.
 * postConstruct reloads a stored template by id in a short read-only transaction before binding
 * the items; a template without an id is edited as injected. Change and error flags derived from
 * the items drive the part's dirty state and decide whether save writes, warns or does nothing.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.report.ReportTemplateDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.report.ReportTemplate;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ByteArrayFromFilePropertyItem;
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
import javafx.stage.FileChooser;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ReportTemplateEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.report.reporttemplate";
	
	@Inject
	private ReportTemplate template;
	@Inject 
	private MPart part;
	@Inject
	private EPartService partService;
	
	
	private final PropertySheet sheet = new PropertySheet();
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	
	private NumberPropertyItem<Integer> idItem;
	
	@PostConstruct
	public void postConstruct(BorderPane parent) {		
		Transaction trx = Transactions.begin();
		try {
			if (template.getId() != null) {
				// The injected instance is replaced by the stored one, so the sheet edits the
				// saved state rather than the navigator's copy.
				template = ReportTemplateDAO.get(trx, template.getId());
			} 
		} finally {
			Transactions.close(trx);
		}
		
		idItem = new IntegerPropertyItem("Id", template.idProperty());
		idItem.setReadOnly(true);
		
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", template.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Name cannot be empty"));
		
		// The chosen file's bytes go into the template's data property; the not-empty validator
		// stops a template without file content from being saved.
		ByteArrayFromFilePropertyItem dataItem = new ByteArrayFromFilePropertyItem("Template", template.dataProperty());
		dataItem.setExtensionFilters(new FileChooser.ExtensionFilter("Jasper Report Template", "*.jasper"));
		dataItem.setValidator(Validators.createNotEmptyValidator("Template must be selected"));
		
		StringPropertyItem descriptionItem = new StringPropertyItem("Desciption", template.descriptionProperty());
		descriptionItem.useAreaEditor(true);
		
		sheet.getItems().addAll(idItem, nameItem, dataItem, descriptionItem);
		
		// Both flags update as the user edits; the listener below copies hasChanges into the
		// part's dirty flag.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		
		sheet.setMode(PropertySheet.Mode.CATEGORY);
		parent.setCenter(sheet);
		
		hasChanges.addListener((o, ov, nv) -> part.setDirty(nv));
	}
	
	@Persist
	public void save() {
		// Saving goes on only with changes and no errors; with errors a modal warning is shown and
		// the part stays dirty.
		if (hasChanges.get() == false)
			return;
		
		if (hasErrors.get() == true) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", template.toString()));
			alert.showAndWait();
			return;
		}
		
		Transaction trx = Transactions.begin();
		try {
			// The id returned by saveOrUpdate is written to the id item, so a new template shows
			// its assigned id after the first save.
			idItem.setValue(ReportTemplateDAO.saveOrUpdate(trx, template));
			Transactions.commitSync(trx);
						
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(template.toString());
			EnginPartUtils.refreshItems(template, part);
		} catch (DAOOperationException exc) {
			// A failed save rolls back and returns before other ReportTemplate parts are
			// refreshed; the edits and dirty state remain.
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving report template");
			dlg.show();
			return;
		} finally {		
			Transactions.close(trx);
		}
		
		PartUtils.refreshParts(partService, ReportTemplate.class);
	}
	
	@PreDestroy
	protected void close() {
		part.setDirty(false);
	}
}
