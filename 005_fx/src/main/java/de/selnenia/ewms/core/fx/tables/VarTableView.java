/*
 * JavaFX control that loads variable values for one configured table and one structure object and
 * shows them as rows in an observable list read by its skin. Each loadData call records the filter
 * and resolves view prefs and the raster on the calling thread. It then runs loadDataTask in a
 * background task while holding a lock on the view. That task fills a map of rows keyed by
 * interval end, structure object or aggregation from variable, assigned-text, custom-data and
 * calculated columns, sorts it, fills the time and name columns, applies cell style expressions
 * and replaces the rows. Cell edits arrive through cellEditCallback and collect in two change maps
 * until saveChanges writes them and clears them.
 */
package de.selnenia.ewms.core.fx.tables;

import com.google.common.base.Charsets;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.tables.viewprefs.TableViewPrefsDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.client.variable.VariableRoleDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.model.DataSelection;
import de.selnenia.ewms.core.fx.model.IDataComposition;
import de.selnenia.ewms.core.fx.model.IDataSelection;
import de.selnenia.ewms.core.fx.model.IExportable;
import de.selnenia.ewms.core.fx.model.ILoadDataCallback;
import de.selnenia.ewms.core.fx.model.UIObjectState;
import de.selnenia.ewms.core.fx.tables.skins.VarTableViewSkin;
import de.selnenia.ewms.core.lang.ScriptParser;
import de.selnenia.ewms.core.prefs.IViewPrefs;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.tables.ColumnType;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.tables.TableType;
import de.selnenia.ewms.core.tables.viewprefs.TableViewPrefs;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeIntervalStringValue;
import de.selnenia.ewms.core.time.TimeIntervalStringValueCollection;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.time.VariableInstanceTimeIntervalStringValues;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnits;
import de.selnenia.ewms.core.units.time.Second;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;
import de.selnenia.ewms.core.variable.calculated.FormulaOperation;
import de.selnenia.ewms.core.variable.value.GetValuesRequest;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.fx.utils.ColumnsPersistedState;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.TableView;
import javafx.stage.Window;
import javafx.util.Callback;

import org.apache.commons.io.FileUtils;

/**
 * getReportObject looks up the TableView among this control's children, so the export, selection
 * and column-state methods depend on the skin's table being present.
 */
public class VarTableView extends Control implements IExportable, IDataComposition {

    /**
     * Normalized once in the constructor and read by every later load.
     */
    private final Table tableConfig;
    private final StructureObject structureObject;
    /**
     * Replaced on every loadData call, even with null. It is read again by reloadData,
     * loadViewPrefs, getViewPrefs and updateViewPrefsRaster.
     */
    private ITimeRangeFilter lastTimeRangeFilter;
    /**
     * Cached prefs. getViewPrefs overwrites this field on every call for a stored table without a
     * fixed raster, and builds it only once otherwise.
     */
    private TableViewPrefs tableViewPrefs;
    /**
     * When non-null, this raster is used for every load, and stored view prefs are never loaded.
     */
    private final VirtualRaster fixedRaster;

    /**
     * Replaced in one step at the end of each successful loadDataTask and cleared when a load
     * throws.
     */
    private final ObservableList<VarTableRow> rows = FXCollections.observableArrayList();
    /**
     * Starts as New. loadData posts Loading, then Ready or Error once the background task ends.
     */
    private final SimpleObjectProperty<UIObjectState> state = new SimpleObjectProperty<>(UIObjectState.New);
    private final SimpleObjectProperty<IDataSelection> dataSelection = new SimpleObjectProperty<>();

    private final Window window;

    /**
     * Numeric cell edits grouped per table column. They are flattened by getSupplementValueChanges
     * and written by saveChanges.
     */
    private final HashMap<Column, List<SupplementValueChange>> columnSupplementValuesChanges = new HashMap<>();
    /**
     * Assigned-text edits grouped per variable instance. saveChanges passes them through
     * disctinctChanges before writing.
     */
    private final Map<VariableInstance, List<TimeIntervalStringValue>> timeIntervalValuesChanges = new HashMap<>();
    /**
     * Set by cellEditCallback after a recorded edit and cleared by resetChanges.
     */
    private final BooleanProperty hasChanges = new SimpleBooleanProperty();

    /**
     * Built once in the constructor and returned by createDefaultSkin.
     */
    private final Skin<?> skin;
    /**
     * Column layout captured the first time the skin is requested. restoreColumnsPersistedState
     * returns the table to it.
     */
    private final ColumnsPersistedState initialState = new ColumnsPersistedState();

    private ILoadDataCallback loadDataCallback;
    /**
     * Data loaders for CustomData columns, keyed by Column. processCustomDataColumns reads them
     * during each load.
     */
    private Map<Column, LoadCustomColumnDataCallback> onLoadCustomColumnDataCallbacks = new LinkedHashMap<>();

    public VarTableView(Table tableConfig, StructureObject structureObject, Window window, ITimeRangeFilter timeRangeFilter) {
        // Same as the full constructor with no fixed raster, so the raster comes from view prefs
        // or the server.
        this(tableConfig, structureObject, window, timeRangeFilter, null);
    }

