/*
 * Editor part for a single Schedule. It shows a property sheet bound to the schedule's properties,
 * tracks change and error state, and persists the schedule on save. postConstruct reloads the
 * schedule when it has an id, collects the job descriptors, and preselects the one matching the
 * schedule's job. It then builds the items and binds hasChanges and hasErrors to aggregates over
 * all of them, and hasChanges drives the part's dirty flag. save writes only when there are
 * changes and no errors. After committing, it resets change tracking, relabels the part, refreshes
 * items and refreshes open Timeline parts.
 */
package de.selnenia.ewms.engin.gui.navi.server.schedules.part;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.schedules.ScheduleDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.schedules.JobDescriptor;
import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.core.time.Timeline;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocalDateTimePropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ScheduleEditPart {

	/**
	 * This is the same part descriptor id that the create and edit handlers pass when opening this
	 * part.
	 */
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.schedules";
	
	@Inject
	private Schedule schedule;
	
	@Inject
	private MPart part;
	
	@Inject
	private EPartService partService;
	
	private final PropertySheet sheet = new PropertySheet();
	/**
	 * Both flags are bound in postConstruct and stay false until then.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	
	/**
	 * Kept as a field so that save can write the stored id back into the sheet.
	 */
	private NumberPropertyItem<Integer> idItem;
	
	@SuppressWarnings("unchecked")
	@PostConstruct
	public void postConstruct(BorderPane parent) {
		SimpleObjectProperty<JobDescriptor> descriptorProperty = new SimpleObjectProperty<>();
		List<JobDescriptor> descriptors = new LinkedList<>(); 
		Transaction trx = Transactions.begin();
		try {
			if (schedule.getId() != null)
				schedule = ScheduleDAO.get(trx, schedule.getId());
			
			// Every descriptor becomes a choice, and the one whose job id equals the schedule's is
			// preselected. If none matches, for example when the schedule has no job id yet, the
			// property stays null and the Job validator reports an error.
			for (JobDescriptor descriptor : ScheduleDAO.getJobDescriptors()) {
				if (descriptor.getJobId().equals(schedule.getJobId()))
					descriptorProperty.set(descriptor);
				descriptors.add(descriptor);
			}
		} finally {
			Transactions.close(trx);
		}
		
		
		idItem = new IntegerPropertyItem("Id", schedule.idProperty());
		idItem.setReadOnly(true);
        BooleanPropertyItem activeItem = new BooleanPropertyItem("Active", schedule.activeProperty());
		StringPropertyItem nameItem = new StringPropertyItem("Name", schedule.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Name must be not empty"));
		ChoicePropertyItem<JobDescriptor> descriptorItem = new ChoicePropertyItem<JobDescriptor>("Job", descriptorProperty, descriptors);
		descriptorItem.setNullable(false);
		descriptorItem.setValidator(Validators.createNotEmptyValidator("Job must be selected"));
		// The Job chooser edits a separate property, so this listener copies the chosen
		// descriptor's job id into the schedule; clearing the choice stores null.
		descriptorProperty.addListener((ChangeListener<JobDescriptor>) (o, ov, nv) -> {
			schedule.setJobId(nv != null ? nv.getJobId() : null);
		});
        LocalDateTimePropertyItem jobBeginItem = new LocalDateTimePropertyItem("Begin", schedule.jobBeginProperty());
		jobBeginItem.setValidator(Validators.createNotEmptyValidator("Begin Time for Job execution must be selected"));
        LocalDateTimePropertyItem jobEndItem = new LocalDateTimePropertyItem("End", schedule.jobEndProperty());  
        ChoicePropertyItem<ComplexRaster> intervalItem = new ChoicePropertyItem<ComplexRaster>("Execution Interval", schedule.executionIntervalProperty(), Arrays.asList(ComplexRaster.values()));
        intervalItem.setValidator(Validators.createNotEmptyValidator("Select execution interval"));
        StringPropertyItem optionsItem = new StringPropertyItem("Options", schedule.optionsProperty());
		optionsItem.useAreaEditor(true);
        IntegerPropertyItem<Integer> visualOrderPosition = new IntegerPropertyItem("Visual Order Position", schedule.visualOrderPositionProperty());
        StringPropertyItem descriptionItem = new StringPropertyItem("Description", schedule.descriptionProperty());
        descriptionItem.useAreaEditor(true);
        
        // Shows the preselected job's default options as a hint without changing the stored
        // options.
        if (descriptorProperty.get() != null)
        	optionsItem.setPromptText(descriptorProperty.get().getDefaultOptions());
        
        // When the job changes, the hint switches to the new job's defaults, and blank options are
        // filled with them. For example, options "" become the defaults, while options "x" are
        // kept.
        descriptorItem.valueProperty().addListener((ChangeListener<JobDescriptor>) (o, ov, nv) -> {
			if (nv != null) {
				optionsItem.setPromptText(nv.getDefaultOptions());
				if (optionsItem.getValue() == null || optionsItem.getValue().isBlank())
					optionsItem.setValue(nv.getDefaultOptions());
			}
		});
        
        sheet.getItems().addAll(idItem, activeItem, nameItem, descriptorItem, jobBeginItem, jobEndItem, intervalItem, optionsItem, visualOrderPosition, descriptionItem);
		// The bindings are made after all items are added, so the aggregates cover every item in
		// the sheet.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

		parent.setCenter(sheet);

		// Forwards every change of the aggregate to the part, which marks it dirty or clean in the
		// workbench.
		hasChanges.addListener((ChangeListener<Boolean>)(o, ov, nv) -> {
			part.setDirty(nv);
		});
		
		parent.setCenter(sheet);
	}
	
	@Persist
	public void save() {
		// Nothing is saved and nothing is refreshed when no item has changed.
		if (!hasChanges.get())
			return;
		// Saving is refused while any item fails validation, for example an empty name.
		if (hasErrors.get()) {
			Alert alert = new Alert(AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", schedule.toString()));
			alert.showAndWait();
			return;
		}
		
		Transaction trx = Transactions.begin();
		
		try {
			// saveOrUpdate returns the stored id, which is written into the read-only Id item so
			// that a new schedule shows its id after saving.
			idItem.setValue(ScheduleDAO.saveOrUpdate(trx, schedule));
			Transactions.commitSync(trx);
			
			// Change tracking is reset only after a successful commit, so a failed save keeps the
			// part dirty.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(schedule.toString());
			EnginPartUtils.refreshItems(schedule, part);
		} catch (DAOOperationException exc) {
			Transactions.rollback(trx);
			
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving Schedule");
			dlg.show();
			// Returning here skips the Timeline refresh when saving fails.
			return;
		} finally {
			Transactions.close(trx);
		}
		
		// Timeline parts are refreshed only after a successful save.
		PartUtils.refreshParts(partService, Timeline.class);
	}
	
	@PreDestroy
	protected void close() {
		// Clears the dirty flag when the part is disposed.
		part.setDirty(false);
	}
	
}
