/*
 * Exports structure data to a Microsoft Access file through the Jackcess library, after the user
 * picks a file format, structure classes, variables, instance types, supplement strategies, a role
 * filter, whether to export values and a raster. When OK is pressed, the result converter asks for
 * a target file and starts doExport on a new thread. It then waits in sync.block until doExport
 * releases the block condition with OK on success or null on failure. doExport collects the
 * matching variable instances, writes one "Config" row per instance, optionally writes one value
 * table per instance, and adds an empty "Import Supplement Values" table. The observable selection
 * fields are shared by the dialog's listener and the background export, which reads them after the
 * dialog is locked.
 */
package de.selnenia.ewms.gui.menu.part;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.Database.FileFormat;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.IndexBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.IStoredVarValue;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.gui.Messages;
import de.selnenia.ewms.gui.utils.ExportUtils;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.MultChoicesPropertyItem;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.ThreadSynchronize.BlockCondition;

/**
 * The Class ExportMSAccessDBDialog.
 */
public class ExportMSAccessDBDialog extends Dialog<ButtonType> {
	/**
	 * Key under which the default export folder is looked up and stored through ExportUtils.
	 */
	private static final String EXPORT_ALIAS = "ms_access";

	/**
	 * Target Access format; the property item is made non-nullable, so the export always receives
	 * a format.
	 */
	private ObjectProperty<FileFormat> dbFormatProperty = new SimpleObjectProperty<>(FileFormat.V2019);

	/**
	 * Selected structure classes; an empty list means no class restriction, and any change narrows
	 * the variable choices.
	 */
	private ObservableList<StructureClass> classes = FXCollections.observableArrayList();

	/**
	 * Selected variables; when empty, the export uses all variables, or only those of the selected
	 * classes if any classes are chosen.
	 */
	private ObservableList<Variable> variables = FXCollections.observableArrayList();

	/**
	 * Accepted instance types; an empty collection accepts every type.
	 */
	private Collection<VariableInstanceType> instanceTypes = new ArrayList<>();

	/**
	 * Accepted supplement value strategies; an empty collection accepts every strategy, including
	 * null.
	 */
	private Collection<SupplementValueStrategy> supplementStategyTypes = new ArrayList<>();

	/**
	 * When true, variables with an empty role id set are dropped before instances are collected.
	 */
	private BooleanProperty filterByRolesVariables = new SimpleBooleanProperty(false);

	/**
	 * Turns on the per-instance value tables and makes the raster item editable.
	 */
	private BooleanProperty exportValues = new SimpleBooleanProperty(false);

	/**
	 * Raster for exported values; null means ComplexRaster.of(minRaster) is used at export time.
	 */
	private ObjectProperty<ComplexRaster> virtualRasterProperty = new SimpleObjectProperty<>();

	/**
	 * Loaded once in the constructor; used as choices and as the fallback set when nothing is
	 * selected.
	 */
	private List<StructureClass> allClasses;

	private List<Variable> allVariables;

