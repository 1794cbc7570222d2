/*
 * Displays a 2D chart of variable values for one structure object and keeps the chart's persisted
 * view preferences in step with its definition. The static factory puts the definition and its
 * options into an Eclipse context, and injection then builds the view. postConstruct installs the
 * addons and resolves the static model: which variable instances each series shows, the matching
 * x-axis and clustering instances, and a display unit per y axis. When the first skin is attached,
 * the chart is configured, the context menu is built and a data load starts. Each load merges view
 * preferences and reads values on a background task, synchronized on the view. It then stores the
 * result in drawData and redraws on the FX thread.
 */
package de.selnenia.ewms.core.fx.charts;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.DurationCurveType;
import de.selnenia.ewms.core.charts.PlotType;
import de.selnenia.ewms.core.charts.RendererType;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.XAxisType;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Chart2DViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Series2DViewPrefs;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.viewprefs.AxisViewPrefsDAO;
import de.selnenia.ewms.core.client.charts.viewprefs.Chart2DViewPrefsDAO;
import de.selnenia.ewms.core.client.charts.viewprefs.SeriesViewPrefsDAO;
import de.selnenia.ewms.core.client.notes.NoteDAO;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.rawvalues.RawValuesViewDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.time.TimeRangeFilterPreferenceDAO;
import de.selnenia.ewms.core.client.variable.ValuesBoundsDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.charts.addons.Chart2DCharacteristicAddon;
import de.selnenia.ewms.core.fx.charts.addons.Chart2DSnapshotAddon;
import de.selnenia.ewms.core.fx.charts.skins.BarChartViewSkin;
import de.selnenia.ewms.core.fx.charts.skins.Chart2DDrawData;
import de.selnenia.ewms.core.fx.charts.skins.Chart2DViewSkinBase;
import de.selnenia.ewms.core.fx.charts.skins.ChartViewSkinBase;
import de.selnenia.ewms.core.fx.charts.skins.PieChartViewSkin;
import de.selnenia.ewms.core.fx.charts.skins.XYChartViewSkin;
import de.selnenia.ewms.core.fx.dialogs.CreateRawValuesViewDialog;
import de.selnenia.ewms.core.fx.dialogs.CreateVariableInstanceSnapshotDialog;
import de.selnenia.ewms.core.fx.dialogs.SelectOrEditVariableInstanceSnapshotDialog;
import de.selnenia.ewms.core.fx.model.DataSelection;
import de.selnenia.ewms.core.fx.model.IDataSelection;
import de.selnenia.ewms.core.fx.model.IExportable;
import de.selnenia.ewms.core.fx.model.ILoadDataCallback;
import de.selnenia.ewms.core.fx.model.UIObjectState;
import de.selnenia.ewms.core.fx.tables.VarValuesColumn;
import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.rawvalues.RawValuesViewDescriptor;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.CustomViewTimeRangeFilter;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ewms.core.time.TimeRangeFilterPreference;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.time.TimelinePhase;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.UsageDomains;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.jfree.data.SeriesPoint;
import de.selnenia.jfree.data.SeriesPointList;
import de.selnenia.resources.Icons;
import de.selnenia.resources.Resources;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.function.BooleanFunction;
import de.selnenia.ui.fx.controls.CheckBoxDialog;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.model.UIModelElement;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.concurrent.Worker;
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
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.util.Pair;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.SneakyThrows;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.fx.core.ThreadSynchronize;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGUtils;

/**
 * A chart control that can also be exported: getReportLabel returns the same text as toString, and
 * getReportObject hands out whatever export element the current skin provides.
 */
public class Chart2DView extends ChartViewBase implements IExportable {
  
  /**
   * Passed on to the custom-view and snapshot dialogs, which take it as a constructor argument.
   */
  @Inject
  private ThreadSynchronize sync;
  
  
  /**
   * Its context receives the new global time range filter after the user creates a custom data
   * view from the chart.
   */
  @Inject
  private MApplication app;
  
  /**
   * The chart definition that all loading reads; applyConfig replaces it, and loadStaticModel
   * normalizes it before resolving instances.
   */
  private Chart2D config;
   
  /**
   * Preferences used by the last load; null means the next load must build them again, which
   * happens after phase-based filters change or after the stored preferences are cleared.
   */
  private Chart2DViewPrefs viewPrefs = null;
  
  /**
   * Called at the start of every background load, before the preferences are resolved, with the
   * current time range filter.
   */
  private ILoadDataCallback onLoadData;
  
  /**
   * Rows are custom-data series and columns are structure objects, so one series can have a
   * separate loader per object; fullfillViewPrefs creates one series preference for each column of
   * a series' row.
   */
  private final Table<VarSeries2D, StructureObject, LoadCustomSeriesDataCallback> onLoadCustomSeriesDataCallbacks =
      HashBasedTable.create();
  
  /**
   * Runs last in fullfillViewPrefs, after every missing axis and series preference has been added.
   */
  private AdjustDefaultViewPrefsCallback adjustDefaultViewPrefsCallback;
  
  /**
   * Notified after each draw, but only while the skin's export element is a JFreeChart.
   */
  private DrawSeriesListener onDrawSeries;
  
  /**
   * Set only when the x axis is a variable; for time axes it stays null.
   */
  private MeasuringUnit xAxisDefaultMU = null;
  /**
   * Maps (series, y-axis instance) to the single x-axis variable instance that supplies the x
   * values for that series line.
   */
  private final Table<VarSeries2D, VariableInstance, VariableInstance> xAxisSeriesInstances =
      HashBasedTable.create();
  /**
   * Same keys as the x-axis table; an entry exists only where exactly one clustering instance was
   * found.
   */
  private final Table<VarSeries2D, VariableInstance, VariableInstance> clusteringInstances =
      HashBasedTable.create();
  /**
   * Holds only the y axes that carry content, in the definition's order; loadViewPrefs and
   * fullfillViewPrefs create one axis preference per entry.
   */
  private final Map<YAxis, MeasuringUnit> yAxisDefaultMUs = new LinkedHashMap<>();
  /**
   * For each series, the sorted instances it plots; custom-data series map to an empty array so
   * they still appear when the map is walked.
   */
  private final Map<VarSeries2D, VariableInstance[]> yAxisSeriesInstances = new LinkedHashMap<>();
  
  /**
   * Volatile because the menu action writes it on the FX thread while loadDrawData reads it on the
   * background task.
   */
  private volatile boolean hideInvalidValues = true;
  
  /**
   * When true, series of instances whose structure object has a default colour take that colour
   * instead of a generated one.
   */
  private boolean useStructureObjectColorsForObject = true;
  
  /**
   * Insertion order decides the order of addon menu items, addon draw data and the saving of addon
   * changes.
   */
  private final Set<IChartViewAddon<?>> addons = new LinkedHashSet<>();
  
  /**
   * Starts as a constant false and grows into an OR over every installed addon's change flag, as
   * built in installAddon.
   */
  private ObservableBooleanValue hasChanges = new SimpleBooleanProperty(false);
  
  /**
   * Result of the last successful load, replaced on the FX thread and read by draw and selectData.
   */
  private Chart2DDrawData drawData;
  
  /**
   * Optional ordering for the instances of each series; when null, the instances' natural ordering
   * is used.
   */
  private Comparator<VariableInstance> instanceComparator;
   
  /**
   * An extra filter applied in loadDrawData on top of each series preference's own visible flag;
   * null means only the flag decides.
   */
  private BooleanFunction<Series2DViewPrefs> seriesVisibilityFunction;
  
  
  /**
   * Created through context injection; the scene is used only to obtain the owner window for the
   * base class. The filter and the fixed raster may be absent from the context.
   */
  @Inject
  public Chart2DView(StructureObject structureObject, Scene scene, @Optional ITimeRangeFilter timeRangeFilter,
      @Optional VirtualRaster fixedRaster)
    throws IllegalConfigException
  {
    super(structureObject, scene.getWindow(), timeRangeFilter, fixedRaster);
  }
  
  /**
   * The order matters here. The addons must exist before loadStaticModel runs, because that method
   * calls into every installed addon, and the definition must be set before either step. Data
   * loading waits for the skin, because loadData casts and uses the skin.
   */
  @PostConstruct
  public void postConstruct(Chart2D chartDefinition, IEclipseContext chartContext, @Optional
      @Named("instance.comparator") Comparator<VariableInstance> instanceComparator)
    throws IllegalConfigException
  {
    this.config = chartDefinition;
    this.instanceComparator = instanceComparator;
    
    // A child context lets the addons inject this view without adding the view to the chart
    // context itself.
    IEclipseContext addonContext = chartContext.createChild();
    addonContext.set(Chart2DView.class, this);
    
    installAddon(ContextInjectionFactory.make(Chart2DCharacteristicAddon.class, addonContext));
    installAddon(ContextInjectionFactory.make(Chart2DSnapshotAddon.class, addonContext));
    
    loadStaticModel();
    
    skinProperty()
      .addListener((ChangeListener<Skin<?>>) (observable, oldSkin, newSkin) -> {
        // Only the first skin (no previous skin) triggers setup, so later skin replacements do not
        // build the menu or load data again.
        if (oldSkin != null) return;
        if (newSkin instanceof ChartViewSkinBase) {
          Chart2DViewSkinBase chartViewSkin = (Chart2DViewSkinBase) newSkin;
          try {
            chartViewSkin.updateChartConfig();
            
            initContextMenu(chartViewSkin);
            
            // The load starts only after the context menu exists and the chart configuration has
            // been applied to the skin.
            reloadData(); 
            
            // A crosshair move becomes a new data selection only if its timestamp differs from the
            // end timestamp of the current selection. When both are null, or they are equal, the
            // listener returns, so repeated moves at the same instant do not fire selection
            // changes again.
            chartViewSkin.setCrosshairValueChangedListener((instant, xValue, yValue) -> {
              IDataSelection oldSelection = getDataSelection();
              Instant oldTimestamp = oldSelection != null ? oldSelection.getEndTimestamp() : null;
              
              if (oldTimestamp == null && instant == null) {
                return;
              }
              else if (oldTimestamp != null && oldTimestamp.equals(instant)) {
                return;
              }
              else if (instant != null && instant.equals(oldTimestamp)) {
                return;
              }
              
              setDataSelection(new DataSelection(instant, new SeriesPoint(xValue, yValue)));
            });
          }
          catch (IllegalConfigException exc) {
            ExceptionDialog dlg = new ExceptionDialog(exc);
            dlg.initOwner(getScene().getWindow());
            dlg.show();
          }
        }
      });
    
    parentProperty()
      .addListener((ChangeListener<Parent>) (observable, oldParent, newParent) -> { 
         // Only a true removal (old parent present, new parent null) disposes the view; moving it
         // directly to another parent does not.
         if (oldParent != null && newParent == null) {
           dispose();
         }         
      });
  }

