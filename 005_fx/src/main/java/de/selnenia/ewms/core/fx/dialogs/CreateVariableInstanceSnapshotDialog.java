/*
 * Collects a snapshot name, a time range, an aggregation raster, forecast and public flags and a
 * set of variable instances, then asks the server to create a snapshot group and returns the new
 * group's id as the dialog result. Each control is bound to one of the dialog's properties, and
 * validators on the two pickers and the table together decide whether OK is enabled. On OK, the
 * result converter starts a worker thread that builds the request from the current property
 * values, while the UI thread waits through ThreadSynchronize until the worker releases either the
 * id or null.
 */
package de.selnenia.ewms.core.fx.dialogs;

import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.variable.snapshot.VariableInstanceSnapshotGroupDAO;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.snapshot.CreateVariableInstancesSnapshotRequest;
import de.selnenia.ui.fx.binding.Bindings;
import de.selnenia.ui.fx.cells.uimodel.UIModelTableCell;
import de.selnenia.ui.fx.controls.DateTimePicker;
import de.selnenia.ui.fx.controls.LocaleTextField;
import de.selnenia.ui.fx.validator.Validators;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

import jidefx.scene.control.validation.ValidationGroup;
import jidefx.scene.control.validation.ValidationMode;
import jidefx.scene.control.validation.ValidationUtils;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.fx.core.ThreadSynchronize;

/**
 * Dialog for creating a variable instance snapshot group.
 *<p>
 * This can only be created if at least one {@link VariableInstance} is checked.
 */
public class CreateVariableInstanceSnapshotDialog extends Dialog<Integer> {

	/**
	 * Model values written by the bound controls and read by the worker thread when OK is pressed.
	 */
	private StringProperty name = new SimpleStringProperty();
	private ObjectProperty<LocalDateTime> from = new SimpleObjectProperty<>();
	private ObjectProperty<LocalDateTime> to = new SimpleObjectProperty<>();
	private BooleanProperty isForecast = new SimpleBooleanProperty();
	private BooleanProperty isPublic = new SimpleBooleanProperty();
	private ObjectProperty<Raster> baseRaster = new SimpleObjectProperty<>();
	/**
	 * Table rows, obligatory instances first and optional ones after; every row starts checked.
	 */
	private ObservableList<VariableInstanceRow> instances = FXCollections.observableArrayList();

