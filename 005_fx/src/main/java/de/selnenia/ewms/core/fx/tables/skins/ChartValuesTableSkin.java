/*
 * Shows the values of several variable columns in a tree table whose rows are time intervals, with
 * finer raster intervals nested under the coarser intervals that contain them. Each column's
 * values are placed into one row per raster of its hierarchy. Rows are shared between columns
 * through the treeItems table, which is keyed by raster and interval end, so adding or removing a
 * column only adds or detaches the rows no other column uses. Edits to cells are recorded as
 * supplement value changes on the control. The control's data selection and the view's row
 * selection are kept in step in both directions, and two flags stop each side from re-triggering
 * the other.
 */
package de.selnenia.ewms.core.fx.tables.skins;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.model.IDataSelection;
import de.selnenia.ewms.core.fx.tables.ChartValuesTable;
import de.selnenia.ewms.core.fx.tables.VarTableCellData;
import de.selnenia.ewms.core.fx.tables.VarValuesColumn;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ui.fx.utils.FXUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

public class ChartValuesTableSkin extends SkinBase<ChartValuesTable> {

    private final ChartValuesTable control;
    /**
     * Holds the tree column built for each control column, so it can be found again when that
     * column is removed or re-added.
     */
    private final Map<VarValuesColumn, TreeTableColumn<FlatVarValuesRow, VarTableCellData>> tableColumns = new HashMap<>();
    private final TreeItem<FlatVarValuesRow> rootItem = new TreeItem<>();
    /**
     * Every row's tree item, keyed by the row's raster and interval end; a row for a given raster
     * and end is created at most once and is reused by all columns whose values fall into it.
     */
    private final Table<ComplexRaster, Instant, TreeItem<FlatVarValuesRow>> treeItems = HashBasedTable.create();
    private final TreeTableView<FlatVarValuesRow> view;
    /**
     * Set while the view's own selection is being pushed to the control, so the resulting
     * data-selection callback selects the row without scrolling.
     */
    private boolean skipScrollTo = false;
    /**
     * Set while a data selection is being applied to the view, so the view's selection listener
     * does not send it back to the control.
     */
    private boolean skipDataSelection = false;

    public ChartValuesTableSkin(ChartValuesTable control) {
        super(control);
        this.view = new TreeTableView<>(rootItem);

        this.control = control;

        control.getStyleClass().add("var-table");


        final TreeTableColumn<FlatVarValuesRow, FlatVarValuesRow> timestampColumn = new TreeTableColumn<>(Messages.tables_skins_FlatVarValuesTableSkin_Timestamp);
        // The timestamp column's cell value is the whole row, which FlatVarValuesRowCell turns
        // into the raster label.
        timestampColumn.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(features.getValue().getValue()));
        timestampColumn.setCellFactory(column -> new FlatVarValuesRowCell());
        timestampColumn.setPrefWidth(250);

        // The root item carries no row and only groups the top-level intervals, so it is hidden.
        view.setShowRoot(false);
        view.getColumns().add(timestampColumn);
        view.setTableMenuButtonVisible(true);

        for (var varValuesColumn : control.getColumns()) {
            addTableColumn(varValuesColumn);
        }

        getChildren().add(view);

        // Columns added to or removed from the control later get their tree columns and rows added
        // or removed here.
        control.getColumns().addListener((ListChangeListener<VarValuesColumn>)this::varValuesColumnsListChangeListener);

        control.dataSelectionProperty().addListener((ob, o, n) -> {
            IDataSelection oldSelection = o;
            IDataSelection newSelection = n;
            Instant oldTimestamp = oldSelection != null ? oldSelection.getEndTimestamp() : null;
            Instant newTimestamp = newSelection != null ? newSelection.getEndTimestamp() : null;

            // Reacts only when the end timestamp actually changes; a cleared selection with no
            // timestamp leaves the view as it is.
            if (newTimestamp != null && !newTimestamp.equals(oldTimestamp)) {
                Map<ComplexRaster, TreeItem<FlatVarValuesRow>> rasterItems = treeItems.column(newTimestamp);
                // Picks a childless row, which is a row of the finest raster, among all rows
                // ending exactly at the new timestamp; if there is none, nothing is selected, and
                // when several match the map's order decides.
                rasterItems.values().stream().filter(ti -> ti.getChildren().isEmpty()).findAny().ifPresent(ti -> {
                    List<TreeItem<FlatVarValuesRow>> selectedRows = new ArrayList<>(view.getSelectionModel().getSelectedItems());

                    // avoid selection event loop
                    if (selectedRows.stream().anyMatch(p -> p != null && p.getValue() != null && p.getValue().getIntervalEnd().equals(newTimestamp)))
                        return;

                    // prevent selection event loop
                    skipDataSelection = true;
                    try {
                        // Every ancestor must be expanded before the item has a visible index to
                        // scroll to and select.
                        for (TreeItem<?> parent = ti.getParent(); parent != null; parent = parent.getParent())
                            parent.setExpanded(true);
                        // Scrolls to the parent so the enclosing interval stays in view; this is
                        // skipped when the change came from the view's own selection.
                        Integer viewIndex = FXUtils.getTreeTableViewItemIndex(view, ti.getParent() != null ? ti.getParent() : ti);
                        if (viewIndex != null && !skipScrollTo)
                            view.scrollTo(viewIndex);
                        view.getSelectionModel().select(ti);
                    } finally {
                        skipDataSelection = false;
                    }
                });
            }
        });