  /**
   * Chooses the skin from the plot type: XYPlot and BarPlot get their own skins, and every other
   * plot type falls back to the pie skin.
   */
  @Override
  protected Skin<?> createDefaultSkin() {    
    if (config.getPlotType() == PlotType.XYPlot) {
      return new XYChartViewSkin(this);
    }
    else if (config.getPlotType() == PlotType.BarPlot) {
      return new BarChartViewSkin(this);
    }
    else {
      return new PieChartViewSkin(this);
    }
  }
  
  /**
   * Matches the exact runtime class, so a subclass of the requested addon type is not returned;
   * returns null when nothing matches.
   */
  @SuppressWarnings("unchecked")
  public <T extends IChartViewAddon<?>> T getAddon(Class<T> clazz) {
    for (IChartViewAddon<?> addon : addons) {
      if (addon.getClass().equals(clazz)) return (T) addon;
    }
    return null;
  }
  
  public Set<IChartViewAddon<?>> getAddons() {
    return addons;
  }
  
  /**
   * Each call wraps the previous binding in a new OR binding. With two addons the flag becomes
   * (false OR a1) OR a2. A caller that fetched hasChangesProperty before a later install keeps the
   * older binding and does not see that addon.
   */
  protected void installAddon(IChartViewAddon<?> addon) {
    addons.add(addon);
    hasChanges = Bindings.or(hasChanges, addon.hasChangedProperty());
  }
  
  /**
   * Every occurrence of {object} in the local title is replaced with the structure object's text;
   * a null title is returned as null.
   */
  public String getTitle() {
    String title = config.getLocalTitle();
    if (title != null) {
      title = title.replaceAll("\\{object\\}", getStructureObject().toString());
    }
    return title;
  }
  
  public Chart2D getConfig() {
    return config;
  }
  
  public Chart2DDrawData getChartDrawData() {
    return drawData;
  }
  
  public Chart2DViewPrefs getViewPrefs() {
    return viewPrefs;
  }
  
  public boolean isUseStructureObjectColorsForObject() {
    return useStructureObjectColorsForObject;
  }
  
  public void setUseStructureObjectColorsForObject(boolean useStructureObjectColors) {
    this.useStructureObjectColorsForObject = useStructureObjectColors;
  }

  public BooleanFunction<Series2DViewPrefs> getSeriesVisibilityFunction() {
    return seriesVisibilityFunction;
  }

  public void setSeriesVisibilityFunction(BooleanFunction<Series2DViewPrefs> seriesVisibilityFunction) {
    this.seriesVisibilityFunction = seriesVisibilityFunction;
  }

  @Override
  public String getReportLabel() {
    return toString();
  }

  /**
   * Returns null while no skin is attached or when the skin is not a Chart2DViewSkinBase.
   */
  @Override
  public Object getReportObject() {
    if (getSkin() instanceof Chart2DViewSkinBase) {
      return ((Chart2DViewSkinBase) getSkin()).getExportableElement();
    }
    else {
      return null;
    }
  }

  /**
   * Re-resolves instances and units for the new definition and pushes it to an existing skin, but
   * loads no data; a reload must follow for the chart to show the new series.
   */
  public void applyConfig(Chart2D chartDefinition)
    throws IllegalConfigException
  {    
    this.config = chartDefinition;
    
    loadStaticModel();
    
    if (getSkin() instanceof ChartViewSkinBase) {
      ((Chart2DViewSkinBase) getSkin()).updateChartConfig();
    }
  }
  
  /**
   * Resolves everything that depends only on the definition and the structure object and not on a
   * time range. This covers the instances per series, the x-axis and clustering partners and the
   * display unit per y axis. All lookups share one transaction, closed in the finally block.
   */
  private void loadStaticModel()
    throws IllegalConfigException
  {
    config.normilize();
    
    final StructureObject structureObject = getStructureObject();
    
    Transaction trx = Transactions.begin();
    try {
      // Cleared first so that a changed definition leaves no instances or units from the previous
      // one.
      this.xAxisDefaultMU = null;
      this.xAxisSeriesInstances.clear();
      this.clusteringInstances.clear();
      this.yAxisDefaultMUs.clear();
      this.yAxisSeriesInstances.clear();
      
      // Addons resolve their own static state inside the same transaction and before the series
      // are resolved.
      addons.forEach(a -> a.loadStaticModel(trx, config, structureObject));
      
      if (config.getXAxisType() == XAxisType.Variable) {
        xAxisDefaultMU = config.getXAxisResultMU();
      }
      
      // A y axis is skipped when it has no series groups, no series, and is not the axis of the
      // characteristic series; skipped axes get no display unit and therefore no axis preference.
      for (YAxis yAxis : config.getYAxes()) {
        if (yAxis.getSeriesGroups().isEmpty() && yAxis.getSeries().isEmpty() &&
            (  config.getCharacteristic2DSeries() == null || 
              !config.getCharacteristic2DSeries().getYAxis().equals(yAxis)))
        {
          continue;
        }
        
        // Starts with the axis default. Each non-custom series then overwrites it with its
        // variable's unit, so with two series in kW and then MW the candidate ends as MW. The axis
        // default still wins further down whenever it is set.
        MeasuringUnit displayUnit = yAxis.getDefaultMeasuringUnit();
        
        for (SeriesGroup seriesGroup : yAxis.getSeriesGroups()) {
          for (VarSeries2D varSeries : seriesGroup.getSeries()) {
            // The back-reference to the group is needed later, for example to read the renderer
            // type in loadDrawData.
            varSeries.setSeriesGroup(seriesGroup);
            
            if (varSeries.isCustomData()) {
              // Custom-data series need no database instances; the empty array keeps them in the
              // map so that fullfillViewPrefs still creates their preferences.
              yAxisSeriesInstances.put(varSeries, new VariableInstance[0]);
              continue;
            }
            
            // The variable is reloaded by id, so its unit and value bounds come from the database
            // and not from the definition's reference.
            Variable var = VariableDAO.get(trx, varSeries.getVariable().getId());
            displayUnit = var.getMeasuringUnit();
                        
            if (var.getValuesBounds() != null) {
              var.setValuesBounds(ValuesBoundsDAO.get(trx, var.getValuesBounds().getId()));
            }
            
            VariableInstance[] instances;
            // A series pinned to one instance loads just that instance; otherwise the instances
            // are found from the structure object with the series' search policy.
            if (varSeries.getVariableInstance() != null) {
              instances = new VariableInstance[] {
                VariableInstanceDAO.get(trx, varSeries.getVariableInstance().getId())
              };
            }
            else {
              instances = VariableDAO.findInstances(
                trx, varSeries.getVariable(), structureObject, varSeries.getSearchPolicy());
            }
            // Structure objects are attached before the instances are sorted and before the colour
            // and x-axis lookups read instance.getStructureObject().
            VariableInstanceDAO.loadStructureObjects(trx, instances);            
            if (instanceComparator == null) {
              Arrays.sort(instances);
            }
            else {
              Arrays.sort(instances, instanceComparator);
            }
            for (VariableInstance instance : instances) {
              if (instance.getValuesBounds() != null) {
                instance.setValuesBounds(ValuesBoundsDAO.get(trx, instance.getValuesBounds().getId()));
              }
              // Every instance gets the freshly loaded variable, so loadDrawData can read its
              // measuring unit without another lookup.
              instance.setVariable(var);
            }
            
            // With a variable x axis, each y instance needs exactly one x-axis instance. The
            // search first starts at the instance's own object and goes upward. If that does not
            // give exactly one match, it starts again at the view's object. Instances that still
            // have no unique match are dropped from the series, so they are never plotted.
            if (config.getXAxisType() == XAxisType.Variable) {
              ArrayList<VariableInstance> foundInstances = new ArrayList<>();
              foundInstances.addAll(Arrays.asList(instances));
              for (VariableInstance instance : instances) {
                VariableInstance[] candidateInstances = VariableDAO.findInstances(
                  trx, config.getXAxisVariable(), instance.getStructureObject(), SearchPolicy.ThisOrParent);
              
                if (candidateInstances.length != 1) {
                  candidateInstances = VariableDAO.findInstances(
                    trx, config.getXAxisVariable(), structureObject, SearchPolicy.ThisOrParent);
                }
                if (candidateInstances.length == 1) {
                  VariableInstance xAxisInstance = candidateInstances[0];
                  xAxisInstance.setVariable(config.getXAxisVariable());
                  
                  xAxisSeriesInstances.put(varSeries, instance, xAxisInstance);
                }
                else {
                  foundInstances.remove(instance);
                }
                
                // Clustering is optional: an instance without a unique clustering instance stays
                // in the series and simply gets no clustering values.
                if (config.getClusteringVariable() != null) {
                  candidateInstances = VariableDAO.findInstances(
                    trx, config.getClusteringVariable(), instance.getStructureObject(), SearchPolicy.ThisOrParent);
                  
                  if (candidateInstances.length != 1) {
                    candidateInstances = VariableDAO.findInstances(
                      trx, config.getClusteringVariable(), structureObject, SearchPolicy.ThisOrParent);
                  }
                  if (candidateInstances.length == 1) {
                    VariableInstance xAxisInstance = candidateInstances[0];
                    xAxisInstance.setVariable(config.getXAxisVariable());
                    
                    clusteringInstances.put(varSeries, instance, xAxisInstance);
                  }
                }
              }
              instances = foundInstances.toArray(new VariableInstance[0]);
            }
            
            yAxisSeriesInstances.put(varSeries, instances);
          }
        }
        
        // The characteristic's output unit is used only if no series supplied a unit and this axis
        // belongs to the characteristic series.
        if (  displayUnit == null
          && config.getCharacteristic2DSeries() != null
          && yAxis.equals(config.getCharacteristic2DSeries().getYAxis()))
        {
          displayUnit = config.getCharacteristic2DSeries().getCharacteristic().getOutputMeasuringUnit();
        }
        
        // Final precedence: the axis default unit, then the candidate from the series or the
        // characteristic, then the axis physical unit's REPORT unit. The stored value can still be
        // null if all three are missing.
        if (yAxis.getDefaultMeasuringUnit() != null) {
          displayUnit = yAxis.getDefaultMeasuringUnit();
        }
        else if (  displayUnit == null
          && yAxis.getPhysicalUnit().getMeasuringUnit(UsageDomains.REPORT) != null)
        {
          displayUnit = yAxis.getPhysicalUnit().getMeasuringUnit(UsageDomains.REPORT);
        }
        yAxisDefaultMUs.put(yAxis, displayUnit);
      }
    }
    finally {
      Transactions.close(trx);
    }
  }
  
