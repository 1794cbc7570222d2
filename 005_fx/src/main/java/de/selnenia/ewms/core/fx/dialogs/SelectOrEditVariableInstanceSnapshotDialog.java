/*
 * Shows a dialog that lists variable instance snapshot groups within a from/to time range and, for
 * the selected group, the variable instances it holds. The constructor builds two date pickers
 * bound to the filter properties. It builds a groups table backed by `groups` and an instances
 * table backed by `groupInstances`, placed in a vertical split pane, and then starts the first
 * load. Changing either filter reloads the groups, selecting a group loads its instances, and the
 * delete button removes the selected groups and reloads. Each load runs as a background task whose
 * result is applied to the shared observable lists on the FX thread.
 */
package de.selnenia.ewms.core.fx.dialogs;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.snapshot.VariableInstanceSnapshotGroupDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.snapshot.GetVariableInstanceSnapshotGroupsRequest;
import de.selnenia.ewms.core.variable.snapshot.VariableInstanceSnapshotGroup;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.cells.DataSizeTableCell;
import de.selnenia.ui.fx.cells.LocalDateTimeTableCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelTableCell;
import de.selnenia.ui.fx.controls.DateTimePicker;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.eclipse.fx.core.ThreadSynchronize;

/**
 * The dialog result is the pressed button type, OK or CANCEL; the chosen groups are read
 * separately through getSelectedGroups.
 */
public class SelectOrEditVariableInstanceSnapshotDialog extends Dialog<ButtonType> {

	/**
	 * Passed unchanged into every groups request, together with the time range.
	 */
	private final VariableInstance[] containInstancesFilter;
	/**
	 * Both filters are bound both ways to the date pickers; a null value becomes a null Instant in
	 * the request.
	 */
	private final ObjectProperty<LocalDateTime> fromFilter;
	private final ObjectProperty<LocalDateTime> toFilter;

	/**
	 * Backing list of the groups table; loads replace its contents with setAll rather than
	 * swapping the list, so the table stays attached to it.
	 */
	private ObservableList<VariableInstanceSnapshotGroup> groups = FXCollections.observableArrayList();
	/**
	 * Backing list of the instances table; cleared whenever the groups are reloaded, since the
	 * rows shown belonged to a group from the previous list.
	 */
	private ObservableList<VariableInstance> groupInstances = FXCollections.observableArrayList();

	private final TableView<VariableInstanceSnapshotGroup> snapshotGroupsTable;
	private final ProgressIndicatorPane snapshotGroupsProgressIndicatorPane;

	private final TableView<VariableInstance> instancesTable;
	private final ProgressIndicatorPane instancesProgressIndicatorPane;
	/**
	 * Most recently started instances load; a task that finishes after a newer one was started is
	 * ignored by comparing it against this field.
	 */
	private CallableTask<VariableInstance[]> currentInstancesTask;