	/**
	 * Instantiates a new MS Access export dialog.
	 *
	 * @param stage           the stage
	 * @param sync            the sync
	 * @param timeRangeFilter the time range filter
	 */
	public ExportMSAccessDBDialog(Stage stage, ThreadSynchronize sync, ITimeRangeFilter timeRangeFilter) {

		// use main view as owner
		initOwner(stage.getScene().getWindow());
		setResizable(true);
		getDialogPane().setPrefWidth(500);
		getDialogPane().setPrefHeight(400);

		// A short transaction reads all classes and all variables and is closed in finally even if
		// a DAO call throws.
		Transaction trx2 = Transactions.begin();

		try {
			this.allClasses = Arrays.asList(StructureClassDAO.getAll(trx2));
			this.allVariables = Arrays.asList(VariableDAO.getAll(trx2));
		} finally {
			Transactions.close(trx2);
		}

		EnumPropertyItem<FileFormat> dbFormatItem = new EnumPropertyItem<>(Messages.menu_dialog_ExportMSAccessDBDialog_DbFormat,
				FileFormat.class, dbFormatProperty);
		dbFormatItem.setNullable(false);

		MultChoicesPropertyItem<StructureClass> classesItem = new MultChoicesPropertyItem<>(
				Messages.menu_dialog_ExportMSAccessDBDialog_Classes, classes, allClasses);
		MultChoicesPropertyItem<Variable> variablesItem = new MultChoicesPropertyItem<>(
				Messages.menu_dialog_ExportMSAccessDBDialog_Variables, variables, allVariables);

		MultChoicesPropertyItem<VariableInstanceType> instanceTypesItem = new MultChoicesPropertyItem<>(
				Messages.menu_dialog_ExportMSAccessDBDialog_InstanceTypes, instanceTypes, Arrays.asList(VariableInstanceType.values()));
		MultChoicesPropertyItem<SupplementValueStrategy> ssTypesItem = new MultChoicesPropertyItem<>(
				Messages.menu_dialog_ExportMSAccessDBDialog_SupplementTypes, supplementStategyTypes,
				Arrays.asList(SupplementValueStrategy.values()));

		BooleanPropertyItem filterByRolesVariablesItem = new BooleanPropertyItem("With Roles", filterByRolesVariables);

		BooleanPropertyItem exportValuesItem = new BooleanPropertyItem(Messages.menu_dialog_ExportMSAccessDBDialog_ExportValues,
				this.exportValues);

		// minimal raster of the selected raw values view
		Raster minRaster = ServerDAO.getRawValuesViewRaster(timeRangeFilter.getType().toRawValueViewType(),
				timeRangeFilter.getCustomViewIndex());

		// Only rasters whose ordinal is at least that of the view's minimal raster are offered.
		ChoicePropertyItem<ComplexRaster> rasterItem = new ChoicePropertyItem<>(Messages.menu_dialog_ExportMSAccessDBDialog_Raster,
				virtualRasterProperty,
				Arrays.stream(ComplexRaster.values()).filter((c) -> c.ordinal() >= minRaster.ordinal()).toList());
		// The raster choice only matters for value tables, so it stays read-only while value
		// export is off.
		rasterItem.readOnlyProperty().bind(Bindings.not(exportValues));

		// Rebuilds the variable choices on every class selection change: all variables when no
		// class is selected, otherwise the union of the selected classes' variables read in a
		// separate transaction.
		classes.addListener((Observable il) -> {
			if (classes.isEmpty()) {
				variablesItem.setChoises(allVariables);
			} else {
				Transaction trx = Transactions.begin();
				try {
					variablesItem.setChoises(getFilteredVariables(trx));
				} finally {
					Transactions.close(trx);
				}
			}
		});

		PropertySheet sheet = new PropertySheet();
		sheet.getItems().addAll(dbFormatItem, classesItem, variablesItem, instanceTypesItem, ssTypesItem,
				filterByRolesVariablesItem, exportValuesItem, rasterItem);

		BorderPane pane = new BorderPane(sheet);

		// set content to ui and set cancel and continue buttons
		getDialogPane().setContent(pane);
		getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

		// on close request - nothing to do
		setOnCloseRequest(event -> {

		});

		// Any button other than OK passes through unchanged. On OK the sheet and both buttons are
		// locked (the OK disable binding is removed first so setDisable takes effect), and a
		// progress bar is added for the export.
		setResultConverter(type -> {
			if (type != ButtonType.OK) {
				return type;
			}

			sheet.setDisable(true);
			getDialogPane().lookupButton(ButtonType.OK).disableProperty().unbind();
			getDialogPane().lookupButton(ButtonType.OK).setDisable(true);
			getDialogPane().lookupButton(ButtonType.CANCEL).setDisable(true);

			ProgressBar progressBar = new ProgressBar(0);
			progressBar.setPadding(new Insets(3));
			progressBar.setMaxWidth(Double.MAX_VALUE);
			Label progressLabel = new Label();
			progressLabel.setPadding(new Insets(0, 0, 0, 10));
			VBox box = new VBox(3, progressBar, progressLabel);
			VBox.setVgrow(progressBar, Priority.ALWAYS);
			pane.setBottom(box);

			// new FileChooser
			FileChooser fileChooser = new FileChooser();
			FileChooser.ExtensionFilter accessExtFilter = new FileChooser.ExtensionFilter("MS Access", "*.accdb", "*.mdb");
			fileChooser.getExtensionFilters().add(accessExtFilter);

			fileChooser.setInitialDirectory(ExportUtils.getDefaultExportFolder(EXPORT_ALIAS));
			fileChooser.setInitialFileName("Values.accdb");

			// Show save dialog for specifying the file location
			File file = fileChooser.showSaveDialog(stage);
			// Cancelling the file chooser ends the dialog with a null result and no export.
			if (file == null) {
				return null;
			}

			// delete export file if already exist
			if (file.exists()) {
				// An existing file is removed because DatabaseBuilder.create writes a new database
				// at this path.
				file.delete();
			}

			// save current export folder path
			if (ExportUtils.STORE_EXPORT_FOLDER) {
				// Remembers the chosen folder under EXPORT_ALIAS for the next export.
				ExportUtils.setDefaultExportFolderPath(EXPORT_ALIAS, file.getParentFile().getPath());
			}

			// The worker releases this condition, and sync.block returns the released value, so
			// the dialog result is OK after a successful export and null after an error.
			ThreadSynchronize.BlockCondition<ButtonType> condition = new ThreadSynchronize.BlockCondition<>();

			new Thread(() -> {
				doExport(sync, file, (FileFormat) dbFormatItem.getValue(), timeRangeFilter, minRaster, progressBar, condition);
			}).start();

			return sync.block(condition);
		});
	}