  /**
   * Same as the three-argument form, using the view's current time range filter.
   */
  private Chart2DViewPrefs loadViewPrefs(Chart2D chartDefinition, StructureObject structureObject)
    throws IllegalConfigException
  {
    return loadViewPrefs(chartDefinition, structureObject, getTimeRangeFilter());
  }
  
  /**
   * Builds the preferences for a stored definition. Saved preferences are reused when present,
   * otherwise new ones are created. The axis and series lists are then rebuilt from the static
   * model, so entries for axes or series no longer in the definition drop out. Colours are filled
   * in only where none is stored.
   */
  private Chart2DViewPrefs loadViewPrefs(Chart2D chartDefinition, StructureObject structureObject,
      ITimeRangeFilter timeRangePrefs)
    throws IllegalConfigException
  {
    Transaction trx = Transactions.begin();
    try {
      Chart2DViewPrefs prefs = Chart2DViewPrefsDAO.get(trx, chartDefinition, structureObject);
      if (prefs == null) {
        prefs = new Chart2DViewPrefs(chartDefinition, structureObject);
      }
      else {
        prefs.setChart(chartDefinition);
        prefs.setStructureObject(structureObject);
      }
      
      // Start to fullfill
      Map<YAxis, AxisViewPrefs> savedYAxisPrefs = new HashMap<>();
      // Each saved axis preference is reloaded by id and keyed by its y axis; the x-axis
      // preference has a null y axis and is stored under the null key, which HashMap allows.
      for (AxisViewPrefs yAxisPrefs : prefs.getAxesViewPrefs()) {
        yAxisPrefs = AxisViewPrefsDAO.get(trx, yAxisPrefs.getId());
        savedYAxisPrefs.put(yAxisPrefs.getYAxis(), yAxisPrefs);
      }
      // The list is emptied and refilled below only for axes that still exist in the static model.
      prefs.getAxesViewPrefs().clear();
      
      if (chartDefinition.getXAxisType() == XAxisType.Variable) {
        AxisViewPrefs axisViewPrefs = savedYAxisPrefs.get(null);
        if (axisViewPrefs == null) {
          axisViewPrefs = new AxisViewPrefs(prefs, xAxisDefaultMU);
        }
        else if (chartDefinition.getXAxisPU() != axisViewPrefs.getMeasuringUnit().getPhysicalUnit()) {
          axisViewPrefs.setMeasuringUnit(chartDefinition.getXAxisResultMU());
        }
        axisViewPrefs.setChartViewPrefs(prefs);
        prefs.getAxesViewPrefs().add(axisViewPrefs);  
      }
      
      // The same reuse-or-reset rule applies to each y axis, comparing the saved unit's physical
      // unit with that of the resolved default unit.
      for (Map.Entry<YAxis, MeasuringUnit> yAxisMU : yAxisDefaultMUs.entrySet()) {
        AxisViewPrefs axisViewPrefs = savedYAxisPrefs.get(yAxisMU.getKey());
        if (axisViewPrefs == null) {
          axisViewPrefs = new AxisViewPrefs(prefs, yAxisMU.getKey(), yAxisMU.getValue());
        }
        else if (yAxisMU.getValue().getPhysicalUnit() != axisViewPrefs.getMeasuringUnit().getPhysicalUnit()) {
          axisViewPrefs.setMeasuringUnit(yAxisMU.getValue());
        }
        axisViewPrefs.setChartViewPrefs(prefs);
        axisViewPrefs.setYAxis(yAxisMU.getKey());
        prefs.getAxesViewPrefs().add(axisViewPrefs);
      }
      
      // Series preferences are rebuilt entirely from getOrDefault, which returns the saved entry
      // for the key or a default one.
      prefs.getSeriesViewPrefs().clear();
      
      // Timeline filters on a variable x axis create one preference per phase, series and
      // instance. Two phases and one series with three instances give six preferences.
      if ( chartDefinition.getXAxisType() == XAxisType.Variable &&
           timeRangePrefs.getType() == TimeRangeFilterType.GlobalView_Timeline)
      {
        for (TimelinePhase phase : timeRangePrefs.getPhases().keySet()) {
          for (Map.Entry<VarSeries2D, VariableInstance[]> seriesInstance : yAxisSeriesInstances.entrySet()) {
            VarSeries2D varSeries = seriesInstance.getKey();
            VariableInstance[] instances = seriesInstance.getValue();
            for (VariableInstance instance : instances) {
              Series2DViewPrefs seriesViewPrefs = SeriesViewPrefsDAO.getOrDefault(
                trx, prefs, varSeries, instance, phase);
              // A stored colour is always kept; only preferences without a colour get one.
              if (seriesViewPrefs.getColor() == null) {
                if (instances.length > 1 || seriesViewPrefs.getColor() == null) {
                  if (  timeRangePrefs.getType() == TimeRangeFilterType.GlobalView_Timeline &&
                        phase.getType() != null && phase.getType().getChartColor() != null)
                  {
                    seriesViewPrefs.setColor(
                      getSeriesColorGenerator().generateColor(varSeries, instance.getVariable(), 
                          instance.getStructureObject(), phase));
                  }
                  else {
                    seriesViewPrefs.setColor(
                      getSeriesColorGenerator().generateColor(varSeries, instance.getVariable(), 
                          instance.getStructureObject(), null));
                  }
                }
              }
              
              prefs.getSeriesViewPrefs().add(seriesViewPrefs);
            }
          }
        }
      }
      else {
        for (Map.Entry<VarSeries2D, VariableInstance[]> seriesInstance : yAxisSeriesInstances.entrySet()) {
          VarSeries2D varSeries = seriesInstance.getKey();
          VariableInstance[] instances = seriesInstance.getValue();
          for (VariableInstance instance : instances) {
            Series2DViewPrefs seriesViewPrefs = SeriesViewPrefsDAO.getOrDefault(trx, prefs, varSeries, instance, null);
            // use existing color settings
            if (seriesViewPrefs.getColor() == null) {
              if (instances.length > 1 || seriesViewPrefs.getColor() == null) {
                // Use object color unless it is missing or disabled for the config object
                if (  !useStructureObjectColorsForObject && 
                      structureObject.equals(instance.getStructureObject()) ||
                      instance.getStructureObject().getDefaultColor() == null)
                {
                  seriesViewPrefs.setColor(
                    getSeriesColorGenerator().generateColor(varSeries, instance.getVariable(), 
                        instance.getStructureObject(), null));
                }
                else {
                  seriesViewPrefs.setColor(instance.getStructureObject().getDefaultColor());
                }
              }
            }
            
            prefs.getSeriesViewPrefs().add(seriesViewPrefs);
          }
        }
      }
      
      // sort
      Collections.sort(prefs.getSeriesViewPrefs(), new Comparator<Series2DViewPrefs>() {
        @Override
        public int compare(Series2DViewPrefs o1, Series2DViewPrefs o2) {
          if (o1.getVisualOrderPosition() == o2.getVisualOrderPosition()) {
            return 0;
          }
          else if (o1.getVisualOrderPosition() == null) {
            return -1;
          }
          else if (o2.getVisualOrderPosition() == null) {
            return 1;
          }
          else {
            return Integer.compare(o1.getVisualOrderPosition(), o2.getVisualOrderPosition());
          }
        }
      });
      
      // The filter type and custom view index are copied from the filter only when the preferences
      // carry none yet.
      if (prefs.getTimeRangeFilterType() == null) {
        prefs.setTimeRangeFilterType(timeRangePrefs.getType());
        prefs.setCustomViewIndex(timeRangePrefs.getCustomViewIndex());
      }
      
      return prefs;
    }
    finally {
      Transactions.close(trx);
    }
  }
  
  /**
   * Taken from the table's values, so an x-axis instance shared by several series or instances
   * appears once per pairing.
   */
  public VariableInstance[] getStaticModelXAxisVariableInstances() {
    return xAxisSeriesInstances.values().toArray(l -> new VariableInstance[l]);
  }
  
  /**
   * Merges the instances of all series without duplicates, in series order and then instance
   * order.
   */
  public VariableInstance[] getStaticModelYAxisVariableInstances() {
    Set<VariableInstance> instances = new LinkedHashSet<>();
    yAxisSeriesInstances.values().stream()
      .forEach(is -> instances.addAll(Arrays.asList(is)));
    return instances.toArray(l -> new VariableInstance[l]);
  }
  
  /**
   * Returns null for a series not in the static model and an empty array for a custom-data series.
   */
  public VariableInstance[] getStaticModelYAxisVariableInstances(VarSeries2D series) {
    return yAxisSeriesInstances.get(series);
  }
  
  public VariableInstance getStaticModelXAxisVariableInstance(
      VarSeries2D series, VariableInstance yAxisInstance)
  {
    return xAxisSeriesInstances.get(series, yAxisInstance);
  }
  