	public SelectOrEditVariableInstanceSnapshotDialog(Window owner, ThreadSynchronize sync, VariableInstance[] containInstancesFilter, LocalDateTime from, LocalDateTime to) {

		this.fromFilter = new SimpleObjectProperty<>();
		this.toFilter = new SimpleObjectProperty<>();


		this.snapshotGroupsTable = new TableView<VariableInstanceSnapshotGroup>(groups);
		this.snapshotGroupsProgressIndicatorPane = new ProgressIndicatorPane(snapshotGroupsTable);

		this.instancesTable = new TableView<VariableInstance>(groupInstances);
		this.instancesProgressIndicatorPane = new ProgressIndicatorPane(instancesTable);

		initOwner(owner);
		setResizable(true);
		setTitle(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_selectSnapshot);

		this.containInstancesFilter = containInstancesFilter;
		// The values are set before the invalidation listeners are attached at the end of the
		// constructor, so these assignments start no loads; only the explicit loadSnapshotGroups
		// call below does.
		this.fromFilter.setValue(from);
		this.toFilter.setValue(to);


		GridPane gridPane = new GridPane();
		gridPane.setHgap(10);
		gridPane.setVgap(10);
		// First column is fixed at 150 px for the labels; the second grows to take the remaining
		// width.
		ColumnConstraints c1 = new ColumnConstraints(150);
		ColumnConstraints c2 = new ColumnConstraints();
		c2.setHgrow(Priority.ALWAYS);
		gridPane.getColumnConstraints().addAll(c1, c2);
		int gridRow = 0;

		DateTimePicker fromDTP = new DateTimePicker();
		fromDTP.dateTimeValueProperty().bindBidirectional(fromFilter);
		gridPane.addRow(gridRow++, new Label(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_from), fromDTP);
		DateTimePicker toDTP = new DateTimePicker();
		toDTP.dateTimeValueProperty().bindBidirectional(toFilter);
		gridPane.addRow(gridRow++, new Label(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_to), toDTP);

		BorderPane centralPane = new BorderPane();

		Button deleteSnapshotGroups = new Button(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_delete);
		deleteSnapshotGroups.setPadding(new Insets(5));
		deleteSnapshotGroups.setMinWidth(150);
		// Enabled only while at least one group is selected.
		deleteSnapshotGroups.disableProperty().bind(Bindings.isEmpty(snapshotGroupsTable.getSelectionModel().getSelectedItems()));
		deleteSnapshotGroups.setOnAction(e -> {
			deleteSelectedSnapshotGroups();
		});

		VBox buttonsVB = new VBox(10, deleteSnapshotGroups);
		buttonsVB.setPadding(new Insets(0, 0, 0, 10));
		centralPane.setRight(buttonsVB);

		TableColumn<VariableInstanceSnapshotGroup, VariableInstanceSnapshotGroup> nameColumn = new TableColumn<>(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_name);
		nameColumn.setCellFactory(cf -> new UIModelTableCell<VariableInstanceSnapshotGroup>());
		// The cell receives the whole group, so UIModelTableCell renders the group object itself
		// in the name column.
		nameColumn.setCellValueFactory(cf -> new ReadOnlyObjectWrapper<VariableInstanceSnapshotGroup>(cf.getValue()));
		nameColumn.setMinWidth(200);

		TableColumn<VariableInstanceSnapshotGroup, User> userColumn = new TableColumn<>(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_owner);
		userColumn.setCellFactory(cf -> new UIModelTableCell<>());
		userColumn.setCellValueFactory(cf -> cf.getValue().ownerProperty());
		userColumn.setMinWidth(200);


		TableColumn<VariableInstanceSnapshotGroup, ?> dateColumnGroup = new TableColumn<>(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_valuesTimeRange);
		TableColumn<VariableInstanceSnapshotGroup, LocalDateTime> fromColumn = new TableColumn<>(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_from);
		fromColumn.setCellFactory(cf -> new LocalDateTimeTableCell());
		// Group bounds are Instants and are shown in the system default zone, the same zone
		// getSnapshotsGroups uses to turn the filter values into Instants.
		fromColumn.setCellValueFactory(cf -> new ReadOnlyObjectWrapper<LocalDateTime>(LocalDateTime.ofInstant(cf.getValue().getValuesDataFrom(), ZoneId.systemDefault())));
		fromColumn.setMinWidth(140);
		TableColumn<VariableInstanceSnapshotGroup, LocalDateTime> toColumn = new TableColumn<>(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_to);
		toColumn.setCellFactory(cf -> new LocalDateTimeTableCell());
		toColumn.setCellValueFactory(cf -> new ReadOnlyObjectWrapper<LocalDateTime>(LocalDateTime.ofInstant(cf.getValue().getValuesDataTo(), ZoneId.systemDefault())));
		toColumn.setMinWidth(140);
		dateColumnGroup.getColumns().addAll(fromColumn, toColumn);

		TableColumn<VariableInstanceSnapshotGroup, Raster> baseRaster = new TableColumn<>(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_baseRaster);
		// No cell factory is set, so the default cell shows the raster's toString.
		baseRaster.setCellValueFactory(cf -> cf.getValue().baseRasterProperty());

		TableColumn<VariableInstanceSnapshotGroup, Boolean> isPublicColumn = new TableColumn<>(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_public);
		isPublicColumn.setCellFactory(cf -> new CheckBoxTableCell<>());
		isPublicColumn.setCellValueFactory(cf -> cf.getValue().isPublicProperty());

		TableColumn<VariableInstanceSnapshotGroup, Number> dataSizeColumn = new TableColumn<>(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_dataSize);
		dataSizeColumn.setCellFactory(cf -> new DataSizeTableCell());
		dataSizeColumn.setCellValueFactory(cf -> cf.getValue().snapshotDataSizeProperty());
		
		snapshotGroupsTable.getColumns().addAll(nameColumn, userColumn, dateColumnGroup, baseRaster, isPublicColumn, dataSizeColumn);

		instancesTable.setEditable(true);

		TableColumn<VariableInstance, Variable> variableColumn = new TableColumn<>(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_variable);
		variableColumn.setCellFactory(cf -> new UIModelTableCell<>());
		variableColumn.setCellValueFactory(cf -> cf.getValue().variableProperty());
		variableColumn.setMinWidth(200);

		TableColumn<VariableInstance, StructureObject> objectColumn = new TableColumn<>(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_object);
		objectColumn.setCellFactory(cf -> new UIModelTableCell<>());
		objectColumn.setCellValueFactory(cf -> cf.getValue().structureObjectProperty());
		objectColumn.setMinWidth(200);

		TableColumn<VariableInstance, String> descriptionColumn = new TableColumn<>(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_description);
		descriptionColumn.setCellValueFactory(cf -> new ReadOnlyStringWrapper(cf.getValue().getResultDescription()));
		descriptionColumn.setMinWidth(300);

		instancesTable.getColumns().addAll(variableColumn, objectColumn, descriptionColumn);

		SplitPane snapshotSplitPane = new SplitPane(snapshotGroupsProgressIndicatorPane, instancesProgressIndicatorPane);
		snapshotSplitPane.setOrientation(Orientation.VERTICAL);
		centralPane.setCenter(snapshotSplitPane);

		// Spans both grid columns and takes all spare height, so the tables grow with the dialog.
		GridPane.setColumnSpan(centralPane, 2);
		GridPane.setVgrow(centralPane, Priority.ALWAYS);
		gridPane.addRow(gridRow++, centralPane);

		Separator separator = new Separator();
		GridPane.setColumnSpan(separator, 2);
		gridPane.addRow(gridRow++, separator);


		getDialogPane().setContent(gridPane);
		getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
		getDialogPane().setPrefWidth(1100);
		getDialogPane().setPrefHeight(600);

		// Initial load, run before the listeners below exist.
		loadSnapshotGroups();

		// Each selection change starts a new instances load; a cleared selection passes null,
		// which empties the instances table.
		snapshotGroupsTable.getSelectionModel().selectedItemProperty().addListener((ChangeListener<VariableInstanceSnapshotGroup>) (observable, oldValue, newValue) -> {
			loadInstances(newValue);
		});

		// An invalidation listener fires on any change to a filter, including an edit in a picker,
		// and reloads the groups from scratch.
		this.fromFilter.addListener((InvalidationListener) il -> loadSnapshotGroups());
		this.toFilter.addListener((InvalidationListener) il -> loadSnapshotGroups());
	}

