/*
 * Shows a 3D chart for a structure object: plotted variable values, surfaces computed from formula
 * properties, and a stored characteristic surface. The user can also train a neural-network
 * surface from plotted points and save it as a new characteristic function. On the first load a
 * background task works out which variable instances feed each series (loadStaticModel), then
 * settles the view prefs, and loadDrawData fetches, aligns and unit-converts the values; the skin
 * draws the result on the FX thread. Characteristic edits are queued in
 * characteristicFunctionChanges and mirrored at once into characteristic3DInstance so drawing
 * reflects them; they reach the database only through saveChanges. Training runs on its own thread
 * and stops when the volatile isLearning flag is cleared; most shared state is touched inside
 * blocks synchronized on the view.
 */
package de.selnenia.ewms.core.fx.charts;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeMultimap;

import de.selnenia.ewms.core.ai.AINetworkModel;
import de.selnenia.ewms.core.ai.AINetworkParams;
import de.selnenia.ewms.core.ai.AIProvider;
import de.selnenia.ewms.core.ai.AIProviders;
import de.selnenia.ewms.core.ai.TrainingListener;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DFunction;
import de.selnenia.ewms.core.characteristic.Characteristic3DFunctionChange;
import de.selnenia.ewms.core.characteristic.Characteristic3DFunctions;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.charts.Characteristic3DSeries;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.Chart3DWAxisType;
import de.selnenia.ewms.core.charts.FunctionSeries3D;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.core.charts.viewprefs.Chart3DViewPrefs;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DInstanceDAO;
import de.selnenia.ewms.core.client.charts.viewprefs.Chart3DViewPrefsDAO;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.utils.StructureUtils;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.charts.addons.CharacteristicCurveBeginTimestampDialog;
import de.selnenia.ewms.core.fx.charts.skins.Chart3DDrawData;
import de.selnenia.ewms.core.fx.charts.skins.Chart3DViewSkinBase;
import de.selnenia.ewms.core.fx.charts.skins.XYZChart3DViewSkin;
import de.selnenia.ewms.core.fx.model.DataSelection;
import de.selnenia.ewms.core.fx.model.IDataSelection;
import de.selnenia.ewms.core.fx.model.UIObjectState;
import de.selnenia.ewms.core.fx.tables.VarValuesColumn;
import de.selnenia.ewms.core.lang.ScriptParser;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.structure.StructureTreeSearchException;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.FormulaCalculator;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;
import de.selnenia.ewms.core.variable.value.FastIVarValuesArrayIterable;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.resources.Icons;
import de.selnenia.resources.Resources;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.formats.NumberFormats;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.fx.charts.xyz.XYZChart3D;
import de.selnenia.ui.fx.charts.xyz.XYZDataViewRange;
import de.selnenia.ui.fx.charts.xyz.series.AreaSurfaceEditMode;
import de.selnenia.ui.fx.charts.xyz.series.XYAreaBounds;
import de.selnenia.ui.fx.charts.xyz.series.XYZAreaSeries;
import de.selnenia.ui.fx.charts.xyz.series.XYZFunctionSeries;
import de.selnenia.ui.fx.charts.xyz.series.XYZItem;
import de.selnenia.ui.fx.charts.xyz.series.XYZItemSeries;
import de.selnenia.ui.fx.charts.xyz.series.XYZSeries;
import de.selnenia.ui.fx.controls.CheckBoxDialog;
import de.selnenia.ui.fx.e4.FXPartService;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Skin;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.util.Pair;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * Built through create() by e4 context injection, which calls the injected five-parameter
 * constructor and fills partService. The class keeps per-series lookup tables, the last draw data,
 * and the queue of pending characteristic edits across reloads.
 */
public class Chart3DView extends ChartViewBase {

	/**
	 * Used only to open the comparison chart as a separate part in handleCompareCharacteristics.
	 */
	@Inject
	private FXPartService partService;

	/**
	 * The chart definition. It seeds swapZWAxes in the constructor, and its yAxisInverted property
	 * is bound straight to a context menu item, so toggling that item changes this object.
	 */
	private final Chart3D config;
	/**
	 * Null until the first load task finishes. The clear-preferences action sets it back to null
	 * so the next load rebuilds prefs from the database or from defaults. The formula lambdas
	 * built in loadDrawData read it at call time, not at build time.
	 */
	private Chart3DViewPrefs viewPrefs;
	// axes series variables
	private final Multimap<VarSeries3D, StructureObject> varSeriesObjects = TreeMultimap.create();
	/**
	 * X axis instances keyed by series and data object. Any pair listed in varSeriesObjects has an
	 * entry in the x, y and z tables.
	 */
	private final Table<VarSeries3D, StructureObject, VariableInstance> xAxisInstances = HashBasedTable.create();
	private final Table<VarSeries3D, StructureObject, VariableInstance> yAxisInstances = HashBasedTable.create();
	private final Table<VarSeries3D, StructureObject, VariableInstance> zAxisInstances = HashBasedTable.create();
	/**
	 * Holds an entry only when the W axis type is Variable and the series' W instance was
	 * resolved. A missing pair returns null, which loadDrawData treats as having no W axis.
	 */
	private final Table<VarSeries3D, StructureObject, VariableInstance> wAxisInstances = HashBasedTable.create();
	// functions series variables
	private final Multimap<FunctionSeries3D, StructureObject> functionSeriesObjects = TreeMultimap.create();
	/**
	 * Surfaces created by training. After each successful load they are appended to the chart's
	 * series list again; removeFunctionCalculationRendering empties the list.
	 */
	private List<XYZAreaSeries> functionSeriesKI = new ArrayList<>();
	/**
	 * The surface the current training thread keeps updating. It is reset to null at the start of
	 * each run and written from that background thread.
	 */
	private XYZKIAreaSeries kiSeries;
	/**
	 * Volatile because the FX thread sets and clears it while the training loop reads it before
	 * every epoch. Clearing it ends the loop after the current fit; detaching the view from its
	 * parent clears it too.
	 */
	private volatile boolean isLearning = false;
	/**
	 * Receives the iteration count and score text posted by the training listener on the FX
	 * thread.
	 */
	private final SimpleStringProperty infoLabelText = new SimpleStringProperty();
	
	// characteristic3D setup data
	 private Map.Entry<Instant, Characteristic3DFunction> selectedFunctionEntry;
	 /**
	  * Null when the chart has no characteristic series or no instance is stored for the structure
	  * object. loadCharacteristics3dData replaces it with a fresh database copy on each load.
	  * Pending edits are put into it directly so they show before saving.
	  */
	 private Characteristic3DInstance characteristic3DInstance = null;
	 /**
	  * Pending edits. An entry with neither old nor new begin ("without times") is a learned
	  * function still waiting for its begin timestamp; saveChanges accepts at most one such entry.
	  */
	 private final ObservableList<Characteristic3DFunctionChange> characteristicFunctionChanges = FXCollections.observableArrayList();

	// options properties
	private final BooleanProperty show2DView = new SimpleBooleanProperty(false);
	/**
	 * Starts from config.isSwapZWAxes() in the constructor. The menu item for it is offered only
	 * for a Variable W axis.
	 */
	private final BooleanProperty swapZWAxes = new SimpleBooleanProperty(false);
	/**
	 * True while any change is pending. loadData uses it to ask before discarding the edits.
	 */
	private final ObservableBooleanValue hasChanges = Bindings.isNotEmpty(characteristicFunctionChanges);

	/**
	 * Result of the last successful load. Kept so characteristic selection changes, removals and
	 * saves can redraw without fetching values again.
	 */
	private Chart3DDrawData drawData;
	/**
	 * Created in initContextMenuCharacteristics only when a characteristic series exists and an AI
	 * provider is available; otherwise it stays null.
	 */
	private MenuItem menuItemStartStopCurve;
	private MenuItem menuItemDismissCurve;
	/**
	 * First registered provider. When it is null, no learning menu items are added.
	 */
	private final AIProvider aiProvider;


	public Chart3DView(Chart3D config, StructureObject structureObject, Scene scene, ITimeRangeFilter timeRangeFilter) {
		// No fixed raster, so loadDrawData picks the raster from prefs, the config or the server.
		this(config, structureObject, scene, timeRangeFilter, null);
	}

	@Inject
	public Chart3DView(Chart3D config, StructureObject structureObject, Scene scene, @Optional ITimeRangeFilter timeRangeFilter, @Optional VirtualRaster fixedRaster) {

		// The scene's window is passed on as the owner used by the base class.
		super(structureObject, scene.getWindow(), timeRangeFilter, fixedRaster);
		this.config = config;
		this.aiProvider = AIProviders.getFirst();
		setSwapZWAxes(config.isSwapZWAxes());

		// Runs only on detach (old parent present, new one null). It stops any training thread and
		// disposes the view; attaching the view again does not restart anything.
		parentProperty().addListener((ChangeListener<Parent>) (observable, oldParent, newParent) -> {
			if (oldParent != null && newParent == null) {
				isLearning = false;
				dispose();
			}
		});

		// Acts only on the first skin install. It builds the context menu, wires the selection
		// listener and starts the first load, so data loading waits until a skin exists.
		skinProperty().addListener((ChangeListener<Skin<?>>) (observable, oldSkin, newSkin) -> {
			if (oldSkin == null && newSkin != null) {
				Chart3DViewSkinBase chartViewSkin = (Chart3DViewSkinBase) newSkin;
				initContextMenu(chartViewSkin);
				chartViewSkin.getSelectedItems().addListener((InvalidationListener) il -> {
					// Finds the latest timestamp among the selected items; for items at 10:00,
					// 10:05 and 10:02 it ends with 10:05.
					IDataSelection lastSelection = getDataSelection();
					Instant lastTimestamp = null;
					for (XYZItem item : chartViewSkin.getSelectedItems()) {
						if (lastTimestamp == null) {
							lastTimestamp = item.getTimetamp();
						} else {
							lastTimestamp = (item.getTimetamp().isAfter(lastTimestamp)) ? item.getTimetamp() : lastTimestamp;
						}
					}
					// Skips publishing when the previous selection already ends at that timestamp,
					// so repeated invalidations with the same latest item cause no new selection
					// event.
					if (lastSelection != null && lastSelection.getEndTimestamp().equals(lastTimestamp)) {
						// same last selection
						return;
					}

					// An empty selection leaves lastTimestamp null and clears the data selection.
					if (lastTimestamp != null) {
						setDataSelection(new DataSelection(lastTimestamp, Collections.unmodifiableList(chartViewSkin.getSelectedItems())));
					} else {
						setDataSelection(null);
					}

				});

				reloadData();
			}
		});
	}
	