  /**
   * Adds whatever the preferences lack for the current static model and filter, and never removes
   * entries. It runs on every load, after the preferences were loaded from the database, kept or
   * supplied by the caller, so a definition's new axes or series appear without discarding the
   * user's settings.
   */
  private void fullfillViewPrefs(Chart2DViewPrefs chartViewPrefs, ITimeRangeFilter timeRangePrefs)
    throws IllegalConfigException
  {
    final Chart2DViewPrefs prefs = chartViewPrefs;
    
    if (config.getXAxisType() == XAxisType.Variable) {
      // The x-axis preference is the one whose y axis is null; it is added only if missing.
      if (prefs.getAxesViewPrefs().stream()
            .noneMatch(axisPrefs -> axisPrefs.getYAxis() == null))
      {
        prefs.getAxesViewPrefs().add(new AxisViewPrefs(prefs, xAxisDefaultMU));  
      }
    }
    
    for (Map.Entry<YAxis, MeasuringUnit> yAxisMU :  yAxisDefaultMUs.entrySet()) {
      YAxis yAxis = yAxisMU.getKey();
      if (prefs.getAxesViewPrefs().stream()
            .noneMatch(axisPrefs -> yAxis.equals(axisPrefs.getYAxis())))
      {
        prefs.getAxesViewPrefs().add(new AxisViewPrefs(prefs, yAxisMU.getKey(), yAxisMU.getValue())); // use default MU
      }
    }
    
    // Create Series
    if ( config.getXAxisType() == XAxisType.Variable &&
         timeRangePrefs.getType() == TimeRangeFilterType.GlobalView_Timeline)
    {
      for (TimelinePhase phase : timeRangePrefs.getPhases().keySet()) {
        
        for (Map.Entry<VarSeries2D, VariableInstance[]> seriesInstance : yAxisSeriesInstances.entrySet()) {
          VarSeries2D varSeries = seriesInstance.getKey();
          // Custom-data series get preferences only when none exist yet for that series, one per
          // object registered with a loader; in this timeline branch they receive no colour.
          if (varSeries.isCustomData() && prefs.getSeriesViewPrefs().stream().noneMatch(
              seriesPrefs -> seriesPrefs.getSeries().equals(varSeries)))
          {
            for (StructureObject o : getOnLoadCustomSeriesDataObjects(varSeries)) {
              Series2DViewPrefs customSeriesPrefs = new Series2DViewPrefs(
                  prefs, varSeries, null, null);
              customSeriesPrefs.setCustomDataStructureObject(o);
              prefs.getSeriesViewPrefs().add(customSeriesPrefs);
            }
            continue;
          }
          
          VariableInstance[] instances = seriesInstance.getValue();
          for (VariableInstance instance : instances) {
            // Existing prefs are matched by series, instance and phase. Only missing combinations
            // are added.
            if (!prefs.getSeriesViewPrefs().stream().anyMatch(
                  seriesPrefs -> 
                    seriesPrefs.getSeries().equals(varSeries) &&
                    seriesPrefs.getVariableInstance().equals(instance) &&
                    Objects.equals(seriesPrefs.getTimelinePhase(), phase)))
            {
              Series2DViewPrefs seriesViewPrefs = new Series2DViewPrefs(prefs, varSeries, instance, phase);
              
              if (instances.length > 1 || seriesViewPrefs.getColor() == null) {
                if (timeRangePrefs.getType() == TimeRangeFilterType.GlobalView_Timeline)
                {
                  seriesViewPrefs.setColor(
                    getSeriesColorGenerator().generateColor(varSeries, instance.getVariable(), 
                        instance.getStructureObject(), phase));
                }
                else {
                  seriesViewPrefs.setColor(
                    getSeriesColorGenerator().generateColor(varSeries, instance.getVariable(), 
                        instance.getStructureObject(), null));
                }
              }
              
              prefs.getSeriesViewPrefs().add(seriesViewPrefs);
            }
          }
        }
      }
    }
    else {
      for (Map.Entry<VarSeries2D, VariableInstance[]> seriesInstance : yAxisSeriesInstances.entrySet()) {
        VarSeries2D varSeries = seriesInstance.getKey();
        if (varSeries.isCustomData() && prefs.getSeriesViewPrefs().stream().noneMatch(
            seriesPrefs -> seriesPrefs.getSeries().equals(varSeries)))
        {
          // For each registered object a custom preference is created; with no registered objects
          // the series gets no preference and is not drawn.
          for (StructureObject o : getOnLoadCustomSeriesDataObjects(varSeries)) {
            Series2DViewPrefs customSeriesPrefs = new Series2DViewPrefs(
                prefs, varSeries, null, null);
            customSeriesPrefs.setCustomDataStructureObject(o);
            // The object's colour is used only when the series has no default colour of its own,
            // object colours are enabled and the object has a colour; otherwise a colour is
            // generated from the series and object.
            if (  varSeries.getDefaultColor() == null && 
                  useStructureObjectColorsForObject &&
                  o.getDefaultColor() != null)
            {
              customSeriesPrefs.setColor(o.getDefaultColor());
            }
            else {
              customSeriesPrefs.setColor(
                  getSeriesColorGenerator().generateColor(varSeries, null, o, null));
            }
            prefs.getSeriesViewPrefs().add(customSeriesPrefs);
          }
          continue;
        }
        VariableInstance[] instances = seriesInstance.getValue();
        for (VariableInstance instance : instances) {
          // Existing non-timeline preferences are matched by series, instance and an absent phase,
          // so only missing pairs are added.
          if (!prefs.getSeriesViewPrefs().stream().anyMatch(
                seriesPrefs -> 
                  seriesPrefs.getSeries().equals(varSeries) &&
                  seriesPrefs.getVariableInstance().equals(instance) &&
                  seriesPrefs.getTimelinePhase() == null))
          {
            Series2DViewPrefs seriesViewPrefs = new Series2DViewPrefs(prefs, varSeries, instance, null);
            
            if (instances.length > 1 || seriesViewPrefs.getColor() == null) {
              // Use object color if enabled and available
              if (  useStructureObjectColorsForObject &&
                    instance.getStructureObject().getDefaultColor() != null)
              {
                seriesViewPrefs.setColor(instance.getStructureObject().getDefaultColor());
              }
              else {
                seriesViewPrefs.setColor(getSeriesColorGenerator().generateColor(
                    varSeries, instance.getVariable(), instance.getStructureObject(), null));
              }
            }
            
            prefs.getSeriesViewPrefs().add(seriesViewPrefs);
          }
        }
      }
    }
    
    // sort
    Collections.sort(prefs.getSeriesViewPrefs(), UIModelElement.COMPARATOR);
    
    // The callback sees the complete preferences and may change defaults before raster update,
    // persisting and drawing.
    if (adjustDefaultViewPrefsCallback != null) {
      adjustDefaultViewPrefsCallback.adjustViewPrefs(prefs);
    }
  }
  
  /**
   * Reads the values of one instance for the filter. SneakyThrows lets checked DAO exceptions
   * escape to the background task without being declared. A custom range narrows the read to its
   * from/to, and the raster decides the aggregation.
   */
  @SneakyThrows
  private IVarValuesCollection loadInstanceValues(VariableInstance instance, ITimeRangeFilter timeRangeFilter, 
      TimeRange customTimeRange, ComplexRaster complexRaster, boolean rasterizeTimestamps)
  {
    // Plot types other than XY and bar read one overall aggregate per instance through
    // ComplexRaster.OVERALL, or the current value when the range is the REALTIME constant
    // (compared by identity).
    if ( config.getPlotType() != PlotType.XYPlot &&
         config.getPlotType() != PlotType.BarPlot)
    {
      // only last value required
      if (customTimeRange == TimeRange.REALTIME) {
        return IVarValuesCollection.create(
          VariableInstanceDAO.getCurrentValue(instance));
      }
      else if (customTimeRange != null) {
        return VariableInstanceDAO.getVarValues(
          timeRangeFilter.getType().toRawValueViewType(), timeRangeFilter.getCustomViewIndex(),
          instance.getId(), customTimeRange.getFrom(), customTimeRange.getTo(), ComplexRaster.OVERALL);
      }
      else {
        return VariableInstanceDAO.getVarValues(
          timeRangeFilter.getType().toRawValueViewType(), 
          timeRangeFilter.getCustomViewIndex(), instance.getId(), ComplexRaster.OVERALL);
      }
    }
    else if (timeRangeFilter.getType() == TimeRangeFilterType.RealtimeView) {
      return VariableInstanceDAO.getVarValues(
        RawValuesViewType.RealtimeView, null, instance.getId(), complexRaster);
    }
    else {
      IVarValuesCollection values;
      if (customTimeRange != null) {
        values = VariableInstanceDAO.getVarValues(
          timeRangeFilter.getType().toRawValueViewType(), timeRangeFilter.getCustomViewIndex(), 
          instance.getId(), customTimeRange.getFrom(), customTimeRange.getTo(), complexRaster);
      }
      else {
        values =  VariableInstanceDAO.getVarValues(
          timeRangeFilter.getType().toRawValueViewType(), timeRangeFilter.getCustomViewIndex(), 
          instance.getId(), complexRaster);
      }
      
      // Area renderers need each value's end timestamp moved onto its raster end, so every value
      // is copied with complexRaster.getRasterEnd of its original end timestamp.
      if (rasterizeTimestamps) {
        try (IVarValuesCollection rasterizedValues = new IVarValuesCollection()) {
          for (IVarValue value : values) {
            rasterizedValues.add(value.copy(
              complexRaster.getRasterEnd(Instant.ofEpochMilli(value.getEndTimestamp())).toEpochMilli()));
          }
          return rasterizedValues;
        }
      }
      else {
        return values;
      }
    }
  }
  
