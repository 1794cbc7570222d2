/*
 * Builds a JavaFX table for a configured variable table. Column headers are derived from the table
 * configuration, and rows are bound to the control's row list. All columns are created recursively
 * inside one transaction: column groups can fan out over several structure objects, and each leaf
 * column binds its cells to one column and structure object. Selecting a row publishes a new data
 * selection on the control, and a context menu edits, refreshes or clears the stored view
 * preferences. A key handler pastes tab-separated clipboard text into editable cells, starting at
 * the first selected cell.
 */
package de.selnenia.ewms.core.fx.tables.skins;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.tables.viewprefs.TableViewPrefsDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.client.variable.VariableRoleDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.cells.VarValueTableCell;
import de.selnenia.ewms.core.fx.cells.VarValueTableEditableTextCell;
import de.selnenia.ewms.core.fx.model.DataSelection;
import de.selnenia.ewms.core.fx.model.IDataSelection;
import de.selnenia.ewms.core.fx.model.UIObjectState;
import de.selnenia.ewms.core.fx.tables.TablePrefsDialog;
import de.selnenia.ewms.core.fx.tables.VarTableCellData;
import de.selnenia.ewms.core.fx.tables.VarTableRow;
import de.selnenia.ewms.core.fx.tables.VarTableView;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.tables.ColumnType;
import de.selnenia.ewms.core.tables.ColumnValueRenderingType;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.tables.TableType;
import de.selnenia.ewms.core.tables.viewprefs.TableViewPrefs;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.resources.Icons;
import de.selnenia.ui.fx.controls.CheckBoxDialog;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.ColumnsPersistedState;
import de.selnenia.ui.model.UIModelElement;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import org.controlsfx.dialog.ExceptionDialog;

public class VarTableViewSkin extends SkinBase<VarTableView> {

	private final VarTableView control;
	private final Table tableConfig;
	private final StructureObject structureObject;
	/**
	 * Inner table that this skin owns. Its items are replaced wholesale whenever the control's row
	 * list changes.
	 */
	private final TableView<VarTableRow> tableView;