	public Chart3D getConfig() {
		return config;
	}

	/**
	 * Null before the first load completes and after preferences are cleared.
	 */
	public Chart3DViewPrefs getViewPrefs() {
		return viewPrefs;
	}
	
	/**
	 * Null when the chart has no characteristic series or no stored instance exists.
	 */
	public Characteristic3DInstance getCharacteristic3dInstance(){
		return this.characteristic3DInstance;
	}

	/**
	 * Runs inside the load task when the view is still New. It clears the variable-series tables
	 * and refills them from config and the database. An axis uses the instance fixed on the series
	 * if there is one; otherwise the axis variable must have exactly one instance on the data
	 * object. With zero or several candidates, that object is skipped for that series.
	 */
	private void loadStaticModel(Chart3D config, StructureObject structureObject) throws IllegalConfigException {
		Transaction trx = Transactions.begin();
		try {
			// variable series
			varSeriesObjects.clear();
			xAxisInstances.clear();
			yAxisInstances.clear();
			zAxisInstances.clear();
			wAxisInstances.clear();

			// Data objects are the objects of the configured data structure class found from the
			// chart's structure object.
			StructureObject[] dataObjects = StructureObjectDAO.findObjects(trx, structureObject, config.getDataStructureClass(), SearchPolicy.Auto);
			for (VarSeries3D series : config.getVarSeries()) {
				for (StructureObject dataObject : dataObjects) {
					VariableInstance xAxisInstance;
					if (series.getXAxisVariableInstance() != null) {
						xAxisInstance = series.getXAxisVariableInstance();
					} else {
						VariableInstance[] candidates = VariableDAO.findInstances(trx, series.getXAxisVariable(), dataObject);
						if (candidates.length == 1) {
							xAxisInstance = candidates[0];
						} else {
							// A missing or ambiguous X instance drops this data object from this
							// series only; the other series still get it.
							continue;
						}
					}
					VariableInstance yAxisInstance;
					if (series.getYAxisVariableInstance() != null) {
						yAxisInstance = series.getYAxisVariableInstance();
					} else {
						VariableInstance[] candidates = VariableDAO.findInstances(trx, series.getYAxisVariable(), dataObject);
						if (candidates.length == 1) {
							yAxisInstance = candidates[0];
						} else {
							continue;
						}
					}
					VariableInstance zAxisInstance;
					if (series.getZAxisVariableInstance() != null) {
						zAxisInstance = series.getZAxisVariableInstance();
					} else {
						VariableInstance[] candidates = VariableDAO.findInstances(trx, series.getZAxisVariable(), dataObject);
						if (candidates.length == 1) {
							zAxisInstance = candidates[0];
						} else {
							continue;
						}
					}
					VariableInstance wAxisInstance;
					// A W instance is looked up only for a Variable W axis with a W variable on
					// the series. In every other case the W instance is null and no W table entry
					// is made.
					if (config.getWAxisType() == Chart3DWAxisType.Variable && series.getWAxisVariable() != null) {
						if (series.getWAxisVariableInstance() != null) {
							wAxisInstance = series.getWAxisVariableInstance();
						} else {
							VariableInstance[] candidates = VariableDAO.findInstances(trx, series.getWAxisVariable(), dataObject);
							if (candidates.length == 1) {
								wAxisInstance = candidates[0];
							} else {
								continue;
							}
						}
					} else {
						wAxisInstance = null;
					}

					// Attaches the series' variable definitions to the instances, because
					// loadDrawData reads each value's measuring unit through getVariable().
					xAxisInstance.setVariable(series.getXAxisVariable());
					yAxisInstance.setVariable(series.getYAxisVariable());
					zAxisInstance.setVariable(series.getZAxisVariable());
					if (wAxisInstance != null) {
						wAxisInstance.setVariable(series.getWAxisVariable());
					}

					// varSeriesObjects is a TreeMultimap, so entries iterate sorted by series and
					// then by object, and a repeated pair is stored once.
					varSeriesObjects.put(series, dataObject);
					xAxisInstances.put(series, dataObject, xAxisInstance);
					yAxisInstances.put(series, dataObject, yAxisInstance);
					zAxisInstances.put(series, dataObject, zAxisInstance);
					if (wAxisInstance != null) {
						wAxisInstances.put(series, dataObject, wAxisInstance);
					}
				}
			}

			// function series
			for (FunctionSeries3D series : config.getFunctionSeries()) {
				// Each function series is paired with each data object; the formula is read later
				// from that object's properties.
				for (StructureObject dataObject : dataObjects) {
					functionSeriesObjects.put(series, dataObject);
				}
			}

			// Characteristic3D
			final Characteristic3DSeries c3dS = config.getCharacteristic3DSeries();
			// The characteristic is reloaded by id and set back on the series. Its instance is
			// looked up for the chart's own structure object, not per data object.
			if (c3dS != null) {
				final Characteristic3D c3d = Characteristic3DDAO.get(trx, c3dS.getCharacteristic().getId());
				c3dS.setCharacteristic(c3d);
				final Characteristic3DInstance c3di = Characteristic3DInstanceDAO.get(trx, c3d, structureObject);
				if (c3di != null) {
					c3di.setCharacteristic(c3d);
				}
				this.characteristic3DInstance = c3di;
				
				// The first time, it selects the last function entry. Later loads keep whatever
				// selection the menu set.
				if (selectedFunctionEntry == null && this.characteristic3DInstance != null) {
					selectedFunctionEntry = this.characteristic3DInstance.getFunctions().lastEntry();
				}
			}
		} finally {
			// The transaction is closed in finally, so it is released even if a lookup throws.
			Transactions.close(trx);
		}
	}
	
	private Chart3DViewPrefs loadViewPrefs(Chart3D chartDefinition, StructureObject structureObject) throws IllegalConfigException {
		// Uses the view's current time range filter as the fallback for new prefs.
		return loadViewPrefs(chartDefinition, structureObject, getTimeRangeFilter());
	}

	/**
	 * Returns stored prefs for this chart and object, or fresh defaults. Any axis unit that is
	 * missing, or whose physical unit differs from the config axis, is reset to the config's
	 * result unit; for example, prefs stored in a temperature unit for an axis now configured as
	 * pressure get the pressure result unit.
	 */
	private Chart3DViewPrefs loadViewPrefs(Chart3D config, StructureObject structureObject, ITimeRangeFilter timeRangePrefs) throws IllegalConfigException {
		Transaction trx = Transactions.begin();
		try {
			Chart3DViewPrefs prefs = Chart3DViewPrefsDAO.get(trx, config, structureObject);
			if (prefs == null) {
				prefs = new Chart3DViewPrefs(config, structureObject);
				// New prefs copy the filter's time range type and custom view index.
				prefs.setTimeRangeFilterType(timeRangePrefs.getType());
				prefs.setCustomViewIndex(timeRangePrefs.getCustomViewIndex());
			} else {
				// Stored prefs are re-linked to the current config and object instances.
				prefs.setChart(config);
				prefs.setStructureObject(structureObject);
			}

			if (prefs.getXAxisMeasuringUnit() == null || prefs.getXAxisMeasuringUnit().getPhysicalUnit() != config.getXAxisPhysicalUnit()) {
				prefs.setXAxisMeasuringUnit(config.getXAxisResultMeasuringUnit());
			}

			if (prefs.getYAxisMeasuringUnit() == null || prefs.getYAxisMeasuringUnit().getPhysicalUnit() != config.getYAxisPhysicalUnit()) {
				prefs.setYAxisMeasuringUnit(config.getYAxisResultMeasuringUnit());
			}
			
			if (prefs.getZAxisMeasuringUnit() == null || prefs.getZAxisMeasuringUnit().getPhysicalUnit() != config.getZAxisPhysicalUnit()) {
				prefs.setZAxisMeasuringUnit(config.getZAxisResultMeasuringUnit());
			}
			
			// The W unit is checked only for a Variable W axis; for other W axis types the stored
			// W unit is left as it is.
			if (config.getWAxisType() == Chart3DWAxisType.Variable) {
				if (prefs.getWAxisMeasuringUnit() == null || prefs.getWAxisMeasuringUnit().getPhysicalUnit() != config.getWAxisPhysicalUnit()) {
					prefs.setWAxisMeasuringUnit(config.getWAxisResultMeasuringUnit());
				}
			}
			
			// Older stored prefs without a filter type take it from the current filter.
			if (prefs.getTimeRangeFilterType() == null) {
				prefs.setTimeRangeFilterType(timeRangePrefs.getType());
			}
			
			return prefs;
		} finally {
			Transactions.close(trx);

		}
	}
	
	public StringProperty infoLabelTextProperty() {
		return infoLabelText;
	}

	public String getInfoLabelText() {
		return infoLabelTextProperty().get();
	}
	
	public void setInfoLabelText(String text) {
		infoLabelTextProperty().set(text);
	}

	@Override
	protected Skin<?> createDefaultSkin() {

		// The skin listener in the constructor casts this skin to Chart3DViewSkinBase.
		return new XYZChart3DViewSkin(this);
	}

	@Override
	public Future<?> reloadData() {
		// Reloads with the current filter and the current viewPrefs, which may be null and are
		// then loaded again.
		return loadData(getTimeRangeFilter());
	}
	
	@Override
	public Future<?> loadData(ITimeRangeFilter timeRangeFilter) {
		return loadData(timeRangeFilter, true);
	}
	