  /**
   * Builds everything one draw needs: the points of each visible series, the value table columns,
   * notes and addon data. Values of x-axis and clustering instances are cached per (time range,
   * instance), so an instance shared by several series is read once per phase.
   */
  @SuppressWarnings("resource")
  protected Chart2DDrawData loadDrawData(Chart2DViewPrefs chartViewPrefs, ITimeRangeFilter timeRangeFilter) {
    Table<TimeRange, VariableInstance, IVarValuesCollection> xAxisValuesCache =
        HashBasedTable.create();
    Table<TimeRange, VariableInstance, IVarValuesCollection> clusteringCache =
        HashBasedTable.create();
    Map<VariableInstance, VarValuesColumn> instanceColumns = new LinkedHashMap<>();
    Map<VariableInstance, IVarValuesCollection> tableValuesCache = new HashMap<>();
    // A fixed raster given at creation overrides the raster chosen in the preferences.
    ComplexRaster complexRaster = 
        getFixedRaster() != null ? 
            ComplexRaster.of(getFixedRaster()) :
            chartViewPrefs.getComplexRaster();
    Chart2DDrawData chartDrawData = new Chart2DDrawData(
      complexRaster, timeRangeFilter.getFrom(), timeRangeFilter.getTo());
        
    // The range for a null phase serves series without a phase and also gates the notes query
    // below.
    TimeRange defaultTimeRange = timeRangeFilter.getTimeRange(null);
    
    for (Series2DViewPrefs seriesViewPrefs : chartViewPrefs.getSeriesViewPrefs()) {
      if ( seriesViewPrefs.isVisible() &&
          (seriesVisibilityFunction == null || seriesVisibilityFunction.apply(seriesViewPrefs)))
      {
        AxisViewPrefs xAxisViewPrefs = chartViewPrefs.getXAxisViewPrefs();
        AxisViewPrefs yAxisViewPrefs = chartViewPrefs.getYAxisViewPrefs(
          seriesViewPrefs.getSeries().getYAxis());
       
        MeasuringUnit xAxisDisplayMU = xAxisViewPrefs != null ? 
          xAxisViewPrefs.getMeasuringUnit() : null;
        // An axis preference is expected here for every series' y axis, since fullfillViewPrefs
        // adds one for each axis in yAxisDefaultMUs.
        MeasuringUnit yAxisDisplayMU = yAxisViewPrefs.getMeasuringUnit();
        
        // Custom-data series take their points from the loader registered for the series and
        // object, in the current axis units; with no loader the series contributes nothing.
        if (seriesViewPrefs.getSeries().isCustomData()) {
          LoadCustomSeriesDataCallback listener =
              getOnLoadCustomSeriesDataCallback(seriesViewPrefs.getSeries(), 
                seriesViewPrefs.getCustomDataStructureObject());
          if (listener != null) {
            List<SeriesPoint> points = listener.loadData(
              seriesViewPrefs.getSeries(), seriesViewPrefs.getCustomDataStructureObject(),
              xAxisDisplayMU, yAxisDisplayMU, timeRangeFilter);
            chartDrawData.addSeriesData(seriesViewPrefs, points);
          }
          continue;
        }
       
        MeasuringUnit xAxisVarMU = null;
        MeasuringUnit yAxisVarMU = 
          seriesViewPrefs.getVariableInstance().getVariable().getMeasuringUnit();
        
        IVarValuesCollection xAxisValues = null;
        
        // Series tied to a timeline phase read the phase's own range; all other series use the
        // default range.
        TimeRange effectiveTimeRange =
            seriesViewPrefs.getTimelinePhase() == null ?
              defaultTimeRange :
              timeRangeFilter.getTimeRange(seriesViewPrefs.getTimelinePhase());
        
        VariableInstance xAxisVariableInstance = 
          xAxisSeriesInstances.get(
            seriesViewPrefs.getSeries(), seriesViewPrefs.getVariableInstance());
        if (xAxisVariableInstance != null) {
          xAxisVarMU = xAxisVariableInstance.getVariable().getMeasuringUnit();
          xAxisValues = xAxisValuesCache.get(effectiveTimeRange, xAxisVariableInstance);
          if (xAxisValues == null) { 
            xAxisValues = loadInstanceValues(
              xAxisVariableInstance, timeRangeFilter, effectiveTimeRange, complexRaster, false);
            // The value table gets a column for an x-axis instance only the first time it is seen,
            // and tableValuesCache also marks which instances already have a column. Later phases
            // therefore do not replace the table's values.
            if (!tableValuesCache.containsKey(xAxisVariableInstance)) {
              instanceColumns.put(xAxisVariableInstance,
                new VarValuesColumn(
                  xAxisVariableInstance, xAxisDisplayMU,
                  chartViewPrefs.getXAxisViewPrefs().getLocalTitle(), null, complexRaster, 
                  timeRangeFilter.getType() == TimeRangeFilterType.RealtimeView));
              tableValuesCache.put(xAxisVariableInstance, xAxisValues);
            }
          
            xAxisValuesCache.put(effectiveTimeRange, xAxisVariableInstance, xAxisValues);
          }
        }
        
        IVarValuesCollection clusteringValues = null;
        VariableInstance clusteringInstance = 
          clusteringInstances.get(
            seriesViewPrefs.getSeries(), seriesViewPrefs.getVariableInstance());
        if (clusteringInstance != null) {
          clusteringValues = clusteringCache.get(effectiveTimeRange, clusteringInstance);
          if (clusteringValues == null) {
            clusteringValues = loadInstanceValues(
              clusteringInstance, timeRangeFilter, effectiveTimeRange, complexRaster, false);
            clusteringCache.put(effectiveTimeRange, clusteringInstance, clusteringValues);
          }
        }
        
        // Timestamps are aligned to the raster only for area and stacked area renderers.
        boolean rasterizeTimestamps =
            seriesViewPrefs.getSeries().getSeriesGroup().getType() == RendererType.Area ||
            seriesViewPrefs.getSeries().getSeriesGroup().getType() == RendererType.StackedArea;
        
        IVarValuesCollection yAxisValues = loadInstanceValues(
          seriesViewPrefs.getVariableInstance(), timeRangeFilter, effectiveTimeRange, complexRaster,
          rasterizeTimestamps);
        
        // A duration curve replaces the time order with value order. The values are sorted and
        // then stamped again with consecutive raster ends, starting at the raster end of the first
        // original value. With Increment, values 5, 2, 8 become 2, 5, 8 on the first three raster
        // slots. Invalid values go last in both directions, and any other curve type keeps the
        // original order because the stable sort sees every pair as equal.
        if ( chartViewPrefs.getChart().getXAxisType() != XAxisType.Variable &&
             seriesViewPrefs.getSeries().isDurationCurve() &&
             yAxisValues.size() > 0)
        {
          DurationCurveType durationCurveType = seriesViewPrefs.getSeries().getDurationCurveType();
          IVarValue[] yAxisValuesArray = yAxisValues.toArray();
          
          // The duration curve needs at least one value, so empty collections skip this block.
          long currentTimestamp =
              complexRaster.getRasterEnd(Instant.ofEpochMilli(yAxisValuesArray[0].getEndTimestamp()))
                .toEpochMilli();
          
          java.util.Arrays.sort(yAxisValuesArray, (v1, v2) -> {
            switch (durationCurveType) {
            case Increment: {
              double v1d = v1.isValid() ? v1.getValue() : Double.POSITIVE_INFINITY;
              double v2d = v2.isValid() ? v2.getValue() : Double.POSITIVE_INFINITY;              
              return Double.compare(v1d, v2d);
            }
            case Decrement: {
              double v1d = v1.isValid() ? v1.getValue() : Double.NEGATIVE_INFINITY;
              double v2d = v2.isValid() ? v2.getValue() : Double.NEGATIVE_INFINITY;
              return Double.compare(v2d, v1d);
            }
            default: {
              return 0;
            }
            }
          });
          
          for (int i = 0; i < yAxisValuesArray.length; ++i) {
            yAxisValuesArray[i] = yAxisValuesArray[i].copy(currentTimestamp);
            currentTimestamp =
                complexRaster.getRasterEnd(
                  Instant.ofEpochMilli(currentTimestamp + 1L)).toEpochMilli();
          }
          
          yAxisValues = IVarValuesCollection.create(yAxisValuesArray);
        }
        
        // Each y instance gets one table column, labelled with the series' result title when it
        // belongs to the view's own object. Otherwise the label is the local title with the object
        // in angle brackets on a second line, or only the object's name when there is no local
        // title.
        if (!tableValuesCache.containsKey(seriesViewPrefs.getVariableInstance())) {
          String label;
          if (chartViewPrefs.getStructureObject().equals(
                seriesViewPrefs.getVariableInstance().getStructureObject()))
          {
            label = seriesViewPrefs.getSeries().getResultTitle();
          }
          else {
            label = seriesViewPrefs.getSeries().getLocalTitle() != null ?
              String.format("%s\r\n<%s>",
                seriesViewPrefs.getSeries().getLocalTitle(),
                seriesViewPrefs.getVariableInstance().getStructureObject()) :
              seriesViewPrefs.getVariableInstance().getStructureObject().toString();
          }
          instanceColumns.put(seriesViewPrefs.getVariableInstance(),
            new VarValuesColumn(
              seriesViewPrefs.getVariableInstance(), 
              yAxisViewPrefs.getMeasuringUnit(), label,
              seriesViewPrefs.getGraphic(), complexRaster, 
              timeRangeFilter.getType() == TimeRangeFilterType.RealtimeView));
          tableValuesCache.put(seriesViewPrefs.getVariableInstance(), yAxisValues);
        }
        
        // Passes a null time range, so every loaded value is converted without further filtering;
        // invalid values follow the current menu setting.
        SeriesPointList points = toSeriesPoints( 
          xAxisValues, 
          xAxisVarMU, 
          xAxisDisplayMU,
          xAxisViewPrefs != null ? xAxisViewPrefs.isAbsolute() : false,
          yAxisValues, 
          yAxisVarMU, 
          yAxisDisplayMU,
          yAxisViewPrefs.isAbsolute(), null, clusteringValues, hideInvalidValues);
        
        chartDrawData.addSeriesData(seriesViewPrefs, points);
      }
    }
    
    // Values are attached to the columns only after all series are processed, and the whole column
    // set then replaces the view's table.
    for (Map.Entry<VariableInstance, VarValuesColumn> ic : instanceColumns.entrySet()) {
      VarValuesColumn column = ic.getValue();
      IVarValuesCollection vals = tableValuesCache.get(ic.getKey());
      column.setValues(vals);
    }
    setVarValuesColumns(instanceColumns.values());
    
    // Notes are read only when the preferences define a notes search policy and the default range
    // exists. Only the global view passes from/to; other view types search without bounds.
    if (  chartViewPrefs.getNotesSearchPolicy() != null &&
          defaultTimeRange != null)
    {
      Transaction trx = Transactions.begin();
      try {
        RawValuesViewType viewType = timeRangeFilter.getType().toRawValueViewType();
        Instant from = viewType == RawValuesViewType.GlobalView ? 
            timeRangeFilter.getFrom() : null;
        Instant to = viewType == RawValuesViewType.GlobalView ?
            timeRangeFilter.getTo() : null;
        
        Note[] notes = NoteDAO.findByStructureObject(
          trx, timeRangeFilter.getType().toRawValueViewType(), timeRangeFilter.getCustomViewIndex(),
          getStructureObject(), from, to,
          chartViewPrefs.getNotesSearchPolicy(), chartViewPrefs.getNotesFilter());
        
        // The structure objects of all notes are fetched in one call by id and attached back by
        // position, so the result must keep the order of the ids.
        StructureObject[] notesObject = StructureObjectDAO.get(trx, Arrays.stream(notes).mapToInt(
            n -> n.getStructureObject().getId()).toArray());
        
        for (int i = 0; i < notes.length; ++i) {
          notes[i].setStructureObject(notesObject[i]);
        }
        
        chartDrawData.setNotes(notes);
      }
      finally {
        Transactions.close(trx);
      }
    }
    
    // Each addon contributes its own draw data, stored under the addon itself.
    addons.forEach(a -> {
      chartDrawData.putAddonDrawData(a, a.loadDrawData(chartViewPrefs, timeRangeFilter));
    });
    
    return chartDrawData;
  }
  