	public CreateVariableInstanceSnapshotDialog(Window owner, ThreadSynchronize sync, RawValuesViewType viewType,
			Integer viewIndex, LocalDateTime from, LocalDateTime to,
			LocalDateTime minFrom, LocalDateTime maxFrom, Raster baseRaster,
			VariableInstance[] obligatoryInstances, VariableInstance[] optionalInstances) {
		initOwner(owner);
		setResizable(true);
		setTitle(Messages.dialogs_CreateVariableInstanceSnapshotDialog_createValuesSnapshot);
		this.from.setValue(from);
		this.to.setValue(to);
		this.baseRaster.set(baseRaster);

		// --- retrieve input data ------------------------------------------------------------------------------------
		Raster minRaster = ServerDAO.getRawValuesViewRaster(viewType, viewIndex);

		// Each array element becomes its own row, so an instance present in both arrays, or twice
		// in one, shows up as several rows.
		for(VariableInstance instance : obligatoryInstances) {
			instances.add(new VariableInstanceRow(instance));
		}
		for(VariableInstance instance : optionalInstances) {
			instances.add(new VariableInstanceRow(instance));
		}

		// --- create components --------------------------------------------------------------------------------------
		GridPane gridPane = new GridPane();
		gridPane.setHgap(10);
		gridPane.setVgap(10);
		// The first column is a fixed 150 px for the labels, and the second takes the remaining
		// width.
		ColumnConstraints c1 = new ColumnConstraints(150);
		ColumnConstraints c2 = new ColumnConstraints();
		c2.setHgrow(Priority.ALWAYS);
		gridPane.getColumnConstraints().addAll(c1, c2);

		LocaleTextField nameTF = new LocaleTextField();
		nameTF.localeTextProperty().bindBidirectional(name);
		gridPane.addRow(0, new Label(Messages.dialogs_CreateVariableInstanceSnapshotDialog_name), nameTF);

		DateTimePicker fromDTP = new DateTimePicker();
		fromDTP.dateTimeValueProperty().bindBidirectional(this.from);
		gridPane.addRow(1, new Label(Messages.dialogs_CreateVariableInstanceSnapshotDialog_from), fromDTP);

		DateTimePicker toDTP = new DateTimePicker();
		toDTP.dateTimeValueProperty().bindBidirectional(this.to);
		gridPane.addRow(2, new Label(Messages.dialogs_CreateVariableInstanceSnapshotDialog_to), toDTP);

		// The offered rasters are those the server reports as compatible aggregations of the
		// view's own raster for this view type and index.
		ComboBox<Raster> rasterCB = new ComboBox<Raster>(FXCollections.observableArrayList(minRaster.getCompatibleAggregationRasters()));
		rasterCB.getSelectionModel().select(baseRaster);
		// From here on the combo selection is the only source of baseRaster, so the request uses
		// whatever raster is selected when OK is pressed.
		this.baseRaster.bind(rasterCB.getSelectionModel().selectedItemProperty());
		gridPane.addRow(3, new Label(Messages.dialogs_CreateVariableInstanceSnapshotDialog_raster), rasterCB);

		TableView<VariableInstanceRow> instancesTable = new TableView<VariableInstanceRow>(instances);
		instancesTable.setEditable(true);

		TableColumn<VariableInstanceRow, Boolean> checkedColumn = new TableColumn<>();
		checkedColumn.setCellFactory(cf -> new CheckBoxTableCell<>());
		// obligatory instances are always checked and cannot be unchecked
		checkedColumn.setCellValueFactory(cf -> {
			// Obligatory rows get a fresh read-only true instead of their own property, so ticking
			// their box never reaches the row; their checked property keeps its initial true, and
			// they are always included in the request.
			VariableInstance instance = cf.getValue().instance;
			for(VariableInstance c : obligatoryInstances) {
				if(c.equals(instance)) {
					return new ReadOnlyBooleanWrapper(true);
				}
			}
			// Optional rows expose their own property, so toggling the box writes straight into
			// the row that the validator and the request read.
			return cf.getValue().checked;
		});
		checkedColumn.setEditable(true);

		TableColumn<VariableInstanceRow, Variable> variableColumn = new TableColumn<>(Messages.dialogs_CreateVariableInstanceSnapshotDialog_variable);
		variableColumn.setCellFactory(cf -> new UIModelTableCell<>());
		variableColumn.setCellValueFactory(cf -> cf.getValue().instance.variableProperty());
		variableColumn.setMinWidth(200);

		TableColumn<VariableInstanceRow, StructureObject> objectColumn = new TableColumn<>(Messages.dialogs_CreateVariableInstanceSnapshotDialog_object);
		objectColumn.setCellFactory(cf -> new UIModelTableCell<>());
		objectColumn.setCellValueFactory(cf -> cf.getValue().instance.structureObjectProperty());
		objectColumn.setMinWidth(200);

		TableColumn<VariableInstanceRow, String> descriptionColumn = new TableColumn<>(Messages.dialogs_CreateVariableInstanceSnapshotDialog_description);
		// The description is read once into a read-only wrapper, so later changes to the instance
		// do not refresh the cell.
		descriptionColumn.setCellValueFactory(cf -> new ReadOnlyStringWrapper(cf.getValue().instance.getResultDescription()));
		descriptionColumn.setMinWidth(300);

		instancesTable.getColumns().addAll(checkedColumn, variableColumn, objectColumn, descriptionColumn);
		// The table spans both grid columns and takes any extra height when the dialog is resized.
		GridPane.setColumnSpan(instancesTable, 2);
		GridPane.setVgrow(instancesTable, Priority.ALWAYS);
		gridPane.addRow(4, instancesTable);

		CheckBox isForecastCB = new CheckBox();
		isForecastCB.selectedProperty().bindBidirectional(isForecast);
		gridPane.addRow(5, new Label(Messages.dialogs_CreateVariableInstanceSnapshotDialog_futureValues), isForecastCB);

		CheckBox isPublicCB = new CheckBox();
		isPublicCB.selectedProperty().bindBidirectional(isPublic);
		gridPane.addRow(6, new Label(Messages.dialogs_CreateVariableInstanceSnapshotDialog_public), isPublicCB);

		Separator bottomSeparator = new Separator(Orientation.HORIZONTAL);
		GridPane.setColumnSpan(bottomSeparator, 2);
		gridPane.addRow(7, bottomSeparator);

		// --- data validation ----------------------------------------------------------------------------------------
		// Rules:
		//     'from' must be before 'to'
		//     at least one instance must be checked

		ValidationUtils.install(fromDTP, this.from, Validators.createValidator((control, oldValue, newValue) -> {
			// Invalid when either end is null or when from is not strictly before to; for example,
			// from 10:00 and to 10:00 fails because isBefore is false for equal times.
			if(this.from.get() != null && this.to.get() != null) {
				if(this.from.get().isBefore(this.to.get())) {
					return true;
				}
				return false;
			}
			return false;
		}, Messages.dialogs_CreateVariableInstanceSnapshotDialog_fromMustBeBeforeTo), ValidationMode.ON_FLY);

		// The same rule is installed on the to picker, so the message appears on whichever field
		// the user edits.
		ValidationUtils.install(toDTP, this.to, Validators.createValidator((control, oldValue, newValue) -> {
			if(this.from.get() != null && this.to.get() != null) {
				if(this.from.get().isBefore(this.to.get())) {
					return true;
				}
				return false;
			}
			return false;
		}, Messages.dialogs_CreateVariableInstanceSnapshotDialog_fromMustBeBeforeTo), ValidationMode.ON_FLY);

		// ORs the checked property of every row; the rows are fixed when the dialog is built, so
		// this covers all of them. Because obligatory rows stay true, this is always true when at
		// least one obligatory instance was passed.
		ObservableBooleanValue someInstancesChecked = Bindings.or(instances.stream().map(r -> r.checked).toArray(l -> new BooleanProperty[l]));
		ValidationUtils.install(instancesTable, someInstancesChecked, Validators.<Boolean>createValidator((control, oldValue, newValue) -> {
			return newValue;
		}, Messages.dialogs_CreateVariableInstanceSnapshotDialog_noInstancesToCreateSnapshot),
				ValidationMode.ON_FLY);

		// The group is invalid as soon as any of the three controls is invalid.
		ValidationGroup validationGroup = new ValidationGroup(fromDTP, toDTP, instancesTable);

		// --- assemble dialog ----------------------------------------------------------------------------------------
		getDialogPane().setContent(gridPane);
		getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

		getDialogPane().setPrefWidth(900);

		// OK stays disabled for as long as any validation rule fails.
		getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(validationGroup.invalidProperty());

		// A result of -1 vetoes the close and keeps the dialog open; null or any other id lets it
		// close.
		setOnCloseRequest(event -> {
			Integer index = getResult();
			if(index != null) {
				if(index == -1) {
					event.consume();
				}
			}
		});

		// creates the snapshot in a background thread while blocking until it is done
		setResultConverter(buttonType -> {
			gridPane.setDisable(true);
			// The binding must be removed first, because setDisable on a bound property throws.
			getDialogPane().lookupButton(ButtonType.OK).disableProperty().unbind();
			getDialogPane().lookupButton(ButtonType.OK).setDisable(true);
			getDialogPane().lookupButton(ButtonType.CANCEL).setDisable(true);
			// Any button other than OK yields a null result without contacting the server.
			if(buttonType != ButtonType.OK) {
				return null;
			}
			else {
				try {
					// The worker releases this condition, and block returns the released value:
					// the new id, or null on failure.
					ThreadSynchronize.BlockCondition<Integer> condition = new ThreadSynchronize.BlockCondition<>();
					Runnable task = () -> {
						try {
							// Property values are read at this moment on the worker thread, and
							// only checked rows are sent.
							VariableInstance[] checkedInstances = instances.stream().filter(f -> f.checked.get()).map(e -> e.instance).toArray(l -> new VariableInstance[l]);
							// Picker values are local date-times, so they are interpreted in the
							// system's default zone before being sent as instants.
							Instant fromTS = this.from.get().atZone(ZoneId.systemDefault()).toInstant();
							Instant toTS = this.to.get().atZone(ZoneId.systemDefault()).toInstant();
							CreateVariableInstancesSnapshotRequest request = new CreateVariableInstancesSnapshotRequest(
									viewType, viewIndex, this.baseRaster.get(), name.get(),
									fromTS, toTS, isForecast.get(), isPublic.get(), checkedInstances);
							// The server round trip runs on the worker, so the blocked UI thread
							// can still process events while it waits.
							int id = VariableInstanceSnapshotGroupDAO.create(request);
							// The release is posted back to the UI thread, where block is waiting.
							sync.asyncExec(() -> {
								condition.release(id);
							});
						}
						catch(Exception exc) {
							// The error dialog is shown on the FX thread and owned by the same
							// window; the condition is then released with null, so the dialog
							// result is null.
							Platform.runLater(() -> {
								ExceptionDialog excDlg = new ExceptionDialog(exc);
								excDlg.initOwner(owner);
								excDlg.show();
							});
							sync.asyncExec(() -> {
								condition.release(null);
							});
						}
					};
					// Each OK press starts a new plain thread for this one request.
					new Thread(task).start();
					return sync.block(condition);
				}
				finally {
					// Runs whether block returned an id or null: it re-enables the form and
					// rebinds OK to the validation state.
					gridPane.setDisable(false);
					getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(validationGroup.invalidProperty());
					getDialogPane().lookupButton(ButtonType.CANCEL).setDisable(false);
				}
			}
		});
	}

	private static class VariableInstanceRow {

		/**
		 * Starting at true means every row, including optional ones, is initially selected, so the
		 * table rule passes until the user unticks every optional row.
		 */
		private final BooleanProperty checked = new SimpleBooleanProperty(true);
		private final VariableInstance instance;

		public VariableInstanceRow(VariableInstance instance) {
			this.instance = instance;
		}

	}

}
