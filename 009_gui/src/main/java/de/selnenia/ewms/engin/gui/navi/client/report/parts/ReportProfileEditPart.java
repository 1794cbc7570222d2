/*
 * Edits a single report profile in a property sheet inside an e4 part and writes it back on save.
 * postConstruct reloads the injected profile and its referenced class, object and template in one
 * short read-only transaction, then builds sheet items bound to the profile's properties. Two
 * flags derived from the items drive the part's dirty state and gate save, which stores the
 * profile, resets the change markers and refreshes navigator items and other ReportProfile parts.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.report.ReportProfileDAO;
import de.selnenia.ewms.core.client.report.ReportTemplateDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.report.ReportItemGroupType;
import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.ReportTemplate;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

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

public class ReportProfileEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.report.reportprofile";
	
	@Inject
	private ReportProfile profile;
	@Inject 
	private MPart part;
	@Inject
	private EPartService partService;
	
	private final PropertySheet sheet = new PropertySheet();
	/**
	 * hasChanges feeds the part's dirty flag and decides whether save writes anything; hasErrors
	 * blocks save while any item fails validation.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	
	private NumberPropertyItem<Integer> idItem;
	
	@PostConstruct
	public void postConstruct(BorderPane parent) {		
		Transaction trx = Transactions.begin();
		List<ReportTemplate> templates = new LinkedList<>();
		List<StructureClass> classes = new LinkedList<>();
		try {
			// A profile without an id is new and is edited as injected; one with an id is replaced
			// by the stored copy.
			if (profile.getId() != null) {
				profile = ReportProfileDAO.get(trx, profile.getId());
			}
			// Each reference that is set is replaced by the entity loaded by its id in this
			// transaction; unset references stay null.
			if (profile.getStructureClass() != null) {
				profile.setStructureClass(StructureClassDAO.get(trx, profile.getStructureClass().getId()));
			}
			if (profile.getStructureObject() != null) {
				profile.setStructureObject(StructureObjectDAO.get(trx, profile.getStructureObject().getId()));
			}
			if (profile.getTemplate() != null) {
				profile.setTemplate(ReportTemplateDAO.get(trx, profile.getTemplate().getId()));
			}
			
			templates.addAll (Arrays.asList(ReportTemplateDAO.getAll(trx)));
			classes.addAll(Arrays.asList(StructureClassDAO.getAll(trx)));
		} finally {
			// Only reads happen here, so the transaction is closed without a commit, also when a
			// load throws.
			Transactions.close(trx);
		}
		
		idItem = new IntegerPropertyItem("Id", profile.idProperty());
		idItem.setReadOnly(true);
		
		StringPropertyItem nameItem = new StringPropertyItem("Name", profile.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Name cannot be empty"));
		
		ChoicePropertyItem<StructureClass> classItem = new ChoicePropertyItem<>("Structure Class", profile.structureClassProperty(), classes);
		classItem.setNullable(false);
		classItem.setValidator(Validators.createNotEmptyValidator("Select Structure Class"));
		
		// The object choices start from the profile's current class and are replaced by the
		// listener below whenever another class is chosen.
		ChoicePropertyItem<StructureObject> objectItem = new ChoicePropertyItem<>("Fixed Object", profile.structureObjectProperty(), StructureClassDAO.getAllObjects(profile.getStructureClass()));
		classItem.valueProperty().addListener((o, ov, nv) -> {
			objectItem.setChoices(StructureClassDAO.getAllObjects(nv));
		});
		
		ChoicePropertyItem<ReportTemplate> templateItem = new ChoicePropertyItem<>("Template", profile.templateProperty(), templates);
		templateItem.setNullable(false);
		templateItem.setValidator(Validators.createNotEmptyValidator("Select Template"));
		
		EnumPropertyItem<ReportItemGroupType> groupTypeItem = new EnumPropertyItem<>("Group By", ReportItemGroupType.class, profile.groupByProperty());
		
		StringPropertyItem descriptionItem = new StringPropertyItem("Desciption", profile.descriptionProperty());
		descriptionItem.useAreaEditor(true);
		
		sheet.getItems().addAll(idItem, nameItem, classItem, objectItem, templateItem, groupTypeItem, descriptionItem);
		
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		
		sheet.setMode(PropertySheet.Mode.CATEGORY);
		parent.setCenter(sheet);
		
		// The dirty flag follows hasChanges in both directions, so the part is dirty exactly while
		// some item reports a change.
		hasChanges.addListener((o, ov, nv) -> part.setDirty(nv));
	}
	
	@Persist
	public void save() {
		// Nothing is written when no item changed; with validation errors the user gets a modal
		// warning, and the profile stays unsaved and the part dirty.
		if (hasChanges.get() == false)
			return;
		
		if (hasErrors.get() == true) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", profile.toString()));
			alert.showAndWait();
			return;
		}
		
		Transaction trx = Transactions.begin();
		try {
			// saveOrUpdate returns the stored id, which goes into the read-only id item, so a
			// newly created profile shows its assigned id.
			idItem.setValue(ReportProfileDAO.saveOrUpdate(trx, profile));
			Transactions.commitSync(trx);
						
			// Change markers are reset only after a successful commit, which clears hasChanges and
			// through it the dirty flag; the label and navigator items then show the saved
			// profile.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(profile.toString());
			EnginPartUtils.refreshItems(profile, part);
		} catch (DAOOperationException exc) {
			// On a DAO failure the transaction is rolled back and the method returns before other
			// parts are refreshed, leaving the edits in the sheet still marked as changed.
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving report profile");
			dlg.show();
			return;
		} finally {		
			Transactions.close(trx);
		}
		
		PartUtils.refreshParts(partService, ReportProfile.class);
	}
	
	@PreDestroy
	protected void close() {
		part.setDirty(false);
	}
	
}