  /**
   * Converts y values, and optionally x and clustering values, into chart points in the display
   * units. The x and clustering values are paired with the y values by position in iteration
   * order, not by timestamp. A time axis has no x values; then each point keeps only its timestamp
   * and y value, and its x value stays null.
   */
  public static SeriesPointList toSeriesPoints(
      IVarValuesCollection xAxisValues, 
      MeasuringUnit xAxisVarMU, 
      MeasuringUnit xAxisDisplayMU,
      boolean xAxisAbsouluteVals,
      IVarValuesCollection yAxisValues, 
      MeasuringUnit yAxisVarMU, 
      MeasuringUnit yAxisDisplayMU,
      boolean yAxisAbsouluteVals, 
      TimeRange timeRangeFilter,
      IVarValuesCollection clusteringValues,
      boolean hideInvalidValues)
  {
    Double minXAxisValue = null;
    boolean gapInserted = false;
    SeriesPointList points = new SeriesPointList(yAxisValues.size());
    Iterator<IVarValue> xAxisValuesIterator =
        xAxisValues != null ? xAxisValues.iterator() : null;
    Iterator<IVarValue> clusteringValuesIterator =
        clusteringValues != null ? clusteringValues.iterator() : null;
    for (IVarValue yVarValue : yAxisValues) {
      long timestamp = yVarValue.getEndTimestamp();
      
      if (timeRangeFilter != null && !timeRangeFilter.in(timestamp)) continue;
      
      Double yDVal = null;
      // With hideInvalidValues set, a value is shown only when flagged valid; otherwise any finite
      // value is shown, so an invalid but finite 3.0 appears only in the second mode.
      boolean showYValue = 
        hideInvalidValues ? yVarValue.isValid() : Double.isFinite(yVarValue.getValue());
      if (showYValue) {
        yDVal = yAxisDisplayMU.convert(yVarValue.getValue(), yAxisVarMU);
        if (yAxisAbsouluteVals) {
          yDVal = Math.abs(yDVal);
        }
      }
      
      // Without x values, every y value yields a point; with x values, the walk stops as soon as
      // the x values run out, and the remaining y values are dropped.
      if (xAxisValuesIterator == null || xAxisValuesIterator.hasNext()) {
        IVarValue xVarValue = xAxisValues != null ? xAxisValuesIterator.next() : null;
        
        Double xDVal = null;
        boolean showXValue = xVarValue != null && 
          (  hideInvalidValues ? 
              xVarValue.isValid() :
              Double.isFinite(xVarValue.getValue()));
        if (showXValue) {
          xDVal = xAxisDisplayMU.convert(xVarValue.getValue(), xAxisVarMU);
          if (xAxisAbsouluteVals) {
            xDVal = Math.abs(xDVal);
          }
        }
        
        // The clustering value is taken from the same position as the x value and is used only for
        // points with an x value.
        Double clusteringDVal = 
            clusteringValues != null ? clusteringValuesIterator.next().getValue() : null;
        
        // Double.MIN_VALUE, the smallest positive double, is mapped to exactly zero on both axes.
        if (xDVal != null && Double.MIN_VALUE == xDVal) {
          xDVal = 0d;
        }
        if (yDVal != null && Double.MIN_VALUE == yDVal) {
          yDVal = 0d;
        }
        
        // On a variable x axis, a point is added only for a shown x value. The first hidden x
        // value after a shown one adds a single gap point at the smallest x seen so far with no y
        // value. For x values 4, 2, hidden, hidden, 6 the points are 4, 2, a gap at 2, and 6.
        if (xAxisValues == null) {
          points.add(timestamp, xDVal, yDVal, null);
        }
        else
        if (xDVal != null) {
          points.add(timestamp, xDVal, yDVal, clusteringDVal);
          minXAxisValue = (minXAxisValue != null ? Math.min(minXAxisValue, xDVal) : xDVal);
          gapInserted = false;
        }
        else if (minXAxisValue != null && !gapInserted) {
          //FIXME: this also creates a gap between logical different values eg. boolean chnages
          points.add(timestamp, minXAxisValue, null, null);
          gapInserted = true;
        }
      }
      else {
        break;
      }
    }
    
    return points;
  }
  
  @Override
  public Future<?> reloadData() {
    return reloadData(true);
  }
  
  /**
   * Loads with the current filter, or does nothing and returns null when the view has no filter.
   */
  public Future<?> reloadData(boolean withProgressIndicator) {
    if (getTimeRangeFilter() != null) {
      return loadData(getTimeRangeFilter(), withProgressIndicator);
    }
    else {
      return null;
    }
  }
  
  @Override
  public Future<?> loadData(ITimeRangeFilter timeRangeFilter) {
    return loadData(timeRangeFilter, true);
  }
  
  /**
   * When the old or the new filter has timeline phases, the cached preferences are discarded so
   * that the series preferences are built again for the phases. Errors are printed and reported as
   * a null future.
   */
  public Future<?> loadData(ITimeRangeFilter timeRangeFilter, boolean withProgressIndicator)
  {
    if ((    getTimeRangeFilter() != null &&
             getTimeRangeFilter().getPhases() != null
        ) ||(
             timeRangeFilter != null &&
             timeRangeFilter.getPhases() != null
        ))
    {
      viewPrefs = null;
    }
    
    updateTimeRangeFilter(timeRangeFilter);
    
    try {
      return loadData(viewPrefs, null, withProgressIndicator);
    }
    catch (Exception exc) {
      exc.printStackTrace();
      return null;
    }
  }

  /**
   * Runs one load. Unsaved addon changes must first be discarded through a confirmation, and
   * declining cancels the load with null. The state is set to Loading on the FX thread and waited
   * for. Preferences and draw data are then built on a background task, and the result is applied
   * on the FX thread.
   */
  public Future<?> loadData(Chart2DViewPrefs chartViewPrefs, Runnable prefsPersister,
      boolean withProgressIndicator)
  {
    final ITimeRangeFilter timeRangeFilter = getTimeRangeFilter();
    if (timeRangeFilter == null) return null;
    
    if (hasChanges()) {
      Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
      alert.initOwner(getScene().getWindow());
      alert.setContentText(Messages.chart_ChartView_resetChangesAlert);
      if (ButtonType.OK == alert.showAndWait().get()) {
        
        // Confirming discards every addon's pending changes before the new data replaces them.
        addons.forEach(a -> a.resetChanges());
      }      
      else {
        return null;
      }
    }
    
    try {
      FXUtils.runAndWait(() -> {
        synchronized (Chart2DView.this) {
          stateProperty().set(UIObjectState.Loading);
        }
      });
    }
    catch (InterruptedException | ExecutionException e) {
      e.printStackTrace();
    }
    
    CallableTask<Chart2DDrawData> task = new CallableTask<Chart2DDrawData>() {
      @Override 
      public Chart2DDrawData call() throws Exception {
        synchronized (Chart2DView.this) {
          if (getOnLoadData() != null) {
            getOnLoadData().loadData(getTimeRangeFilter());
          }
          
          // Preference sources in order: the caller's preferences; then, for a stored definition
          // without custom-data series, a fresh database load; then the preferences already in
          // use; and only if those are null, new preferences carrying the filter's type and view
          // index.
          if (chartViewPrefs != null) {
            viewPrefs = chartViewPrefs;
          }
          else {
            if (config.getId() != null && !config.hasCustomDataSeries()) {              
              viewPrefs = loadViewPrefs(config, getStructureObject(), timeRangeFilter);
            }
            else if (viewPrefs == null) {
              viewPrefs = new Chart2DViewPrefs(config, getStructureObject());
              viewPrefs.setTimeRangeFilterType(timeRangeFilter.getType());
              viewPrefs.setCustomViewIndex(timeRangeFilter.getCustomViewIndex());
            }
          }
          // The preferences are completed and their raster updated before the persister runs, so
          // saved preferences include the added entries; a failing persister is printed and the
          // load continues.
          fullfillViewPrefs(viewPrefs, timeRangeFilter);
          updateViewPrefsRaster(viewPrefs);
          
          if (prefsPersister != null) {
            try {
              prefsPersister.run();
            }
            catch (Exception exc) {
              exc.printStackTrace();
            }
          }
          
          Chart2DDrawData data = 
            loadDrawData(viewPrefs, getTimeRangeFilter());
          
          return data;
        }
      }
    };

    // The skin must already be attached; the progress indicator covers its pane only when
    // requested.
    Chart2DViewSkinBase skin = (Chart2DViewSkinBase) getSkin();
    Future<?> f = TaskUtils.executeUITask(
        withProgressIndicator ? skin.getProgressIndicatorPane() : null, task)
      .consumeResult((status, result) -> {
        // Only a successful, non-null result is applied: on the FX thread the state becomes Ready,
        // the draw data is replaced, the skin's selection is cleared and the chart redrawn.
        // Drawing errors are shown in a dialog.
        if (status == Worker.State.SUCCEEDED && result != null) {
          Platform.runLater(() -> {
            synchronized (Chart2DView.this) {
              try {
                setState(UIObjectState.Ready);
                
                Chart2DView.this.drawData = result;
                
                skin.clearSelection();
                Chart2DView.this.draw();
              }
              catch (Exception exc) {
                ExceptionDialog dlg = new ExceptionDialog(exc);
                dlg.initOwner(getWindow());
                dlg.setHeaderText(Messages.charts_JFreeChartView_error_drawing_data);
                dlg.show();
              }
            }
          });
        }
        else {
          // A failed, cancelled or empty load marks the view as Error and leaves the previous draw
          // data in place.
          synchronized (Chart2DView.this) {
            setState(UIObjectState.Error);
          }
        }
      });
      return f;
  }
  
  /**
   * Draws the last loaded data with the skin. The draw listener then receives the chart and the
   * axis preferences only when the export element is a JFreeChart.
   */
  public void draw() {
    Chart2DViewSkinBase skin = (Chart2DViewSkinBase) getSkin();
    skin.draw(drawData);    
    
    if ( getOnDrawSeries() != null &&
         getReportObject() instanceof JFreeChart)
    {
      getOnDrawSeries().drawSeries(
          (JFreeChart) getReportObject(), viewPrefs.getXAxisViewPrefs(), 
          viewPrefs.getYAxesViewPrefs().toArray(new AxisViewPrefs[0]));
    }
  }
  
  public ObservableBooleanValue hasChangesProperty() {
    return hasChanges;
  }
  
  /**
   * Reads the binding from installAddon, true when any installed addon reports changes.
   */
  public boolean hasChanges() {
    return hasChanges.get();
  }
  
  /**
   * Saves the addons in install order in the caller's transaction; committing is the caller's job,
   * and the first failing addon stops the loop.
   */
  public void saveChanges(Transaction trx)
    throws DAOOperationException
  {
    for (IChartViewAddon<?> addon : addons) {
      addon.saveChanges(trx);
    }
  }
  
  public void resetChanges() {
    addons.forEach(a -> a.resetChanges());
  }
  
  public ILoadDataCallback getOnLoadData() {
    return onLoadData;
  }
  
  public void setOnLoadData(ILoadDataCallback onLoadData) {
    this.onLoadData = onLoadData;
  }
  
  public AdjustDefaultViewPrefsCallback getAdjustDefaultViewPrefsCallback() {
    return adjustDefaultViewPrefsCallback;
  }
  