	/**
	 * Returns the selection model's own list, which keeps tracking the selection rather than being
	 * a copy of it.
	 */
	public List<VariableInstanceSnapshotGroup> getSelectedGroups() {
		return snapshotGroupsTable.getSelectionModel().getSelectedItems();
	}

	/**
	 * Converts the local filter values to Instants in the system default zone and queries within
	 * the caller's transaction. For example, 08:00 local time in a UTC+2 zone becomes 06:00Z.
	 */
	private VariableInstanceSnapshotGroup[] getSnapshotsGroups(Transaction trx) throws DAOOperationException {
		Instant from = fromFilter.get() != null ? fromFilter.get().atZone(ZoneId.systemDefault()).toInstant() : null;
		Instant to = toFilter.get() != null ? toFilter.get().atZone(ZoneId.systemDefault()).toInstant() : null;
		GetVariableInstanceSnapshotGroupsRequest request = new GetVariableInstanceSnapshotGroupsRequest(from, to, containInstancesFilter);
		return VariableInstanceSnapshotGroupDAO.get(trx, request);
	}

	/**
	 * Runs the query in a background task shown through the groups progress pane; the transaction
	 * is only read from and is closed without a commit.
	 */
	protected void loadSnapshotGroups() {
		CallableTask<VariableInstanceSnapshotGroup[]> task = new CallableTask<VariableInstanceSnapshotGroup[]>() {

			@Override
			public VariableInstanceSnapshotGroup[] call() throws Exception {
				Transaction trx = Transactions.begin();
				try {
					VariableInstanceSnapshotGroup[] groups = getSnapshotsGroups(trx);
					// load groups' owner
					int[] userIds = Arrays.stream(groups).mapToInt(g -> g.getOwner().getId()).distinct().toArray();
					// Duplicate ids were removed with distinct, so five groups owned by two users
					// cause one lookup for two ids. Each group then gets the full User matching
					// its owner id.
					Map<Integer, User> users = UserDAO.getAsMap(trx, userIds);
					for (VariableInstanceSnapshotGroup g : groups)
						g.setOwner(users.get(g.getOwner().getId()));

					return groups;
				} finally {
					Transactions.close(trx);
				}
			}
		};

		// Only a successful task changes the lists; on failure or cancellation the table keeps its
		// previous rows.
		TaskUtils.executeUITask(snapshotGroupsProgressIndicatorPane, task).consumeResult((status, result) -> {
			if (status == Worker.State.SUCCEEDED) {
				// update to UI elements must be in FX thread
				Platform.runLater(() -> {
					groups.setAll(result);
					groupInstances.clear();
				});
			}
		});
	}


