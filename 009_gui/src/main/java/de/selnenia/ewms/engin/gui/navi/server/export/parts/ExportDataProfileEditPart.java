/*
 * Eclipse e4 part that edits one export data profile in a ControlsFX property sheet. On
 * construction it reloads the profile from the database when it has an id and matches its stored
 * writer id to one of the available writer descriptors. It then builds property items over the
 * profile's properties and wires cross-field validators, so changing the data source type, data
 * raster or slice size revalidates the fields that depend on it. Change and error flags aggregated
 * over all items drive the part's dirty state. Saving persists the profile in a transaction,
 * resets change tracking and refreshes other parts showing export data profiles.
 */
package de.selnenia.ewms.engin.gui.navi.server.export.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.export.ExportDataProfileDAO;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.export.ExportDataPolicy;
import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.core.export.ExportDataWriterDescriptor;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.DynamicEditorPropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import jidefx.scene.control.validation.Validator;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ExportDataProfileEditPart {

	public final static String ID = "de.selnenia.ewms.engin.gui.partdescriptor.export.exportdataprofile.editpart";

	/**
	 * Category name for the instance selection item; the export policy item passes the same
	 * literal, so both appear together in CATEGORY mode.
	 */
	private static final String EXPORT_INSTANCES_SECTION_GROUP = "Variable Instances";

	/**
	 * The data this part edits.
	 */
	@Inject
	private ExportDataProfile exportDataProfile;

	/**
	 * Used to set the dirty flag and the tab label.
	 */
	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	/** The property sheet piece of the GUI */
	private final PropertySheet sheet = new PropertySheet();

	/**
	 * Both flags are bound in postConstruct to aggregates over every sheet item and read by save.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	/**
	 * Kept as a field because save writes the persisted id into it, and a null value marks a
	 * profile that has never been saved.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(BorderPane parent) {
		ExportDataWriterDescriptor[] dataWriters = ExportDataProfileDAO.getAvailableExportDataWriters();
		ObjectProperty<ExportDataWriterDescriptor> dataWriterProperty = new SimpleObjectProperty<>();
		Transaction trx = Transactions.begin();
		try {
			// Replaces the injected instance with the database copy, so all items below bind to
			// the reloaded object.
			if (exportDataProfile.getId() != null) {
				exportDataProfile = ExportDataProfileDAO.get(trx, exportDataProfile.getId());
			}
			if (exportDataProfile.getDataWriterId() != null) {
				// Linear search; if no descriptor matches, the property stays null and the writer
				// item's not-empty validator reports it; with duplicate ids the last match wins.
				for (ExportDataWriterDescriptor writer : dataWriters) {
					if (exportDataProfile.getDataWriterId().equals(writer.getId())) {
						dataWriterProperty.set(writer);
					}
				}
			}
		} finally {
			// The transaction serves only this read and is closed even if loading throws.
			Transactions.close(trx);
		}
		idItem = new IntegerPropertyItem("Id", exportDataProfile.idProperty());
		idItem.setReadOnly(true);
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", exportDataProfile.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Name should not be empty"));
		ChoicePropertyItem<RawValuesViewType> dsvtItem = new ChoicePropertyItem<>("Data Source Type", exportDataProfile.dataSourceValuesViewTypeProperty(),
				RawValuesViewType.GlobalView, RawValuesViewType.RealtimeView);
		dsvtItem.setNullable(false);
		dsvtItem.setValidator(Validators.createNotEmptyValidator("Data Source Type should not be empty"));
		ChoicePropertyItem<ComplexRaster> dataRasterItem = new ChoicePropertyItem<>("Data Raster", exportDataProfile.dataRasterProperty(), ComplexRaster.values());
		dataRasterItem.setNullable(false);
		ChoicePropertyItem<ComplexRaster> dataSliceSizeItem = new ChoicePropertyItem<>("Data Slice Size", exportDataProfile.dataSliceSizeProperty(), ComplexRaster.values());
		dataSliceSizeItem.setNullable(false);
		ChoicePropertyItem<ExportDataWriterDescriptor> dataWriterItem = new ChoicePropertyItem<>("Data Writer", dataWriterProperty, dataWriters);
		dataWriterItem.setNullable(false);
		dataWriterItem.setValidator(Validators.createNotEmptyValidator("Data Writer should not be empty"));
		StringPropertyItem dataWriterOptionsItem = new StringPropertyItem("Writer Options", exportDataProfile.dataWriterOptionsProperty());
		dataWriterOptionsItem.useAreaEditor(true);
		// Computed once from the writer matched at load; there is no prompt when no writer
		// matched.
		dataWriterOptionsItem.setPromptText(dataWriterProperty.get() != null ? dataWriterProperty.get().getDefaultOptions() : null);
		EnumPropertyItem<Raster> executionIntervalItem = new EnumPropertyItem<>("Execution Interval", Raster.class, exportDataProfile.executionIntervalProperty());
		executionIntervalItem.setNullable(false);
		executionIntervalItem.setValidator(Validators.createNotEmptyValidator("Execution Interval should not be empty"));
		StringPropertyItem descriptionItem = new StringPropertyItem("Description", exportDataProfile.descriptionProperty());
		descriptionItem.useAreaEditor(true);
		EnumPropertyItem<ExportDataPolicy> exportPolicyItem = new EnumPropertyItem<>("Variable Instances", "ExportPolicy", ExportDataPolicy.class, exportDataProfile.exportPolicyProperty());
		exportPolicyItem.setNullable(false);
		exportPolicyItem.setValidator(Validators.createNotEmptyValidator("Execution Interval should not be empty"));

		// The editor works on a separate HashSet copy; the listener rewrites the profile's list
		// only when a set unequal to the previous one is put into the property, not when the held
		// set is mutated in place.
		ObjectProperty<Set<VariableInstance>> selectedVariableInstances = new SimpleObjectProperty<>(new HashSet<>(exportDataProfile.getVariableInstances()));
		selectedVariableInstances.addListener((ChangeListener<Set<VariableInstance>>) (o, ov, nv) -> {
			// Clearing and refilling keeps the profile's own collection object instead of
			// replacing it.
			exportDataProfile.getVariableInstances().clear();
			exportDataProfile.getVariableInstances().addAll(nv);
		});

		DynamicEditorPropertyItem<Set<VariableInstance>> variableInstancesSelectionItem = new DynamicEditorPropertyItem<>(EXPORT_INSTANCES_SECTION_GROUP, "Selected Instances",
				selectedVariableInstances);
		variableInstancesSelectionItem.setEditor(new ExportDataProfileInstanceSelectionEditor(selectedVariableInstances));
		BooleanPropertyItem activeItem = new BooleanPropertyItem("Active", exportDataProfile.activeProperty());
		// Validators ignore their arguments and read the profile directly, so they rely on the
		// items having written their values through. Slice size must not precede raster in
		// ComplexRaster order: equal ordinals pass, a null in either fails.
		Validator drsValidator = Validators.createValidator((o, ov, nv) -> {
			if (exportDataProfile.getDataRaster() == null || exportDataProfile.getDataSliceSize() == null || exportDataProfile.getDataSliceSize().ordinal() < exportDataProfile.getDataRaster().ordinal()) {
				return false;
			}
			return true;
		}, "Data Slice Size should be greater or equal to Data Raster");
		Validator drValidator = Validators.createValidator((o, ov, nv) -> {
			// The raster must not be finer than the source view's raster from ServerDAO; if that
			// raster has ordinal 2, a data raster with ordinal 1 fails, and a missing type or
			// raster fails too.
			if (exportDataProfile.getDataSourceValuesViewType() != null && exportDataProfile.getDataRaster() != null && exportDataProfile.getDataRaster().ordinal() >= ServerDAO
					.getRawValuesViewRaster(exportDataProfile.getDataSourceValuesViewType(), exportDataProfile.getDataSourceValuesViewIndex()).ordinal()) {
				return true;
			}
			return false;
		}, "Data Raster should be greater or equal underlying Data Source Raster");
		dsvtItem.setValidator(drValidator);
		// The raster is constrained from both sides, by the source raster below and the slice size
		// above, so both checks apply.
		dataRasterItem.setValidator(Validators.combine(drValidator, drsValidator));
		dataSliceSizeItem.setValidator(drsValidator);
		// The writer choice is bound to a local property, not the profile, so the id is copied
		// over here; default options are filled in only when the current options are blank,
		// keeping user-entered text.
		dataWriterItem.valueProperty().addListener((ChangeListener<ExportDataWriterDescriptor>) (o, ov, nv) -> {
			exportDataProfile.setDataWriterId(nv.getId());
			if (exportDataProfile.getDataWriterOptions() == null || exportDataProfile.getDataWriterOptions().isBlank()) {
				exportDataProfile.setDataWriterOptions(nv.getDefaultOptions());
			}
		});
		// Each validator reads other fields, so a change forces the dependent items to re-run:
		// changing the type rechecks the raster, and changing the raster rechecks both type and
		// slice size.
		dsvtItem.valueProperty().addListener((InvalidationListener) il -> dataRasterItem.forceValidate());
		dataRasterItem.valueProperty().addListener((InvalidationListener) il -> {
			dsvtItem.forceValidate();
			dataSliceSizeItem.forceValidate();
		});
		dataSliceSizeItem.valueProperty().addListener((InvalidationListener) il -> dataRasterItem.forceValidate());
		sheet.getItems().addAll(idItem, nameItem, dsvtItem, dataRasterItem, dataSliceSizeItem, dataWriterItem, dataWriterOptionsItem, executionIntervalItem, descriptionItem, activeItem,
				exportPolicyItem, variableInstancesSelectionItem);
		sheet.setMode(PropertySheet.Mode.CATEGORY);
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		// A profile with no id stays dirty even without edits, so the workbench still offers to
		// save it.
		hasChanges.addListener((ChangeListener<Boolean>) (o, ov, nv) -> part.setDirty(nv || idItem.getValue() == null));
		part.setLabel(String.format("Export Data Profile: %s", exportDataProfile.toString()));
		parent.setCenter(sheet);
	}

	@Persist
	public void save() {
		// Nothing to do only when there are no edits and the profile already exists; a new profile
		// proceeds to be saved.
		if (!hasChanges.get() && idItem.getValue() != null) {
			return;
		}
		// Errors block saving and the dirty state is left unchanged.
		if (hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", exportDataProfile.toString()));
			alert.showAndWait();
			return;
		}
		Transaction trx = Transactions.begin();
		try {
			// The returned id is stored in the id item, so the null-id checks stop treating the
			// profile as new.
			idItem.setValue(ExportDataProfileDAO.saveOrUpdate(trx, exportDataProfile));
			Transactions.commitSync(trx);
			// Change baselines are reset only after the commit, so a failed save keeps the edits
			// marked as pending.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(String.format("Export Data Profile: %s", exportDataProfile.toString()));
			EnginPartUtils.refreshItems(exportDataProfile, part);
		} catch (DAOOperationException exc) {
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving Export Data Profile");
			dlg.show();
			return;
		} finally {
			Transactions.close(trx);
		}
		// Refreshes other parts showing export data profiles, reached only after a successful
		// save.
		PartUtils.refreshParts(partService, ExportDataProfile.class);
	}

	@PreDestroy
	protected void close() {
		// Clears the dirty flag when the part is disposed.
		part.setDirty(false);
	}

}