  public void setAdjustDefaultViewPrefsCallback(
    AdjustDefaultViewPrefsCallback adjustDefaultViewPrefsCallback)
  {
    this.adjustDefaultViewPrefsCallback = adjustDefaultViewPrefsCallback;
  }
  
  public LoadCustomSeriesDataCallback getOnLoadCustomSeriesDataCallback(
      VarSeries2D series, StructureObject structureObject)
  {
    return onLoadCustomSeriesDataCallbacks.get(series, structureObject);
  }
  
  /**
   * Returns the objects for which the series has a loader, as a view of the table row.
   */
  public Collection<StructureObject> getOnLoadCustomSeriesDataObjects(VarSeries2D series) {
    return onLoadCustomSeriesDataCallbacks.row(series).keySet();
  }
  
  /**
   * Registers the same loader for each given object, replacing any loader already set for that
   * series and object; with no objects nothing is registered.
   */
  public void setOnLoadCustomSeriesData(VarSeries2D series,
      LoadCustomSeriesDataCallback onLoadCustomSeriesDataCallback, 
      StructureObject... forObjects)
  {
    for (StructureObject o : forObjects) {
      onLoadCustomSeriesDataCallbacks.put(series, o, onLoadCustomSeriesDataCallback);
    }
  }
  
  public void removeOnLoadCustomSeriesDataCallback(
      VarSeries2D series)
  {
    // The keys are copied first because removing entries while iterating the row's live key set
    // would change the view being iterated.
    List<StructureObject> objects = new LinkedList<>(
        onLoadCustomSeriesDataCallbacks.row(series).keySet());
    for (StructureObject o : objects) {
      onLoadCustomSeriesDataCallbacks.remove(series, o);
    }
  }
    
  public DrawSeriesListener getOnDrawSeries() {
    return onDrawSeries;
  }
  
  public void setOnDrawSeries(DrawSeriesListener onDrawSeries) {
    this.onDrawSeries = onDrawSeries;
  }

  /**
   * On a variable x axis, searches the loaded points of all series for the first whose timestamp
   * equals the given instant in milliseconds and moves the crosshair to its x and y values.
   * Nothing happens if no data is loaded or no point matches. On a time axis the crosshair goes
   * straight to the timestamp with no y value.
   */
  @Override
  public void selectData(Instant atTimestamp, Object data)
  { 
    if (config.getXAxisType() == XAxisType.Variable) {
      if (drawData == null) {
        return;
      }
      prefsLoop: 
      for (Series2DViewPrefs prefs : drawData.getSeriesViewPrefs()) {
        for (SeriesPoint point : drawData.getSeriesPoints(prefs)) {
          if (point.getTimestamp().longValue() == atTimestamp.toEpochMilli()) {
            ((Chart2DViewSkinBase) getSkin()).setCrosshairPosition(point.getXValue(), point.getYValue());
            break prefsLoop;
          }
        }
      }
    }
    else {
      ((Chart2DViewSkinBase) getSkin()).setCrosshairPosition(atTimestamp.toEpochMilli(), null);
    }
  }
  
  /**
   * The map cannot be modified through this view, but the instance arrays it returns are the ones
   * the view itself uses.
   */
  public Map<VarSeries2D, VariableInstance[]> getSeriesInstances() {
    return Collections.unmodifiableMap(yAxisSeriesInstances);
  }
 
  /**
   * Builds the context menu: adjust items, a marked separator, view items, then the items already
   * present on the control and those of the chart viewer, an SVG export, and last the items of
   * each addon. A chart viewer's own menu is reused and emptied, and its items are moved to the
   * end.
   */
  protected void initContextMenu(ChartViewSkinBase skin) {
    Collection<MenuItem> predefinedItems = new LinkedList<>();
    if (getContextMenu() != null && !getContextMenu().getItems().isEmpty()) {
      predefinedItems.addAll(getContextMenu().getItems());
      getContextMenu().getItems().clear();
    }
    
    ContextMenu contextMenu = null;
    Region viewContent = skin.getViewContent();
    MenuItem exportMenuItem = null;
    if (viewContent instanceof ChartViewer) {
      contextMenu = ((ChartViewer) viewContent).getContextMenu();
      // A chart viewer menu with exactly one item is treated as the export entry: it is renamed,
      // and the SVG item joins it when that entry is a submenu.
      if (contextMenu.getItems().size() == 1) {     
        exportMenuItem = contextMenu.getItems().get(0);
        exportMenuItem.setText(Messages.charts_JFreeChartView_menu_item_export);
      }
      
      if (!contextMenu.getItems().isEmpty()) {
        if (!predefinedItems.isEmpty()) {
          predefinedItems.add(new SeparatorMenuItem());
        }
        predefinedItems.addAll(contextMenu.getItems());
        contextMenu.getItems().clear();
      }
    }
    
    if (contextMenu == null) {
      contextMenu = getContextMenu();
      if (contextMenu == null) {
        contextMenu = new ContextMenu();
        setContextMenu(contextMenu);
      }
    }
    
    addAdjustViewMenuItems(contextMenu);
    
    MenuItem adjustMenuItemSeparator = new SeparatorMenuItem();
    adjustMenuItemSeparator.setId("chart.menuitem.adjustmenuitemseparator"); //$NON-NLS-1$
    contextMenu.getItems().add(adjustMenuItemSeparator);
    
    addViewMenuItems(contextMenu);    
    
    if (!predefinedItems.isEmpty()) {
      contextMenu.getItems().add(new SeparatorMenuItem());
      contextMenu.getItems().addAll(predefinedItems);
      
      // The SVG item is added only when other predefined items exist. It renders the export
      // element, cast to JFreeChart, into a fixed 900 by 500 area and writes the file chosen by
      // the user, offering the chart title as the file name.
      MenuItem drawSVG = new MenuItem("SVG...");
      drawSVG.setId("chart.menuitem.drawsvg");
      drawSVG.setOnAction(e -> {
        SVGGraphics2D g2 = new SVGGraphics2D(900, 500);
        Rectangle r = new Rectangle(0, 0, 900, 500);
        ((JFreeChart) getReportObject()).draw(g2, r);
        try {
          FileChooser fileChooser = new FileChooser();
          fileChooser.setInitialFileName(getTitle());
          fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("SVG", "*.svg"));
          File f = fileChooser.showSaveDialog(getScene().getWindow());
          if (f != null) {
            SVGUtils.writeToSVG(f, g2.getSVGElement());
          }
        }
        catch (IOException e1) {          
          e1.printStackTrace();
        }
      });
      if (exportMenuItem instanceof Menu) {
        ((Menu) exportMenuItem).getItems().add(drawSVG);
      }
      else {
        contextMenu.getItems().add(drawSVG);
      }
    }
    
