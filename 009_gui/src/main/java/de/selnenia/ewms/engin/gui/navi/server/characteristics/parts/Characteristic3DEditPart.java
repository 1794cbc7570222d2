/*
 * Edits one Characteristic3D in an Eclipse e4 part, showing it as a ControlsFX property sheet and
 * writing it back through the DAOs. postConstruct first reloads the characteristic and fills the
 * shared choice lists inside one transaction. It then binds property items to the characteristic's
 * JavaFX properties and adds listeners on the four axis physical units, which swap that axis's
 * measuring-unit choices and reload the roles. The hasChanges and hasErrors flags are derived from
 * all sheet items; they drive the part's dirty state and decide whether save, called on @Persist,
 * may write. The @Refresh methods replace the contents of single choice lists in place when those
 * entity classes are refreshed.
 */
package de.selnenia.ewms.engin.gui.navi.server.characteristics.parts;

import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DRole;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DRoleDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.variable.LocationDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SpecializationDAO;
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

public class Characteristic3DEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c3deditpart";
	@Inject
	private Characteristic3D characteristic;
	@Inject
	private MPart part;
	@Inject
	private EPartService partService;
	private final ObservableList<Location> locations = FXCollections.observableArrayList();
	private final ObservableList<Medium> mediums = FXCollections.observableArrayList();
	private final ObservableList<Specialization> specializations = FXCollections.observableArrayList();
	private final ObservableList<ValuesBounds> inputValuesBounds = FXCollections.observableArrayList();
	private final ObservableList<ValuesBounds> outputValuesBounds = FXCollections.observableArrayList();
	private final ObservableList<Characteristic3DRole> roles = FXCollections.observableArrayList();
	private final PropertySheet sheet = new PropertySheet();
	/**
	 * Both flags are bound in postConstruct, so they are only meaningful after it has run.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	/**
	 * Kept as a field because save writes the returned id into it, and a null value marks a
	 * characteristic that has never been stored.
	 */
	private NumberPropertyItem<Integer> idItem;
	
	@PostConstruct
	public void postConstruct(BorderPane parent) {
		Collection<StructureClass> structureClasses = new LinkedList<>();
		// A single transaction covers the reload and every choice query; finally closes it even if
		// a DAO call throws.
		Transaction trx = Transactions.begin();
		try {
			// A new characteristic has a null id and keeps the injected instance unchanged.
			if (characteristic.getId() != null)
				characteristic = Characteristic3DDAO.get(trx, characteristic.getId());
			// A preset structure class is reloaded by id and becomes the only choice; without one,
			// every structure class is offered.
			if (characteristic.getStructureClass() != null) {
				characteristic.setStructureClass(StructureClassDAO.get(trx, characteristic.getStructureClass().getId())); 
				structureClasses.add(characteristic.getStructureClass());
			}
			else
				Collections.addAll(structureClasses, StructureClassDAO.getAll(trx));
			loadChoises(trx);
		} finally {
			Transactions.close(trx);
		}
		idItem = new IntegerPropertyItem("Id", characteristic.idProperty());
		idItem.setReadOnly(true);
		StringPropertyItem keyItem = new StringPropertyItem("key",characteristic.keyProperty());
		ChoicePropertyItem<StructureClass> structureClassItem = new ChoicePropertyItem<StructureClass>("Structure Class", characteristic.structureClassProperty(), structureClasses);
		structureClassItem.setNullable(false);
		// Evaluated after the reload, so a characteristic that already has a structure class
		// cannot be moved to another one, while a new one without a class lets the user pick.
		structureClassItem.setReadOnly(characteristic.getStructureClass() != null);
		structureClassItem.setValidator(Validators.createNotEmptyValidator("Structure Class must be not empty"));
		ChoicePropertyItem<Location> locationItem = new ChoicePropertyItem<Location>("Location", characteristic.locationProperty(), locations);
		ChoicePropertyItem<Medium> mediumItem = new ChoicePropertyItem<Medium>("Medium", characteristic.mediumProperty(), mediums);
		mediumItem.setNullable(false);
		mediumItem.setValidator(Validators.createNotEmptyValidator("Medium must be not empty"));
		
		ChoicePropertyItem<PhysicalUnit> inputXAxisPhysicalUnitItem = new ChoicePropertyItem<PhysicalUnit>
		("Input X Axis\tPhysical Unit", characteristic.inputXAxisPhysicalUnitProperty(), PhysicalUnitRegistry.getPhysicalUnits());
		inputXAxisPhysicalUnitItem.setNullable(false);
		inputXAxisPhysicalUnitItem.setValidator(Validators.createNotEmptyValidator("Physical Unit must be not empty"));
		
		// With no physical unit set, the measuring-unit item starts with no choices, and the
		// listener added below fills them once a physical unit is picked.
		Collection<MeasuringUnit> availableMeasuringUnits = new ArrayList<>();
		if (characteristic.getInputXAxisPhysicalUnit() != null) availableMeasuringUnits = characteristic.getInputXAxisPhysicalUnit().getMeasuringUnits();
		ChoicePropertyItem<MeasuringUnit> inputXAxisMeasuringUnitItem = new ChoicePropertyItem<MeasuringUnit>
		("\t\t\tMeasuring Unit", characteristic.inputXAxisMeasuringUnitProperty(), availableMeasuringUnits);
		inputXAxisMeasuringUnitItem.setNullable(false);
		inputXAxisMeasuringUnitItem.setValidator(Validators.createNotEmptyValidator("Measuring Unit must be not empty"));
		
		ChoicePropertyItem<PhysicalUnit> inputYAxisPhysicalUnitItem = new ChoicePropertyItem<PhysicalUnit>
		("Input Y Axis\tPhysical Unit", characteristic.inputYAxisPhysicalUnitProperty(), PhysicalUnitRegistry.getPhysicalUnits());
		inputYAxisPhysicalUnitItem.setNullable(false);
		inputYAxisPhysicalUnitItem.setValidator(Validators.createNotEmptyValidator("Input Y Axis Physical Unit must be not empty"));
		
		availableMeasuringUnits = new ArrayList<>();
		if (characteristic.getInputYAxisPhysicalUnit() != null) availableMeasuringUnits = characteristic.getInputYAxisPhysicalUnit().getMeasuringUnits();
		ChoicePropertyItem<MeasuringUnit> inputYAxisMeasuringUnitItem = new ChoicePropertyItem<MeasuringUnit>
		("\t\t\tMeasuring Unit", characteristic.inputYAxisMeasuringUnitProperty(), availableMeasuringUnits);
		inputYAxisMeasuringUnitItem.setNullable(false);
		inputYAxisMeasuringUnitItem.setValidator(Validators.createNotEmptyValidator("Measuring Unit must be not empty"));
		
		ChoicePropertyItem<PhysicalUnit> outputZAxisPhysicalUnitItem = new ChoicePropertyItem<PhysicalUnit>
		("Output Z Axis\tPhysical Unit", characteristic.outputZAxisPhysicalUnitProperty(), PhysicalUnitRegistry.getPhysicalUnits());
		outputZAxisPhysicalUnitItem.setNullable(false);
		outputZAxisPhysicalUnitItem.setValidator(Validators.createNotEmptyValidator("Output Z Axis Physical Unit must be not empty"));
		
		availableMeasuringUnits = new ArrayList<>();
		if (characteristic.getOutputZAxisPhysicalUnit() != null) availableMeasuringUnits = characteristic.getOutputZAxisPhysicalUnit().getMeasuringUnits();
		ChoicePropertyItem<MeasuringUnit> outputZAxisMeasuringUnitItem = new ChoicePropertyItem<MeasuringUnit>
		("\t\t\tMeasuring Unit", characteristic.outputZAxisMeasuringUnitProperty(), availableMeasuringUnits);
		outputZAxisMeasuringUnitItem.setNullable(false);
		outputZAxisMeasuringUnitItem.setValidator(Validators.createNotEmptyValidator("Measuring Unit must be not empty"));
		
		// Unlike the other three axes, the W axis items are neither non-nullable nor validated, so
		// this axis may stay empty; loadRoles also does not require it.
		ChoicePropertyItem<PhysicalUnit> outputWAxisPhysicalUnitItem = new ChoicePropertyItem<PhysicalUnit>
		("Output W Axis\tPhysical Unit", characteristic.outputWAxisPhysicalUnitProperty(), PhysicalUnitRegistry.getPhysicalUnits());
		
		availableMeasuringUnits = new ArrayList<>();
		if (characteristic.getOutputWAxisPhysicalUnit() != null) availableMeasuringUnits = characteristic.getOutputWAxisPhysicalUnit().getMeasuringUnits();
		ChoicePropertyItem<MeasuringUnit> outputWAxisMeasuringUnitItem = new ChoicePropertyItem<MeasuringUnit>
		("\t\t\tMeasuring Unit", characteristic.outputWAxisMeasuringUnitProperty(), availableMeasuringUnits);
		
		// Both specialization items offer the same shared list.
		ChoicePropertyItem<Specialization> specItem = new ChoicePropertyItem<Specialization>
		("Specialization\t1.", characteristic.specializationProperty(), specializations);
		ChoicePropertyItem<Specialization> spec2Item = new ChoicePropertyItem<Specialization>
		("\t\t\t2.", characteristic.specialization2Property(), specializations);
		
		// Resolves each stored role id to its role object one by one, so the multi-choice item
		// starts with the current selection.
		ObservableList<Characteristic3DRole> selectedRoles = FXCollections.observableArrayList();
		for(String roleId: characteristic.getRoleIds())
			selectedRoles.add(Characteristic3DRoleDAO.get(roleId));
		// keep the characteristic's role ids in sync with the selected roles
		selectedRoles.addListener((InvalidationListener) il -> {
			// Rebuilds the whole id list on every change, so the stored ids always follow the
			// order of the selected roles.
			characteristic.getRoleIds().clear();
			selectedRoles.forEach(r -> characteristic.getRoleIds().add(r.getId()));
		});
		MultChoicesPropertyItem<Characteristic3DRole> rolesItem = new MultChoicesPropertyItem<Characteristic3DRole>("Roles", selectedRoles, roles);
		StringPropertyItem descriptionItem = new StringPropertyItem("Description",characteristic.descriptionProperty());
		descriptionItem.useAreaEditor(true);
		
		// Each axis listener gives the measuring-unit item a fresh copy of the new unit's
		// measuring units, or an empty list when the unit is cleared. Because the role query
		// depends on all axis units, it then reloads the roles in its own short transaction.
		characteristic.inputXAxisPhysicalUnitProperty().addListener((ChangeListener<PhysicalUnit>) (o,ov,nv) -> {
			PhysicalUnit newUnit = nv;
			inputXAxisMeasuringUnitItem.setChoices(newUnit == null ? new ArrayList<MeasuringUnit>() : new ArrayList<>(newUnit.getMeasuringUnits()));
			Transaction t = Transactions.begin();
			try {
				loadRoles(t);
				rolesItem.setChoises(roles);
			} finally {
				Transactions.close(t);
			}
		});
		characteristic.inputYAxisPhysicalUnitProperty().addListener((ChangeListener<PhysicalUnit>) (o,ov,nv) -> {
			PhysicalUnit newUnit = nv;
			inputYAxisMeasuringUnitItem.setChoices(newUnit == null ? new ArrayList<MeasuringUnit>() : new ArrayList<>(newUnit.getMeasuringUnits()));
			Transaction t = Transactions.begin();
			try {
				loadRoles(t);
				rolesItem.setChoises(roles);
			} finally {
				Transactions.close(t);
			}
		});
		characteristic.outputZAxisPhysicalUnitProperty().addListener((ChangeListener<PhysicalUnit>) (o,ov,nv) -> {
			PhysicalUnit newUnit = nv;
			outputZAxisMeasuringUnitItem.setChoices(newUnit == null ? new ArrayList<MeasuringUnit>() : new ArrayList<>(newUnit.getMeasuringUnits()));
			Transaction t = Transactions.begin();
			try {
				loadRoles(t);
				rolesItem.setChoises(roles);
			} finally {
				Transactions.close(t);
			}
		});
		characteristic.outputWAxisPhysicalUnitProperty().addListener((ChangeListener<PhysicalUnit>) (o,ov,nv) -> {
			PhysicalUnit newUnit = nv;
			outputWAxisMeasuringUnitItem.setChoices(newUnit == null ? new ArrayList<MeasuringUnit>() : new ArrayList<>(newUnit.getMeasuringUnits()));
			Transaction t = Transactions.begin();
			try {
				loadRoles(t);
				rolesItem.setChoises(roles);
			} finally {
				Transactions.close(t);
			}
		});
		// The order here is the display order; the separators split identity, input axes, output
		// axes, specializations, roles and description.
		sheet.getItems().addAll(idItem, keyItem, structureClassItem, locationItem, mediumItem, new SeparatorItem<String>(),
				inputXAxisPhysicalUnitItem, inputXAxisMeasuringUnitItem, inputYAxisPhysicalUnitItem, inputYAxisMeasuringUnitItem,
				new SeparatorItem<String>(), 
				outputZAxisPhysicalUnitItem, outputZAxisMeasuringUnitItem, outputWAxisPhysicalUnitItem, outputWAxisMeasuringUnitItem,
				new SeparatorItem<String>(), 
				specItem, spec2Item, new SeparatorItem<String>(), rolesItem, new SeparatorItem<String>(),
				descriptionItem);
		
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		// The part is dirty while there are changes or while the id is null, so a new
		// characteristic stays dirty even if the user undoes every edit. Only a change of
		// hasChanges triggers this, so nothing here sets the initial dirty state.
		hasChanges.addListener((ChangeListener<Boolean>)(o,ov,nv) -> {part.setDirty(nv || idItem.getValue() == null);});
		part.setLabel(String.format("Characteristic3D: %s", characteristic.toString()));
		parent.setCenter(sheet);
	}
	
	/**
	 * Roles are queried only when the X, Y and Z units are all set; W is passed as it stands,
	 * possibly null. For example, with X and Y set but Z null, the roles list is emptied, and the
	 * roles item offers nothing.
	 */
	private void loadRoles(Transaction trx) {
		if (characteristic.getInputXAxisPhysicalUnit() != null
				&& characteristic.getInputYAxisPhysicalUnit() != null
				&& characteristic.getOutputZAxisPhysicalUnit() != null) 
			roles.setAll(
				Characteristic3DRoleDAO.getAll(trx, characteristic.getStructureClass(),
					characteristic.getInputXAxisPhysicalUnit(), 
					characteristic.getInputYAxisPhysicalUnit(), 
					characteristic.getOutputZAxisPhysicalUnit(),
					characteristic.getOutputWAxisPhysicalUnit()));
		else roles.clear();
	}
	
	/**
	 * Needs an open transaction from the caller; it ends with loadRoles, so the roles reflect the
	 * units of the freshly loaded characteristic.
	 */
	private void loadChoises(Transaction trx) {
		locations.setAll(LocationDAO.getAll(trx));
		mediums.setAll(MediumDAO.getAll(trx));
		specializations.setAll(SpecializationDAO.getAll(trx));
		loadRoles(trx);
	}
	
	/**
	 * Each refresh method opens its own transaction and replaces the contents of just one choice
	 * list, leaving the current selections on the characteristic as they are.
	 */
	@Refresh(refreshClasses = {Location.class})
	public void updateLocations() {
		Transaction trx = Transactions.begin();
		try {
			locations.setAll(LocationDAO.getAll(trx));
		} finally {
			Transactions.close(trx);
		}
	}
	@Refresh(refreshClasses = {Medium.class})
	public void updateMediums() {
		Transaction trx = Transactions.begin();
		try {
			mediums.setAll(MediumDAO.getAll(trx));
		} finally {
			Transactions.close(trx);
		}
	}
	@Refresh(refreshClasses = {Specialization.class})
	public void updateSpecialization() {
		Transaction trx = Transactions.begin();
		try {
			specializations.setAll(SpecializationDAO.getAll(trx));
		} finally {
			Transactions.close(trx);
		}
	}

	@Persist
	public void save() {
		// Skips an unchanged characteristic that already has an id; a new one with a null id is
		// saved even without edits.
		if (!hasChanges.get() && idItem.getValue() != null) return;
		// With any validation error, nothing is written and the part stays dirty.
		if (hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", characteristic.toString()));
			alert.showAndWait();
			return;
		}
		Transaction trx = Transactions.begin();
		try {
			// The id returned by saveOrUpdate goes through idItem, which is bound to the
			// characteristic's id property, so the characteristic also receives its new id.
			idItem.setValue(Characteristic3DDAO.saveOrUpdate(trx, characteristic));
			// Runs in the same transaction before the commit, so the characteristic and its
			// created instances are committed or rolled back together.
			Characteristic3DDAO.createMissingInstances(trx, characteristic);
			Transactions.commitSync(trx);
			// The change markers are reset only after a successful commit, so a failed save keeps
			// the edits flagged.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(String.format("Characteristic3D: %s", characteristic.toString()));
			EnginPartUtils.refreshItems(characteristic, part);
		} catch (DAOOperationException exc) {
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving characteristic3d"); 
			dlg.show();
			return;
		} finally {
			Transactions.close(trx);
		} 
		// Runs after the transaction is closed and only when the save succeeded, so other parts
		// showing Characteristic3D reload committed data.
		PartUtils.refreshParts(partService, Characteristic3D.class);
	}
	
	@PreDestroy
	protected void close() {
		// Clears the dirty flag when the part is destroyed, without saving pending edits.
		part.setDirty(false);
	}
}