	public VarTableViewSkin(final VarTableView control) {

		super(control);
		this.control = control;
		this.tableConfig = control.getConfig();
		this.structureObject = control.getStructureObject();

		control.getStyleClass().add("var-table");

		tableView = new TableView<>();
		tableView.setTableMenuButtonVisible(true);
		tableView.setContextMenu(createContextMenu());
		tableView.setOnKeyPressed(new TableKeyEventHandler());

		// Publishes the selected row's interval end as the control's data selection. Rows without
		// an interval end, and reselecting the same row, change nothing.
		tableView.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
			VarTableRow oldRow = oldValue;
			VarTableRow newRow = newValue;
			if (newRow != null && oldRow != newRow && newRow.getIntervalEnd() != null) {

				SimpleObjectProperty<IDataSelection> prop = (SimpleObjectProperty<IDataSelection>) control
						.dataSelectionProperty();
				// With no earlier selection the new one is always set. Otherwise the selection is
				// kept when the old timestamp already lies in the row's half-open interval (begin,
				// end]. Example: row 10:00–11:00 with an old timestamp of 10:30 or 11:00 keeps it,
				// but an old timestamp of 10:00 is replaced by 11:00.
				if (prop.get() != null) {
					Instant oldTimestamp = prop.get().getEndTimestamp();
					if (newRow.getIntervalEnd() != null && newRow.getIntervalEnd().equals(oldTimestamp)) {
						// same end timestamp, nothing to change
						return;
					} else if (newRow.getIntervalBegin() != null && newRow.getIntervalEnd() != null
							&& newRow.getIntervalBegin().isBefore(oldTimestamp)
							&& !newRow.getIntervalEnd().isBefore(oldTimestamp)) {
						// the selected interval already contains the old
						// timestamp
						return;
					}
				}

				// set new data selection
				prop.set(new DataSelection(newRow.getIntervalEnd(), newRow.getStructureObject()));
			}
		});

		// columns
		Transaction trx = Transactions.begin();
		// One transaction serves every DAO lookup made while building columns, including the
		// nested column groups.
		try {
			for (UIModelElement element : tableConfig.getRootChildren()) {
				this.tableView.getColumns()
						.addAll(this.createColumnRecursive(trx, this.structureObject, element));
			}

		} catch (IllegalConfigException exc) {
			// column configuration is broken
			// show exception dialog
			ExceptionDialog dlg = new ExceptionDialog(exc);
			// The return skips the row binding, title and progress pane setup, so the skin adds no
			// children after a configuration error.
			dlg.initOwner(control.getScene().getWindow());
			dlg.show();
			return;
		} finally {
			// Runs on both the normal path and the early return from the catch block, so the
			// transaction is always closed.
			Transactions.close(trx);
		}

		// rows
		this.control.getRows()
				.addListener((InvalidationListener) obs -> this.tableView.getItems().setAll(this.control.getRows()));
		// Initial fill, because the invalidation listener only reacts to later changes of the row
		// list.
		this.tableView.getItems().setAll(this.control.getRows());

		// set title
		String title = tableConfig.getLocalTitle();
		Node viewNode = this.tableView;
		if (title != null && !title.trim().isEmpty()) {
			// A non-blank title wraps all top-level columns in a single header column, with
			// "{object}" replaced by the structure object's text.
			title = title.replace("{object}", this.structureObject.toString());
			List<TableColumn<VarTableRow, ?>> columns = new LinkedList<>(this.tableView.getColumns());
			TableColumn<VarTableRow, ?> titleColumn = new TableColumn<>(title);
			// Example id: a table with id 12 gets "titlecolumns_12". The id makes the wrapper
			// distinct from column and column group ids.
			titleColumn.setId(String.format("titlecolumns_%d", this.tableConfig.getId()));
			titleColumn.getColumns().addAll(columns);
			this.tableView.getColumns().setAll(titleColumn);
		}

		ProgressIndicatorPane progressIndicatorPane = new ProgressIndicatorPane(viewNode);
		control.stateProperty().addListener((obs, oldState, newState) -> progressIndicatorPane
				.showIndicator(this.control.getState() == UIObjectState.Loading));
		// Sets the initial indicator state; the listener above only fires when the state changes
		// later.
		progressIndicatorPane.showIndicator(this.control.getState() == UIObjectState.Loading);
		this.getChildren().add(progressIndicatorPane);
	}

	private ContextMenu createContextMenu() {
		ContextMenu contextMenu = new ContextMenu();
		// build adjust menu item
		MenuItem adjustItem = new MenuItem(Messages.tables_skins_VarTableViewSkin_Adjust);
		// Opens the preferences dialog for the current time range filter and reloads the data when
		// the user confirms.
		adjustItem.setOnAction((ActionEvent evt) -> {
			TableViewPrefs prefs = this.control.getViewPrefs();

			// get column state
			ColumnsPersistedState state = new ColumnsPersistedState();
			// Captures the current column layout into the preferences first, so the dialog and any
			// persisted prefs reflect what the user sees now.
			state.persistColumns(this.getTableView().getColumns());
			// store column state
			prefs.setColumnsPersistedState(state.toString());

			// The minimum raster offered in the dialog depends on the type and custom view index
			// of the last time range filter.
			Raster minRaster = ServerDAO.getRawValuesViewRaster(
					this.control.getLastTimeRangeFilter().getType().toRawValueViewType(),
					this.control.getLastTimeRangeFilter().getCustomViewIndex());

			// create table preferences dialog
			TablePrefsDialog dialog = new TablePrefsDialog(this.control.getWindow(), prefs,
					this.control.getLastTimeRangeFilter().getType(),
					this.control.getLastTimeRangeFilter().getCustomViewIndex(), minRaster);

			// process dialog result
			dialog.showAndWait().ifPresent(bt -> {
				// OK always reloads the data. The preferences are only persisted for a stored
				// table (non-null id) without a fixed virtual raster; otherwise the changes apply
				// only until the next reload.
				if (bt == ButtonType.OK) {
					// save configuration for a stored table without fixed raster
					if (tableConfig.getId() != null && this.control.getFixedVirtualRaster() == null) {
						dialog.persist();
					}
					control.reloadData();
				}
			});
		});

		// build refresh menu item
		MenuItem refreshItem = new MenuItem(Messages.tables_skins_VarTableViewSkin_Refresh,
				new ImageView(Icons.REFRESH_ITEM_URL.toString()));
		refreshItem.setOnAction((ActionEvent evt) -> control.reloadData());

		MenuItem clearViewPreferencesItem = new MenuItem(Messages.tables_skins_VarTableViewSkin_Clear_Preferences);
		clearViewPreferencesItem.setOnAction(evt -> {
			// The checkbox result chooses the scope of the delete.
			CheckBoxDialog dialog = new CheckBoxDialog(false);
			dialog.initOwner(this.getSkinnable().getScene().getWindow());
			dialog.setContentText(Messages.tables_skins_VarTableViewSkin_Clear_preferences_at_similar_tables);
			dialog.showAndWait().ifPresent(result -> {
				// An unsaved table has no stored preferences. The dialog still shows, but nothing
				// is deleted or reloaded.
				if (tableConfig.getId() == null) {
					return;
				}
				Transaction trx = Transactions.begin();
				try {
					// When checked, preferences are deleted for every object using this table
					// configuration. When unchecked, only those for this skin's structure object
					// are removed.
					if (result) {
						TableViewPrefsDAO.delete(trx, tableConfig);
					} else {
						TableViewPrefsDAO.delete(trx, tableConfig, structureObject);
					}
					// The commit happens before restoring the column state and reloading, so both
					// see the deleted preferences.
					Transactions.commitSync(trx);
					control.restoreColumnsPersistedState();
					control.reloadData();
				} catch (DAOOperationException exc) {
					// On failure the deletion is rolled back and neither the column state nor the
					// data is reloaded.
					Transactions.rollback(trx);
					ExceptionDialog dlg = new ExceptionDialog(exc);
					dlg.setContentText(Messages.tables_skins_VarTableViewSkin_Error_clearing_view_perspective);
					dlg.show();
					return;
				} finally {
					Transactions.close(trx);
				}
			});
		});

		contextMenu.getItems().add(adjustItem);
		contextMenu.getItems().add(refreshItem);

		// Clearing preferences is offered only when no fixed virtual raster is set, matching the
		// persist rule in the adjust action.
		if (this.control.getFixedVirtualRaster() == null) {
			contextMenu.getItems().add(clearViewPreferencesItem);

		}
		return contextMenu;
	}

	// create columns and column groups recursively
	private Collection<TableColumn<VarTableRow, ?>> createColumnRecursive(final Transaction trx,
			final StructureObject structureObject, final UIModelElement element) throws IllegalConfigException {

		// Returns zero, one or several columns. A hidden column, a missing variable, a skipped
		// time column or an unknown element type yields an empty collection.
		final Collection<TableColumn<VarTableRow, ?>> tableColumns = new LinkedList<>();

		if (element instanceof Column) {
			Column column = (Column) element;

			if (!column.isVisible()) {
				return tableColumns;
			}

			// get measuring units
			MeasuringUnit valueMU = column.getResultValueMeasuringUnit();
			MeasuringUnit displayMU = column.getResultDisplayMeasuringUnit();

			// get variable for column to check whether column can be created
			// at all
			if (column.getType() == ColumnType.Variable || column.getType() == ColumnType.VariableRole
					|| column.getType() == ColumnType.AssignedText) {
				Variable variable = column.getVariable();
				VariableInstance variableInstance = column.getVariableInstance();

				// For a variable role the variable is resolved by role id, and any configured
				// instance is ignored.
				if (column.getType() == ColumnType.VariableRole) {
					variable = VariableRoleDAO.getUniqueVariable(trx, column.getVariableRoleId());
					variableInstance = null;
					if (variable != null) {
						// The display unit is the column's unit only when it has the same physical
						// unit as the variable's unit; otherwise the variable's unit is used for
						// both.
						valueMU = variable.getMeasuringUnit();
						// use valueMU if the column unit is null or not compatible
						displayMU = (column.getMeasuringUnit() != null
								&& column.getMeasuringUnit().getPhysicalUnit().equals(valueMU.getPhysicalUnit()))
										? column.getMeasuringUnit()
										: valueMU;

					}
				}

				if (variable == null) {
					return tableColumns;
				}

				// check if instance is present at least, skip column if
				// otherwise (column will always be empty)
				if (tableConfig.getType() == TableType.Time) {
					// In time tables a column is skipped when no instance exists, or when its type
					// is None and it has no supplement value strategy.
					VariableInstance instance = variableInstance;
					if (instance == null) {
						instance = VariableInstanceDAO.get(trx, variable, structureObject);
					}
					if (instance == null || instance.getType() == VariableInstanceType.None
							&& instance.getSupplementValueStrategy() == null) {

						return tableColumns;
					}

				}
			}

			TableColumn<VarTableRow, VarTableCellData> tableColumn = new TableColumn<>();
			// The leaf column is kept in a second variable because tableColumn may be replaced
			// below by a name header that wraps it. The cell factory lambda needs the leaf, and it
			// needs an effectively final reference.
			TableColumn<VarTableRow, VarTableCellData> baseColumn = tableColumn;

			// Set the css classes which were set in the column config.
			if (column.getColumnStyleClass() != null && !column.getColumnStyleClass().isBlank()) {
				// Commas and spaces both separate classes. Example: "a, b" becomes "a  b", which
				// splits to "a", "", "b"; the empty entry is dropped.
				for (String styleClass : column.getColumnStyleClass().replaceAll(",", " ").split(" ")) {
					if (!styleClass.isEmpty()) {
						tableColumn.getStyleClass().add(styleClass);
					}
				}
			}

			final MeasuringUnit finalVMU = valueMU;
			final MeasuringUnit finalDMU = displayMU;
			// Renderer properties are parsed once per column and shared by every choice cell the
			// factory creates.
			VarTableChoiceCell.RenderingProperties choiceCellRenderingProperties = (column
					.getRenderingType() == ColumnValueRenderingType.ChoiceValue)
							? VarTableChoiceCell.RenderingProperties.parse(column.getRendererProperties())
							: null;

			// Assigned text columns always get an editable text cell. Other column types choose a
			// cell by rendering type, with the plain value cell as the fallback.
			tableColumn.setCellFactory(cellColumn -> {
				switch (column.getType()) {
				case AssignedText:
					return new VarValueTableEditableTextCell();
				default:
					switch (column.getRenderingType()) {
					case CheckBoxBoolVarValue:
						return new VarTableCheckBoxBoolCell(baseColumn);
					case ChoiceValue:
						return new VarTableChoiceCell<>(choiceCellRenderingProperties, finalVMU, finalDMU,
								column.getMeasuringUnitFormat());
					case CheckBoxSwitchBoolVarValue:
						return new VarTableCheckBoxSwitchBoolCell(baseColumn);
					default:
						return new VarValueTableCell<>(finalVMU, finalDMU, column.getMeasuringUnitFormat());
					}
				}
			});
			// Each cell value is looked up on the row by column and structure object. This lets
			// the same column config under several group objects show different data.
			tableColumn.setCellValueFactory(
					cdf -> cdf.getValue().getColumnValueProperty((Column) element, structureObject));
			// One editable column makes the whole table editable. The "editable" style class is
			// added only once.
			if (((Column) element).isEditable()) {
				this.tableView.setEditable(true);
				if (!this.control.getStyleClass().contains("editable")) {
					this.control.getStyleClass().add("editable");
				}
			}
			tableColumn.setEditable(((Column) element).isEditable());

			if (column.getPrefWidth() != null) {
				tableColumn.setPrefWidth(column.getPrefWidth().intValue());
			}

			// When units are shown, the leaf header reads like "[unit]". If the name is shown as
			// well, the leaf is nested under a header with the local name, and that header gets
			// the configured style classes too.
			if (!column.getHideMU()) {
				tableColumn.getStyleClass().add("var-table-datacolumn");
				if (displayMU != null) {
					// set measuring unit if given
					String label = displayMU.getDisplayUnitText(DisplayUnitFormat.SIMPLE);
					if (label != null && !label.isEmpty()) {
						tableColumn.setText(
								String.format("[%s]", displayMU.getDisplayUnitText(DisplayUnitFormat.SIMPLE)));
					}
				}

				if (!column.getHideName()) {
					TableColumn<VarTableRow, VarTableCellData> nameHolderColumn = new TableColumn<>(
							column.getLocalName());
					nameHolderColumn.getColumns().add(tableColumn);
					tableColumn = nameHolderColumn;
					tableColumn.getStyleClass().add("var-table-textcolumn");
					if (column.getColumnStyleClass() != null && !column.getColumnStyleClass().isEmpty()) {
						for (String styleClass : column.getColumnStyleClass().replaceAll(",", " ").split(" ")) {
							if (!styleClass.isEmpty()) {
								tableColumn.getStyleClass().add(styleClass);
							}
						}
					}
				}
			} else if (!column.getHideName()) {
				// and name if assigned
				tableColumn.setText(column.getLocalName());
				tableColumn.getStyleClass().add("var-table-textcolumn");
			}

			// set column id
			String columnId;
			// Columns of the skin's own object get ids like "column_5"; columns of other objects
			// get "column_5__object_7". This keeps ids unique when a group repeats a column per
			// object.
			if (structureObject.equals(this.structureObject)) {
				columnId = String.format("column_%d", column.getId());
			} else {
				columnId = String.format("column_%d__object_%d", column.getId(), structureObject.getId());
			}
			tableColumn.setId(columnId);

			// no children, add me
			tableColumns.add(tableColumn);
		} else if (element instanceof ColumnGroup) {
			ColumnGroup columnGroup = (ColumnGroup) element;

			Collection<StructureObject> objects = new LinkedList<>();
			// we have no object class specified for this column group
			// so just use the parent object
			if (columnGroup.getObjectClass() == null) {
				// Without an object class the group appears once, for the parent object.
				objects.add(structureObject);
			} else {
				// find objects of the object class of the column group
				SearchPolicy searchPolicy = (columnGroup.getObjectSearchPolicy() != null)
						? columnGroup.getObjectSearchPolicy()
						: tableConfig.getObjectSearchPolicy();
				// Otherwise the group appears once per object found below the parent object. The
				// group's own search policy takes precedence over the table's.
				objects.addAll(Arrays.asList(StructureObjectDAO.findObjects(trx, structureObject,
						columnGroup.getObjectClass(), searchPolicy)));
			}
			// Every object gets its own header. "{object}" in the group name is replaced with that
			// object's text, and the children are built recursively against that object.
			for (StructureObject object : objects) {
				String name = columnGroup.getLocalName();
				if (name != null) {
					name = name.replaceAll("\\{object\\}", object.toString());
				}
				TableColumn<VarTableRow, VarTableCellData> tableColumn = new TableColumn<>(name);

				// Set the css classes which were set in the column config.
				if (columnGroup.getColumnStyleClass() != null && !columnGroup.getColumnStyleClass().isBlank()) {
					for (String styleClass : columnGroup.getColumnStyleClass().replaceAll(",", " ").split(" ")) {
						if (!styleClass.isEmpty()) {
							tableColumn.getStyleClass().add(styleClass);
						}
					}
				}

				// set column group id
				String columnId;
				if (object.equals(this.structureObject)) {
					columnId = String.format("columngroup_%d", columnGroup.getId());
				} else {
					columnId = String.format("columngroup_%d__object_%d", columnGroup.getId(), object.getId());
				}
				tableColumn.setId(columnId);

				// The preferred width is applied to each copy of the group header.
				if (((ColumnGroup) element).getPrefWidth() != null) {
					tableColumn.setPrefWidth(((ColumnGroup) element).getPrefWidth().intValue());
				}
				// create child elements for this table column
				for (UIModelElement childElement : columnGroup.getChildrenNormalized()) {
					tableColumn.getColumns()
							.addAll(this.createColumnRecursive(trx, object, childElement));
				}
				tableColumn.getStyleClass().add("var-table-textcolumn");
				tableColumns.add(tableColumn);
			}
			return tableColumns;
		} else {
			return tableColumns;
		}

		return tableColumns;
	}

	/**
	 * Triggers the paste on the V key with Control either up or down, because CONTROL_ANY accepts
	 * both, while the other modifiers must be up.
	 */
	public static class TableKeyEventHandler implements EventHandler<KeyEvent> {

		KeyCodeCombination pasteKeyCodeCompination = new KeyCodeCombination(KeyCode.V,
				new KeyCombination.Modifier[] { KeyCombination.CONTROL_ANY });

		@Override
		public void handle(KeyEvent keyEvent) {
			// The handler is installed on the table itself, so the event source is the TableView.
			// Consuming the event stops further handling of the key press.
			if (pasteKeyCodeCompination.match(keyEvent) && (keyEvent.getSource() instanceof TableView)) {
				pasteFromClipboard((TableView) keyEvent.getSource());
				keyEvent.consume();
			}
		}
	}

	/**
	 * Pastes rows separated by newlines and cells separated by tabs. The paste starts at the first
	 * selected cell and targets leaf columns by index.
	 */
	public static void pasteFromClipboard(TableView<VarTableRow> table) {

		if (table.getSelectionModel().getSelectedCells().size() == 0) {
			return;
		}

		TablePosition<VarTableRow, ?> pasteCellPosition = table.getSelectionModel().getSelectedCells().get(0);
		String pasteString = Clipboard.getSystemClipboard().getString();
		if (pasteString == null || pasteString.isBlank()) {
			return;
		}
		int rowClipboard = -1;
		HashMap<String, Instant> map = new HashMap<>();
		// StringTokenizer skips empty tokens, so blank lines do not advance the row offset.
		StringTokenizer rowTokenizer = new StringTokenizer(pasteString, "\n");
		while (rowTokenizer.hasMoreTokens()) {
			rowClipboard++;
			String rowString = rowTokenizer.nextToken();
			String[] columnTokens = rowString.split("\t");
			int colClipboard = -1;
			while (colClipboard + 1 < columnTokens.length) {
				colClipboard++;
				String clipboardCellContent = columnTokens[colClipboard];

				if (clipboardCellContent == null) {
					continue;
				}
				clipboardCellContent = clipboardCellContent.replace("\r", "").trim();

				// decimal comma: drop thousands separators and use a decimal point
				if (clipboardCellContent.contains(",")) {
					// Example: "1.234,5" becomes "1234.5" and "3,7" becomes "3.7". Text without a
					// comma, such as "1.234", is left as is.
					clipboardCellContent = clipboardCellContent.replace(".", "").replace(",", ".");
				}

				// Target = anchor plus offsets. Example: anchor row 2, column 1; clipboard cell
				// (1, 2) lands at row 3, column 3. Cells past the last row or last leaf column are
				// dropped.
				int rowTable = pasteCellPosition.getRow() + rowClipboard;
				int colTable = pasteCellPosition.getColumn() + colClipboard;
				if (rowTable >= table.getItems().size()) {
					continue;
				}
				TableColumn<VarTableRow, ?> tableColumn = getTableColumn(table.getColumns(), colTable);
				if (tableColumn == null) {
					continue;
				}
				// Only cells whose observable value is an ObjectProperty holding VarTableCellData
				// can be written.
				ObservableValue<?> observableValue = tableColumn.getCellObservableValue(rowTable);
				if (observableValue instanceof ObjectProperty<?>) {
					ObjectProperty<?> objectProperty = (ObjectProperty<?>) observableValue;
					Object o = objectProperty.get();
					Double n = null;
					try {
						// Unparsable text leaves n null. "NaN" or "Infinity" parse but are not
						// finite, so both cases take the NaN branch below.
						n = Double.parseDouble(clipboardCellContent);
					} catch (NumberFormatException e) {
					}
					if (o instanceof VarTableCellData) {

						VarTableCellData cellData = (VarTableCellData) o;
						// Cells are skipped if the column is not editable, the cell is locked or a
						// summary, or it has no instance or no supplement value strategy.
						if (!tableColumn.isEditable() || cellData.isLockedCell() || cellData.isSummary()
								|| (cellData.getInstance() == null)
								|| (cellData.getInstance().getSupplementValueStrategy() == null)) {
							continue;
						}
						Object newItem;
						// A finite number is converted between the cell's display and value units
						// and stored as a supplement value stamped with the current time.
						if (n != null && Double.isFinite(n)) {
							newItem = new SupplementValue(0, 0,
									cellData.getValueUnit().convert(n, cellData.getDisplayUnit()),
									Instant.now().toEpochMilli(), 0);
						} else {
							newItem = new VarValue(0, Double.NaN, 0.0, ValueSource.NaN);
						}
						// The cell keeps its instance, display unit, format and lock flag. A new
						// cell data object replaces the old one in the property instead of
						// mutating it.
						VarTableCellData newCellData = new VarTableCellData(cellData.getInstance(),
								cellData.getDisplayUnit(), cellData.getDisplayUnitFormat(), newItem,
								cellData.isLockedCell());
						((ObjectProperty<VarTableCellData>) objectProperty).set(newCellData);
					}
				}
			}
		}
	}

	// returns the leaf column at the given index, walking nested columns depth-first
	private static TableColumn<VarTableRow, ?> getTableColumn(List<TableColumn<VarTableRow, ?>> columns, int index) {
		// Work list for a depth-first walk. Leaves are counted in display order, and only leaves
		// count toward the index.
		LinkedList<TableColumn<VarTableRow, ?>> candidates = new LinkedList<>(columns);

		int currentIndex = 0;
		while (!candidates.isEmpty()) {
			TableColumn<VarTableRow, ?> candidate = candidates.removeFirst();

			if (candidate.getColumns().isEmpty()) {
				if (currentIndex == index) {
					return candidate;
				}
				currentIndex++;
			} else {
				// Children are inserted at the front in their own order, so a group's leaves are
				// visited before its later siblings. Example: [A(B, C), D] gives B=0, C=1, D=2.
				int pos = 0;
				for (TableColumn<VarTableRow, ?> c : candidate.getColumns()) {
					candidates.add(pos++, c);
				}
			}
		}

		// Null when the index is at or past the number of leaf columns.
		return null;
	}

	public TableView<VarTableRow> getTableView() {
		return this.tableView;
	}

	@Override
	public void dispose() {
		// Removes the progress pane from the control before the base skin disposes.
		this.getChildren().clear();
		super.dispose();
	}

}