    for (IChartViewAddon<?> addon : addons) {
      addon.installMenuItems(contextMenu);
    }
  }
  
  /**
   * Adds the items that change what is loaded or shown: adjust preferences, refresh, hide invalid
   * values, clear stored preferences and, for XY skins, the two zoom items.
   */
  protected void addAdjustViewMenuItems(ContextMenu contextMenu) {
    MenuItem adjustItem = new MenuItem(Messages.charts_JFreeChartView_Adjust);
    adjustItem.setId("chart.menuitem.adjust");
    adjustItem.setOnAction(e -> {
      try {
        
        Chart2DViewPrefs prefs;
        // A stored definition without custom-data series opens the dialog on preferences loaded
        // from the database; otherwise the dialog edits the preferences currently in use.
        if (config.getId() != null && !config.hasCustomDataSeries()) {
          prefs = loadViewPrefs(config, getStructureObject());
        }
        else {
          prefs = viewPrefs;
        }
        updateViewPrefsRaster(prefs);
        // The smallest raster the current view type supports is passed on to the dialog.
        Raster minRaster = ServerDAO.getRawValuesViewRaster(
          getTimeRangeFilter().getType().toRawValueViewType(), getTimeRangeFilter().getCustomViewIndex());
        
        ChartPrefsDialog dialog = new ChartPrefsDialog(getWindow(), prefs, yAxisSeriesInstances,
          getTimeRangeFilter().getType(), getTimeRangeFilter().getCustomViewIndex(), minRaster, getFixedRaster() != null);
        dialog.showAndWait().ifPresent(bt -> {
          if (bt == ButtonType.OK) {
            // Confirming reloads with the edited preferences; the dialog persists them during the
            // load only for stored definitions without custom-data series.
            loadData(prefs, () -> {
              if (config.getId() != null && !config.hasCustomDataSeries()) {
                dialog.persist();
              }
            }, true);
          }
        });
      }
      catch (Exception e1) {
        e1.printStackTrace();
      }
    });
    
    MenuItem refreshItem = new MenuItem(
        Messages.charts_JFreeChartView_Refresh,
        new ImageView(Icons.REFRESH_ITEM_URL.toString()));
    refreshItem.setId("chart.menuitem.refresh");
    refreshItem.setOnAction(e -> {
      reloadData();
    });
    
    CheckMenuItem hideInvalidValuesItem = new CheckMenuItem(
        Messages.charts_JFreeChartView_Hide_Invalid_Values);
    hideInvalidValuesItem.setId("chart.menuitem.hideinvalidvalues");
    hideInvalidValuesItem.setSelected(this.hideInvalidValues);
    // The flag is written before reloading, so the new load already hides or shows invalid values
    // accordingly.
    hideInvalidValuesItem.setOnAction(e -> {
      this.hideInvalidValues = hideInvalidValuesItem.isSelected();
      reloadData();
    });
    
    MenuItem clearViewPreferencesItem = new MenuItem(
        Messages.charts_JFreeChartView_Clear_Preferences);
    clearViewPreferencesItem.setId("chart.menuitem.clearpreferences");
    clearViewPreferencesItem.setOnAction(e -> {
      CheckBoxDialog dialog = new CheckBoxDialog(false);
      dialog.initOwner(getScene().getWindow());
      dialog.setContentText(Messages.charts_JFreeChartView_Clear_preferences_at_similar_charts);
      dialog.showAndWait().ifPresent(result -> {
        Transaction trx = Transactions.begin();
        try {
          // A checked box deletes the stored preferences of this definition for all structure
          // objects; otherwise only those for this view's object are deleted. After the commit the
          // cached preferences are dropped and the data reloaded; on error the transaction is
          // rolled back and shown.
          if (result) {
            Chart2DViewPrefsDAO.delete(trx, config);
          }
          else {
            Chart2DViewPrefsDAO.delete(trx, config, getStructureObject());
          }
          Transactions.commitSync(trx);
          
          viewPrefs = null;
          reloadData();
        }
        catch (DAOOperationException exc) {
          Transactions.rollback(trx);
          
          ExceptionDialog dlg = new ExceptionDialog(exc);
          dlg.setContentText(Messages.charts_JFreeChartView_ErrorClearingViewPerspective);
          dlg.show();
        }
        finally {
          Transactions.close(trx);
        }
      });
    });
    
    MenuItem unzoomItem;
    MenuItem restoreInitialZoomItem;
    
    if (getSkin() instanceof XYChartViewSkin) {
      XYChartViewSkin xyChartViewSkin = (XYChartViewSkin) getSkin();
      unzoomItem = new MenuItem(Messages.charts_JFreeChartView_Unzoom);
      unzoomItem.setId("chart.menuitem.unzoom");
      unzoomItem.setOnAction(e -> {
        xyChartViewSkin.unzoom();
      });
      unzoomItem.setGraphic(new ImageView(Resources.getResourceUrl(
          "/icons/16x16/", "application/undo.png").toString()));
      
      restoreInitialZoomItem = new MenuItem(Messages.charts_JFreeChartView_ResetZoom);
      restoreInitialZoomItem.setId("chart.menuitem.restoreinitialzoom");
      restoreInitialZoomItem.setOnAction(e -> {
        xyChartViewSkin.resetZoom();
      });
      
      // The zoom items are enabled or disabled from the skin's zoom state each time the menu
      // opens.
      contextMenu.setOnShowing(e -> {
        boolean canUnzoom = xyChartViewSkin.canUnzoom();
        unzoomItem.setDisable(!canUnzoom);
        restoreInitialZoomItem.setDisable(!canUnzoom);
      });
    }
    else {
      restoreInitialZoomItem = null;
      unzoomItem = null;
    }
    
    contextMenu.getItems().add(adjustItem);
    contextMenu.getItems().add(refreshItem);
    contextMenu.getItems().add(hideInvalidValuesItem);   
    // Clearing preferences is offered only for a stored definition, one with an id.
    if (config.getId() != null) {
      contextMenu.getItems().add(clearViewPreferencesItem);
    }
    
    if (unzoomItem != null && restoreInitialZoomItem != null) {
      contextMenu.getItems().add(new SeparatorMenuItem());
      
      contextMenu.getItems().add(unzoomItem);
      contextMenu.getItems().add(restoreInitialZoomItem);
    }
  }
  
  /**
   * For time-based XY charts, adds an item that turns the visible x range into a new custom data
   * view. The axis bounds, in epoch milliseconds, are converted to local time. The new view
   * becomes the application-wide filter, the zoom is reset, and the choice is saved as the user's
   * filter preference, which is rolled back silently on error.
   */
  protected void addViewMenuItems(ContextMenu contextMenu) {    
    if ( getConfig().getXAxisType() == XAxisType.Time &&
         getSkin() instanceof XYChartViewSkin)
    {
      MenuItem extractCustomView = new MenuItem(Messages.charts_ChartView_createcustomdataview);
      extractCustomView.setId("chart.menuitem.createcustomview");
      
      extractCustomView.setOnAction(e -> {
        XYChartViewSkin xyChartViewSkin = (XYChartViewSkin) getSkin();
        Pair<Double, Double> bounds = xyChartViewSkin.getXAxisBounds();
        LocalDateTime from = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(bounds.getKey().longValue()), ZoneId.systemDefault());
        LocalDateTime to = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(bounds.getValue().longValue()), ZoneId.systemDefault());
        CreateRawValuesViewDialog dlg = new CreateRawValuesViewDialog(
          getWindow(), sync, from, to, Raster.Second_1);
        dlg.showAndWait().ifPresent(customViewIndex -> {
          if (customViewIndex != null) {
            RawValuesViewDescriptor valuesView = 
                RawValuesViewDAO.getView(RawValuesViewType.CustomView, customViewIndex);
            app.getContext().set(ITimeRangeFilter.class, 
              new CustomViewTimeRangeFilter(
                customViewIndex, valuesView.getTimeRangeBegin(), valuesView.getTimeRangeEnd()));
            
            xyChartViewSkin.resetZoom();
            
            Transaction trx = Transactions.begin();
            try {
              TimeRangeFilterPreference prefs =
                  TimeRangeFilterPreferenceDAO.getUserPreferences(trx);
              prefs.setType(TimeRangeFilterType.CustomView);
              prefs.setCustomViewIndex(customViewIndex);
              TimeRangeFilterPreferenceDAO.saveOrUpdate(trx, prefs);
              Transactions.commitSync(trx);
            }
            catch (DAOOperationException e1) {
              Transactions.rollback(trx);
            }
            finally {
              Transactions.close(trx);
            }
          }  
        });
      });
      
      contextMenu.getItems().add(extractCustomView);
    }
  }
  
  /**
   * Builds a snapshots submenu. Creating a snapshot covers the current filter range; the x-axis
   * instances are obligatory and the y-axis instances optional without duplicates. A virtual
   * raster falls back to an hourly base raster. The second item opens the snapshot selection for
   * the same range.
   */
  private void addSnapshotsMenuItem(ContextMenu contextMenu) {
    Menu snapshotsItem = new Menu("Snapshots");
    snapshotsItem.setId("chart.menuitem.createsnapshot");
    contextMenu.getItems().add(snapshotsItem);
    
    MenuItem createSnapshotItem = new MenuItem("Create Snapshot");
    createSnapshotItem.setId("chart.menuitem.createsnapshot");
    createSnapshotItem.setOnAction(e -> {
      RawValuesViewType viewType = getTimeRangeFilter().getType().toRawValueViewType(); 
      Integer viewIndex = getTimeRangeFilter().getCustomViewIndex();
      
      Instant fromTs = getTimeRangeFilter().getFrom();
      Instant toTs = getTimeRangeFilter().getTo();
      Raster baseRaster = getViewPrefs().getRaster();
      if (getViewPrefs().getVirtualRaster() != null) {
        baseRaster = Raster.Hour;
      }
      
      LocalDateTime from = fromTs != null ? 
        LocalDateTime.ofInstant(
          Instant.ofEpochMilli(fromTs.toEpochMilli()), ZoneId.systemDefault()) : null;
      LocalDateTime to = toTs != null ? 
        LocalDateTime.ofInstant(
          Instant.ofEpochMilli(toTs.toEpochMilli()), ZoneId.systemDefault()) : null;
          
      VariableInstance[] obligatoryInstances = 
          xAxisSeriesInstances.values().toArray(l -> new VariableInstance[l]);
      Set<VariableInstance> optionalInstances = new LinkedHashSet<>();
      yAxisSeriesInstances.values().stream()
        .forEach(is -> optionalInstances.addAll(Arrays.asList(is)));
      
      CreateVariableInstanceSnapshotDialog dlg = new CreateVariableInstanceSnapshotDialog(
        getWindow(), sync,
        viewType, viewIndex, from, to, null, null, baseRaster,
        obligatoryInstances,
        optionalInstances.toArray(l -> new VariableInstance[l]));
      dlg.showAndWait().ifPresent(id -> {
        
      });
    });
    snapshotsItem.getItems().add(createSnapshotItem);
    
    MenuItem selectOrDeleteSnapshotItem = new MenuItem("Select Snapshot");
    createSnapshotItem.setId("chart.menuitem.selectordeleteshapshot");
    selectOrDeleteSnapshotItem.setOnAction(e -> {
      Instant fromTs = getTimeRangeFilter().getFrom();
      Instant toTs = getTimeRangeFilter().getTo();
      LocalDateTime from = fromTs != null ? 
        LocalDateTime.ofInstant(
          Instant.ofEpochMilli(fromTs.toEpochMilli()), ZoneId.systemDefault()) : null;
      LocalDateTime to = toTs != null ? 
        LocalDateTime.ofInstant(
          Instant.ofEpochMilli(toTs.toEpochMilli()), ZoneId.systemDefault()) : null;
      
      SelectOrEditVariableInstanceSnapshotDialog dlg =
          new SelectOrEditVariableInstanceSnapshotDialog(
            getWindow(), sync, null, from, to);
      
      dlg.showAndWait();
    });
    snapshotsItem.getItems().add(selectOrDeleteSnapshotItem);
  }
  
  /**
   * Three forms: with no local title the object's text; a title containing {object} gets the
   * object's text inserted, so "Load {object}" for object "Pump 1" gives "Load Pump 1"; any other
   * title gives "Load (Pump 1)".
   */
  @Override
  public String toString() {
    if (config.getLocalTitle() == null) {
      return getStructureObject().toString();
    }
    else if (config.getLocalTitle().contains("{object}")) {
      return config.getLocalTitle().replaceAll("\\{object\\}", getStructureObject().toString());
    }
    else {
      return String.format("%s (%s)", config.getLocalTitle(), getStructureObject());
    }
  }
  
  @Override
  public void dispose() {
    super.dispose();
  }
  
  /**
   * Delegates with no object, filter, raster or comparator, so those must already be available in
   * the given context.
   */
  public static Chart2DView create(Chart2D config, IEclipseContext chartContext) { 
    return create(config, null, null, null, null, chartContext);
  }
  
  public static Chart2DView create(Chart2D config, StructureObject structureObject,
      IEclipseContext chartContext) { 
    return create(config, structureObject, null, null, null, chartContext);
  }
  
  public static Chart2DView create(Chart2D config, StructureObject structureObject,
      ITimeRangeFilter timeRangeFilter, IEclipseContext chartContext) { 
    return create(config, structureObject, timeRangeFilter, null, null, chartContext);
  }
  
  /**
   * Writes the definition and every non-null option into the caller's context before building the
   * view through injection. Null options are not set, so injection falls back to what the context
   * or its parents already hold.
   */
  public static Chart2DView create(Chart2D config, StructureObject structureObject,
      ITimeRangeFilter timeRangeFilter, VirtualRaster fixedRaster, 
        Comparator<VariableInstance> instanceComparator,
      IEclipseContext chartContext) { 
    
    chartContext.set(Chart2D.class, config);
    if (structureObject != null) {
      chartContext.set(StructureObject.class, structureObject);
    }
    if (fixedRaster != null) {
      chartContext.set(VirtualRaster.class, fixedRaster);
    }
    if (timeRangeFilter != null) {
      chartContext.set(ITimeRangeFilter.class, timeRangeFilter);
    }
    if (instanceComparator != null) {
      // Stored under the same name that postConstruct's named parameter requests.
      chartContext.set("instance.comparator", instanceComparator);
    }
    
    Chart2DView chart2DView = ContextInjectionFactory.make(Chart2DView.class, chartContext);
        
    return chart2DView;
  }

}