	/**
	 * Asks for confirmation showing the selected count, then deletes and re-queries in one
	 * transaction, committing before the new group list is returned.
	 */
	protected void deleteSelectedSnapshotGroups() {

		Alert confDlg = new Alert(Alert.AlertType.CONFIRMATION);
		confDlg.initOwner(getOwner());
		confDlg.setContentText(String.format(Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_deleteNSnapshots, snapshotGroupsTable.getSelectionModel().getSelectedItems().size()));
		// Any result other than OK, such as Cancel, aborts without deleting.
		if (confDlg.showAndWait().get() != ButtonType.OK)
			return;

		// The selection is copied into an array on the FX thread before deleting, so the delete
		// works on a fixed set even if the table later changes.
		VariableInstanceSnapshotGroup[] selectedGroups = snapshotGroupsTable.getSelectionModel().getSelectedItems().toArray(l -> new VariableInstanceSnapshotGroup[l]);

		CallableTask<VariableInstanceSnapshotGroup[]> task = new CallableTask<VariableInstanceSnapshotGroup[]>() {

			@Override
			public VariableInstanceSnapshotGroup[] call() throws Exception {
				Transaction trx = Transactions.begin();
				try {
					VariableInstanceSnapshotGroupDAO.delete(trx, selectedGroups);
					// Re-querying in the same transaction, with the same filters, yields the list
					// as it stands after the delete, so no second load is needed.
					VariableInstanceSnapshotGroup[] newGroups = getSnapshotsGroups(trx);
					// The commit runs only if both the delete and the re-query succeed; an
					// exception skips it, and the finally block just closes the transaction.
					Transactions.commitSync(trx);
					return newGroups;
				} finally {
					Transactions.close(trx);
				}
			}
		};

		TaskUtils.executeUITask(snapshotGroupsProgressIndicatorPane, task).consumeResult((status, result) -> {
			if (status == Worker.State.SUCCEEDED) {
				// update to UI elements must be in FX thread
				Platform.runLater(() -> {
					groups.setAll(result);
					groupInstances.clear();
				});
			}
		});
	}

	/**
	 * A null group clears currentInstancesTask, so the late result of any running load fails the
	 * identity check below and is dropped.
	 */
	protected void loadInstances(VariableInstanceSnapshotGroup group) {
		if (group == null) {
			currentInstancesTask = null;
			groupInstances.clear();
			return;
		}

		CallableTask<VariableInstance[]> task = new CallableTask<VariableInstance[]>() {

			@Override
			public VariableInstance[] call() throws Exception {
				// The transaction is closed by try-with-resources and never committed, as only
				// lookups run in it.
				try (Transaction trx = Transactions.begin()) {
					// Unlike the other lookups, this call does not take the transaction. A null
					// result is returned as an empty array.
					VariableInstance[] instances = VariableInstanceSnapshotGroupDAO.getVariableInstances(group);
					if (instances == null)
						return new VariableInstance[0];
					// load instances' var and object
					Map<Integer, Variable> variables = VariableDAO.getAsMap(trx, Arrays.stream(instances).mapToInt(i -> i.getVariable().getId()).toArray());
					Map<Integer, StructureObject> objects = StructureObjectDAO.getAsMap(trx, Arrays.stream(instances).mapToInt(i -> i.getStructureObject().getId()).toArray());
					// Each instance arrives with a variable and a structure object that carry only
					// ids. These are replaced with the objects fetched by the two map lookups
					// above, whose ids, unlike the owner lookup, are not deduplicated.
					for (VariableInstance instance : instances) {
						instance.setVariable(variables.get(instance.getVariable().getId()));
						instance.setStructureObject(objects.get(instance.getStructureObject().getId()));
					}
					return instances;
				}
			}
		};

		// Recorded before execution, so the completion check treats this task as current until
		// another selection replaces it.
		currentInstancesTask = task;
		TaskUtils.executeUITask(instancesProgressIndicatorPane, task).consumeResult((status, result) -> {
			if (status == Worker.State.SUCCEEDED) {
				// update to UI elements must be in FX thread
				Platform.runLater(() -> {
					// Suppose selecting group A and then group B starts tasks A and B. If A
					// finishes last, A is not currentInstancesTask, so its rows are discarded and
					// the table keeps B's instances.
					if (task == currentInstancesTask)
						groupInstances.setAll(result);
				});
			} else
				groupInstances.clear();
		});
	}
}