    public VarTableView(Table tableConfig, StructureObject structureObject, Window window, ITimeRangeFilter timeRangeFilter, VirtualRaster fixedRaster) {
        this.tableConfig = tableConfig;
        this.structureObject = structureObject;
        this.window = window;
        this.lastTimeRangeFilter = timeRangeFilter;
        this.fixedRaster = fixedRaster;
        // Normalization runs before the skin is constructed on the next line, so the skin is built
        // from the normalized configuration.
        tableConfig.normalize();
        this.skin = new VarTableViewSkin(this);

        // && binds tighter than ||, so a stylesheet is written when either the FX stylesheet text
        // is non-blank or a table style exists.
        if (tableConfig.getFXStylesheet() != null && !tableConfig.getFXStylesheet().isBlank() || tableConfig.getTableStyle() != null) {
            try {
                // The random UUID gives each view its own temporary file, because stylesheets are
                // added as URLs, not as text.
                File stylesheetTempFile = File.createTempFile("table_stylesheet_" + UUID.randomUUID().toString(), ".css_tmp");

                // The table style's generated CSS comes first and the raw FX stylesheet is
                // appended after it, so the raw rules come later in the file.
                String css = tableConfig.getTableStyle() != null ? tableConfig.getTableStyle().toStylesheet() : "";
                if (tableConfig.getFXStylesheet() != null && !tableConfig.getFXStylesheet().isBlank()) {
                    css += tableConfig.getFXStylesheet();
                }

                FileUtils.writeStringToFile(stylesheetTempFile, css, Charsets.UTF_8);
                getStylesheets().add(stylesheetTempFile.toURI().toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public ITimeRangeFilter getLastTimeRangeFilter() {
        // May be null if the last loadData call received a null filter.
        return lastTimeRangeFilter;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        // reloadData runs first because loadData calls getViewPrefs synchronously, which fills
        // tableViewPrefs before it is read below. With a null filter the load returns at once and
        // tableViewPrefs keeps its earlier value.
        reloadData();
        // The layout is captured before persisted prefs are applied, so
        // restoreColumnsPersistedState goes back to the skin's own column setup, not the user's.
        initialState.persistColumns(getReportObject().getColumns());

        if (tableViewPrefs != null && tableViewPrefs.getColumnsPersistedState() != null) {
            // A prefs string that parse turns into null leaves the columns as the skin built them.
            ColumnsPersistedState state = ColumnsPersistedState.parse(tableViewPrefs.getColumnsPersistedState());
            if (state != null) {
                state.restoreColumnsState(getReportObject().getColumns());
            }
        }
        return skin;
    }

    public Table getConfig() {
        return tableConfig;
    }

    public StructureObject getStructureObject() {
        return structureObject;
    }

    public Window getWindow() {
        return window;
    }

    public ILoadDataCallback getOnLoadDataCallback() {
        // The callback is invoked at the start of every background load with that load's filter,
        // before any database reads.
        return loadDataCallback;
    }

    public void setOnLoadDataCallback(ILoadDataCallback loadDataCallback) {
        this.loadDataCallback = loadDataCallback;
    }

    public LoadCustomColumnDataCallback getOnLoadCustomColumnDataCallback(Column column) {
        // Returns null for a column with no registered loader. processCustomDataColumns then skips
        // that column.
        return onLoadCustomColumnDataCallbacks.get(column);
    }

    public void addOnLoadCustomColumnData(Column column, LoadCustomColumnDataCallback onLoadCustomColumnDataCallback) {
        // A second registration for an equal Column replaces the first one.
        onLoadCustomColumnDataCallbacks.put(column, onLoadCustomColumnDataCallback);
    }

    public void removeOnLoadCustomColumnDataCallback(Column column) {
        onLoadCustomColumnDataCallbacks.remove(column);
    }

    @Override
    public String getReportLabel() {
        // Produces the table's local name and the structure object's string form joined by " - ".
        return String.format("%s - %s", tableConfig.getLocalName(), structureObject);
    }

    @Override
    public TableView<?> getReportObject() {
        return FXUtils.findChild(this, TableView.class);
    }

    @Override
    public Future<?> reloadData() {
        // Repeats the last load with the same filter. If that filter is null, loadData returns
        // null and nothing is loaded.
        return loadData(lastTimeRangeFilter);
    }

    protected TableViewPrefs loadViewPrefs() {
        // The read uses its own transaction, which is closed in finally even when the DAO throws.
        Transaction trx = Transactions.begin();
        try {
            TableViewPrefs prefs = null;
            prefs = TableViewPrefsDAO.get(trx, tableConfig, structureObject);

            // With no stored prefs for this table and object, new prefs start from the table's
            // default virtual raster.
            if (prefs == null) {
                prefs = new TableViewPrefs(tableConfig, structureObject);
                prefs.setVirtualRaster(tableConfig.getDefaultRaster());
            }

            // Stored prefs keep their own filter type. The last filter's type and custom view
            // index are copied only when the prefs carry none.
            if ((prefs.getTimeRangeFilterType() == null) && (lastTimeRangeFilter != null)) {
                prefs.setTimeRangeFilterType(lastTimeRangeFilter.getType());
                prefs.setCustomViewIndex(lastTimeRangeFilter.getCustomViewIndex());
            }

            // Table and object are always set back to this view's instances, whatever the DAO
            // returned.
            prefs.setTable(tableConfig);
            prefs.setStructureObject(structureObject);

            return prefs;
        } finally {
            Transactions.close(trx);
        }
    }

    public TableViewPrefs getViewPrefs() {
        // A stored table (non-null id) without a fixed raster reloads prefs from the database on
        // every call, so changes saved elsewhere are seen. Otherwise prefs are built once and
        // cached, and a fixed raster overrides the default one.
        if ((tableConfig.getId() != null) && (fixedRaster == null)) {
            tableViewPrefs = loadViewPrefs();
        } else if (tableViewPrefs == null) {
            tableViewPrefs = new TableViewPrefs(tableConfig, structureObject);
            if (lastTimeRangeFilter != null) {
                tableViewPrefs.setTimeRangeFilterType(lastTimeRangeFilter.getType());
                tableViewPrefs.setCustomViewIndex(lastTimeRangeFilter.getCustomViewIndex());
            }
            tableViewPrefs.setVirtualRaster(tableConfig.getDefaultRaster());

            if (fixedRaster != null) {
                tableViewPrefs.setVirtualRaster(fixedRaster);
            }
        }

        return tableViewPrefs;
    }

    public TableViewPrefs getLastViewPrefs() {
        // Returns the cached prefs without touching the database. Stays null until getViewPrefs
        // has run.
        return tableViewPrefs;
    }

    @Override
    public Future<?> loadData(ITimeRangeFilter timeRangeFilter) {
        // Delegates with the progress-indicator flag set to true.
        return loadData(timeRangeFilter, true);
    }

    protected void updateViewPrefsRaster(IViewPrefs viewPrefs) {
        // Prefs are reset when the raw view type of the prefs differs from the last filter's, or
        // when both are CustomView with different custom view indices and at least one of them is
        // set. For example, stored index 2 against filter index 3 resets, while null against null
        // does not. This reads lastTimeRangeFilter, so it must only run after loadData has stored
        // a non-null filter.
        if (!viewPrefs.getTimeRangeFilterType().toRawValueViewType().equals(lastTimeRangeFilter.getType().toRawValueViewType()) ||
                (viewPrefs.getTimeRangeFilterType().toRawValueViewType() == RawValuesViewType.CustomView) &&
                        ((viewPrefs.getCustomViewIndex() != null || lastTimeRangeFilter.getCustomViewIndex() != null) &&
                                !Objects.equals(viewPrefs.getCustomViewIndex(), lastTimeRangeFilter.getCustomViewIndex()))) {
            viewPrefs.setTimeRangeFilterType(lastTimeRangeFilter.getType());
            viewPrefs.setCustomViewIndex(lastTimeRangeFilter.getCustomViewIndex());

            // On reset, the plain raster is cleared and the table's default virtual raster takes
            // over.
            viewPrefs.setRaster(null);
            viewPrefs.setVirtualRaster(tableConfig.getDefaultRaster());
        }

        // Without a complex raster, the server's raster for the view is used. With an explicit
        // plain raster finer than that minimum, the raster is raised to it. For example, 60,000 ms
        // against a 900,000 ms minimum becomes 900,000 ms.
        if (viewPrefs.getComplexRaster() == null) {
            viewPrefs.setRaster(ServerDAO.getRawValuesViewRaster(lastTimeRangeFilter.getType().toRawValueViewType(), lastTimeRangeFilter.getCustomViewIndex()));
        } else if (viewPrefs.getComplexRaster().getRaster() != null) {
            Raster minRaster = ServerDAO.getRawValuesViewRaster(lastTimeRangeFilter.getType().toRawValueViewType(), lastTimeRangeFilter.getCustomViewIndex());
            if (viewPrefs.getComplexRaster().getRaster().toMilli() < minRaster.toMilli()) {
                viewPrefs.setRaster(minRaster);
            }
        }
    }

    public Future<?> loadData(final ITimeRangeFilter timeRangeFilter, boolean withProgressIndicator) {
        // The filter is stored before the null check, so a later reloadData repeats the null and
        // also loads nothing.
        lastTimeRangeFilter = timeRangeFilter;

        if (timeRangeFilter == null) {
            return null;
        } else {
            // Posted with runLater because loadData may be called off the FX application thread.
            Platform.runLater(() -> stateProperty().set(UIObjectState.Loading));
        }

        // Prefs loading and raster adjustment happen here on the calling thread, and they may
        // touch the database before the task starts.
        final TableViewPrefs viewPrefs = getViewPrefs();
        // Realtime is true only for RealtimeView. It turns off range clamping, aggregate rows and
        // range-value tables further down.
        final boolean realtime = timeRangeFilter.getType() == TimeRangeFilterType.RealtimeView;
        final RawValuesViewType viewType = timeRangeFilter.getType().toRawValueViewType();
        final Integer customViewIndex = timeRangeFilter.getCustomViewIndex();
        updateViewPrefsRaster(viewPrefs);

        ComplexRaster complexRaster;

        // Raster precedence is the fixed raster first, then the server raster for the view when
        // prefs have no complex raster, then the prefs' own complex raster.
        if (fixedRaster != null) {
            complexRaster = ComplexRaster.of(fixedRaster);
        } else if (viewPrefs.getComplexRaster() == null) {
            complexRaster = ComplexRaster.of(ServerDAO.getRawValuesViewRaster(timeRangeFilter.getType().toRawValueViewType(), timeRangeFilter.getCustomViewIndex()));
        } else {
            complexRaster = viewPrefs.getComplexRaster();
        }

        // An effectively final copy, so the anonymous task can capture it.
        final ComplexRaster finalComplexRaster = complexRaster;

        CallableTask<Void> task = new CallableTask<Void>() {
            @Override
            public Void call() throws Exception {
                // Locking on the view makes overlapping loads run loadDataTask one at a time. Each
                // load ends with setAll, so the rows from the last load to finish are kept.
                synchronized (VarTableView.this) {
                    loadDataTask(timeRangeFilter, viewType, customViewIndex, realtime, finalComplexRaster);
                }
                return null;
            }
        };

        // When the task ends, the state is set on the FX thread: Ready for SUCCEEDED and Error for
        // every other final status.
        return TaskUtils.executeUITask(null, task).consumeResult((status, result) -> Platform.runLater(() -> {
            if (status == Worker.State.SUCCEEDED) {
                stateProperty().setValue(UIObjectState.Ready);
            } else {
                stateProperty().setValue(UIObjectState.Error);
            }
        }));
    }

    @SuppressWarnings("unchecked")
    private void loadDataTask(ITimeRangeFilter timeRangeFilter, final RawValuesViewType viewType, final Integer customViewIndex, final boolean realtime, ComplexRaster complexRaster) throws Exception {
        Map<Comparable<?>, VarTableRow> rows = new HashMap<>();

        if (loadDataCallback != null) {
            loadDataCallback.loadData(timeRangeFilter);
        }

        Map<Integer, StructureObject> structureObjectCache = new HashMap<>();

        Transaction trx = Transactions.begin();

        try {
            // Either bound may be null. The GlobalView branch below covers missing bounds from the
            // server's view range.
            Instant from = timeRangeFilter.getFrom();
            Instant to = timeRangeFilter.getTo();
            TimeRange viewTimeRange = ServerDAO.getValuesTimeRange(viewType, customViewIndex);
            TsInterval viewInterval;

            // For GlobalView, the filter bounds are used and the server range fills in a missing
            // end. For example, from set and to null gives [from, view end]. Every other view
            // always uses the server range.
            if (viewType == RawValuesViewType.GlobalView) {
                viewInterval = new TsInterval(
                        from != null ? from.toEpochMilli() : viewTimeRange.getFrom().toEpochMilli(),
                        to != null ? to.toEpochMilli() : viewTimeRange.getTo().toEpochMilli());
            } else {
                viewInterval = new TsInterval(viewTimeRange.getFrom().toEpochMilli(), viewTimeRange.getTo().toEpochMilli());
            }

            // Phasing splits [from, ...] into one time row per run of values that equalValue
            // reports equal to the run's first value within phasingDelta. It uses the first
            // instance found and needs a non-null from and at least one value.
            if ((tableConfig.getType() == TableType.Time) && (tableConfig.getPhasingVariable() != null)) {
                VariableInstance phasingInstance = VariableDAO.findInstances(trx, tableConfig.getPhasingVariable(), structureObject, SearchPolicy.Auto)[0];
                IVarValuesCollection phasingValues = VariableInstanceDAO.getVarValues(viewType, customViewIndex, phasingInstance, from, to);
                IVarValue prevValue = phasingValues.getFirst();

                long fromTs = from.toEpochMilli();
                long toTs = prevValue.getEndTimestamp();
                double phasingDelta = tableConfig.getPhasingDelta();

                // Trace with from 0 and values A(end 10), A(20), B(30), B(40). A and A extend toTs
                // to 20. At B the row [0,20] is stored and a new run starts at 20. B(40) extends
                // it to 40, and after the loop [20,40] is stored.
                for (IVarValue val : phasingValues) {
                    if (val.equalValue(prevValue, phasingDelta)) {
                        toTs = val.getEndTimestamp();
                    } else {
                        Instant intervalBegin = Instant.ofEpochMilli(fromTs);
                        Instant intervalEnd = Instant.ofEpochMilli(toTs);

                        VarTableRow row = new VarTableRow(intervalBegin, intervalEnd, structureObject);
                        // Phasing rows are keyed by their end instant. initTimeVariableRows later
                        // fills every row already in the map when a phasing variable is set.
                        rows.put(intervalEnd, row);
                        fromTs = toTs;
                        toTs = val.getEndTimestamp();
                        prevValue = val;
                    }
                }

                Instant intervalBegin = Instant.ofEpochMilli(fromTs);
                Instant intervalEnd = Instant.ofEpochMilli(toTs);

                VarTableRow row = new VarTableRow(intervalBegin, intervalEnd, structureObject);
                rows.put(intervalEnd, row);
            }

            for (Column column : tableConfig.getColumns()) {
                // A VariableRole column is resolved to its single variable through VariableRoleDAO
                // and has no fixed instance. Columns whose variable cannot be resolved are
                // skipped.
                if (column.getType() == ColumnType.Variable || column.getType() == ColumnType.VariableRole) {
                    Variable variable;
                    VariableInstance columnInstance;

                    if (column.getType() == ColumnType.Variable) {
                        variable = column.getVariable();
                        columnInstance = column.getVariableInstance();
                    } else {
                        variable = VariableRoleDAO.getUniqueVariable(trx, column.getVariableRoleId());
                        columnInstance = null;
                    }

                    if (variable == null) {
                        continue;
                    }
                    // Objects come from the column group's object class, or are just this view's
                    // object. The loop variable hides the field, so this.structureObject means the
                    // view's own object below.
                    Collection<StructureObject> objects = getColumnObjects(trx, column, tableConfig.getObjectSearchPolicy(), structureObject);
                    for (StructureObject structureObject : objects) {
                        if (tableConfig.getType() == TableType.Time) {
                            // A Time table uses the column's fixed instance or looks one up for
                            // each object. Objects without an instance are skipped.
                            VariableInstance instance = (columnInstance != null) ? columnInstance : VariableInstanceDAO.get(trx, variable, structureObject);
                            if (instance == null) {
                                continue;
                            }
                            // The resolved Variable is attached to the instance before its values
                            // are read and stored in cells.
                            instance.setVariable(variable);
                            initTimeVariableRows(tableConfig, viewType, customViewIndex, column, structureObject, instance, from, to, complexRaster, realtime, rows);

                            // The aggregate for the whole range is read with
                            // ComplexRaster.OVERALL. It goes into the summary row keyed by the
                            // variable's result aggregation, so columns with the same aggregation
                            // share one summary row.
                            if (column.getShowAggrValue() && !realtime) {
                                Aggregation aggr = variable.getResultAggregation();
                                VarTableRow aggrRow = getOrCreateAggrRow(tableConfig, this.structureObject, rows, aggr, from, to);

                                IVarValuesCollection aggrValue = VariableInstanceDAO.getVarValues(viewType, customViewIndex, instance.getId(), from, to, ComplexRaster.OVERALL);
                                aggrRow.setColumnValue(column, structureObject, instance, aggrValue.getFirst());
                            }
                        } else if (tableConfig.getType() == TableType.ObjectRangeValues && !realtime) {
                            VariableInstance[] instances;
                            if (columnInstance != null) {
                                instances = new VariableInstance[]{columnInstance};
                            } else {
                                if (structureObject.equals(this.structureObject)) {
                                    instances = VariableDAO.findInstances(trx, variable, structureObject, tableConfig.getObjectSearchPolicy());
                                } else {
                                    instances = VariableDAO.findInstances(trx, variable, structureObject);
                                }
                            }
                            // One batched request fetches a single overall value per instance with
                            // the column's custom aggregation. values[i] belongs to instances[i].
                            GetValuesRequest getVarValuesRequest = new GetValuesRequest(viewType, customViewIndex, from, to, ComplexRaster.OVERALL);

                            Arrays.stream(instances).forEach(i -> getVarValuesRequest.addInstance(i.getId(), column.getCustomAggregation()));
                            IVarValuesCollection[] values = VariableInstanceDAO.getVarValues(getVarValuesRequest);

                            for (int i = 0; i < instances.length; i++) {
                                VariableInstance instance = instances[i];
                                instance.setVariable(variable);
                                // The instance's object is looked up in structureObjectCache and
                                // otherwise loaded by id, so the row carries the full object.
                                StructureObject instanceObject = structureObjectCache.get(instance.getStructureObject().getId());
                                if (instanceObject == null) {
                                    instanceObject = StructureObjectDAO.get(trx, instance.getStructureObject().getId());
                                }

                                // Only objects whose presence interval overlaps the view interval
                                // for a positive duration get a row or a value.
                                if (instanceObject.getPresenceInterval().getIntersectDuration(viewInterval) > 0) {
                                    VarTableRow row = rows.get(instance.getStructureObject());
                                    if (row == null) {
                                        // A new object row spans the filter's from and to and is
                                        // stored under the loaded object.
                                        row = new VarTableRow(from, to, instanceObject);
                                        ((Map) rows).put(instanceObject, row);
                                    }

                                    row.setColumnValue(column, structureObject, instance, values[i].getFirst());
                                }
                            }

                            // The summary aggregation is chosen by precedence: the custom
                            // aggregation-row aggregation, then the custom aggregation, then the
                            // variable's result aggregation. The result is stored for the view's
                            // object with no instance.
                            if (column.getShowAggrValue() && values.length > 0) {
                                List<IVarValue> flatValues = new ArrayList<>(values.length);
                                for (IVarValuesCollection valArray : values) {
                                    flatValues.add(valArray.getFirst());
                                }

                                Aggregation aggr = variable.getResultAggregation();

                                if (column.getCustomAggregation() != null) {
                                    aggr = column.getCustomAggregation();
                                }

                                if (column.getCustomAggrRowAggregation() != null) {
                                    aggr = column.getCustomAggrRowAggregation();
                                }

                                VarTableRow aggrRow = getOrCreateAggrRow(tableConfig, structureObject, rows, aggr, from, to);
                                // Aggregates the first value of each instance in this column,
                                // across every instance returned.
                                IVarValue aggrValue = aggr.aggregateAndConvert(flatValues);

                                aggrRow.setColumnValue(column, this.structureObject, null, aggrValue);
                            }
                        } else if (tableConfig.getType() == TableType.ObjectLastValues) {
                            VariableInstance[] instances;
                            if (columnInstance != null) {
                                instances = new VariableInstance[]{columnInstance};
                            } else {
                                if (structureObject.equals(this.structureObject)) {
                                    instances = VariableDAO.findInstances(trx, variable, structureObject, tableConfig.getObjectSearchPolicy());
                                } else {
                                    instances = VariableDAO.findInstances(trx, variable, structureObject);
                                }
                            }
                            IVarValue[] values;

                            if (realtime) {
                                values = VariableInstanceDAO.getLastOriginalSupplementValues(instances, column.getSupplementValuesSelector());
                            } else {
                                values = VariableInstanceDAO.getOriginalSupplementValues(instances, column.getSupplementValuesSelector(), to);
                            }

                            for (int i = 0; i < instances.length; i++) {
                                VariableInstance instance = instances[i];
                                instance.setVariable(variable);
                                StructureObject instanceObject = structureObjectCache.get(instance.getStructureObject().getId());
                                if (instanceObject == null) {
                                    instanceObject = StructureObjectDAO.get(trx, instance.getStructureObject().getId());
                                }

                                // Only objects present at the view interval's end are shown.
                                if (instanceObject.isPresent(Instant.ofEpochMilli(viewInterval.getToTs()))) {
                                    VarTableRow row = rows.get(instance.getStructureObject());
                                    IVarValue varValue = values[i];
                                    // A missing supplement value falls back to the current value
                                    // in realtime, or to the value at the filter's end otherwise.
                                    if (varValue == null) {
                                        if (realtime) {
                                            varValue = VariableInstanceDAO.getCurrentValues(viewType, customViewIndex, instance)[0];
                                        } else {
                                            varValue = VariableInstanceDAO.getVarValue(viewType, customViewIndex, instance.getId(), to);
                                        }
                                    }

                                    if (row == null) {
                                        // Last-value rows have no begin. Their end is the
                                        // timestamp of the value that created them.
                                        row = new VarTableRow(null, Instant.ofEpochMilli(varValue.getEndTimestamp()), instanceObject);
                                        ((Map) rows).put(instanceObject, row);
                                    }

                                    row.setColumnValue(column, structureObject, instance, varValue);
                                }
                            }
                        }
                    }
                } else if ((column.getType() == ColumnType.AssignedText) && (tableConfig.getType() == TableType.Time)) {
                    Variable variable;
                    VariableInstance columnInstance;

                    if (column.getVariable() != null) {
                        variable = column.getVariable();
                        columnInstance = column.getVariableInstance();
                    } else {
                        variable = VariableRoleDAO.getUniqueVariable(trx, column.getVariableRoleId());
                        columnInstance = null;
                    }

                    if (variable == null) {
                        continue;
                    }

                    Collection<StructureObject> objects = getColumnObjects(trx, column, tableConfig.getObjectSearchPolicy(), structureObject);
                    for (StructureObject structureObject : objects) {
                        VariableInstance instance = (columnInstance != null) ? columnInstance : VariableInstanceDAO.get(trx, variable, structureObject);
                        if (instance == null) {
                            continue;
                        }
                        instance.setVariable(variable);
                        initTimeIntervalTextRows(column, viewType, customViewIndex, structureObject, instance, from, to, complexRaster, rows);
                    }
                }
            }

            // Custom-data columns load before calculated columns, so formulas can refer to their
            // cells. appendSummaryRows runs after both, so name and time columns cover every row
            // created so far.
            processCustomDataColumns(tableConfig, structureObject, trx, rows, complexRaster, viewType, customViewIndex, realtime, complexRaster, from, to, (column) -> getOnLoadCustomColumnDataCallback(column));
            processCalculatedColumns(tableConfig, structureObject, trx, rows, complexRaster, viewType, customViewIndex, realtime, complexRaster, from, to);

            List<VarTableRow> allRows = appendSummaryRows(rows, complexRaster, viewType, customViewIndex, realtime, complexRaster, from, to);

            // Style expressions are sorted so a column whose expression names another column's key
            // comes after that column. Stream sorting of a list is stable, so unrelated columns
            // keep their table order.
            List<Column> sortedCellStyleColumns = tableConfig.getColumns().stream()
                    .filter(c -> c.getCellStyleClassExpression() != null && !c.getCellStyleClassExpression().isEmpty())
                    .sorted((c1, c2) -> {
                        FormulaNode c1Node = ScriptParser.parseFormula(c1.getCellStyleClassExpression());
                        FormulaNode c2Node = ScriptParser.parseFormula(c2.getCellStyleClassExpression());

                        if (!c2.isKeyEmpty() && c1Node.containsParameter(c2.getKey())) {
                            return 1;
                        }
                        if (!c1.isKeyEmpty() && c2Node.containsParameter(c1.getKey())) {
                            return -1;
                        }
                        return 0;
                    }).collect(Collectors.toList());

            for (Column column : sortedCellStyleColumns) {
                Collection<StructureObject> objects = getColumnObjects(trx, column, tableConfig.getObjectSearchPolicy(), structureObject);
                FormulaNode formulaNode = ScriptParser.parseFormula(column.getCellStyleClassExpression());

                for (StructureObject structureObject : objects) {
                    for (VarTableRow row : allRows) {
                        // A String result is split on commas and spaces into style classes. For
                        // example, "warn,bold" gives warn and bold. The LinkedHashSet drops
                        // duplicates and keeps order, and results that are not strings add no
                        // classes.
                        Object valObj = evaluate(formulaNode, row, structureObject);
                        Collection<String> styleClasses = new LinkedHashSet<>();

                        if (valObj instanceof String) {
                            String[] parts = ((String) valObj).replace(',', ' ').split(" ");
                            for (String part : parts) {
                                styleClasses.add(part.trim());
                            }
                        }

                        // Classes are added only to cells that already exist for this column and
                        // object.
                        VarTableCellData cellData = row.getColumnValue(column, structureObject);
                        if (cellData != null) {
                            for (String styleClass : styleClasses) {
                                cellData.addCellStyleClass(styleClass);
                            }
                        }
                    }
                }
            }

            // Every new row gets the same callback, so edits in any cell are recorded in this
            // view's change maps.
            allRows.stream().forEach(row -> row.setCellEditCallback(cellEditCallback));

            // setAll replaces the whole list in a single change, so listeners never see a
            // half-filled table.
            this.rows.setAll(allRows);
        } catch (Exception exc) {
            // Clearing before rethrowing keeps rows from a previous load from staying on screen
            // after a failure.
            this.rows.clear();
            throw exc;
        } finally {
            Transactions.close(trx);
        }
    }

    /**
     * Each CustomData column with a registered loader returns a map from row key to value, which
     * is merged into rows. A StructureObject key becomes that row's object, and any other key uses
     * forObject. New rows get their interval from the value's end and the raster in Time tables,
     * from from/to in range tables, and no bounds otherwise.
     */
    private static void processCustomDataColumns(Table tableConfig, StructureObject forObject, Transaction trx, Map<Comparable<?>, VarTableRow> rows, ComplexRaster complexRaste, RawValuesViewType viewType, Integer customViewIndex, boolean realtime, ComplexRaster complexRaster, Instant from, Instant to, Callback<Column, LoadCustomColumnDataCallback> getCallback) {
        for (Column column : tableConfig.getColumns()) {
            if (column.getType() != ColumnType.CustomData) {
                continue;
            }

            LoadCustomColumnDataCallback loadDataCallback = getCallback.call(column);
            if (loadDataCallback == null) {
                continue;
            }

            Map<Comparable<?>, ?> columnData = loadDataCallback.loadData(forObject, column, from, to, complexRaster, realtime);
            for (Map.Entry<Comparable<?>, ?> entry : columnData.entrySet()) {
                Comparable<?> rowKey = entry.getKey();
                Object value = entry.getValue();
                StructureObject rowObject = (rowKey instanceof StructureObject) ? (StructureObject) rowKey : forObject;

                VarTableRow row = rows.get(rowKey);
                if (row == null) {
                    Instant fromTs = null;
                    Instant toTs = null;

                    if (tableConfig.getType() == TableType.Time) {
                        if (value instanceof IVarValue) {
                            IVarValue varValue = (IVarValue) value;

                            // With a plain raster, begin is the raster end minus the raster
                            // length. For example, with 3,600,000 ms the begin is one hour before
                            // the end. Virtual rasters supply both bounds, and Overall spans the
                            // filter range.
                            if (complexRaster.getRaster() != null) {
                                toTs = Instant.ofEpochMilli(complexRaster.getRaster().getRasterEnd(varValue.getEndTimestamp()));
                                fromTs = toTs.minusMillis(complexRaster.getRaster().toMilli());
                            } else if (complexRaster.getVirtualRaster() != VirtualRaster.Overall) {
                                toTs = complexRaster.getVirtualRaster().getRasterEnd(Instant.ofEpochMilli(varValue.getEndTimestamp()));
                                fromTs = complexRaster.getVirtualRaster().getRasterBegin(toTs);
                            } else {
                                fromTs = from;
                                toTs = to;
                            }
                        }
                    } else if (tableConfig.getType() == TableType.ObjectRangeValues) {
                        fromTs = from;
                        toTs = to;
                    }

                    row = new VarTableRow(fromTs, toTs, rowObject);
                    rows.put(rowKey, row);
                }

                // Custom values are stored for forObject with no instance, whatever object the row
                // has.
                row.setColumnValue(column, forObject, (VariableInstance) null, value);
            }
        }
    }

    /**
     * Calculated columns run in dependency order. A keyed column bound to a variable first
     * receives that variable's stored values in the way the table type requires. Then the formula
     * result is written for every non-summary row through setColumnValue, and an optional summary
     * aggregate is added.
     */
    private static void processCalculatedColumns(Table tableConfig, StructureObject forObject, Transaction trx, Map<Comparable<?>, VarTableRow> rows, ComplexRaster complexRaste, RawValuesViewType viewType, Integer customViewIndex, boolean realtime, ComplexRaster complexRaster, Instant from, Instant to) {
        List<Column> sortedCalcColumns = orderCalcColumns(tableConfig.getColumns().stream()
                .filter(c -> c.getType() == ColumnType.Calculated)
                .collect(Collectors.toList()));

        for (Column column : sortedCalcColumns) {
            Collection<StructureObject> objects = getColumnObjects(trx, column, tableConfig.getObjectSearchPolicy(), forObject);
            FormulaNode formulaNode = ScriptParser.parseFormula(column.getCalculationFormula());

            for (StructureObject structureObject : objects) {
                VariableInstance ownInstance = null;

                if (!column.isKeyEmpty() && column.getVariable() != null) {
                    Variable variable = column.getVariable();

                    if (tableConfig.getType() == TableType.ObjectRangeValues) {
                        for (VarTableRow row : rows.values()) {
                            if (row.isSummary()) {
                                continue;
                            }
                            StructureObject rowObject = row.getStructureObject();

                            if (column.getVariableInstance() != null) {
                                ownInstance = column.getVariableInstance();
                            } else {
                                // Each range row searches its own object with ThisOrParent, and
                                // the instance is taken only when exactly one matches.
                                VariableInstance[] instances = VariableDAO.findInstances(trx, variable, rowObject, SearchPolicy.ThisOrParent);
                                if (instances.length == 1) {
                                    ownInstance = instances[0];
                                }
                            }

                            if (ownInstance != null) {
                                ownInstance.setVariable(variable);
                                // Reads one overall value spanning exactly the row's interval.
                                IVarValuesCollection val = VariableInstanceDAO.getVarValues(viewType, customViewIndex, ownInstance, row.getIntervalBegin(), row.getIntervalEnd(), ComplexRaster.of(VirtualRaster.Overall));
                                row.setColumnValue(column, structureObject, ownInstance, val.getFirst());
                            }
                        }
                    } else if (tableConfig.getType() == TableType.Time) {
                        if (column.getVariableInstance() != null) {
                            ownInstance = column.getVariableInstance();
                        } else {
                            // Only a unique ThisOrParent match is used. With none or several, no
                            // stored values are loaded for this column.
                            VariableInstance[] instances = VariableDAO.findInstances(trx, variable, structureObject, SearchPolicy.ThisOrParent);
                            ownInstance = (instances.length == 1) ? instances[0] : null;
                        }

                        if (ownInstance != null) {
                            ownInstance.setVariable(variable);
                            initTimeVariableRows(tableConfig, viewType, customViewIndex, column, structureObject, ownInstance, from, to, complexRaster, realtime, rows);
                        }
                    } else if (tableConfig.getType() == TableType.ObjectLastValues) {
                        VariableInstance[] instances;

                        if (column.getVariableInstance() != null) {
                            instances = new VariableInstance[]{column.getVariableInstance()};
                        } else {
                            if (structureObject.equals(forObject)) {
                                instances = VariableDAO.findInstances(trx, variable, structureObject, tableConfig.getObjectSearchPolicy());
                            } else {
                                instances = VariableDAO.findInstances(trx, variable, structureObject);
                            }
                        }
                        // Current values for all instances come from one call, and values[i]
                        // matches instances[i].
                        IVarValue[] values = VariableInstanceDAO.getCurrentValues(viewType, customViewIndex, instances);

                        for (int i = 0; i < instances.length; i++) {
                            VariableInstance instance = instances[i];
                            instance.setVariable(variable);
                            VarTableRow row = rows.get(instance.getStructureObject());
                            IVarValue varValue = values[i];

                            if (row == null) {
                                StructureObject rowObject = StructureObjectDAO.get(trx, instance.getStructureObject().getId());

                                // A missing object row is created with no begin and ends at the
                                // value's timestamp, as in loadDataTask.
                                row = new VarTableRow(null, Instant.ofEpochMilli(varValue.getEndTimestamp()), rowObject);
                                ((Map) rows).put(rowObject, row);
                            }

                            row.setColumnValue(column, structureObject, instance, varValue);
                        }
                    }
                }

                // The formula result is converted as follows: a Double becomes a calculated
                // VarValue at the row end with 1.0, a String is stored as is, and anything else,
                // including null or an array, becomes a NaN VarValue with -1.0. Only VarValues
                // feed the aggregate.
                ArrayList<IVarValue> calcVarValues = new ArrayList<>(rows.size());

                for (VarTableRow row : rows.values()) {
                    if (row.isSummary()) {
                        continue;
                    }
                    // Parameters are resolved against cells of the same row, so columns earlier in
                    // sortedCalcColumns must already be filled.
                    Object valObj = evaluate(formulaNode, row, structureObject);
                    Object value;

                    if (valObj instanceof Double) {
                        value = new VarValue(row.getIntervalEnd().toEpochMilli(), (Double) valObj, 1.0, ValueSource.Calculated);
                    } else if (valObj instanceof String) {
                        value = valObj;
                    } else {
                        value = new VarValue(row.getIntervalEnd().toEpochMilli(), Double.NaN, -1.0, ValueSource.Calculated);
                    }

                    if (value instanceof IVarValue) {
                        calcVarValues.add((IVarValue) value);
                    }

                    row.setColumnValue(column, structureObject, (VariableInstance) null, value);
                }

                if (column.getShowAggrValue() && !calcVarValues.isEmpty()) {
                    // The aggregation is chosen by precedence: the custom aggregation-row
                    // aggregation, then the custom aggregation, then the calculation physical
                    // unit's aggregation.
                    Aggregation aggr = column.getCalculationPhysicalUnit().getAggregation();

                    if (column.getCustomAggregation() != null) {
                        aggr = column.getCustomAggregation();
                    }

                    if (column.getCustomAggrRowAggregation() != null) {
                        aggr = column.getCustomAggrRowAggregation();
                    }

                    VarTableRow aggrRow = getOrCreateAggrRow(tableConfig, forObject, rows, aggr, from, to);
                    IVarValue aggrValue = aggr.aggregateAndConvert(calcVarValues);

                    aggrRow.setColumnValue(column, forObject, null, aggrValue);
                }
            }
        }
    }

    // A calculated column that refers to another column's key is evaluated after it, so its
    // parameters already hold values. A column with no parseable formula (null node) is placed
    // after every column that has a key. Columns that depend on each other keep their order.
    private static List<Column> orderCalcColumns(List<Column> columns) {
        List<Column> pending = new ArrayList<>(columns);
        List<Column> ordered = new ArrayList<>(columns.size());
        while (!pending.isEmpty()) {
            int nextIndex = 0;
            for (int i = 0; i < pending.size(); i++) {
                Column candidate = pending.get(i);
                // Each pass takes the first pending column whose formula names no other pending
                // keyed column. If every column depends on another, nextIndex stays 0 and the
                // first pending column is taken. For example, A (formula b+1) and B (key b,
                // constant) give B first, then A.
                FormulaNode node = ScriptParser.parseFormula(candidate.getCalculationFormula());
                if (pending.stream().noneMatch(o -> o != candidate && !o.isKeyEmpty() && (node == null || node.containsParameter(o.getKey())))) {
                    nextIndex = i;
                    break;
                }
            }
            ordered.add(pending.remove(nextIndex));
        }
        return ordered;
    }

    /**
     * Sorts the collected rows with ROW_COMPARATOR and then fills the columns derived from each
     * row's object or interval, skipping summary rows. The sorted list returned here is the list
     * that finally replaces rows.
     */
    private List<VarTableRow> appendSummaryRows(Map<Comparable<?>, VarTableRow> rows, ComplexRaster complexRaste, RawValuesViewType viewType, Integer customViewIndex, boolean realtime, ComplexRaster complexRaster, Instant from, Instant to) {
        TreeMap<Comparable<?>, VarTableRow> sortedRows = new TreeMap<>(ROW_COMPARATOR);
        rows.entrySet().stream().forEach(e -> sortedRows.put(e.getKey(), e.getValue()));

        List<VarTableRow> allRows = new ArrayList<>(sortedRows.values());

        for (Column column : tableConfig.getColumns()) {
            if (column.getType() == ColumnType.ObjectName) {
                for (VarTableRow row : allRows) {
                    if (row.isSummary()) {
                        continue;
                    }
                    row.setColumnValue(column, structureObject, null, row.getStructureObject());
                }
            } else if (column.getType() == ColumnType.TimeBegin || column.getType() == ColumnType.TimeEnd) {
                for (VarTableRow row : allRows) {
                    if (row.isSummary()) {
                        continue;
                    }
                    // TimeEnd shows the end minus one nanosecond, so an interval ending exactly on
                    // a full hour is labelled with the instant just before it, which lies inside
                    // the interval. The label comes from the column's own format first, then from
                    // the virtual raster's label outside realtime (empty for Overall), then from
                    // DateTimeHMs.
                    Instant ts = (column.getType() == ColumnType.TimeBegin) ? row.getIntervalBegin() : row.getIntervalEnd().minusNanos(1);
                    String label = null;
                    LocalDateTime localDt = LocalDateTime.ofInstant(ts, ZoneId.systemDefault());
                    if (column.getTimeColumnFormat() != null) {
                        label = column.getTimeColumnFormat().format(localDt);
                    } else if (!realtime && complexRaster.getVirtualRaster() != null) {
                        label = (complexRaster.getVirtualRaster() != VirtualRaster.Overall) ? complexRaster.getVirtualRaster().getLabel(ts) : "";
                    } else {
                        label = TimeFormatType.DateTimeHMs.format(localDt);
                    }
                    row.setColumnValue(column, structureObject, null, label);
                }
            } else if (column.getType() == ColumnType.TimeInterval) {
                for (VarTableRow row : allRows) {
                    if (row.isSummary()) {
                        continue;
                    }
                    // Whole seconds of the interval are converted into the column's unit when that
                    // unit measures time, then rounded to a long. For example, 5,400 s in a minute
                    // unit gives 90.
                    long seconds = Duration.between(row.getIntervalBegin(), row.getIntervalEnd()).getSeconds();
                    double value;

                    if (column.getMeasuringUnit() != null && column.getMeasuringUnit().getPhysicalUnit() == PhysicalUnits.TIME) {
                        value = column.getMeasuringUnit().convert(seconds, Second.INSTANCE);
                    } else {
                        value = (double) seconds;
                    }

                    row.setColumnValue(column, structureObject, null, Math.round(value));
                }
            } else if (column.getType() == ColumnType.VirtualZoneTimeID) {
                for (VarTableRow row : allRows) {
                    if (row.isSummary()) {
                        continue;
                    }
                    Instant ts;

                    // Virtual rasters declared after Hour in the enum are labelled from the
                    // interval begin, and the others from the end. The choice therefore depends on
                    // the enum's declaration order.
                    if ((complexRaster.getVirtualRaster() != null) && (complexRaster.getVirtualRaster() != null) && (complexRaster.getVirtualRaster().ordinal() > VirtualRaster.Hour.ordinal())) {
                        ts = row.getIntervalBegin();
                    } else {
                        ts = row.getIntervalEnd();
                    }

                    LocalDateTime localDt = LocalDateTime.ofInstant(ts, ZoneId.systemDefault());
                    String label;

                    // Realtime, or a load without a virtual raster, uses a full date-time label.
                    // Overall gives an empty label.
                    if (realtime || complexRaster.getVirtualRaster() == null) {
                        label = TimeFormatType.DateTimeHMs.format(localDt);
                    } else {
                        label = (complexRaster.getVirtualRaster() != VirtualRaster.Overall) ? complexRaster.getVirtualRaster().getLabel(ts) : "";
                    }
                    row.setColumnValue(column, structureObject, null, label);
                }
            } else if (column.getType() == ColumnType.TimeRange) {
                for (VarTableRow row : allRows) {
                    if (row.isSummary()) {
                        continue;
                    }
                    Instant tsBegin = row.getIntervalBegin();
                    // The end is shifted back one nanosecond for the same reason as in TimeEnd, so
                    // both halves of the range label fall inside the interval.
                    Instant tsEnd = row.getIntervalEnd().minusNanos(1);
                    String label = null;

                    LocalDateTime localDtBegin = LocalDateTime.ofInstant(tsBegin, ZoneId.systemDefault());
                    LocalDateTime localDtEnd = LocalDateTime.ofInstant(tsEnd, ZoneId.systemDefault());

                    if (column.getTimeColumnFormat() != null) {
                        label = String.format("%s - %s",
                                column.getTimeColumnFormat().format(localDtBegin),
                                column.getTimeColumnFormat().format(localDtEnd));
                    } else if (!realtime && complexRaster.getVirtualRaster() != null && complexRaster.getVirtualRaster() != VirtualRaster.Overall) {
                        label = String.format("%s - %s",
                                complexRaster.getVirtualRaster().getLabel(tsBegin),
                                complexRaster.getVirtualRaster().getLabel(tsEnd));
                    } else {
                        label = String.format("%s - %s",
                                TimeFormatType.DateTimeHMs.format(localDtBegin),
                                TimeFormatType.DateTimeHMs.format(localDtEnd));
                    }

                    row.setColumnValue(column, structureObject, null, label);
                }
            }
        }
        return allRows;
    }

    /**
     * Keeps one summary row per Aggregation, because the map is keyed by the aggregation itself.
     * The row spans from to to and is flagged as summary. The label column is set only when the
     * row is first created.
     */
    private static VarTableRow getOrCreateAggrRow(Table tableConfig, StructureObject forObject, Map<Comparable<?>, VarTableRow> rows, Aggregation aggr, Instant from, Instant to) {
        VarTableRow aggrRow = rows.get(aggr);
        if (aggrRow == null) {
            aggrRow = new VarTableRow(from, to, forObject, true);
            rows.put(aggr, aggrRow);

            if (tableConfig.getAggrLabelColumn() != null) {
                aggrRow.setColumnValue(tableConfig.getAggrLabelColumn(), forObject, null, aggr);
            }
        }
        return aggrRow;
    }

    /**
     * Without a phasing variable, this fetches values for the raster and puts each into the time
     * row keyed by its raster end, creating rows as needed. Columns with the same ends therefore
     * share rows. With a phasing variable, it instead reads one overall value for every row
     * already in the map.
     */
    private static void initTimeVariableRows(Table tableConfig, RawValuesViewType viewType, Integer customViewIndex, Column column, StructureObject structureObject, VariableInstance instance, Instant from, Instant to, ComplexRaster complexRaster, boolean realtime, Map<Comparable<?>, VarTableRow> timeRows) {
        if (tableConfig.getPhasingVariable() == null) {
            // Realtime loads drop both bounds, so the DAO decides the range. The clamping below is
            // also skipped.
            if (realtime) {
                from = null;
                to = null;
            }
            IVarValuesCollection values;

            // Two-step aggregation is used only when both the second raster and the aggregation
            // from that raster are set.
            if (column.getRaster2() != null && column.getCustomAggregationFromRaster2() != null) {
                values = VariableInstanceDAO.getVarValuesWithTwoStepAggregation(viewType, customViewIndex, instance.getId(), from, to, complexRaster, column.getCustomAggregation(), column.getRaster2(), column.getCustomAggregationFromRaster2());
            } else {
                values = VariableInstanceDAO.getVarValues(viewType, customViewIndex, instance.getId(), from, to, complexRaster, column.getCustomAggregation());
            }

            for (IVarValue value : values) {
                Instant endTs;
                Instant beginTs;

                if (complexRaster.getRaster() != null) {
                    endTs = Instant.ofEpochMilli(complexRaster.getRaster().getRasterEnd(value.getEndTimestamp()));
                    beginTs = endTs.minusMillis(complexRaster.getRaster().toMilli());
                } else if (complexRaster != ComplexRaster.OVERALL) {
                    endTs = complexRaster.getRasterEnd(Instant.ofEpochMilli(value.getEndTimestamp()));
                    beginTs = complexRaster.getRasterBegin(endTs);
                } else {
                    beginTs = from;
                    endTs = to;
                }

                // Rows are clamped to the filter range. For example, with to at 10:30, an hourly
                // value ending at 11:00 gets a row ending at 10:30.
                if (!realtime) {
                    if (to != null && endTs.isAfter(to)) {
                        endTs = to;
                    }

                    if (from != null && beginTs.isBefore(from)) {
                        beginTs = from;
                    }
                }

                VarTableRow row = timeRows.get(endTs);
                if (row == null) {
                    row = new VarTableRow(beginTs, endTs, structureObject);
                    timeRows.put(endTs, row);
                }

                row.setColumnValue(column, structureObject, instance, value);
            }
        } else {
            // Iterates every row currently in the map, so rows must already exist, from phasing or
            // from earlier columns.
            for (VarTableRow row : timeRows.values()) {
                IVarValuesCollection val = VariableInstanceDAO.getVarValues(viewType, customViewIndex, instance, row.getIntervalBegin(), row.getIntervalEnd(), ComplexRaster.of(VirtualRaster.Overall), column.getCustomAggregation());
                row.setColumnValue(column, structureObject, instance, val.getFirst());
            }
        }
    }

    private static void initTimeIntervalTextRows(Column column, RawValuesViewType viewType, Integer customViewIndex, StructureObject structureObject, VariableInstance instance, Instant from, Instant to, ComplexRaster complexRaster, Map<Comparable<?>, VarTableRow> timeRows) {
        // Time rows are built from this variable's values only when no other column created rows
        // first. Clamping here depends on the view type, not on the realtime flag.
        if (timeRows.isEmpty()) {
            IVarValuesCollection rowValues = VariableInstanceDAO.getVarValues(viewType, customViewIndex, instance.getId(), from, to, complexRaster, column.getCustomAggregation());
            for (IVarValue rowValue : rowValues) {
                Instant endTs;
                Instant beginTs;

                if (complexRaster.getRaster() != null) {
                    endTs = Instant.ofEpochMilli(complexRaster.getRaster().getRasterEnd(rowValue.getEndTimestamp()));
                    beginTs = endTs.minusMillis(complexRaster.getRaster().toMilli());
                } else if (complexRaster != ComplexRaster.OVERALL) {
                    endTs = complexRaster.getRasterEnd(Instant.ofEpochMilli(rowValue.getEndTimestamp()));
                    beginTs = complexRaster.getRasterBegin(endTs);
                } else {
                    beginTs = from;
                    endTs = to;
                }

                if (viewType != RawValuesViewType.RealtimeView) {
                    if (to != null && endTs.isAfter(to)) {
                        endTs = to;
                    }

                    if (from != null && beginTs.isBefore(from)) {
                        beginTs = from;
                    }
                }

                VarTableRow row = timeRows.get(endTs);
                if (row == null) {
                    row = new VarTableRow(beginTs, endTs, structureObject);
                    timeRows.put(endTs, row);
                }
            }
        }

        // Interval strings are indexed by start time. A later interval with the same start
        // replaces an earlier one in the TreeMap.
        TimeIntervalStringValueCollection values = VariableInstanceDAO.getTimeIntervalStringValues(from, to, instance)[0];

        TreeMap<Long, TimeIntervalStringValue> fromOrientedValues = new TreeMap<>();
        for (TimeIntervalStringValue value : values) {
            fromOrientedValues.put(value.getFromTs(), value);
        }

        for (VarTableRow row : timeRows.values()) {
            if (row.isSummary()) {
                continue;
            }
            // floorEntry finds the last interval starting at or before the row begin. If there is
            // none, or it ended at or before the begin, the first interval starting at or after
            // the begin is used instead.
            Map.Entry<Long, TimeIntervalStringValue> entry = fromOrientedValues.floorEntry(row.getIntervalBegin().toEpochMilli());

            TimeIntervalStringValue value = (entry != null) ? entry.getValue() : null;
            if ((value == null) || (value.getToTs() <= row.getIntervalBegin().toEpochMilli())) {
                entry = fromOrientedValues.ceilingEntry(row.getIntervalBegin().toEpochMilli());
                value = (entry != null) ? entry.getValue() : null;
            }

            ArrayList<TimeIntervalStringValue> cellValues = new ArrayList<>();

            // Collects every interval overlapping the row's [begin, end). For example, intervals
            // [0,10), [10,20) and [25,30) with a row [12,26) give [10,20) and [25,30). Intervals
            // with a null value are skipped but the scan continues past them.
            while ((value != null) && (value.getFromTs() < row.getIntervalEnd().toEpochMilli()) && (value.getToTs() > row.getIntervalBegin().toEpochMilli())) {
                if (value.getValue() != null) {
                    cellValues.add(value);
                }
                entry = fromOrientedValues.ceilingEntry(value.getFromTs() + 1);
                value = (entry != null) ? entry.getValue() : null;
            }

            row.setColumnValue(column, structureObject, instance, cellValues.toArray(l -> new TimeIntervalStringValue[l]));
        }
    }

    /**
     * Walks up from the column's group to the first ancestor group with an object class. That
     * group's search policy replaces the table's policy when it is set. If no group has a class,
     * only forObject is returned.
     */
    private static Collection<StructureObject> getColumnObjects(Transaction trx, Column column, SearchPolicy searchPolicy, StructureObject forObject) {
        List<StructureObject> objects = new LinkedList<>();
        StructureClass objectsClass = null;

        ColumnGroup columnGroup = column.getColumnGroup();
        while (columnGroup != null) {
            if (columnGroup.getObjectClass() == null) {
                columnGroup = columnGroup.getParentGroup();
                continue;
            }
            objectsClass = columnGroup.getObjectClass();
            if (columnGroup.getObjectSearchPolicy() != null) {
                searchPolicy = columnGroup.getObjectSearchPolicy();
            }
            break;
        }

        if (objectsClass == null) {
            objects.add(forObject);
        } else {
            objects.addAll(Arrays.asList(StructureObjectDAO.findObjects(trx, forObject, objectsClass, searchPolicy)));
        }
        return objects;
    }

    // Time rows come first, then object rows, then aggregation rows
    private static final Comparator<Object> ROW_COMPARATOR = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            // Mixed key types sort as Instant before StructureObject before Aggregation, and
            // same-type keys use their natural order.
            if ((o1 instanceof Instant) || (o2 instanceof Instant)) {
                if ((o1 instanceof Instant) && (o2 instanceof Instant)) {
                    return ((Instant) o1).compareTo((Instant) o2);
                } else {
                    return (o1 instanceof Instant) ? -1 : 1;
                }
            } else if ((o1 instanceof StructureObject) || (o2 instanceof StructureObject)) {
                if ((o1 instanceof StructureObject) && (o2 instanceof StructureObject)) {
                    return ((StructureObject) o1).compareTo((StructureObject) o2);
                } else {
                    return (o1 instanceof StructureObject) ? -1 : 1;
                }
            } else if ((o1 instanceof Aggregation) || (o2 instanceof Aggregation)) {
                if ((o1 instanceof Aggregation) && (o2 instanceof Aggregation)) {
                    return ((Aggregation) o1).compareTo((Aggregation) o2);
                } else {
                    return (o1 instanceof Aggregation) ? -1 : 1;
                }
            }

            // Keys of none of the three types are ordered by their toString text.
            return o1.toString().compareTo(o2.toString());
        }
    };

    /**
     * Recursively evaluates a formula against one row. It returns a Double, a String, a double[]
     * for a parameter with no cell for this object, or null. Any null operand makes a normal
     * operation return null.
     */
    private static Object evaluate(FormulaNode node, VarTableRow row, StructureObject structureObject) {
        if (node == null) {
            return null;
        }

        switch (node.getType()) {
            case Constant:
                return node.getNodeObject();
            case Parameter:
                String columnKey = (String) node.getNodeObject();
                VarTableCellData data = row.getColumnValue(columnKey, structureObject);

                if (data == null) {
                    // When the key has no cell for this object, the valid values of every cell
                    // with that key in the row are gathered. For example, cells 2.0 and 3.0 for
                    // two other objects make Sum(p) give 5.0.
                    VarTableCellData[] cells = row.getColumnValues(columnKey);
                    double[] vals = Arrays.stream(cells)
                            .filter(c -> c.getVarValue() != null && c.getVarValue().isValid())
                            .mapToDouble(c -> c.getVarValue().getValue())
                            .toArray();
                    return vals;
                } else {
                    IVarValue value = data.getVarValue();
                    // A missing or invalid value yields null, which turns any enclosing operation
                    // null.
                    return (value != null && value.isValid()) ? value.getValue() : null;
                }
            case Text:
                String text = (String) node.getNodeObject();
                return text;
            case Operation:
                FormulaOperation operation = (FormulaOperation) node.getNodeObject();

                // Map takes the form (arg, test1, result1, test2, result2, ...) and returns the
                // result paired with the first test equal to arg. Numbers are compared with
                // Double.compare, strings with equals, and mixed types never match. With fewer
                // than three parameters it returns null.
                if (operation == FormulaOperation.Map) {
                    int size = node.getParameters().size();
                    if (size < 3) {
                        return null;
                    }

                    Object arg = evaluate(node.getParameters().get(0), row, structureObject);
                    if (arg == null) {
                        return null;
                    }

                    // Pairs are scanned from index 1. For example, Map(x, 1, "a", 2, "b") with x =
                    // 2 returns "b". An unpaired last test, as in Map(x, 1, "a", 2) with x = 2,
                    // ends with null.
                    for (int i = 1; i < node.getParameters().size(); i += 2) {
                        if (size <= i + 1) {
                            return null;
                        }
                        Object testValue = evaluate(node.getParameters().get(i), row, structureObject);

                        if (arg instanceof Double && testValue instanceof Double) {
                            if (Double.compare((double) arg, (double) testValue) == 0) {
                                return evaluate(node.getParameters().get(i + 1), row, structureObject);
                            }
                        } else if (arg instanceof String && testValue instanceof String) {
                            if (((String) arg).equals(testValue)) {
                                return evaluate(node.getParameters().get(i + 1), row, structureObject);
                            }
                        }
                    }
                    return null;
                }

                int expectedParamsLength = node.getParameters().size();

                ArrayList<Object> paramsList = new ArrayList<>(expectedParamsLength);

                // Operands are evaluated eagerly and arrays are flattened into the list. For
                // example, Sum(p, 1) with p giving [2, 3] sees the params 2, 3 and 1 and returns
                // 6.0.
                for (int i = 0; i < expectedParamsLength; i++) {
                    Object valObj = evaluate(node.getParameters().get(i), row, structureObject);
                    if (valObj == null) {
                        return null;
                    }

                    if (valObj instanceof double[]) {
                        double[] vals = (double[]) valObj;
                        for (double val : vals) {
                            paramsList.add(val);
                        }
                    } else {
                        paramsList.add(valObj);
                    }
                }

                Object[] params = paramsList.toArray(l -> new Object[l]);
                double result = 0;

                switch (operation) {
                    case Abs:
                        if (params.length == 1 && params[0] instanceof Double) {
                            return Math.abs((double) params[0]);
                        }
                        return false;
                    // Logic operations treat a non-zero value as true and return 1d or 0d, and any
                    // non-Double operand gives null. With no operands, And gives 1d and Or gives
                    // 0d.
                    case And:
                        boolean and = true;
                        for (int i = 0; i < params.length; i++) {
                            Object oValue = params[i];
                            if (!(oValue instanceof Double)) {
                                return null;
                            }
                            and &= ((double) oValue != 0d);
                        }
                        return and ? 1d : 0d;
                    case Or:
                        boolean or = false;
                        for (int i = 0; i < params.length; i++) {
                            Object oValue = params[i];
                            if (!(oValue instanceof Double)) {
                                return null;
                            }
                            or |= ((double) oValue != 0d);
                        }
                        return or ? 1d : 0d;
                    case Eq:
                        // Each later operand is compared with the first one. Numbers use
                        // Double.compare and strings use equals, and mixed types give null. For
                        // example, Eq(1, 1, 2) gives 0d.
                        boolean eq = true;
                        Object prevValue = params[0];
                        for (int i = 1; i < params.length; i++) {
                            Object nextValue = params[i];

                            if (prevValue instanceof Double && nextValue instanceof Double) {
                                eq &= (Double.compare((double) prevValue, (double) nextValue) == 0);
                            } else if (prevValue instanceof String && nextValue instanceof String) {
                                eq &= (prevValue.equals(nextValue));
                            } else {
                                return null;
                            }
                        }
                        return eq ? 1d : 0d;
                    case NotEq:
                        // The comparison operations need exactly two Doubles and return null
                        // otherwise.
                        if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
                            return (double) params[0] != (double) params[1] ? 1d : 0d;
                        }
                        return null;
                    case Le:
                        if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
                            return (double) params[0] <= (double) params[1] ? 1d : 0d;
                        }
                        return null;
                    case Lt:
                        if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
                            return (double) params[0] < (double) params[1] ? 1d : 0d;
                        }
                        return null;
                    case Ge:
                        if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
                            return (double) params[0] >= (double) params[1] ? 1d : 0d;
                        }
                        return null;
                    case Gt:
                        if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
                            return (double) params[0] > (double) params[1] ? 1d : 0d;
                        }
                        return null;
                    // Sum, Avg, Min, Max and Mult skip operands that are not Doubles and return
                    // null only when none is numeric. For example, Avg(2, "x", 4) gives 3.0.
                    case Sum:
                        int i = 0;
                        result = 0d;
                        for (Object paramObj : params) {
                            if (paramObj instanceof Double) {
                                result += ((double) paramObj);
                                i++;
                            }
                        }
                        if (i > 0) {
                            return result;
                        }
                        return null;
                    case Avg:
                    case Average:
                        i = 0;
                        result = 0d;
                        for (Object paramObj : params) {
                            if (paramObj instanceof Double) {
                                result += ((double) paramObj);
                                i++;
                            }
                        }
                        if (i > 0) {
                            return result / i;
                        }
                        return null;
                    case Min:
                        i = 0;
                        result = Double.POSITIVE_INFINITY;
                        for (Object paramObj : params) {
                            if (paramObj instanceof Double) {
                                result = Math.min(result, ((double) paramObj));
                                i++;
                            }
                        }
                        if (i > 0) {
                            return result;
                        }
                        return null;
                    case Max:
                        i = 0;
                        result = Double.NEGATIVE_INFINITY;
                        for (Object paramObj : params) {
                            if (paramObj instanceof Double) {
                                result = Math.max(result, ((double) paramObj));
                                i++;
                            }
                        }
                        if (i > 0) {
                            return result;
                        }
                        return null;
                    case Diff:
                        // The first operand minus all the rest. For example, Diff(10, 3, 2) gives
                        // 5.0. Any non-Double gives null, and no operands give 0.0.
                        for (i = 0; i < params.length; i++) {
                            if (!(params[i] instanceof Double)) {
                                return null;
                            }
                            if (i == 0) {
                                result = (double) params[i];
                            } else {
                                result -= ((double) params[i]);
                            }
                        }
                        return result;
                    case Mult:
                        i = 0;
                        result = 1d;
                        for (Object paramObj : params) {
                            if (paramObj instanceof Double) {
                                result *= ((double) paramObj);
                                i++;
                            }
                        }
                        if (i > 0) {
                            return result;
                        }
                        return null;
                    case Div:
                        // Plain double division, so a zero divisor gives Infinity or NaN rather
                        // than an exception.
                        if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
                            return (double) params[0] / (double) params[1];
                        }
                        return false;
                    case If:
                        // Both branches were already evaluated above, so a null in the unused
                        // branch still makes the whole If null.
                        if (params.length == 3 && params[0] instanceof Double) {
                            return (double) params[0] != 0 ? params[1] : params[2];
                        }
                        return null;
                    case Not:
                        if (params.length == 1 && params[0] instanceof Double) {
                            return (double) params[0] == 0 ? 1d : 0d;
                        }
                        return null;
                    case BitAnd:
                        // Both operands are truncated to long before the bit operation. For
                        // example, BitAnd(13.7, 4) computes 13 & 4 and gives 4.0.
                        if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
                            long p1 = ((Double) params[0]).longValue();
                            long mask = ((Double) params[1]).longValue();
                            long res = p1 & mask;
                            return (double) res;
                        }
                        return null;
                    case BitOr:
                        if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
                            long p1 = ((Double) params[0]).longValue();
                            long mask = ((Double) params[1]).longValue();
                            return (double) (p1 | mask);
                        }
                        return null;
                }

            // Node types without a case, and operations not handled in the inner switch, fall
            // through to here and yield null.
            default:
                return null;
        }
    }

    public ObservableList<VarTableRow> getRows() {
        return rows;
    }

    public List<SupplementValueChange> getSupplementValueChanges() {
        // Concatenates every column's change list into new lists and returns an empty list when
        // there are none. The order across columns follows HashMap iteration.
        List<SupplementValueChange> changes = columnSupplementValuesChanges.values().stream().reduce((l1, l2) -> {
            ArrayList<SupplementValueChange> r = new ArrayList<>(l1);
            r.addAll(l2);
            return r;
        }).orElse(new ArrayList<>());

        return changes;
    }

    public Map<Column, List<SupplementValueChange>> getColumnSupplementValueChanges() {
        // Returns the live map, so changes made through it affect what saveChanges writes.
        return columnSupplementValuesChanges;
    }

    private final VarTableRow.CellEditCallback cellEditCallback = (tableColumn, instance, from, to, selector, newValue) -> {
        // An AssignedText edit keeps only the first element of a TimeIntervalStringValue array.
        // Any other edit becomes a SupplementValueChange with the numeric value, or null when the
        // new value is not an IVarValue. Repeated edits are appended, not merged.
        switch (tableColumn.getType()) {
            case AssignedText:
                TimeIntervalStringValue tisv = (newValue instanceof TimeIntervalStringValue[]) ? ((TimeIntervalStringValue[]) newValue)[0] : null;
                if (tisv == null) {
                    // An assigned-text edit without an array value returns before hasChanges is
                    // set.
                    return;
                }

                List<TimeIntervalStringValue> ivVals = timeIntervalValuesChanges.get(instance);
                if (ivVals == null) {
                    ivVals = new ArrayList<>();
                    timeIntervalValuesChanges.put(instance, ivVals);
                }
                ivVals.add(tisv);
                break;
            default:
                Double dVal = (newValue instanceof IVarValue) ? ((IVarValue) newValue).getValue() : null;

                SupplementValueChange svc = new SupplementValueChange(instance, from, to, selector, dVal);

                List<SupplementValueChange> cc = columnSupplementValuesChanges.get(tableColumn);
                if (cc == null) {
                    cc = new LinkedList<>();
                    columnSupplementValuesChanges.put(tableColumn, cc);
                }

                cc.add(svc);
                break;
        }

        hasChanges.set(true);
    };

    /**
     * Unrasterized changes are stamped with the given timestamp, and all numeric changes are
     * written in one call before the interval text changes. If a DAO call throws, resetChanges is
     * not reached and the edits stay pending.
     */
    public void saveChanges(Instant unrasterizedValuesTs, boolean overwriteLaterUnrasterizedValues) throws DAOOperationException {
        List<SupplementValueChange> supplementValuesChanges = getSupplementValueChanges();
        for (SupplementValueChange svc : supplementValuesChanges) {
            if (svc.isUnrasterizedValue()) {
                svc.setUnrasterizedTs(unrasterizedValuesTs);
            }
        }
        if (!supplementValuesChanges.isEmpty()) {
            VariableInstanceDAO.applySupplementValuesChanges(supplementValuesChanges.toArray(new SupplementValueChange[0]), overwriteLaterUnrasterizedValues);
        }
        VariableInstanceTimeIntervalStringValues[] distinctTimeIntervalValuesChanges = VariableInstanceTimeIntervalStringValues.disctinctChanges(timeIntervalValuesChanges);
        if ((distinctTimeIntervalValuesChanges != null) && (distinctTimeIntervalValuesChanges.length > 0)) {
            VariableInstanceDAO.applyTimeIntervalValuesChanges(distinctTimeIntervalValuesChanges);
        }

        resetChanges();
    }

    /**
     * Drops all pending edits without writing them and clears the change flag.
     */
    public void resetChanges() {
        columnSupplementValuesChanges.clear();
        timeIntervalValuesChanges.clear();
        hasChanges.set(false);
    }

    public void restoreColumnsPersistedState() {
        // Returns the columns to the layout captured when the skin was first requested, not to the
        // persisted prefs.
        initialState.restoreColumnsState(getReportObject().getColumns());
    }

    public ObservableBooleanValue hasChangesProperty() {
        return hasChanges;
    }

    public boolean hasChanges() {
        return hasChanges.get();
    }

    @Override
    public UIObjectState getState() {
        return state.get();
    }

    @Override
    public SimpleObjectProperty<UIObjectState> stateProperty() {
        return state;
    }

    @Override
    public ReadOnlyProperty<IDataSelection> dataSelectionProperty() {
        return dataSelection;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void selectData(Instant atTimestamp, Object o) {
        if (atTimestamp == null) {
            return;
        } else if (dataSelection.getValue() != null && atTimestamp.equals(dataSelection.getValue().getEndTimestamp())) {
            return;
        }

        TableView<VarTableRow> table = (TableView<VarTableRow>) getReportObject();
        for (VarTableRow row : table.getItems()) {
            if (row.getIntervalBegin() == null || row.getIntervalEnd() == null) {
                continue;
            }

            if (atTimestamp.isAfter(row.getIntervalBegin()) && !row.getIntervalEnd().isBefore(atTimestamp)) {
                dataSelection.setValue(new DataSelection(atTimestamp, null));

                table.getSelectionModel().select(row);
                // Scrolls to the index one before the match, floored at 0.
                table.scrollTo(Math.max(0, table.getItems().indexOf(row) - 1));
                break;
            }
        }
    }

    @Override
    public void dispose() {
        Skin<?> skin = getSkin();
        if (skin != null) {
            skin.dispose();
        }

        rows.clear();
        columnSupplementValuesChanges.clear();
    }

    public VirtualRaster getFixedVirtualRaster() {
        // Returns the raster passed to the constructor, which is null when the view follows its
        // prefs.
        return fixedRaster;
    }
}