	/**
	 * Stores the filter first, so the load task's getTimeRangeFilter() sees it. Any exception is
	 * printed and null is returned instead of a future.
	 */
	public Future<?> loadData(ITimeRangeFilter timeRangeFilter, boolean withProgressIndicator) {
		updateTimeRangeFilter(timeRangeFilter);
		try {
			return loadData(viewPrefs, null, withProgressIndicator);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}

	/**
	 * When edits are pending, a confirmation decides whether they are discarded; on cancel nothing
	 * loads and null is returned. The state is set to Loading on the FX thread, and this call
	 * waits for that. The task then runs under the view's lock: static model on first load, prefs,
	 * persister, raster update, draw data. On success the FX thread stores drawData and redraws;
	 * otherwise the state becomes Error.
	 */
	public Future<?> loadData(Chart3DViewPrefs chartViewPrefs, Runnable prefsPersister, boolean withProgressIndicator) {
		Chart3DViewSkinBase skin = (Chart3DViewSkinBase) getSkin();
		// Captured before the state is switched to Loading, because the task uses it to decide
		// whether the static model still has to be built.
		final UIObjectState state = getState();		
		if(hasChanges()) {
			final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.initOwner(getScene().getWindow());

			alert.setContentText(Messages.chart_ChartView_resetChangesAlert);
			final java.util.Optional<ButtonType> response = alert.showAndWait();
			if (ButtonType.OK.equals(response.get())) {
				clearCharacteristicFunctionChanges();
			}else {
				return null;
			}
		}
		try {
			FXUtils.runAndWait(() -> {
				synchronized (this) {
					stateProperty().set(UIObjectState.Loading);
				}
			});
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}

		CallableTask<Chart3DDrawData> task = new CallableTask<Chart3DDrawData>() {
			@Override
			public Chart3DDrawData call() throws Exception {
				Chart3DDrawData data;
				synchronized (Chart3DView.this) {
					// Only the very first load resolves instances; later loads reuse the tables
					// until the view is rebuilt.
					if (state == UIObjectState.New) {
						loadStaticModel(config, getStructureObject());
					}
					Chart3DView.this.setState(UIObjectState.Loading);
					if (chartViewPrefs != null) {
						// Prefs passed in, for example edited in the Adjust dialog, replace the
						// current ones; otherwise they are read from the database or created.
						viewPrefs = chartViewPrefs;
					} else {
						viewPrefs = loadViewPrefs(config, getStructureObject());
					}
					ITimeRangeFilter timeRangeFilter = getTimeRangeFilter();

					// The persister runs after the new prefs are in place and before values are
					// fetched. Its failures are printed and the load goes on.
					if (prefsPersister != null) {
						try {
							prefsPersister.run();
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					}

					updateViewPrefsRaster(viewPrefs);
					data = loadDrawData(timeRangeFilter);
				}
				return data;
			}
		};

		// executeUITask runs the task with the skin's progress pane. The result callback decides
		// between drawing and the Error state.
		Future<?> f = TaskUtils.executeUITask(skin.getProgressIndicatorPane(), task).consumeResult((status, result) -> {
			if (status == Worker.State.SUCCEEDED && result != null) {
				// Drawing and series changes happen on the FX thread, under the same lock the task
				// held.
				Platform.runLater(() -> {
					synchronized (this) {
						try {
							drawData = result;
							skin.updateChartConfig();
							skin.draw(result);
							((XYZChart3DViewSkin) skin).getXYZChart().getSeriesList().addAll(functionSeriesKI);
							stateProperty().set(UIObjectState.Ready);
						} catch (Exception exc) {
							ExceptionDialog dlg = new ExceptionDialog(exc);
							dlg.initOwner(getWindow());
							dlg.setHeaderText(Messages.charts_JFreeChartView_error_drawing_data);
							dlg.show();
						}
						
					}
					
				});
				
			} else {
				synchronized (this) {
					stateProperty().set(UIObjectState.Error);
				}
			}
		});
				
		return f;
	}

	/**
	 * Picks the raster in this order: fixed raster, prefs raster, config default raster, server
	 * raw-value raster for the filter type. It then builds point lists for the variable series and
	 * evaluators for the function series, hands table columns to the base class, and attaches the
	 * selected characteristic function.
	 */
	protected Chart3DDrawData loadDrawData(ITimeRangeFilter timeRangeFilter) {
		Map<VariableInstance, VarValuesColumn> instanceColumns = new LinkedHashMap<>();
		ComplexRaster complexRaster;
		if (getFixedRaster() != null) {
			complexRaster = ComplexRaster.of(getFixedRaster());
		} else if (viewPrefs.getComplexRaster() == null) {
			if (config.getDefaultRaster() != null) {
				complexRaster = ComplexRaster.of(config.getDefaultRaster());
			} else {
				complexRaster = ComplexRaster.of(ServerDAO.getRawValuesViewRaster(timeRangeFilter.getType().toRawValueViewType(),
						timeRangeFilter.getCustomViewIndex()));
			}
		} else {
			complexRaster = viewPrefs.getComplexRaster();
		}

		Chart3DDrawData chartDrawData = new Chart3DDrawData(complexRaster, timeRangeFilter.getFrom(),
				timeRangeFilter.getTo());

		for (Map.Entry<VarSeries3D, StructureObject> seriesObject : varSeriesObjects.entries()) {
			VarSeries3D series = seriesObject.getKey();
			StructureObject dataObject = seriesObject.getValue();

			VariableInstance xAxisInstance = xAxisInstances.get(series, dataObject);
			VariableInstance yAxisInstance = yAxisInstances.get(series, dataObject);
			VariableInstance zAxisInstance = zAxisInstances.get(series, dataObject);
			VariableInstance wAxisInstance = wAxisInstances.get(series, dataObject);

			IVarValuesCollection xValues = loadInstanceValues(xAxisInstance, timeRangeFilter, complexRaster);
			IVarValuesCollection yValues = loadInstanceValues(yAxisInstance, timeRangeFilter, complexRaster);
			IVarValuesCollection zValues = loadInstanceValues(zAxisInstance, timeRangeFilter, complexRaster);
			IVarValuesCollection wValues = (wAxisInstance != null) ? loadInstanceValues(wAxisInstance, timeRangeFilter, complexRaster)
					: null;

			// Capacity is the X value count; invalid tuples make the final list shorter.
			List<XYZItem> points = new ArrayList<>(xValues.size());

			MeasuringUnit xAxisValuesMU = xAxisInstance.getVariable().getMeasuringUnit();
			MeasuringUnit yAxisValuesMU = yAxisInstance.getVariable().getMeasuringUnit();
			MeasuringUnit zAxisValuesMU = zAxisInstance.getVariable().getMeasuringUnit();
			MeasuringUnit wAxisValuesMU = (wValues != null) ? wAxisInstance.getVariable().getMeasuringUnit() : null;
			MeasuringUnit xAxisDisplayMU = viewPrefs.getXAxisResultMeasuringUnit();
			MeasuringUnit yAxisDisplayMU = viewPrefs.getYAxisResultMeasuringUnit();
			MeasuringUnit zAxisDisplayMU = viewPrefs.getZAxisResultMeasuringUnit();
			MeasuringUnit wAxisDisplayMU = (wValues != null) ? viewPrefs.getWAxisResultMeasuringUnit() : null;
			FastIVarValuesArrayIterable arrayIterable = wValues != null
					? new FastIVarValuesArrayIterable(new IVarValuesCollection[] { xValues, yValues, zValues, wValues })
					: new FastIVarValuesArrayIterable(new IVarValuesCollection[] { xValues, yValues, zValues });
			// FastIVarValuesArrayIterable yields aligned arrays in x, y, z, w order. A tuple is
			// plotted only if x, y and z are valid; for example, a valid x and y with an invalid z
			// is dropped.
			for (IVarValue[] xyzwValues : arrayIterable) {
				IVarValue xValue = xyzwValues[0];
				IVarValue yValue = xyzwValues[1];
				IVarValue zValue = xyzwValues[2];
				if (xValue.isValid() && yValue.isValid() && zValue.isValid()) {
					double wValue = Double.NaN;
					try {
						switch (config.getWAxisType()) {
						// With a Time W axis, W is the latest end timestamp in epoch milliseconds;
						// ends of 1000, 1500 and 1200 give W = 1500.0.
						case Time:
							wValue = Math.max(Math.max(xValue.getEndTimestamp(), yValue.getEndTimestamp()),
									zValue.getEndTimestamp());
							break;
						case Variable:
							if (wValues != null) {
								// An invalid W value becomes NaN before conversion. A Variable W
								// axis without resolved W values keeps NaN.
								wValue = xyzwValues[3].isValid() ? xyzwValues[3].getValue() : Double.NaN;
								wValue = wAxisDisplayMU.convert(wValue, wAxisValuesMU);
							}
							break;
						default:
							break;
						}

					} catch (Exception e) {

					}
					// The point's timestamp is the latest end timestamp of its x, y and z values.
					long timestamp = Math.max(xValue.getEndTimestamp(),
							Math.max(yValue.getEndTimestamp(), zValue.getEndTimestamp()));
					points.add(new XYZItem(Instant.ofEpochMilli(timestamp),
							xAxisDisplayMU.convert(xValue.getValue(), xAxisValuesMU),
							yAxisDisplayMU.convert(yValue.getValue(), yAxisValuesMU),
							zAxisDisplayMU.convert(zValue.getValue(), zAxisValuesMU), wValue));
				}
			}

			// Columns are keyed by instance, so an instance used by several axes or series yields
			// one column, keeping its first position with the last header written. The header is
			// the series title and the axis name on two lines.
			instanceColumns.put(xAxisInstance,
					new VarValuesColumn(xAxisInstance, xAxisDisplayMU,
							String.format("%s\r\n%s", series.getLocalTitle(), config.getXAxisLocalName()),
							new Chart3DPrefsDialog.Chart3DAxisWrapper('X', null, config.getXAxisColor(), null, null, null).getGraphic(), 
							complexRaster,
							timeRangeFilter.getType() == TimeRangeFilterType.RealtimeView, xValues));

			instanceColumns.put(yAxisInstance,
					new VarValuesColumn(yAxisInstance, yAxisDisplayMU,
							String.format("%s\r\n%s", series.getLocalTitle(), config.getYAxisLocalName()),
							new Chart3DPrefsDialog.Chart3DAxisWrapper('Y', null, config.getYAxisColor(), null, null, null).getGraphic(), 
							complexRaster,
							timeRangeFilter.getType() == TimeRangeFilterType.RealtimeView, yValues));

			instanceColumns.put(zAxisInstance,
					new VarValuesColumn(zAxisInstance, zAxisDisplayMU,
							String.format("%s\r\n%s", series.getLocalTitle(), config.getZAxisLocalName()),
							new Chart3DPrefsDialog.Chart3DAxisWrapper('Z', null, config.getZAxisColor(), null, null, null).getGraphic(), 
							complexRaster,
							timeRangeFilter.getType() == TimeRangeFilterType.RealtimeView, zValues)

			);
			if (wAxisInstance != null) {
				instanceColumns.put(wAxisInstance,
						new VarValuesColumn(wAxisInstance, wAxisDisplayMU,
								String.format("%s\r\n%s", series.getLocalTitle(), config.getWAxisLocalName()),

								new Chart3DPrefsDialog.Chart3DAxisWrapper('W', null, Color.BLACK, null, null, null).getGraphic(),
								complexRaster, 
								timeRangeFilter.getType() == TimeRangeFilterType.RealtimeView, wValues));
			}

			// Added even when no tuple was valid, giving an empty series for that object.
			chartDrawData.addVarSeriesData(series, dataObject, points);

		}

		Transaction trx = Transactions.begin();
		try {
			for (Map.Entry<FunctionSeries3D, StructureObject> seriesObject : functionSeriesObjects.entries()) {
				FunctionSeries3D series = seriesObject.getKey();
				// The object is re-read inside this transaction so its formula properties are
				// current.
				StructureObject dataObject = StructureObjectDAO.get(trx, seriesObject.getValue().getId());

				XYZFunctionSeries.ZFunction zFunc = null;
				XYZFunctionSeries.WFunction wFunc = null;

				PropertyValue zFunctionPV = dataObject.getPropertyValue(series.getZFunctionProperty());
				// A missing or empty Z formula property means no function series for that object.
				if (zFunctionPV != null && zFunctionPV.getValue() != null && !zFunctionPV.getValue().isEmpty()) {
					try {
						// The formula is parsed and its references are resolved relative to the
						// chart's structure object, not the data object.
						FormulaNode zFormula = StructureUtils.resolveDependencies(getStructureObject(),
								ScriptParser.parseFormula(zFunctionPV.getValue()));

						// Parameter names are trimmed; a null or empty name means that axis is not
						// passed to the formula, and its unit is then not used.
						String xParam = (series.getXAxisParameter() != null&&!series.getXAxisParameter().isEmpty())?series.getXAxisParameter().trim():null;
						MeasuringUnit xAxisMu = (xParam != null) ? series.getXAxisMU() : null;
						String yParam = (series.getYAxisParameter() != null&&!series.getYAxisParameter().isEmpty())?series.getYAxisParameter().trim():null;
						String zParam = (series.getZAxisParameter() != null&&!series.getZAxisParameter().isEmpty())?series.getZAxisParameter().trim():null;
						MeasuringUnit yAxisMu = (yParam != null) ? series.getYAxisMU() : null;
						MeasuringUnit zAxisMu = series.getZAxisMU();
						MeasuringUnit wAxisMu = series.getWAxisMU();

						// Converts chart x and y from the prefs axis units into the series' units,
						// evaluates the formula, and converts the result between the series' Z
						// unit and the prefs Z unit. A null result, a non-finite result or any
						// exception yields NaN, so one bad grid point does not stop the drawing.
						zFunc = (x, y) -> {
							try {
								Map<String, Double> args = new HashMap<>();
								if (xParam != null) {
									args.put(xParam, xAxisMu.convert(x, viewPrefs.getXAxisMeasuringUnit()));
								}
								if (yParam != null) {
									args.put(yParam, yAxisMu.convert(y, viewPrefs.getYAxisMeasuringUnit()));
								}
								Double result = FormulaCalculator.calculate(zFormula, args);

								return (result != null && Double.isFinite(result))
										? zAxisMu.convert(result, viewPrefs.getZAxisMeasuringUnit())
										: Double.NaN;
							} catch (Exception e) {
								return Double.NaN;
							}
						};

						// W is evaluated only when a Z formula exists; it also receives the Z
						// value under the Z parameter name.
						PropertyValue wFunctionPV = dataObject.getPropertyValue(series.getWFunctionProperty());
						if (wFunctionPV != null && wFunctionPV.getValue() != null && !wFunctionPV.getValue().isEmpty()) {
							FormulaNode wFormula = StructureUtils.resolveDependencies(getStructureObject(),
									ScriptParser.parseFormula(wFunctionPV.getValue()));
							wFunc = (x, y, z) -> {
								try {
									Map<String, Double> args = new HashMap<>();
									if (xParam != null) {
										args.put(xParam, xAxisMu.convert(x, viewPrefs.getXAxisMeasuringUnit()));
									}
									if (yParam != null) {
										args.put(yParam, yAxisMu.convert(y, viewPrefs.getYAxisMeasuringUnit()));
									}
									if (zParam != null) {
										args.put(zParam, zAxisMu.convert(z, viewPrefs.getZAxisMeasuringUnit()));
									}
									Double result = FormulaCalculator.calculate(wFormula, args);

									return (result != null && Double.isFinite(result))
											? wAxisMu.convert(result, viewPrefs.getWAxisMeasuringUnit())
											: Double.NaN;
								} catch (Exception e) {
									return Double.NaN;
								}
							};
						}
					} catch (StructureTreeSearchException e1) {
						e1.printStackTrace();
					}
				}
				if (zFunc != null) {
					chartDrawData.addFunctionSeriesCalc(series, dataObject, new Pair<>(zFunc, wFunc));
				}
			}
		} finally {
			Transactions.close(trx);
		}
		
		// Columns for the value table are handed over in the order the axes were first met.
		setVarValuesColumns(instanceColumns.values());
		loadCharacteristics3dData(chartDrawData);
		return chartDrawData;
	}
	
	/**
	 * SneakyThrows lets checked database exceptions escape unchecked into the load task, which
	 * then ends in the Error state. The instance is replaced by a fresh database copy. A selection
	 * made earlier is kept as is; only a missing one defaults to the last entry.
	 */
	@SneakyThrows
	protected void loadCharacteristics3dData(Chart3DDrawData chartDrawData) {
		if (characteristic3DInstance != null) {
			// read fresh characteristic data from database
			try (Transaction trx = Transactions.begin()) {
				characteristic3DInstance = Characteristic3DInstanceDAO.get(trx, characteristic3DInstance.getId());
			}
			if (selectedFunctionEntry == null) {
				selectedFunctionEntry = this.characteristic3DInstance.getFunctions().lastEntry();
			}
		}
		if (selectedFunctionEntry != null) {
			// Without any selected entry, the draw data gets no characteristic function.
			chartDrawData.setCharacteristic3dFunctionEntry(selectedFunctionEntry);
		}
	}

	/**
	 * Moves any items already on the view's own context menu to the end of the chart's menu,
	 * behind a separator. Before them come the chart items: Adjust, Refresh, 2D view, Clear
	 * preferences, invert Y, the Z/W swap for a Variable W axis, and the characteristic items.
	 */
	protected void initContextMenu(Chart3DViewSkinBase skin) {

		Collection<MenuItem> predefinedItems = new LinkedList<>();
		if (getContextMenu() != null && !getContextMenu().getItems().isEmpty()) {
			predefinedItems.addAll(getContextMenu().getItems());
			getContextMenu().getItems().clear();
		}

		XYZChart3D xyzChart = (XYZChart3D) skin.getViewContent();
		ContextMenu contextMenu = xyzChart.getContextMenu();

		MenuItem adjustItem = new MenuItem(Messages.charts_JFreeChartView_Adjust);
		adjustItem.setId("chart.menuitem.adjust");
		// For a persisted config (id set) it edits freshly loaded prefs; otherwise it edits the
		// in-memory prefs. On OK it reloads with the edited prefs, and the persister saves them
		// only for a persisted config.
		adjustItem.setOnAction(e -> {
			try {
				Chart3DViewPrefs prefs;
				if (config.getId() != null) {
					prefs = loadViewPrefs(config, getStructureObject());
				} else {
					prefs = viewPrefs;
				}

				updateViewPrefsRaster(prefs);

				// The smallest raster the server allows for the current filter limits the raster
				// choices in the dialog.
				Raster minRaster = ServerDAO.getRawValuesViewRaster(getTimeRangeFilter().getType().toRawValueViewType(),
						getTimeRangeFilter().getCustomViewIndex());
				Chart3DPrefsDialog dialog = new Chart3DPrefsDialog(getWindow(), prefs, getTimeRangeFilter().getType(),
						getTimeRangeFilter().getCustomViewIndex(), minRaster, getFixedRaster() != null);
				dialog.showAndWait().ifPresent(bt -> {
					if (bt == ButtonType.OK) {
						loadData(prefs, () -> {
							if (config.getId() != null) {
								dialog.persist();
							}
						}, true);
					}
				});

			} catch (Exception e1) {

				e1.printStackTrace();
			}
		});

		MenuItem refreshItem = new MenuItem(Messages.charts_JFreeChartView_Refresh, new ImageView(Icons.REFRESH_ITEM_URL.toString()));
		refreshItem.setId("chart.menuitem.refresh");
		refreshItem.setOnAction(e -> {
			reloadData();
		});

		MenuItem clearViewPreferencesItem = new MenuItem(Messages.charts_JFreeChartView_Clear_Preferences);
		clearViewPreferencesItem.setId("chart.menuitem.clearpreferences");
		// When the check box is ticked, prefs are deleted for this chart on all objects; otherwise
		// only for this object. After a synchronous commit, viewPrefs is nulled so the reload
		// builds defaults; a DAO failure is rolled back and shown.
		clearViewPreferencesItem.setOnAction(e -> {
			CheckBoxDialog dialog = new CheckBoxDialog(false);
			dialog.initOwner(getScene().getWindow());
			dialog.setContentText(Messages.charts_JFreeChartView_Clear_preferences_at_similar_charts);
			dialog.showAndWait().ifPresent(result -> {
				Transaction trx = Transactions.begin();
				try {
					if (result) {
						Chart3DViewPrefsDAO.delete(trx, config);
					} else {
						Chart3DViewPrefsDAO.delete(trx, config, getStructureObject());
					}
					Transactions.commitSync(trx);
					viewPrefs = null;
					reloadData();
				} catch (DAOOperationException exc) {
					Transactions.rollback(trx);
					ExceptionDialog dlg = new ExceptionDialog(exc);
					dlg.setContentText(Messages.charts_JFreeChartView_ErrorClearingViewPerspective);
					dlg.show();
				} finally {
					Transactions.close(trx);
				}
			});

		});

		CheckMenuItem show2DViewItem = new CheckMenuItem(Messages.charts_Chart3DView_show2DViewMenuItem);
		// The check item and the view property are bound both ways, so either side can change the
		// 2D mode.
		show2DViewItem.selectedProperty().bindBidirectional(show2DView);

		contextMenu.getItems().addAll(adjustItem, refreshItem, show2DViewItem, clearViewPreferencesItem);
		CheckMenuItem invertYAxisItem = new CheckMenuItem(Messages.charts_Chart3DView_invertYAxis);
		invertYAxisItem.selectedProperty().bindBidirectional(config.yAxisInvertedProperty());
		contextMenu.getItems().addAll(new SeparatorMenuItem(), invertYAxisItem);
		
		if (config.getWAxisType() == Chart3DWAxisType.Variable) {
			CheckMenuItem swapZWAxesItem = new CheckMenuItem(Messages.charts_Chart3DView_swapZWAxes);
			swapZWAxesItem.selectedProperty().bindBidirectional(swapZWAxesProperty());
			contextMenu.getItems().add(swapZWAxesItem);
		}

		if (getConfig().getCharacteristic3DSeries() != null) {
			contextMenu.getItems().add(new SeparatorMenuItem());
			initContextMenuCharacteristics(skin);
		}

		if (!predefinedItems.isEmpty()) {
			contextMenu.getItems().add(new SeparatorMenuItem());
			contextMenu.getItems().addAll(predefinedItems);
		}
	}
	 
	 /**
	  * Adds a submenu that is rebuilt each time it opens, with one check item per function begin
	  * timestamp. The selected function is checked; any other item selects its function and
	  * reloads. Learning start/stop and dismiss items are added only when an AI provider exists.
	  */
	 private void initContextMenuCharacteristics(Chart3DViewSkinBase skin) {
		 final XYZChart3D xyzChart = (XYZChart3D) skin.getViewContent();
		 final ContextMenu contextMenu = xyzChart.getContextMenu();
		 final Menu characteristicMenu = new Menu(getConfig().getCharacteristic3DSeries().getResultTitle(), new ImageView(Characteristic3D.DEFAULT_ICON.toString()));
		 characteristicMenu.getItems().add(new MenuItem("<empty>"));
		 characteristicMenu.setOnShowing(event -> {
			 characteristicMenu.getItems().clear();
			 Boolean someFunctionIsSelected = false;
			 Instant nextBeginTs = null;
			 final TreeSet<Instant> beginTimestamps = getCharacteristic3dInstance() != null
					 ? new TreeSet<Instant>(getCharacteristic3dInstance().getFunctionsBeginTimestamps())
					 : new TreeSet<Instant>();
			 for(final Iterator<Instant> i = beginTimestamps.iterator(); i.hasNext();) {
				 final Instant beginTs = i.next();
				 // The ceiling of begin plus one nanosecond is the next strictly later begin. For
				 // begins of Jan 1, Mar 1 and Jun 1, Jan 1 gets the range Jan 1 to Mar 1, and Jun
				 // 1 gets a "from" label.
				 nextBeginTs = beginTimestamps.ceiling(beginTs.plusNanos(1));
				
				 final String text = (nextBeginTs != null ?
					 String.format(Messages.chart_addons_Characteristic2DAddon_curvetimerange,
					 TimeFormatType.DateTimeHM.format(LocalDateTime.ofInstant(beginTs, ZoneId.systemDefault())),
					 TimeFormatType.DateTimeHM.format(LocalDateTime.ofInstant(nextBeginTs, ZoneId.systemDefault())))
					 : String.format(Messages.chart_addons_Characteristic2DAddon_curvefrom, 
					 TimeFormatType.DateTimeHM.format(LocalDateTime.ofInstant(beginTs, ZoneId.systemDefault()))) 
					 );
				final CheckMenuItem item = new CheckMenuItem(text, new ImageView(Characteristic2DInstance.ENABLED_ICON.toString()));
				if(beginTs.equals(this.selectedFunctionEntry.getKey())) {
					item.setSelected(true);
					someFunctionIsSelected = true;
				} else {
					item.setOnAction(new EventHandler<ActionEvent>() {
			     		@Override
			     		public void handle(ActionEvent actionEvent) {
		     			 // floorEntry finds the entry at exactly this begin, since the begin came
		     			 // from the instance's own timestamps.
		     			 selectedFunctionEntry = getCharacteristic3dInstance().getFunctions().floorEntry(beginTs);
		     			 reloadData();
			     			}
			     		});
				}
				characteristicMenu.getItems().add(item);
			 }
			// Compare, change begin and remove are offered only when a listed function matched the
			// current selection.
			if(someFunctionIsSelected) {
				characteristicMenu.getItems().add(new SeparatorMenuItem());
				// Comparing needs at least one other function.
				if(getCharacteristic3dInstance().getFunctionsBeginTimestamps().size() > 1) {
					final MenuItem compareMenuItem = new MenuItem(Messages.charts_Chart3DView_compareCharacteristics);
					compareMenuItem.setOnAction(actionEvent -> {
						handleCompareCharacteristics();
					});
					characteristicMenu.getItems().add(compareMenuItem);
				}
				
				characteristicMenu.getItems().add(new SeparatorMenuItem());
				// Captured when the menu opens; the actions below act on this begin even if the
				// selection changes before they are clicked.
				final Instant characteristicReferenceTimestamp = selectedFunctionEntry.getKey();
				 //changeTimestamp
				 final MenuItem changeTimestampItem = new MenuItem(Messages.chart_addons_Characteristic2DAddon_changebegin);
				 characteristicMenu.getItems().add(changeTimestampItem);
				 // The user picks a new begin, with existing begins not allowed. Recording the
				 // change puts the function at the new begin, the old begin is removed from the
				 // instance, and the entry at the new begin becomes the selection. Nothing is
				 // redrawn here.
				 changeTimestampItem.setOnAction(actionEvent -> {
					 Instant selectedTs = getUserSelectedInstantFromDialog(characteristicReferenceTimestamp);
					if(selectedTs != null) {
						final Characteristic3DFunction selectedFunction = selectedFunctionEntry.getValue();
						addCharacteristicCurveChange(new Characteristic3DFunctionChange(characteristicReferenceTimestamp, selectedTs, selectedFunction));
						//adjust drawing changes after removing the function
						getCharacteristic3dInstance().removeFunction(characteristicReferenceTimestamp);
						//get actual selection from present elements
						final Characteristic3DFunctions functions = characteristic3DInstance.getFunctions();
						for(final Iterator<Map.Entry<Instant, Characteristic3DFunction>> i = functions.entrySet().iterator(); i.hasNext();) {
							final Map.Entry<Instant, Characteristic3DFunction> item = i.next();
							if(item.getKey() ==  selectedTs) {
								selectedFunctionEntry = item;
								break;
							}
						}
						}
				 });
				 //removeCurve
				final MenuItem removeItem = new MenuItem(Messages.chart_addons_Characteristic2DAddon_removecurve);
				characteristicMenu.getItems().add(removeItem);
				// The removal is recorded without a new begin, so addCharacteristicCurveChange
				// only queues it; the function is removed from the instance locally, and the
				// selection moves to a later begin or falls back to the last entry before
				// redrawing from the cached data.
				removeItem.setOnAction(actionEvent -> {
					final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
					alert.initOwner(getScene().getWindow());
					alert.setContentText(Messages.chart_addons_Characteristic2DAddon_removeAlertText);

					if(ButtonType.OK == alert.showAndWait().get()) {
						//add change to list
						addCharacteristicCurveChange(new Characteristic3DFunctionChange(characteristicReferenceTimestamp, null, null));
						//adjust drawing changes after removing the function
						getCharacteristic3dInstance().removeFunction(characteristicReferenceTimestamp);
						//set actual selection to the one next to the current entry
						final Instant nextTimestamp = getCharacteristic3dInstance().getFunctionsBeginTimestamps().stream()
								.filter(ts -> ts.isAfter(characteristicReferenceTimestamp)).findFirst().orElse(null);
						final Characteristic3DFunctions functions = characteristic3DInstance.getFunctions();
						selectedFunctionEntry = null;
						for(final Iterator<Map.Entry<Instant, Characteristic3DFunction>> i = functions.entrySet().iterator(); i.hasNext();) {
							final Map.Entry<Instant, Characteristic3DFunction> item = i.next();
							if(item.getKey() ==  nextTimestamp) {
								selectedFunctionEntry = item;
								break;
							}
						}
						if(selectedFunctionEntry == null) {
							selectedFunctionEntry = getCharacteristic3dInstance().getFunctions().lastEntry();
						}
						
						//make changes visible
						drawData.setCharacteristic3dFunctionEntry(selectedFunctionEntry);
						skin.draw(drawData);
					}
				 });
			}
			// Keeps the submenu non-empty when there are no functions.
			if(characteristicMenu.getItems().size() == 0 ) {
				characteristicMenu.getItems().add(new MenuItem("<empty>"));
			}
		 });
		 contextMenu.getItems().add(characteristicMenu);

		 // add AI start/stop and dismiss buttons
		 final Node playIcon  = new ImageView(Resources.getResourceUrl("/icons/16x16/", "application/brain.svg").toString());
		 final Node stopIcon = new ImageView(Resources.getResourceUrl("/icons/svg/", "ewms/stop.svg").toString());
		 final Node cancelIcon  = new ImageView(Resources.getResourceUrl("/icons/16x16/", "application/cancel.png").toString());
		 if (aiProvider != null) {
			 menuItemDismissCurve = new MenuItem(Messages.charts_Chart3DView_dismissCharacteristic, cancelIcon);
			 menuItemStartStopCurve = new MenuItem(Messages.charts_Chart3DView_learn_characteristic, playIcon);
			 menuItemDismissCurve.setVisible(false);

			// Starting can fail when there is no point series or the dialog is cancelled; the flag
			// is then reset and the menu stays unchanged. After a start, the start/stop item is
			// hidden until onEpochEvent shows it at the first redraw. Dismiss is visible only
			// while not learning.
			menuItemStartStopCurve.setOnAction(actionEvent -> {
				isLearning = !isLearning;
				if (isLearning) {
					if (!learnCurveStart(skin)) {
						isLearning = false;
						return;
					} else {
						menuItemStartStopCurve.setVisible(false); //show and enable a little later
					}
					
				} else {
					handleLearnCurveStop(skin);
				}
				menuItemDismissCurve.setVisible(!isLearning); // show or hide
				menuItemStartStopCurve.setText(isLearning?Messages.charts_Chart3DView_stoplearn_characteristic
						:Messages.charts_Chart3DView_learn_characteristic);
				menuItemStartStopCurve.setGraphic(isLearning?stopIcon:playIcon);
				
			});
			// After confirmation, removes the learned surfaces, restores the start item, and drops
			// the pending timeless changes, which are the unsaved learned functions.
			menuItemDismissCurve.setOnAction(e -> {
				// remove current charting
				final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
				alert.initOwner(getScene().getWindow());
				alert.setContentText(Messages.chart_addons_Characteristic2DAddon_removeAlertText);

				if(ButtonType.OK == alert.showAndWait().get()) {
					removeCurrentCurveLearningVisualisation();
					
					// remove all changes that have no timestamp yet
					clearCharacteristicFunctionChanges(true);
				}
			});
			contextMenu.getItems().addAll(menuItemStartStopCurve, menuItemDismissCurve);
		}
	 }
	  
	  /**
	   * Collects the chart's point series and lets the user pick one along with the network
	   * settings. Points inside the current view range are converted into the characteristic's
	   * input and output units and scaled to [-1, 1] with ((v - min) / (max - min) - 0.5) * 2;
	   * with min 0 and max 100, v = 25 gives -0.5. A background thread then trains the network and
	   * keeps redrawing the surface.
	   */
	  private boolean learnCurveStart(final Chart3DViewSkinBase skin) {
		  final XYZChart3D xyzChart = (XYZChart3D) skin.getViewContent();
		  final List<XYZItemSeries> itemSeries = new LinkedList<>();
		  for (XYZSeries series : xyzChart.getSeriesList()) {
				if (series instanceof XYZItemSeries) {
					itemSeries.add((XYZItemSeries)series);
				}
			}
		  if (itemSeries.isEmpty()) {
			  return false;
		  }
		  LearnCurveDialog dialog = new LearnCurveDialog(getScene(), itemSeries);
		  XYZItemSeries firstSeries = dialog.showAndWait().orElse(null);
		  if (firstSeries == null) {
			  return false;
		  }
		  final int numHiddenNodes = dialog.getNumHiddenNodes();
		  final int numHiddenLayers = dialog.getNumHiddenLayers();
		  final int xAxisResolution = dialog.getXAxisResolution();
		  final int yAxisResolution = dialog.getYAxisResolution();
		  final double learningRate = dialog.getLearingRate();
		  // Snapshot of the non-learned series, taken before any removal, used later to rebuild
		  // the series list when the new surface is added.
		  final List<XYZSeries> originalSeries = new ArrayList<>(xyzChart.getSeriesList());
		  originalSeries.removeAll(functionSeriesKI);
		  if (dialog.isRemovePreviousFunctions()) {
			  removeFunctionCalculationRendering(skin);
		  }

		  final MeasuringUnit xAxisDrawMU = getViewPrefs().getXAxisResultMeasuringUnit();
		  final MeasuringUnit yAxisDrawMU = getViewPrefs().getYAxisResultMeasuringUnit();
		  final MeasuringUnit zAxisDrawMU = getViewPrefs().getZAxisResultMeasuringUnit();
		  final MeasuringUnit wAxisDrawMU = getViewPrefs().getWAxisResultMeasuringUnit();
		  final Characteristic3D characteristic = getConfig().getCharacteristic3DSeries().getCharacteristic();
		  final MeasuringUnit inputXAxisMU = characteristic.getInputXAxisMeasuringUnit();
		  final MeasuringUnit inputYAxisMU = characteristic.getInputYAxisMeasuringUnit();
		  final MeasuringUnit outputZAxisMU = characteristic.getOutputZAxisMeasuringUnit();
		  final MeasuringUnit outputWAxisMU = characteristic.getOutputWAxisMeasuringUnit();
		  
		  double minXDraw = xyzChart.getDataViewRange().getMinX();
		  double maxXDraw = xyzChart.getDataViewRange().getMaxX();
		  // View range bounds are converted from display units to the characteristic's units, so
		  // the scaling matches what updateCharacteristic3D uses later.
		  final double minX = inputXAxisMU.convert(minXDraw, xAxisDrawMU);
		  final double maxX = inputXAxisMU.convert(maxXDraw, xAxisDrawMU);
		  double minYDraw = xyzChart.getDataViewRange().getMinY();
		  double maxYDraw = xyzChart.getDataViewRange().getMaxY();
		  final double minY = inputYAxisMU.convert(minYDraw, yAxisDrawMU);
		  final double maxY = inputYAxisMU.convert(maxYDraw, yAxisDrawMU);
		  
		  double minZDraw = xyzChart.getDataViewRange().getMinZ();
		  double maxZDraw = xyzChart.getDataViewRange().getMaxZ();
		  final double minZ = outputZAxisMU.convert(minZDraw, zAxisDrawMU);
		  final double maxZ = outputZAxisMU.convert(maxZDraw, zAxisDrawMU);
		  double minWDraw = xyzChart.getDataViewRange().getMinW();
		  double maxWDraw = xyzChart.getDataViewRange().getMaxW();
		  final double minW, maxW;
		  if (outputWAxisMU != null) {
			  minW = outputWAxisMU.convert(minWDraw, wAxisDrawMU);
			  maxW = outputWAxisMU.convert(maxWDraw, wAxisDrawMU);
		  } else {
			  // Without a W output unit, W is neither trained nor scaled, and the network gets a
			  // single output.
			  maxW = minW = Double.NaN;
		  }
		  
		  List<XYZItem> innerItems = firstSeries.getItems().stream()
				  .filter(i -> xyzChart.getDataViewRange().contains(i)).collect(Collectors.toList());
		  int size = innerItems.size();
		  boolean hasW = outputWAxisMU != null;
		  double[] xs = new double[size];
		  double[] ys = new double[size];
		  double[] zs = new double[size];
		  double[] ws = (hasW)?new double[size]:null;
		  int i = 0;
		  for (XYZItem item : innerItems) {
			  // Points with non-finite coordinates are skipped. i only advances for accepted
			  // points, so the arrays stay packed and are cut to length i below.
			  if (!Double.isFinite(item.getX()) || !Double.isFinite(item.getY()) || !Double.isFinite(item.getZ())) {
				  continue;
			  }
			  if (hasW && !Double.isFinite(item.getW())) {
				  continue;
			  }
			  double itemX = inputXAxisMU.convert(item.getX(), xAxisDrawMU);
			  double itemY = inputYAxisMU.convert(item.getY(), yAxisDrawMU);
			  double itemZ = outputZAxisMU.convert(item.getZ(), zAxisDrawMU);
			  
			  xs[i] = ((itemX - minX) / (maxX - minX) - 0.5) * 2;
			  ys[i] = ((itemY - minY) / (maxY - minY) - 0.5) * 2;
			  zs[i] = ((itemZ - minZ) / (maxZ - minZ) - 0.5) * 2;
			  if (hasW) {
				  double itemW = outputWAxisMU.convert(item.getW(), wAxisDrawMU);
				  ws[i] = ((itemW - minW) / (maxW - minW) - 0.5) * 2;
			  }
			  
			  i++;
		  }
		  // Input layout: row 0 holds the scaled x values and row 1 the scaled y values, one
		  // column per point. Outputs hold z and, when present, w.
		  double[][] inputs = new double[2][];
		  inputs[0] = Arrays.copyOf(xs, i);
		  inputs[1] = Arrays.copyOf(ys, i);
		  double[][] outputs = new double[hasW?2:1][];
		  outputs[0] = Arrays.copyOf(zs, i);
		  if (hasW) {
			  outputs[1] = Arrays.copyOf(ws, i);
		  }
		  
		  isLearning = true;
		 
		  // The thread runs until the epoch limit or until isLearning is cleared. A redraw happens
		  // when the epoch index is 1 or at least 500 ms have passed since the last one. The first
		  // redraw creates the surface, puts it on the chart and shows the stop item. Each redraw
		  // waits for the FX update, so training pauses while drawing.
		  new Thread(() -> {
			  AINetworkParams aiNetworkParams = new AINetworkParams(inputs, outputs, numHiddenNodes, numHiddenLayers, learningRate);
			  AINetworkModel model = aiProvider.createModel(aiNetworkParams);
			  model.init();
			  // The listener posts the iteration count and formatted score to the info label on
			  // the FX thread.
			  TrainingListener tl = (tlmodel, iteration, epoch) ->  {
				  double score = tlmodel.getScore();
				  String infoText = String.format(Messages.charts_Chart3DView_ai_stats,
				  iteration, NumberFormats.getOptimalFormat(score).format(score));
				  Platform.runLater(() -> setInfoLabelText(infoText));

			  };
			  model.setTrainingListener(tl);

			  kiSeries = null;
			  Color kiSeriesColor = Color.GRAY;

			  // Defines the surface grid over the converted X/Y range at the chosen resolutions;
			  // updateCharacteristic3D fills in its Z and W values.
			  Characteristic3DFunction characteristicFunction = new Characteristic3DFunction(inputXAxisMU, inputYAxisMU, outputZAxisMU, outputWAxisMU,
					  minX, maxX, minY, maxY, xAxisResolution, yAxisResolution, null);
			  int nEpochs = 300000; // ~ infinite
			  long ts = System.nanoTime();
			  for (int epoch = 0; epoch < nEpochs && isLearning; epoch++) {
				  model.fit();
				  long duration = (System.nanoTime() - ts) / 1000000;
				  if (epoch == 1 || duration > 500) { // redraw after the first epoch, then at most every 500 ms
					  if (kiSeries == null) {
						  String title = String.format("%s (%s)", Messages.charts_Chart3DView_ai, firstSeries.getName());
						  kiSeries = new XYZKIAreaSeries(title, getViewPrefs(), characteristicFunction);
						  kiSeries.setBaseColor(kiSeriesColor);
						  functionSeriesKI.add(kiSeries);
						  ArrayList<XYZSeries> allSeries = new ArrayList<>(originalSeries);
						  allSeries.addAll(functionSeriesKI);
						  try {
							  FXUtils.runAndWait(() -> {
								  xyzChart.getSeriesList().setAll(allSeries);
								  onEpochEvent();
							  });

						  } catch (InterruptedException | ExecutionException e1) {
							  e1.printStackTrace();
						  }
					  }
					  // Evaluates the current network on the grid and writes the values into
					  // characteristicFunction, which kiSeries reads when updated.
					  updateCharacteristic3D(characteristicFunction, model, minZ, maxZ, minW, maxW);

					  try {
						  FXUtils.runAndWait(() -> {
							  kiSeries.update();
						  });
					  }  catch (InterruptedException | ExecutionException e1) {
						  e1.printStackTrace();
					  }

					  // The timer restarts after each redraw, so the 500 ms gap is measured from
					  // the end of the last update.
					  ts = System.nanoTime();
				  }
			  }
		  }).start();
		  
		  return true;
		  
		  
	  }
	  /**
	   * Clearing the flag lets the thread finish its current epoch and exit. Each learned function
	   * is recorded as a timeless change; because a timeless change replaces an earlier timeless
	   * one, only the last learned surface stays pending.
	   */
	  private void handleLearnCurveStop(Chart3DViewSkinBase skin) {
		  isLearning = false;
		  menuItemStartStopCurve.setVisible(false);
			for (XYZAreaSeries functionSeries : functionSeriesKI) {
				XYZKIAreaSeries kiSeries = (XYZKIAreaSeries)functionSeries;
				Characteristic3DFunction c3dF = kiSeries.getCharacteristic();
				addCharacteristicCurveChange(new Characteristic3DFunctionChange(null, null, c3dF));
				
			}
	  }
	 
	 /**
	  * Offers every other function with its validity range (the end is the next begin, or null for
	  * the last). The chosen one becomes the slave and the selected function the master in a
	  * comparison chart that uses the current axes and display units.
	  */
	 private void handleCompareCharacteristics() {
		final Instant selectedBeginTs = selectedFunctionEntry.getKey();
		final TreeSet<Instant> beginTimestamps = new TreeSet<>(getCharacteristic3dInstance().getFunctionsBeginTimestamps());
		final List<CompareCharacteristic3DDialog.C3DFunctionEntry> selectEntrys = new LinkedList<>();
		for(final Iterator<Instant> i = beginTimestamps.iterator(); i.hasNext();) {
			final Instant fromTs = i.next();
			if (selectedBeginTs.equals(fromTs)) {
				continue;
			}
			final Instant toTs = beginTimestamps.ceiling(fromTs.plusNanos(1));
			selectEntrys.add(new CompareCharacteristic3DDialog.C3DFunctionEntry(fromTs, toTs));
		}
		final CompareCharacteristic3DDialog dlg = new CompareCharacteristic3DDialog(getScene(), selectEntrys);
		dlg.showAndWait().ifPresent(btn -> {
			if (btn == ButtonType.OK) {
			final Instant masterTs = selectedBeginTs;
			final Instant slaveTs = dlg.getSelectedEntry().getFrom();
			final XYZChart3DViewSkin skin = (XYZChart3DViewSkin)getSkin();
			final XYZChart3D chart3d = skin.getXYZChart();
			final CompareCharacteristic3DChart chart = new CompareCharacteristic3DChart(getConfig().getCharacteristic3DSeries().getResultTitle()
					, chart3d.getAxes()
					, masterTs, selectedFunctionEntry.getValue()
					, slaveTs, getCharacteristic3dInstance().getFunction(slaveTs)
					, getViewPrefs().getXAxisResultMeasuringUnit(), getViewPrefs().getYAxisResultMeasuringUnit(), getViewPrefs().getZAxisResultMeasuringUnit(), getViewPrefs().getWAxisResultMeasuringUnit()
					, dlg.isRelativeComparsion(), dlg.isCompareWAxisValues());
			
			partService.showPart(false, chart);
			}
		});
	 }
	 
	/**
	 * Selects the function valid at newTs, meaning the greatest begin not after it, and redraws
	 * from the cached draw data without reloading values.
	 */
	private void drawFunctionEntry(final Transaction trx, final Instant newTs) {
		final Chart3DViewSkinBase skin = (Chart3DViewSkinBase) getSkin();
		selectedFunctionEntry = this.characteristic3DInstance.getFunctions().floorEntry(newTs);
		drawData.setCharacteristic3dFunctionEntry(selectedFunctionEntry);
		skin.draw(drawData);
	}
	
	/**
	 * Expects the learning menu items to exist; it removes the learned surfaces and shows the
	 * start item again.
	 */
	private void removeCurrentCurveLearningVisualisation() {
		final Chart3DViewSkinBase skin = (Chart3DViewSkinBase) getSkin();
		removeFunctionCalculationRendering(skin);
		menuItemDismissCurve.setVisible(false);
		menuItemStartStopCurve.setVisible(true);
	}
	  
	/**
	 * Runs on the FX thread under the view's lock while the caller waits. The chart keeps all
	 * series except the learned ones, and the learned list is emptied.
	 */
	private void removeFunctionCalculationRendering(final Chart3DViewSkinBase skin) {
		try {
			FXUtils.runAndWait(() ->{
				synchronized (this) {
					XYZChart3D xyzChart = (XYZChart3D) skin.getViewContent();
					List<XYZSeries> originalSeries = new ArrayList<>(xyzChart.getSeriesList());
					originalSeries.removeAll(functionSeriesKI);
					
					functionSeriesKI.clear();
					xyzChart.getSeriesList().setAll(originalSeries);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	  
	/**
	 * Shows the start/stop item again, which the start handler hid, once the first learned surface
	 * is on the chart.
	 */
	private void onEpochEvent() {
			menuItemStartStopCurve.setVisible(true);
	}
	  
	/**
	 * Builds every grid point in row order x-major, so point p = x * ys.length + y. Each point is
	 * scaled to [-1, 1] with the function's own X/Y bounds, and the network outputs are mapped
	 * back with (o / 2 + 0.5) * (max - min) + min; with o = 0.5, min 10 and max 30 the result is
	 * 25. The values are stored as the function's Z and W grids.
	 */
	private static void updateCharacteristic3D(Characteristic3DFunction characteristic, AINetworkModel model, double minZ, double maxZ, double minW, double maxW) {
		boolean hasW = characteristic.getWAxisMU() != null;
		double minX = characteristic.getMinX();
		double maxX = characteristic.getMaxX();
		double minY = characteristic.getMinY();
		double maxY = characteristic.getMaxY();
		
		double[] xs = characteristic.getXValues();
		double[] ys = characteristic.getYValues();
		
		int p = 0;
		double[] xsp = new double[xs.length * ys.length];
		double[] ysp = new double[xs.length * ys.length];
		for (int x = 0; x < xs.length; x++) {
			for (int y = 0; y < ys.length; y++) {
				xsp[p] = ((xs[x] - minX) / (maxX - minX) - 0.5) * 2;
				ysp[p] = ((ys[y] - minY) / (maxY - minY) - 0.5) * 2;
				p++;
			}
		}
		
		double[][] input = new double[2][];
		input[0] = xsp;
		input[1] = ysp;
		
		double[][] output = model.getOutput(input);
		
		double[][] zValues = new double[xs.length][ys.length];
		double[][] wValues = (hasW)?new double[xs.length][ys.length]:null;
		p = 0;
		for (int x = 0; x < xs.length; x++) {
			for (int y = 0; y < ys.length; y++) {
				zValues[x][y] = (output[0][p] / 2 + 0.5) * (maxZ - minZ) + minZ;
				if (hasW) {
					wValues[x][y] = (output[1][p] / 2 + 0.5) * (maxW - minW) + minW;
				}
				p++;
			}
		}

		
		characteristic.setZValues(zValues);
		if (hasW) {
			characteristic.setWValues(wValues);
		}
		
	}
	 
	private Instant getUserSelectedInstantFromDialog() {
		// Preselects the current time when a new learned function needs a begin.
		return getUserSelectedInstantFromDialog(Instant.now());
	}
	 
	/**
	 * Shows the begin dialog on the FX thread and waits, so it can be called from any thread.
	 * Existing begins are forbidden choices. Cancel or a failure returns null.
	 */
	private Instant getUserSelectedInstantFromDialog(final Instant preselectedTimestamp) {
		try {
			return (Instant)FXUtils.runAndWait(() -> {
				final Set<Instant> forbiddenTimestamps = getCharacteristic3dInstance().getFunctionsBeginTimestamps();
				final CharacteristicCurveBeginTimestampDialog timestampDialog = new CharacteristicCurveBeginTimestampDialog(getScene().getWindow(), forbiddenTimestamps,preselectedTimestamp, getTimeRangeFilter());
				if(timestampDialog.showAndWait().get() == ButtonType.OK) {
					return timestampDialog.getBegin();
				}else {
					return null;
				}
			});
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			return null;
		}
	}
	 
	/**
	 * Gives the first timeless change the chosen begin and stores its function in the instance
	 * under that timestamp cut to milliseconds; for example, a begin with microsecond digits is
	 * stored with only its millisecond part, while the change keeps the full value.
	 */
	private void linkNewFunctionToInstanceWithGivenTs(Instant newTs) throws DAOOperationException { 
		for(Characteristic3DFunctionChange change : characteristicFunctionChanges) {
			if(change.isWithoutTimes()) {
			
				change.setNewBegin(newTs);
				// round to milliseconds
				Instant roundedTs = Instant.ofEpochMilli(newTs.toEpochMilli());
				characteristic3DInstance.putFunction(roundedTs, change.getFunction());
				return;
			}
		}
	}
	
	/**
	 * Returns null when no learned function waits for a begin. It fails with an error result when
	 * several wait, or when the dialog is cancelled or throws. Otherwise it links the function to
	 * the chosen begin and returns that begin.
	 */
	private Instant ifAvailableAddNewGeneratedCurveToChanges() throws DAOOperationException {
		final long unsetNewTsCount = characteristicFunctionChanges.stream().filter(c -> c.isWithoutTimes())
				.count();
		if (unsetNewTsCount == 0) {
			return null;
		}
		if (unsetNewTsCount > 1) {
			final String message = Messages.charts_Chart3DView_moreThanOneCharacteristicError;
			throw new DAOOperationException(new OperationResult(ResultType.UnexprectedError, message));
		}
		Instant chosenTimestamp = null;
		try {
			chosenTimestamp = getUserSelectedInstantFromDialog();
		} catch (Exception e) {
			throw new DAOOperationException(new OperationResult(ResultType.UnexprectedError, e.getMessage()));
		}

		if (chosenTimestamp == null) {
			final String message = Messages.charts_Chart3DView_noEndTSError;
			throw new DAOOperationException(new OperationResult(ResultType.ExpectedError, message));
		}

		linkNewFunctionToInstanceWithGivenTs(chosenTimestamp);
		return chosenTimestamp;
	}
	
	/**
	 * Records the current surface as an edit. With no selected function, each learned surface
	 * becomes a timeless change; otherwise the selected function is recorded under its own begin,
	 * which replaces any earlier change with that begin and puts the function into the instance.
	 */
	public void currentCharacteristicCurveChanged() {
		if (selectedFunctionEntry == null) {
			for (XYZAreaSeries functionSeries : functionSeriesKI) {
				XYZKIAreaSeries kiSeries = (XYZKIAreaSeries)functionSeries;
				Characteristic3DFunction c3dF = kiSeries.getCharacteristic();
				addCharacteristicCurveChange(new Characteristic3DFunctionChange(null, null, c3dF));
				
			}
		} else {
			addCharacteristicCurveChange(new Characteristic3DFunctionChange(null, selectedFunctionEntry.getKey(), selectedFunctionEntry.getValue()));
		}
	}
	
	/**
	 * Merges a change into the queue. A timeless change with a function replaces the first queued
	 * timeless change. A change whose new begin matches a queued change's new begin replaces it
	 * and is applied to the instance at once. Anything else is appended, and applied only if it
	 * has a new begin. Two edits of the same curve therefore leave one entry.
	 */
	public void addCharacteristicCurveChange(final Characteristic3DFunctionChange change) {
		for(int i = 0; i < characteristicFunctionChanges.size(); i++) {
			Characteristic3DFunctionChange oldChange = characteristicFunctionChanges.get(i);
			if(change.getOldBegin() == null && change.getNewBegin() == null && oldChange.getOldBegin() == null && oldChange.getNewBegin() == null && change.getFunction() != null) {
				characteristicFunctionChanges.set(i, change);
				return;
			}
			// Replacing an entry with the same new begin either puts the new function there or
			// removes the function at that begin.
			if(oldChange.getNewBegin() != null && oldChange.getNewBegin().equals(change.getNewBegin())) {
				characteristicFunctionChanges.set(i, change);
				//drawImmediately on characteristic curve changed.
				if (change.getFunction() != null) {
					characteristic3DInstance.putFunction(change.getNewBegin(), change.getFunction());
				} else {
					characteristic3DInstance.removeFunction(oldChange.getNewBegin());
				}
				return;
			}
		}
		characteristicFunctionChanges.add(change);
		// Queued removals and timeless learned functions are not applied to the instance here;
		// callers adjust the instance themselves.
		if(change.getNewBegin() == null) {
			return;
		}
		if (change.getFunction() != null) {
			characteristic3DInstance.putFunction(change.getNewBegin(), change.getFunction());
		} else {
			// A change with a new begin but no function removes the function at its old begin.
			characteristic3DInstance.removeFunction(change.getOldBegin());
		}
	 }
	
	public final BooleanProperty show2DViewProperty() {
		return show2DView;
	}

	public final boolean isShow2DView() {
		return show2DViewProperty().get();
	}

	public final void setShow2DView(boolean show2DView) {
		show2DViewProperty().set(show2DView);
	}
	
	/**
	 * Starts from the config value. The bound menu item exists only for a Variable W axis.
	 */
	public final BooleanProperty swapZWAxesProperty() {
		return swapZWAxes;
	}

	public final boolean isSwapZWAxes() {
		return swapZWAxesProperty().get();
	}

	public final void setSwapZWAxes(boolean swapZWAxes) {
		swapZWAxesProperty().set(swapZWAxes);
	}
	
	/**
	 * Turns true as soon as a change is queued and false when the queue is emptied.
	 */
	public ObservableBooleanValue hasChangesProperty() {
		return hasChanges;
	}

	public boolean hasChanges() {
		return hasChanges.get();
	}

	/**
	 * Does nothing without an instance or pending changes. It first resolves a waiting learned
	 * function, which may show the begin dialog and throw, then applies all queued changes within
	 * the caller's transaction. If a new begin was chosen, the learned surfaces are removed on the
	 * FX thread and the function valid at that begin is drawn.
	 */
	public void saveChanges(final Transaction trx) throws DAOOperationException {
		if (characteristic3DInstance != null && !characteristicFunctionChanges.isEmpty()) {

			final Instant newTs = ifAvailableAddNewGeneratedCurveToChanges();
			Characteristic3DInstanceDAO.applyCurveValuesChanges(trx, characteristic3DInstance,
					characteristicFunctionChanges.toArray(new Characteristic3DFunctionChange[0]));
			if (newTs != null) {
				// remove current charting
				try {
					FXUtils.runAndWait(() -> {
						synchronized (this) {
							removeCurrentCurveLearningVisualisation();
							drawFunctionEntry(trx, newTs);
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	public void clearCharacteristicFunctionChanges() {
		clearCharacteristicFunctionChanges(false);
	}
	  
	/**
	 * false empties the queue. true removes only the timeless entries; they are gathered first and
	 * removed afterwards, so the list is not changed while it is being iterated.
	 */
	public void clearCharacteristicFunctionChanges(Boolean removeOnlyThoseWithoutTimes) {
		if (!removeOnlyThoseWithoutTimes) {
			characteristicFunctionChanges.clear();
		} else {
			// remove only the changes without timestamps
			List<Characteristic3DFunctionChange> changesWithoutTimes = new ArrayList<>();
			for (Characteristic3DFunctionChange change : characteristicFunctionChanges) {
				if (change.isWithoutTimes()) {
					changesWithoutTimes.add(change);
				}
			}
			for (Characteristic3DFunctionChange change : changesWithoutTimes) {
				characteristicFunctionChanges.remove(change);
			}
		}
	}

	private IVarValuesCollection loadInstanceValues(VariableInstance instance, ITimeRangeFilter timeRangeFilter,
			ComplexRaster complexRaster) {
		// Values of one instance for the filter's time range, aggregated on the given raster.
		return VariableInstanceDAO.getVarValues(instance, timeRangeFilter, complexRaster);
	}

	/**
	 * Does nothing before prefs are loaded. Otherwise it takes the raster end for the timestamp
	 * and the raster begin for that end, and selects the chart items in that interval.
	 */
	@Override
	public void selectData(Instant atTimestamp, Object o) {
		
		if (getViewPrefs() == null) {
			return;
		}
		ComplexRaster raster = getViewPrefs().getComplexRaster();
		Instant to = raster.getRasterEnd(atTimestamp);
		Instant from = raster.getRasterBegin(to);
		
		((Chart3DViewSkinBase) getSkin()).selectItems(from, to);
	}

	@Override
	public String toString() {
		// Without a title, the structure object's name is used. A "{object}" placeholder is
		// replaced by it, so "Pump {object}" with object P1 gives "Pump P1". Otherwise the result
		// is "Title (P1)".
		if (config.getLocalTitle() == null) {
			return getStructureObject().toString();
		}
		if (config.getLocalTitle().contains("{object}")) {
			return config.getLocalTitle().replaceAll("\\{object\\}", getStructureObject().toString());
		}
		return String.format("%s (%s)", config.getLocalTitle(), getStructureObject());
	}

	public static Chart3DView create(IEclipseContext chartContext) {
		// Resolves the injected constructor arguments and the partService field from chartContext.
		Chart3DView chart3DView = ContextInjectionFactory.make(Chart3DView.class, chartContext);
		return chart3DView;
	}

	/**
	 * An area surface backed by a Characteristic3DFunction. Each query and edit converts between
	 * the chart's display units, captured at construction, and the function's own units. It is
	 * drawn at 0.7 opacity.
	 */
	public static class XYZKIAreaSeries extends XYZAreaSeries{
		private final Characteristic3DFunction characteristic;
		private final MeasuringUnit xAxisDisplayMU;
		private final MeasuringUnit yAxisDisplayMU;
		private final MeasuringUnit zAxisDisplayMU;
		private final MeasuringUnit wAxisDisplayMU;

		public XYZKIAreaSeries(String name, MeasuringUnit xAxisMU, MeasuringUnit yAxisMU, MeasuringUnit zAxisMU, MeasuringUnit wAxisMU,
				Characteristic3DFunction characteristic) {
			super(name);
			
			setOpacityFactor(0.7);
			this.characteristic = characteristic;
			this.xAxisDisplayMU = xAxisMU;
			this.yAxisDisplayMU = yAxisMU;
			this.zAxisDisplayMU = zAxisMU;
			this.wAxisDisplayMU = wAxisMU;
		}
		
		/**
		 * Units are read from the prefs once, so later unit changes in the prefs do not affect an
		 * existing surface.
		 */
		public XYZKIAreaSeries(String name, Chart3DViewPrefs viewPrefs, Characteristic3DFunction characteristic) {
			this(name,
					viewPrefs.getXAxisResultMeasuringUnit(),
					viewPrefs.getYAxisResultMeasuringUnit(),
					viewPrefs.getZAxisResultMeasuringUnit(),
					viewPrefs.getWAxisResultMeasuringUnit(), characteristic);
		}
		
		/**
		 * result[x][y][0] is Z and result[x][y][1] is W when present; 3 x values and 4 y values
		 * without W give a 3 x 4 x 1 array.
		 */
		public double[][][] getZW(double[] xs, double[] ys) {
			boolean hasW = hasW();
			double[][][] result = new double[xs.length][ys.length][hasW?2:1];
			for (int x = 0; x < xs.length; x++) {
				for (int y = 0; y < ys.length; y++) {
					result[x][y][0] = characteristic.getZValue(xAxisDisplayMU, xs[x], yAxisDisplayMU, ys[y], zAxisDisplayMU);
					if (hasW) {
						result[x][y][1] = characteristic.getWValue(xAxisDisplayMU, xs[x], yAxisDisplayMU, ys[y], wAxisDisplayMU);
					}
 				}
			}
			return result;
		}
		
		/**
		 * W exists exactly when the function has a W unit, as in learnCurveStart where W is
		 * trained only with an output W unit.
		 */
		public boolean hasW() {
			if (characteristic.getWAxisMU() != null) {
				return true;
			}
			return false;
		}
		
		public Characteristic3DFunction getCharacteristic() {
			return characteristic;
		}
		
		/**
		 * Bounds of the valid XY area, converted into display units.
		 */
		public XYAreaBounds getXYAreaBounds() {
			return characteristic.getXYBounds(xAxisDisplayMU, yAxisDisplayMU);
		}
		
		/**
		 * The polygon is given in display units and stored in the function's units.
		 */
		public void setXYAreaBounds(XYAreaBounds polygon) {
			characteristic.setXYBounds(polygon, xAxisDisplayMU, yAxisDisplayMU);
		}
		
		/**
		 * The range covers only the function's valid values, in display units; W bounds stay NaN
		 * without W.
		 */
		public XYZDataViewRange getDataViewRange() {
			double minX = characteristic.getMinValidX(xAxisDisplayMU);
			double maxX = characteristic.getMaxValidX(xAxisDisplayMU);
			double minY = characteristic.getMinValidY(yAxisDisplayMU);
			double maxY = characteristic.getMaxValidY(yAxisDisplayMU);
			double minZ = characteristic.getMinValidZ(zAxisDisplayMU);
			double maxZ = characteristic.getMaxValidZ(zAxisDisplayMU);
			double minW = Double.NaN, maxW = Double.NaN;
			if (hasW()) {
				minW = characteristic.getMinValidW(wAxisDisplayMU);
				maxW = characteristic.getMaxValidW(wAxisDisplayMU);
			}
			return new XYZDataViewRange(minX, maxX, minY, maxY, minZ, maxZ, minW, maxW);
		}
		
		/**
		 * Interactive surface edits in display coordinates are passed on with all four display
		 * units, so the function applies them in its own units.
		 */
		public void modifySurface(AreaSurfaceEditMode editMode, Point2D initialPoint, Point2D editPoint, double xRadius, double yRadius,
				 double zAmplitude, double wAmplitude) {
			
			characteristic.modifyZWValues(  editMode,  initialPoint,  editPoint,  xRadius,  yRadius,  zAmplitude,  wAmplitude,  xAxisDisplayMU,  yAxisDisplayMU, zAxisDisplayMU, wAxisDisplayMU);			
		}
		
	
	}
}