	/**
	 * Runs on the worker thread, so every progress or dialog change is posted to the UI thread
	 * with sync.asyncExec. Phase one collects instances in a transaction; phase two writes the
	 * database.
	 */
	private void doExport(ThreadSynchronize sync, File file, FileFormat dbFormat, ITimeRangeFilter timeRangeFilter,
			Raster minRaster, ProgressBar progressBar, BlockCondition<ButtonType> blockCondition) {
		sync.asyncExec(() -> progressBar.setProgress(0));

		Database db = null;

		Transaction trx = Transactions.begin();

		// A TreeSet removes duplicate variables and iterates them in their natural order.
		Collection<Variable> variables = new TreeSet<>();
		Collection<StructureClass> availableClasses = new HashSet<>();
		// get all variable instances
		Map<String, VariableInstance> instances = new TreeMap<>();
		try {

			// Explicitly selected variables take precedence; otherwise the class selection
			// decides, and if there is none, all variables are used.
			if (this.variables.isEmpty()) {
				if (classes.isEmpty()) {
					variables.addAll(allVariables);
				} else {
					variables.addAll(getFilteredVariables(trx));
				}
			} else {
				variables.addAll(this.variables);
			}

			// Object classes are checked against the union of getAllExtendClasses results for each
			// selected class id; an empty set means objects of any class are kept.
			if (!classes.isEmpty()) {
				for (StructureClass clazz : classes) {
					availableClasses.addAll(Arrays.asList(StructureClassDAO.getAllExtendClasses(trx, clazz.getId())));
				}
			}

			if (filterByRolesVariables.get()) {
				// Replaces the set with a list, keeping the TreeSet order.
				variables = variables.stream().filter((v) -> !v.getRoleIds().isEmpty()).collect(Collectors.toList());
			}

			// Caches structure objects by id so each object is fetched once, even when many
			// variables have instances on it.
			Map<Integer, StructureObject> objects = new HashMap<>();

			for (Variable var : variables) {
				String varName = var.toString();
				for (VariableInstance instance : VariableInstanceDAO.getAll(trx, var)) {
					StructureObject object = objects.get(instance.getStructureObject().getId());
					if (object == null) {
						object = StructureObjectDAO.get(trx, instance.getStructureObject().getId());
						objects.put(object.getId(), object);
					}
					if (availableClasses.isEmpty() || availableClasses.contains(object.getStructureClass())) {
						instance.setVariable(var);
						instance.setStructureObject(object);
						// The variable name joins the object key, or "object_id_<id>" when there
						// is no key, and dots become underscores. For example, variable "Temp.A"
						// on key "B1.x" gives "Temp_A__B1_x", and on keyless object 7 gives
						// "Temp_A__object_id_7".
						String key = String
								.format("%s__%s",
										varName, object.getKey() != null ? object.getKey() : String.format("object_id_%d", object.getId()))
								.replace('.', '_');
						// Both the type filter and the strategy filter must pass; an empty filter
						// passes every instance.
						boolean instanceFilter = instanceTypes.isEmpty() || instanceTypes.contains(instance.getType());
						instanceFilter &= supplementStategyTypes.isEmpty()
								|| supplementStategyTypes.contains(instance.getSupplementValueStrategy());
						if (instanceFilter) {
							instances.put(key, instance);
						}
					}
				}
			}

		} catch (final Exception exc) {
			// On a collection error, the exception is shown on the UI thread and the block is
			// released with null; return skips the database writing.
			sync.asyncExec(() -> {
				ExceptionDialog dlg = new ExceptionDialog(exc);
				dlg.showAndWait();

				blockCondition.release(null);
			});
			return;
		} finally {
			Transactions.close(trx);
		}

		sync.asyncExec(() -> progressBar.setProgress(0.1));

		// Holds the Config rows first; it is reassigned per value table when values are exported.
		List<Object[]> rows = new LinkedList<>();

		try {
			db = DatabaseBuilder.create(dbFormat, file);

			// Config table with one row per instance, using the instance id as primary key and an
			// index on the generated key.
			Table varsTable = new TableBuilder("Config")
					.addColumn(new ColumnBuilder("EOS_ID").setType(DataType.LONG))
					.addColumn(new ColumnBuilder("Key").setType(DataType.TEXT))
					.addColumn(new ColumnBuilder("Variable").setType(DataType.TEXT))
					.addColumn(new ColumnBuilder("Variable Roles").setType(DataType.TEXT))
					.addColumn(new ColumnBuilder("Object").setType(DataType.TEXT))
					.addColumn(new ColumnBuilder("Object Key").setType(DataType.TEXT))
					.addColumn(new ColumnBuilder("Physical Unit").setType(DataType.TEXT))
					.addColumn(new ColumnBuilder("Measuring Unit").setType(DataType.TEXT))
					.addColumn(new ColumnBuilder("Description").setType(DataType.TEXT))
					.addColumn(new ColumnBuilder("Var Type").setType(DataType.TEXT))
					.addColumn(new ColumnBuilder("Suppl Type").setType(DataType.TEXT))
					.addIndex(new IndexBuilder("PrimaryKey").addColumns("EOS_ID").setPrimaryKey())
					.addIndex(new IndexBuilder("KeyIndex").addColumns("Key")).toTable(db);

			for (Entry<String, VariableInstance> entry : instances.entrySet()) {
				String key = entry.getKey();
				VariableInstance instance = entry.getValue();
				Variable var = instance.getVariable();
				String varName = var.toString();
				// Role ids are stored as a bracketed list such as "[1, 4]", or null when the
				// variable has none.
				String varRoles = var.getRoleIds().isEmpty() ? null : Arrays.toString(var.getRoleIds().toArray());
				StructureObject object = instance.getStructureObject();
				String objectKey = object.getKey();

				// Values must follow the order of the Config columns declared above.
				rows.add(new Object[] { instance.getId(), key, varName, varRoles, object.getLocalName(), objectKey,
						var.getPhysicalUnit().getKey(), var.getMeasuringUnit().getKey(), instance.getResultDescription(),
						instance.getType().name(),
						instance.getSupplementValueStrategy() != null ? instance.getSupplementValueStrategy().name() : null });
			}

			varsTable.addRows(rows);
			sync.asyncExec(() -> progressBar.setProgress(0.2));
			// Counts finished instances for the progress calculation.
			int index = 0;
			if (this.exportValues.get()) {
				for (Entry<String, VariableInstance> entry : instances.entrySet()) {
					String key = entry.getKey();
					VariableInstance instance = entry.getValue();

					// Each instance gets its own table named "Variable_" followed by its key.
					Table instanceValsTable = new TableBuilder("Variable_" + key)
							.addColumn(new ColumnBuilder("From (UTC)").setType(DataType.SHORT_DATE_TIME))
							.addColumn(new ColumnBuilder("To (UTC)").setType(DataType.SHORT_DATE_TIME))
							.addColumn(new ColumnBuilder("Value").setType(DataType.DOUBLE))
							.addColumn(new ColumnBuilder("Quality").setType(DataType.DOUBLE))
							.addIndex(new IndexBuilder("ToIndex").addColumns("To (UTC)"))
							.addIndex(new IndexBuilder("FromIndex").addColumns("From (UTC)")).toTable(db);

					rows = new ArrayList<>(10000);

					ComplexRaster complexRaster = virtualRasterProperty.get() != null ? virtualRasterProperty.get()
							: ComplexRaster.of(minRaster);
					Instant from = null;
					Instant to = null;
					// Explicit from/to bounds are passed only for the global view; for other views
					// both stay null.
					if (timeRangeFilter.getType().toRawValueViewType() == RawValuesViewType.GlobalView) {
						from = timeRangeFilter.getFrom();
						to = timeRangeFilter.getTo();
					}
					int counter = 0;
					for (IVarValue vv : VariableInstanceDAO.getVarValues(timeRangeFilter.getType().toRawValueViewType(),
							timeRangeFilter.getCustomViewIndex(), instance.getId(), from, to, complexRaster)) {

						long toTs = vv.getEndTimestamp();
						long fromTs;
						// Stored values carry their own start; for others, the start is the
						// beginning of the raster interval that contains the end timestamp.
						if (vv instanceof IStoredVarValue) {
							fromTs = ((IStoredVarValue) vv).getStartTimestamp();
						} else {
							fromTs = complexRaster.getRasterBegin(Instant.ofEpochMilli(toTs)).toEpochMilli();
						}

						// NaN and infinite values are skipped and do not count toward the batch.
						if (Double.isFinite(vv.getValue())) {
							LocalDateTime fromUTC = LocalDateTime.ofInstant(Instant.ofEpochMilli(fromTs), ZoneOffset.UTC);
							LocalDateTime toUTC = LocalDateTime.ofInstant(Instant.ofEpochMilli(toTs), ZoneOffset.UTC);
							rows.add(new Object[] { fromUTC, toUTC, vv.getValue(), vv.getQuality() });
							counter++;
						}

						// Every 10000 finite values are written as one batch, the list is cleared
						// and the database is flushed, which bounds memory use for long series.
						if (counter == 10000) {
							instanceValsTable.addRows(rows);
							rows.clear();
							counter = 0;
							db.flush();
						}

					}
					try {
						// Writes the remaining values of the last partial batch; an error here is
						// printed and the export continues with the next instance.
						if (counter > 0) {
							instanceValsTable.addRows(rows);
						}
					} catch (Exception exc) {
						exc.printStackTrace();
					}

					index++;
					// The value phase fills the bar from 0.2 to 1.0; for example, with 4
					// instances, finishing the second gives 0.2 + 0.8*2/4 = 0.6. 0.8*index is a
					// double, so no integer division occurs.
					double progress = 0.2 + (0.8 * index / instances.size());
					sync.asyncExec(() -> progressBar.setProgress(progress));
				}
			}

			// Created with columns and an index but no rows.
			new TableBuilder("Import Supplement Values")
					.addColumn(new ColumnBuilder("Instance Key").setType(DataType.TEXT))
					.addColumn(new ColumnBuilder("From (UTC)").setType(DataType.SHORT_DATE_TIME))
					.addColumn(new ColumnBuilder("To (UTC)").setType(DataType.SHORT_DATE_TIME))
					.addColumn(new ColumnBuilder("Value").setType(DataType.DOUBLE))
					.addIndex(new IndexBuilder("Index").addColumns("Instance Key", "From (UTC)", "To (UTC)")).toTable(db);

			sync.asyncExec(() -> progressBar.setProgress(1));

			// Posted after the final progress update, so the bar reaches 1 before the dialog
			// returns OK.
			sync.asyncExec(() -> {
				blockCondition.release(ButtonType.OK);
			});

		} catch (final Exception exc) {

			// On a write error, the exception is shown and the block is released with null, so the
			// dialog result is null.
			sync.asyncExec(() -> {
				ExceptionDialog dlg = new ExceptionDialog(exc);
				dlg.showAndWait();

				blockCondition.release(null);
			});

		} finally {
			// Closes the database whether writing succeeded or failed, once it has been created.
			if (db != null)
				try {
					db.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

	}

	/**
	 * Builds the union of variables over the selected classes with one VariableDAO.get call per
	 * class, passing that class's variable ids; the TreeSet removes variables shared by several
	 * classes.
	 */
	private Collection<Variable> getFilteredVariables(Transaction trx) {
		Set<Variable> variables = new TreeSet<>();
		for (StructureClass clazz : classes) {
			variables.addAll(Arrays.asList(VariableDAO.get(trx, clazz.getVariables().stream().mapToInt((v) -> v.getId()).toArray())));
		}
		return variables;
	}

}
