/*
 * Edits one injected Characteristic2D inside an Eclipse e4 part, shown as a ControlsFX
 * PropertySheet. postConstruct reloads the entity and its references in a single transaction,
 * fills the observable choice lists, and builds property items bound to the characteristic's
 * JavaFX properties. Listeners on the input and output physical units cascade into measuring
 * units, values bounds and roles. hasChanges and hasErrors are aggregated from the sheet items:
 * the first drives the part's dirty flag and the second blocks save. The @Refresh methods reload
 * single choice lists, and the @Persist save writes, commits and then refreshes other parts.
 */
package de.selnenia.ewms.engin.gui.navi.server.characteristics.parts;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DRole;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DRoleDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.variable.LocationDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SpecializationDAO;
import de.selnenia.ewms.core.client.variable.ValuesBoundsDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.PhysicalUnitRegistry;
import de.selnenia.ewms.core.variable.Location;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Specialization;
import de.selnenia.ewms.core.variable.ValuesBounds;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.di.Refresh;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.MultChoicesPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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

public class Characteristic2DEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c2deditpart";

	/**
	 * Replaced in postConstruct by a freshly loaded instance when it already has an id, so every
	 * later access must go through this field rather than a reference captured earlier.
	 */
	@Inject
	private Characteristic2D characteristic;

	@Inject
	private MPart part;
	@Inject
	private EPartService partService;

	/**
	 * The same list instances are handed to the choice items. The load and refresh methods only
	 * change their contents with setAll or clear and never reassign the fields.
	 */
	private final ObservableList<Location> locations = FXCollections.observableArrayList();
	private final ObservableList<Medium> mediums = FXCollections.observableArrayList();
	private final ObservableList<Specialization> specializations = FXCollections.observableArrayList();
	private final ObservableList<ValuesBounds> inputValuesBounds = FXCollections.observableArrayList();
	private final ObservableList<ValuesBounds> outputValuesBounds = FXCollections.observableArrayList();
	private final ObservableList<Characteristic2DRole> roles = FXCollections.observableArrayList();

	private final PropertySheet sheet = new PropertySheet();
	/**
	 * Both flags are bound in postConstruct to aggregates over the sheet items, and save reads
	 * both of them.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	/**
	 * Kept as a field because a null value marks a characteristic that has never been saved. That
	 * keeps the part dirty and lets save run even when nothing was edited.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(BorderPane parent) {
		// Ends up holding either only the characteristic's current structure class, which is then
		// read-only, or every structure class for a new one.
		Collection<StructureClass> structureClasses = new LinkedList<>();

		// All reloads share this one transaction, which the finally block closes even if a DAO
		// call throws.
		Transaction trx = Transactions.begin();
		try {
			// reload characteristic
			if (this.characteristic.getId() != null) {
				this.characteristic = Characteristic2DDAO.get(trx, this.characteristic.getId());
			}

			// reload references
			if (this.characteristic.getStructureClass() != null) {
				// allow change of structure class only if it a new char2d
				this.characteristic.setStructureClass(
						StructureClassDAO.get(trx, this.characteristic.getStructureClass().getId()));
				structureClasses.add(this.characteristic.getStructureClass());
			} else {
				Collections.addAll(structureClasses, StructureClassDAO.getAll(trx));
			}

			// Must run after the structure class is reloaded, because loadRoles inside it queries
			// roles by structure class and by both physical units.
			loadChoises(trx);

			// must reload, because it does not contain in locations, etc
			if (this.characteristic.getInputValuesBounds() != null) {
				this.characteristic.setInputValuesBounds(
						ValuesBoundsDAO.get(trx, this.characteristic.getInputValuesBounds().getId()));
			}
			if (this.characteristic.getOutputValuesBounds() != null) {
				this.characteristic.setOutputValuesBounds(
						ValuesBoundsDAO.get(trx, this.characteristic.getOutputValuesBounds().getId()));
			}

		} finally {
			Transactions.close(trx);
		}

		// Read-only because the id is assigned only by save, through
		// Characteristic2DDAO.saveOrUpdate.
		this.idItem = new IntegerPropertyItem("Id", this.characteristic.idProperty());
		idItem.setReadOnly(true);

		StringPropertyItem keyItem = new StringPropertyItem("key", this.characteristic.keyProperty());

		ChoicePropertyItem<StructureClass> structureClassItem = new ChoicePropertyItem<>("Structure Class",
				this.characteristic.structureClassProperty(), structureClasses);
		structureClassItem.setNullable(false);
		// Evaluated once here. A characteristic that arrived without a structure class keeps the
		// item editable for the life of the part.
		structureClassItem.setReadOnly(this.characteristic.getStructureClass() != null);
		structureClassItem.setValidator(Validators.createNotEmptyValidator("Structure Class must be not empty"));

		ChoicePropertyItem<Location> locationItem = new ChoicePropertyItem<>("Location",
				this.characteristic.locationProperty(), locations);
		ChoicePropertyItem<Medium> mediumItem = new ChoicePropertyItem<>("Medium", this.characteristic.mediumProperty(),
				mediums);
		mediumItem.setNullable(false);
		mediumItem.setValidator(Validators.createNotEmptyValidator("Medium must be not empty"));

		ChoicePropertyItem<PhysicalUnit> inputPhysicalUnitItem = new ChoicePropertyItem<>("Input	Physical Unit",
				this.characteristic.inputPhysicalUnitProperty(), PhysicalUnitRegistry.getPhysicalUnits());
		inputPhysicalUnitItem.setNullable(false);
		inputPhysicalUnitItem.setValidator(Validators.createNotEmptyValidator("Physical Unit must be not empty"));
		// Starts empty when no input physical unit is set. The input unit listener below replaces
		// the choices whenever the unit changes.
		Collection<MeasuringUnit> availableInputUnits = new ArrayList<>();
		if (this.characteristic.getInputPhysicalUnit() != null) {
			availableInputUnits = this.characteristic.getInputPhysicalUnit().getMeasuringUnits();
		}
		ChoicePropertyItem<MeasuringUnit> inputMeasuringUnitItem = new ChoicePropertyItem<>("		Measuring Unit",
				this.characteristic.inputMeasuringUnitProperty(), availableInputUnits);
		inputMeasuringUnitItem.setNullable(false);
		inputMeasuringUnitItem.setValidator(Validators.createNotEmptyValidator("Measuring Unit must be not empty"));

		ChoicePropertyItem<ValuesBounds> inputValuesBoundsItem = new ChoicePropertyItem<>("		Values Bounds",
				this.characteristic.inputValuesBoundsProperty(), inputValuesBounds);

		ChoicePropertyItem<PhysicalUnit> outputPhysicalUnitItem = new ChoicePropertyItem<>("Output	Physical Unit",
				this.characteristic.outputPhysicalUnitProperty(), PhysicalUnitRegistry.getPhysicalUnits());
		outputPhysicalUnitItem.setNullable(false);
		outputPhysicalUnitItem.setValidator(Validators.createNotEmptyValidator("Physical Unit must be not empty"));
		// Same rule as the input side: the choices come from the current output physical unit, or
		// stay empty when it is null.
		Collection<MeasuringUnit> availableOutputUnits = new ArrayList<>();
		if (this.characteristic.getOutputPhysicalUnit() != null) {
			availableOutputUnits = this.characteristic.getOutputPhysicalUnit().getMeasuringUnits();
		}
		ChoicePropertyItem<MeasuringUnit> outputMeasuringUnitItem = new ChoicePropertyItem<>("		Measuring Unit",
				this.characteristic.outputMeasuringUnitProperty(), availableOutputUnits);
		outputMeasuringUnitItem.setNullable(false);
		outputMeasuringUnitItem.setValidator(Validators.createNotEmptyValidator("Measuring Unit must be not empty"));

		ChoicePropertyItem<ValuesBounds> outputValuesBoundsItem = new ChoicePropertyItem<>("		Values Bounds",
				this.characteristic.outputValuesBoundsProperty(), outputValuesBounds);

		ChoicePropertyItem<Specialization> specItem = new ChoicePropertyItem<>("Specialization	1.",
				this.characteristic.specializationProperty(), specializations);
		ChoicePropertyItem<Specialization> spec2Item = new ChoicePropertyItem<>("			2.",
				this.characteristic.specialization2Property(), specializations);

		// Roles are stored on the characteristic as ids, so they are resolved to role objects here
		// to feed the multi-choice item.
		ObservableList<Characteristic2DRole> selectedRoles = FXCollections.observableArrayList();
		for (String roleId : this.characteristic.getRoleIds()) {
			selectedRoles.add(Characteristic2DRoleDAO.get(roleId));
		}
		// On any change the whole id list is rebuilt from the selection, so its order follows the
		// selection list. For example, a selection of [A, B] with A removed leaves roleIds as [B].
		selectedRoles.addListener((InvalidationListener) il -> {
			this.characteristic.getRoleIds().clear();
			selectedRoles.forEach(r -> this.characteristic.getRoleIds().add(r.getId()));
		});

		MultChoicesPropertyItem<Characteristic2DRole> rolesItem = new MultChoicesPropertyItem<>("Roles",
				selectedRoles, roles);

		StringPropertyItem descriptionItem = new StringPropertyItem("Description",
				this.characteristic.descriptionProperty());
		descriptionItem.useAreaEditor(true);

		// The steps run in this order. Measuring units and values bounds depend only on the input
		// unit, while roles need both units, and they are cleared when either unit is null.
		this.characteristic.inputPhysicalUnitProperty().addListener((ChangeListener<PhysicalUnit>) (observable,
				oldValue, newValue) -> {
			// first change measuring units
			inputMeasuringUnitItem.setChoices(newValue == null ? new ArrayList<MeasuringUnit>()
					: new ArrayList<MeasuringUnit>(newValue.getMeasuringUnits()));
			// second change value bounds
			updateInputValuesBounds();
			// and finally roles
			Transaction t = Transactions.begin();
			try {
				loadRoles(t);
				// Passes the same roles list instance that loadRoles has just filled.
				rolesItem.setChoises(this.roles);
			} finally {
				Transactions.close(t);
			}
		});

		// Mirror of the input listener for the output side. Roles are reloaded from both sides
		// because their query uses both units.
		this.characteristic.outputPhysicalUnitProperty().addListener((ChangeListener<PhysicalUnit>) (observable,
				oldValue, newValue) -> {
			// first change measuring units
			outputMeasuringUnitItem.setChoices(newValue == null ? new ArrayList<MeasuringUnit>()
					: new ArrayList<MeasuringUnit>(newValue.getMeasuringUnits()));
			// second change value bounds
			updateOutputValuesBounds();
			// and finally roles
			Transaction t = Transactions.begin();
			try {
				loadRoles(t);
				rolesItem.setChoises(this.roles);
			} finally {
				Transactions.close(t);
			}
		});

		// Item order here is the display order, and the SeparatorItems split it into general,
		// input, output, specialization, roles and description groups.
		this.sheet.getItems().addAll(idItem, keyItem, structureClassItem, locationItem, mediumItem, new SeparatorItem(),
				inputPhysicalUnitItem, inputMeasuringUnitItem, inputValuesBoundsItem, new SeparatorItem(),
				outputPhysicalUnitItem, outputMeasuringUnitItem, outputValuesBoundsItem, new SeparatorItem(),
				specItem, spec2Item, new SeparatorItem(), rolesItem, new SeparatorItem(), descriptionItem);

		// Must come after addAll, since the aggregates are created over the items present in the
		// list at this point.
		this.hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(this.sheet.getItems()));
		this.hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(this.sheet.getItems()));

		// Dirty while there are edits or while the characteristic is new. For example, a new
		// characteristic whose edits are reverted has hasChanges false but a null id, so the part
		// stays dirty.
		this.hasChanges.addListener((ChangeListener<Boolean>) (observable, oldValue,
				newValue) -> this.part.setDirty(newValue || this.idItem.getValue() == null));

		this.part.setLabel(String.format("Characteristic2D: %s", this.characteristic.toString()));

		parent.setCenter(this.sheet);
	}

	/**
	 * Roles are filtered by structure class and by both physical units. With either unit missing
	 * the list is emptied and no query runs.
	 */
	private void loadRoles(Transaction trx) {
		if (this.characteristic.getInputPhysicalUnit() == null || this.characteristic.getOutputPhysicalUnit() == null) {
			this.roles.clear();
		} else {
			this.roles.setAll(Characteristic2DRoleDAO.getAll(trx, this.characteristic.getStructureClass(),
					this.characteristic.getInputPhysicalUnit(), this.characteristic.getOutputPhysicalUnit()));
		}
	}

	/**
	 * The values bounds lists are filtered by the matching physical unit and are cleared when that
	 * unit is null, so the choices never hold bounds from a previously selected unit.
	 */
	private void loadChoises(Transaction trx) {
		this.locations.setAll(LocationDAO.getAll(trx));
		this.mediums.setAll(MediumDAO.getAll(trx));
		this.specializations.setAll(SpecializationDAO.getAll(trx));

		if (this.characteristic.getInputPhysicalUnit() != null) {
			this.inputValuesBounds.setAll(ValuesBoundsDAO.getAll(trx, this.characteristic.getInputPhysicalUnit()));
		} else {
			this.inputValuesBounds.clear();
		}

		if (this.characteristic.getOutputPhysicalUnit() != null) {
			this.outputValuesBounds.setAll(ValuesBoundsDAO.getAll(trx, this.characteristic.getOutputPhysicalUnit()));
		} else {
			this.outputValuesBounds.clear();
		}

		loadRoles(trx);
	}

	/**
	 * Each refresh method opens and closes its own short transaction and replaces the list
	 * contents in place.
	 */
	@Refresh(refreshClasses = { Location.class })
	public void updateLocations() {
		Transaction trx = Transactions.begin();
		try {
			this.locations.setAll(LocationDAO.getAll(trx));
		} finally {
			Transactions.close(trx);
		}
	}

	@Refresh(refreshClasses = { Medium.class })
	public void updateMediums() {
		Transaction trx = Transactions.begin();
		try {
			this.mediums.setAll(MediumDAO.getAll(trx));
		} finally {
			Transactions.close(trx);
		}
	}

	@Refresh(refreshClasses = { Specialization.class })
	public void updateSpecialization() {
		Transaction trx = Transactions.begin();
		try {
			this.specializations.setAll(SpecializationDAO.getAll(trx));
		} finally {
			Transactions.close(trx);
		}
	}

	/**
	 * Also called directly by the input unit listener. With no input unit it clears the list
	 * without opening a transaction.
	 */
	@Refresh(refreshClasses = { ValuesBounds.class })
	public void updateInputValuesBounds() {
		if (this.characteristic.getInputPhysicalUnit() == null) {
			this.inputValuesBounds.clear();
		} else {
			Transaction trx = Transactions.begin();
			try {
				this.inputValuesBounds.setAll(ValuesBoundsDAO.getAll(trx, this.characteristic.getInputPhysicalUnit()));
			} finally {
				Transactions.close(trx);
			}
		}
	}

	/**
	 * Shares the ValuesBounds refresh class with the input variant, and each filters by its own
	 * physical unit.
	 */
	@Refresh(refreshClasses = { ValuesBounds.class })
	public void updateOutputValuesBounds() {
		if (this.characteristic.getOutputPhysicalUnit() == null) {
			this.outputValuesBounds.clear();
		} else {
			Transaction trx = Transactions.begin();
			try {
				this.outputValuesBounds.setAll(ValuesBoundsDAO.getAll(trx, this.characteristic.getOutputPhysicalUnit()));
			} finally {
				Transactions.close(trx);
			}
		}
	}

	@Persist
	public void save() {
		// Skips only when there are no edits and the characteristic already has an id. A new
		// characteristic is always written, even if untouched.
		if (!hasChanges.get() && this.idItem.getValue() != null) {
			return;
		}

		// A validation error aborts the save with a warning, before any transaction is opened.
		if (this.hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", this.characteristic.toString()));
			alert.showAndWait();
			return;
		}

		Transaction trx = Transactions.begin();
		try {
			// The id returned by saveOrUpdate goes into idItem. That ends the "new" state that
			// kept the part dirty.
			this.idItem.setValue(Characteristic2DDAO.saveOrUpdate(trx, this.characteristic));
			// create missing instances if have some
			Characteristic2DDAO.createMissingInstances(trx, this.characteristic);
			Transactions.commitSync(trx);

			// Clears the per-item change flags so hasChanges drops to false and the next edit
			// marks the part dirty again.
			PropertyItemsHelper.resetHasChangesProperties(this.sheet.getItems());
			this.part.setDirty(false);
			this.part.setLabel(String.format("Characteristic2D: %s", this.characteristic.toString()));

			EnginPartUtils.refreshItems(this.characteristic, this.part);

		} catch (DAOOperationException exc) {
			// On a DAO failure the transaction is rolled back and an error dialog is shown. The
			// return skips the part refresh below, and the finally block still closes the
			// transaction.
			Transactions.rollback(trx);
			// show error dialog
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving characteristic2d");
			dlg.show();
			return;
		} finally {
			Transactions.close(trx);
		}

		// Reached only after a successful commit, so other parts showing Characteristic2D data are
		// refreshed only with committed data.
		PartUtils.refreshParts(this.partService, Characteristic2D.class);

	}

	@PreDestroy
	protected void close() {
		// Clears the dirty flag when the part is destroyed, so any unsaved state is not reported
		// for a part that no longer exists.
		this.part.setDirty(false);
	}

}