        view.getSelectionModel().selectedItemProperty().addListener((ob, o, n) -> {
            TreeItem<FlatVarValuesRow> oldItem = o;
            TreeItem<FlatVarValuesRow> newItem = n;

            if (skipDataSelection)
                return;

            // ignore items without a row
            if (newItem != null && newItem.getValue() != null) {

                // Only a change of interval end is forwarded, so moving between rows of different
                // rasters that end at the same instant does not change the data selection.
                if (oldItem == null || !oldItem.getValue().getIntervalEnd().equals(newItem.getValue().getIntervalEnd())) {
                    skipScrollTo = true;
                    try {
                        control.selectData(newItem.getValue().getIntervalEnd(), null);
                    } finally {
                        skipScrollTo = false;
                    }
                }
            }
        });
    }

    /**
     * A change may hold several steps, and removals are handled before additions within each step,
     * so a replaced column is first detached and then rebuilt.
     */
    private void varValuesColumnsListChangeListener(ListChangeListener.Change<? extends VarValuesColumn> c) {
        while(c.next()) {
            for (VarValuesColumn removedColumns : c.getRemoved())
                removeVarValuesColumn(removedColumns);
            for (var addedColumns : c.getAddedSubList())
                addTableColumn(addedColumns);
        }
    }

    /**
     * Returns, for one value, the row of each raster in the hierarchy that contains the value's
     * end timestamp, creating missing rows on the way. Rasters come coarsest first, so a parent
     * row is already registered when its child is created, and it is looked up under the next
     * coarser raster's end of the child's interval end. The coarsest raster's rows go directly
     * under the root.
     */
    private LinkedHashMap<ComplexRaster, FlatVarValuesRow> initRowsForVarValue(LinkedList<ComplexRaster> rasters, IVarValue varValue, boolean isRealtimeValues) {
        var rasterRows = new LinkedHashMap<ComplexRaster, FlatVarValuesRow>();

        for (var raster : rasters) {
            final Instant to = raster.getRasterEnd(Instant.ofEpochMilli(varValue.getEndTimestamp()));
            // The begin is set one nanosecond before the raster begin of the interval.
            final Instant from = raster.getRasterBegin(to).minusNanos(1);

            TreeItem<FlatVarValuesRow> treeItem = treeItems.get(raster, to);
            if (treeItem == null) {
                treeItem = new TreeItem<>(new FlatVarValuesRow(from, to, raster, isRealtimeValues ? FlatVarValuesRow.RangeType.Realtime : FlatVarValuesRow.RangeType.TimeRange));

                var nextRaster = getNextRaster(raster, rasters);
                if (nextRaster == null)
                    rootItem.getChildren().add(treeItem);
                else {
                    var nextRasterToTs = nextRaster.getRasterEnd(to);
                    treeItems.get(nextRaster, nextRasterToTs).getChildren().add(treeItem);
                }

                treeItems.put(raster, to, treeItem);
            }
            rasterRows.put(raster, treeItem.getValue());
        }
        return rasterRows;
    }

    /**
     * The hierarchy is ordered coarsest first, so the entry before the given raster is its parent
     * raster; the first entry, or a raster not in the list (index -1), has none.
     */
    private ComplexRaster getNextRaster(ComplexRaster raster, LinkedList<ComplexRaster> rasterHierarchie) {
        int currentRasterIndex = rasterHierarchie.indexOf(raster);
        return currentRasterIndex > 0 ? rasterHierarchie.get(currentRasterIndex - 1) : null;
    }

    /**
     * Builds the chain of rasters from the coarsest down to the column's own raster. A week column
     * gets only the virtual year above it. Otherwise the list starts with the column's raster,
     * with a fixed hour raster swapped for the virtual hour, and each candidate whose ordinal
     * exceeds the column raster's ordinal is pushed to the front. Because candidates run from hour
     * to year, a time-range raster below all four yields Year, Month, Day, Hour, then itself.
     */
    private LinkedList<ComplexRaster> getRasterHierarchie(ComplexRaster raster, boolean realtime) {
        LinkedList<ComplexRaster> rasters = new LinkedList<>();
        if (raster == ComplexRaster.WEEK) {
            rasters.add(raster);
            rasters.addFirst(ComplexRaster.of(VirtualRaster.Year));
            return rasters;
        }
        else {
            ComplexRaster[] candidateRasters = realtime ? REALTIME_RASTERS : TIMERANGE_RASTERS;
            if (raster.getRaster() == Raster.Hour)
                rasters.add(ComplexRaster.of(VirtualRaster.Hour));
            else
                rasters.add(raster);
            for (ComplexRaster candidateRaster : candidateRasters) {
                if (raster.ordinal() < candidateRaster.ordinal())
                    rasters.addFirst(candidateRaster);
            }
            return rasters;
        }
    }

    /**
     * Rebuilds a column from scratch: any earlier tree column and cell data for it are dropped
     * first. Then every value is added to the cell of each row along its raster hierarchy, so a
     * coarse row's cell holds all values that fall into its interval.
     */
    protected TreeTableColumn<FlatVarValuesRow, VarTableCellData> addTableColumn(VarValuesColumn varValuesColumn) {
        LinkedList<ComplexRaster> rasters = getRasterHierarchie(varValuesColumn.getComplexRaster(), varValuesColumn.isRealtimeValues());
        VariableInstance instance = varValuesColumn.getVariableInstance();
        MeasuringUnit displayUnit = varValuesColumn.getDisplayUnit();

        removeVarValuesColumn(varValuesColumn);
        for (IVarValue varValue : varValuesColumn.getValues()) {
            for (var entry : initRowsForVarValue(rasters, varValue, varValuesColumn.isRealtimeValues()).entrySet()) {
                var raster = entry.getKey();
                var row = entry.getValue();
                VarTableCellData cellData = row.getColumnValues().get(varValuesColumn);
                // Cells exist only for rows that hold at least one value of this column; the first
                // value reaching a row creates its cell with an empty list, and later values
                // append to that list.
                if (cellData == null) {
                    // Cells of virtual rasters above Day are created locked.
                    boolean lockedCell = raster.getVirtualRaster() != null &&  raster.getVirtualRaster().ordinal() > VirtualRaster.Day.ordinal();
                    cellData = new VarTableCellData(instance, displayUnit, MeasuringUnitFormats.SIMPLE, new ArrayList<>(), lockedCell);
                    row.getColumnValues().put(varValuesColumn, cellData);
                }
                ((List<IVarValue>) cellData.getObject()).add(varValue);
            }
        }

        MeasuringUnit valueMU = varValuesColumn.getVariableInstance().getVariable().getMeasuringUnit();
        MeasuringUnit displayMU = varValuesColumn.getDisplayUnit();
        // The header shows the label and, on a second line, the display unit in brackets.
        String columnName = String.format("%s\r\n[%s]", varValuesColumn.getLabelText(), displayMU.getDisplayUnitText(DisplayUnitFormat.SIMPLE));
        final TreeTableColumn<FlatVarValuesRow, VarTableCellData> tableColumn = new TreeTableColumn<>(columnName);
        tableColumn.setCellValueFactory(features -> new ObservableRowVarValue(features.getValue().getValue(), varValuesColumn));
        tableColumn.setGraphic(varValuesColumn.getLabelNode());
        tableColumn.setCellFactory(column -> new VarTreeTableCell<>(valueMU, displayMU));

        // The style class marks which supplement strategy the variable uses: none, rasterized or
        // unrasterized.
        if (varValuesColumn.getVariableInstance().getSupplementValueStrategy() == null)
            tableColumn.getStyleClass().add("supplement-strategy-none");
        else if (varValuesColumn.getVariableInstance().getSupplementValueStrategy() == SupplementValueStrategy.Rasterized)
            tableColumn.getStyleClass().add("supplement-strategy-rasterized");
        else if (varValuesColumn.getVariableInstance().getSupplementValueStrategy() == SupplementValueStrategy.Unrasterized)
            tableColumn.getStyleClass().add("supplement-strategy-unrasterized");
        tableColumn.getStyleClass().add("var-value");

        tableColumns.put(varValuesColumn, tableColumn);
        view.getColumns().add(tableColumn);

        // A column whose variable has a supplement strategy makes the whole view and the control
        // editable, as well as the column itself.
        if (instance.getSupplementValueStrategy() != null) {
            view.setEditable(true);
            if (!control.getStyleClass().contains("editable"))
                control.getStyleClass().add("editable");
            tableColumn.setEditable(true);
        }

        return tableColumn;
	}

    /**
     * Does nothing for a column that has no tree column here, which is why addTableColumn can call
     * it for a column that has not been added yet.
     */
    protected void removeVarValuesColumn(VarValuesColumn varValuesColumn) {
        var tableColumn = tableColumns.remove(varValuesColumn);
        if (tableColumn != null) {
            view.getColumns().remove(tableColumn);
            clearRowsColumnValues(varValuesColumn);
        }
    }

    protected void clearRowsColumnValues(@SuppressWarnings("exports") VarValuesColumn varValuesColumn) {
        List<FlatVarValuesRow> emptyRows = new LinkedList<>();
        // Rows left without any column's cell are detached from their parent. They are removed
        // from treeItems only after the loop, because the table's values view is still being
        // iterated here.
        for (var treeItem : treeItems.values()) {
            FlatVarValuesRow row = treeItem.getValue();
            row.getColumnValues().remove(varValuesColumn);
            if (row.getColumnValues().isEmpty()) {
                emptyRows.add(row);
                treeItem.getParent().getChildren().remove(treeItem);
            }
        }
        for (FlatVarValuesRow row : emptyRows) {
            treeItems.remove(row.getRaster(), row.getIntervalEnd());
        }
    }

	/**
	 * Cell value for one row and column; it reads the row's map live and turns an edit into a
	 * recorded change.
	 */
	private class ObservableRowVarValue extends SimpleObjectProperty<VarTableCellData> {

		private final FlatVarValuesRow row;
		private final VarValuesColumn column;

		public ObservableRowVarValue(@SuppressWarnings("exports") FlatVarValuesRow row, @SuppressWarnings("exports") VarValuesColumn varValuesColumn) {
			super(row.getColumnValues().get(varValuesColumn));

			this.row = row;
			column = varValuesColumn;
		}

		@Override
        public void set(VarTableCellData newCellData) {
		    IVarValue newValue = newCellData.getVarValue();

		    row.getColumnValues().put(column, newCellData);
			
			Instant from = row.getIntervalBegin();
			
			Instant to;
			if (newCellData.getInstance().getSupplementValueStrategy() == SupplementValueStrategy.Unrasterized)
				to = from;
			else
				to = row.getIntervalEnd();
			
			SupplementValueChange change = new SupplementValueChange(column.getVariableInstance(), from, to, null, newValue.getValue());
			control.getVarValuesChanges().add(change);

			super.set(newCellData);
        }

		@Override
		public VarTableCellData get() {
			// Reads from the row instead of the property's stored value, so the cell sees whatever
			// is currently in the map.
			return row.getColumnValues().get(column);
		}

	}

    /**
     * Shows a row's raster label; empty or reused cells have their text cleared so no stale label
     * remains.
     */
    private static class FlatVarValuesRowCell extends TreeTableCell<FlatVarValuesRow, FlatVarValuesRow> {
        @Override
        protected void updateItem(FlatVarValuesRow item, boolean empty) {
            if (!empty && item != null) {
                setText(item.getRasterLabel());
                setGraphic(null);
            } else {
                setText(null);
                setGraphic(null);
            }
        }
    }
    
    private static final ComplexRaster[] TIMERANGE_RASTERS = new ComplexRaster[] { ComplexRaster.of(Raster.Hour), ComplexRaster.of(VirtualRaster.Day), ComplexRaster.of(VirtualRaster.Month), ComplexRaster.of(VirtualRaster.Year) };
    /**
     * Realtime hierarchies reach at most Day, while time-range hierarchies go up to Year.
     */
    private static final ComplexRaster[] REALTIME_RASTERS = new ComplexRaster[] { ComplexRaster.of(Raster.Hour), ComplexRaster.of(VirtualRaster.Day) };

    public TreeTableView<?> getTableView() {
        return view;
    }

    @Override
    public void dispose() {
        // The view is removed from the control before the base skin is disposed.
        getChildren().clear();
        super.dispose();
    }

}
