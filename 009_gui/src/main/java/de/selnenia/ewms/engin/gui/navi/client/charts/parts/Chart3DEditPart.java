/*
 * Edits one Chart3D in an e4 part through a ControlsFX property sheet grouped by axis category.
 * postConstruct reads the choice lists and, for a stored chart, a fresh copy of the chart in one
 * transaction. It then builds property items bound to the chart's JavaFX properties. It ties each
 * axis's measuring-unit choices to its physical unit, and ties W-axis editability and validation
 * to the W-axis type. The sheet's change and error flags drive the part's dirty state and gate
 * save, which persists the chart, resets change tracking and refreshes parts for Chart3D. focus
 * hands the chart to the preview part.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.parts;

import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.Chart3DItemAxisColorPolicy;
import de.selnenia.ewms.core.charts.Chart3DWAxisType;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.Characteristic3DSeriesDAO;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
import de.selnenia.ewms.core.client.charts.ChartGroupDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.PhysicalUnitRegistry;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ewms.gui.dialogs.DialogFactory;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PaintPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class Chart3DEditPart {
  
  public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.chart3d";
  
  /**
   * Category names passed as the first constructor argument of the axis items, so the sheet in
   * CATEGORY mode lists those items under these headings.
   */
  private static final String X_AXIS_GROUP = "X-Axis";
  private static final String Y_AXIS_GROUP = "Y-Axis";
  private static final String Z_AXIS_GROUP = "Z-Axis";
  private static final String W_AXIS_GROUP = "W-Axis";
  
  /**
   * Injected chart, replaced in postConstruct by the copy read from the database when it already
   * has an id, so every item binds to that loaded instance.
   */
  @Inject private Chart3D chart3d;
  @Inject private MPart part;
  @Inject private EPartService partService;
  
  private final PropertySheet sheet = new PropertySheet();
  /**
   * Both flags are bound in postConstruct to aggregates over all sheet items and are read by save
   * to decide whether and when to write.
   */
  private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
  private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
  
  /**
   * Kept as a field because save sets the id returned by saveOrUpdate through this item.
   */
  private NumberPropertyItem<Integer> idItem;
  
  
  @PostConstruct
  public void postConstruct(final BorderPane parent) {
    // One transaction serves every read; the finally block closes it even when a DAO call throws,
    // in which case the exception leaves postConstruct and no sheet is built.
    Transaction trx = Transactions.begin();
    List<ChartGroup> groups = new LinkedList<>();
    List<StructureClass> classes = new LinkedList<>();
    try {
      for(ChartGroup group : ChartGroupDAO.getAll(trx)) groups.add(group);
      for(StructureClass structureClass : StructureClassDAO.getAll(trx)) classes.add(structureClass);
      // A chart with a null id is new and keeps the injected instance; a stored chart is reloaded
      // so editing starts from its persisted state.
      if(chart3d.getId() != null) chart3d = Chart3DDAO.get(trx, chart3d.getId());
      // The series is fetched separately only when the chart refers to one that has an id, because
      // an unsaved series has nothing to load.
      if(chart3d.getCharacteristic3DSeries() != null && chart3d.getCharacteristic3DSeries().getId() != null) {
    	  chart3d.setCharacteristic3DSeries(Characteristic3DSeriesDAO.getByChart(trx, chart3d));
      }
    }
    finally {
      Transactions.close(trx);
    }
    
    sheet.setMode(PropertySheet.Mode.CATEGORY);
    
    // create items
    idItem = new IntegerPropertyItem("Id", chart3d.idProperty());
    // The id is assigned by saveOrUpdate in save, so the user never edits it.
    idItem.setReadOnly(true);
    
    final String emptyNameMsg = "Name cannot be empty";
    final String emptyAxisPUMsg = "Axis Physical Unit must be set";
    
    ChoicePropertyItem<ChartGroup> chartGroupItem = new ChoicePropertyItem<>("Group", chart3d.chartGroupProperty(), groups);
    ChoicePropertyItem<StructureClass> dataClassItem = new ChoicePropertyItem<>("Data Class", chart3d.dataStructureClassProperty(), classes);
    // Non-nullable plus a not-empty validator, so a missing data class counts as an error and
    // blocks save.
    dataClassItem.setNullable(false);
    dataClassItem.setValidator(Validators.createNotEmptyValidator("Data class must be set"));
    EnumPropertyItem<VirtualRaster> defaultRasterItem = new EnumPropertyItem<>("Default Raster",
        VirtualRaster.class, chart3d.defaultRasterProperty());
    
    LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", chart3d.nameProperty());
    nameItem.setValidator(Validators.createNotEmptyValidator(emptyNameMsg));
    
    LocaleStringPropertyItem titleNameItem = new LocaleStringPropertyItem("Title", chart3d.titleProperty());
    IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position",
        chart3d.visualOrderPositionProperty());
    
    LocaleStringPropertyItem xAxisNameItem = new LocaleStringPropertyItem(X_AXIS_GROUP, "Name", chart3d.xAxisNameProperty());
    xAxisNameItem.setValidator(Validators.createNotEmptyValidator(emptyNameMsg));
    
    PaintPropertyItem xAxisColor = new PaintPropertyItem(X_AXIS_GROUP, "Axis Color", chart3d.xAxisColorProperty());
    
    ChoicePropertyItem<PhysicalUnit> xAxisPUItem = new ChoicePropertyItem<>(X_AXIS_GROUP, "Physical Unit",
        chart3d.xAxisPhysicalUnitProperty(), PhysicalUnitRegistry.getPhysicalUnits());
    xAxisPUItem.setNullable(false);
    xAxisPUItem.setValidator(Validators.createNotEmptyValidator(emptyAxisPUMsg));
    // Initial choices come from the current X physical unit; with no unit, getMeasuringUnits
    // yields an empty list and nothing can be picked.
    ChoicePropertyItem<MeasuringUnit> xAxisMUItem = new ChoicePropertyItem<>(X_AXIS_GROUP, "Measuring Unit",
        chart3d.xAxisMeasuringUnitProperty(), getMeasuringUnits(chart3d.getXAxisPhysicalUnit()));
    // Only the choice list is replaced when the physical unit changes; this listener does not
    // touch the measuring unit value already set on the chart.
    xAxisPUItem.valueProperty().addListener((observable, oldValue, newValue) -> xAxisMUItem.setChoices(getMeasuringUnits(newValue)));
    
    LocaleStringPropertyItem yAxisNameItem = new LocaleStringPropertyItem(Y_AXIS_GROUP, "Name", chart3d.yAxisNameProperty());
    yAxisNameItem.setValidator(Validators.createNotEmptyValidator(emptyNameMsg));
    
    PaintPropertyItem yAxisColor = new PaintPropertyItem(Y_AXIS_GROUP, "Axis Color", chart3d.yAxisColorProperty());
    
    ChoicePropertyItem<PhysicalUnit> yAxisPUItem = new ChoicePropertyItem<>(Y_AXIS_GROUP, "Physical Unit",
        chart3d.yAxisPhysicalUnitProperty(), PhysicalUnitRegistry.getPhysicalUnits());
    yAxisPUItem.setNullable(false);
    yAxisPUItem.setValidator(Validators.createNotEmptyValidator(emptyAxisPUMsg));
    ChoicePropertyItem<MeasuringUnit> yAxisMUItem = new ChoicePropertyItem<>(Y_AXIS_GROUP, "Measuring Unit",
        chart3d.yAxisMeasuringUnitProperty(), getMeasuringUnits(chart3d.getYAxisPhysicalUnit()));
    yAxisPUItem.valueProperty().addListener((observable, oldValue, newValue) -> yAxisMUItem.setChoices(getMeasuringUnits(newValue)));
    
    BooleanPropertyItem yAxisInvertedItem = new BooleanPropertyItem(Y_AXIS_GROUP, "Invert Axis", chart3d.yAxisInvertedProperty());
    
    LocaleStringPropertyItem zAxisNameItem = new LocaleStringPropertyItem(Z_AXIS_GROUP, "Name", chart3d.zAxisNameProperty());
    zAxisNameItem.setValidator(Validators.createNotEmptyValidator(emptyNameMsg));
    
    PaintPropertyItem zAxisColor = new PaintPropertyItem(Z_AXIS_GROUP, "Axis Color", chart3d.zAxisColorProperty());
    
    EnumPropertyItem<Chart3DItemAxisColorPolicy> zAxisItemColorPolicyItem = new EnumPropertyItem<>(Z_AXIS_GROUP, "Item Color Policy",
        Chart3DItemAxisColorPolicy.class, chart3d.zAxisItemColorPolicyProperty());
    
    ChoicePropertyItem<PhysicalUnit> zAxisPUItem = new ChoicePropertyItem<>(Z_AXIS_GROUP, "Physical Unit",
        chart3d.zAxisPhysicalUnitProperty(), PhysicalUnitRegistry.getPhysicalUnits());
    zAxisPUItem.setNullable(false);
    zAxisPUItem.setValidator(Validators.createNotEmptyValidator(emptyAxisPUMsg));
    ChoicePropertyItem<MeasuringUnit> zAxisMUItem = new ChoicePropertyItem<>(Z_AXIS_GROUP, "Measuring Unit",
        chart3d.zAxisMeasuringUnitProperty(), getMeasuringUnits(chart3d.getZAxisPhysicalUnit()));
    zAxisPUItem.valueProperty().addListener((observable, oldValue, newValue) -> zAxisMUItem.setChoices(getMeasuringUnits(newValue)));
    
    EnumPropertyItem<Chart3DWAxisType> wAxisTypeItem = new EnumPropertyItem<>(W_AXIS_GROUP, "Type", Chart3DWAxisType.class,
        chart3d.wAxisTypeProperty());
    // The type is never null here, which the W-axis validators and read-only bindings below depend
    // on when comparing against None and Variable.
    wAxisTypeItem.setNullable(false);
    
    LocaleStringPropertyItem wAxisNameItem = new LocaleStringPropertyItem(W_AXIS_GROUP, "Name", chart3d.wAxisNameProperty());
    // The name is required only while a W-axis type other than None is chosen: type Variable with
    // a null name fails, type None passes with any name. The check reads the type from the chart,
    // not from this item, which is why a type change forces revalidation below.
    wAxisNameItem.setValidator(Validators.createValidator((o, ov, nv) -> {
      if(chart3d.getWAxisType() != null && chart3d.getWAxisType() != Chart3DWAxisType.None && nv == null) return false;
      return true;
    }, emptyNameMsg));
    
    EnumPropertyItem<Chart3DItemAxisColorPolicy> wAxisItemColorPolicyItem = new EnumPropertyItem<>(W_AXIS_GROUP, "Item Color Policy",
        Chart3DItemAxisColorPolicy.class, chart3d.wAxisItemColorPolicyProperty());
    // Same rule as the W-axis name: a null policy is invalid unless the type is None.
    wAxisItemColorPolicyItem.setValidator(Validators.createValidator((o, ov, nv) -> {
      if(chart3d.getWAxisType() != null && chart3d.getWAxisType() != Chart3DWAxisType.None
          && nv == null) return false;
      return true;
    }, "Item Color Policy must be set"));
    wAxisItemColorPolicyItem.setNullable(false);
    
    ChoicePropertyItem<PhysicalUnit> wAxisPUItem = new ChoicePropertyItem<>(W_AXIS_GROUP, "Physical Unit",
        chart3d.wAxisPhysicalUnitProperty(), PhysicalUnitRegistry.getPhysicalUnits());
    // The physical unit is required only for type Variable; for any other type a null unit passes.
    wAxisPUItem.setValidator(Validators.createValidator((o, ov, nv) -> {
      if(chart3d.getWAxisType() == Chart3DWAxisType.Variable && nv == null) return false;
      return true;
    }, emptyAxisPUMsg));
    
    ChoicePropertyItem<MeasuringUnit> wAxisMUItem = new ChoicePropertyItem<>(W_AXIS_GROUP, "Measuring Unit",
        chart3d.wAxisMeasuringUnitProperty(), getMeasuringUnits(chart3d.getWAxisPhysicalUnit()));
    wAxisPUItem.valueProperty().addListener((observable, oldValue, newValue) -> wAxisMUItem.setChoices(getMeasuringUnits(newValue)));
    
    BooleanPropertyItem swapZWAxesItem = new BooleanPropertyItem(W_AXIS_GROUP, "Swap Z and W Axes",
        chart3d.swapZWAxesProperty());
    
    
    // read-only handling
    wAxisNameItem.readOnlyProperty().bind(Bindings.equal(chart3d.wAxisTypeProperty(), Chart3DWAxisType.None));
    // Together with the name binding above, type None locks the name, color policy and swap items;
    // the physical and measuring unit items are editable only while the type is Variable.
    wAxisItemColorPolicyItem.readOnlyProperty().bind(Bindings.equal(chart3d.wAxisTypeProperty(), Chart3DWAxisType.None));
    wAxisPUItem.readOnlyProperty().bind(Bindings.notEqual(chart3d.wAxisTypeProperty(), Chart3DWAxisType.Variable));
    wAxisMUItem.readOnlyProperty().bind(Bindings.notEqual(chart3d.wAxisTypeProperty(), Chart3DWAxisType.Variable));
    swapZWAxesItem.readOnlyProperty().bind(Bindings.equal(chart3d.wAxisTypeProperty(), Chart3DWAxisType.None));
    
    // The cast picks the InvalidationListener overload. Revalidation is forced because the W-axis
    // validators depend on the type, not on their own values, so a type change alone would not
    // otherwise re-check them.
    wAxisTypeItem.valueProperty().addListener((InvalidationListener) il -> {
      wAxisNameItem.forceValidate();
      wAxisItemColorPolicyItem.forceValidate();
      wAxisPUItem.forceValidate();
      wAxisMUItem.forceValidate();
    });
    
    
    // add items to sheet
    sheet.getItems().addAll(idItem, chartGroupItem, dataClassItem, defaultRasterItem, nameItem, titleNameItem,
        visualOrderPositionItem, xAxisNameItem, xAxisColor, xAxisPUItem, xAxisMUItem, yAxisNameItem, yAxisColor, yAxisPUItem,
        yAxisMUItem, yAxisInvertedItem, zAxisNameItem, zAxisColor, zAxisItemColorPolicyItem, zAxisPUItem, zAxisMUItem, wAxisTypeItem,
        wAxisNameItem, wAxisItemColorPolicyItem, wAxisPUItem, wAxisMUItem, swapZWAxesItem);
    
    // Bound after every item is added, so each of them feeds both flags.
    hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
    hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
    
    // init
    parent.setCenter(sheet);
    
    // The part's dirty marker follows hasChanges on every change, so the workbench offers save
    // exactly while the sheet reports changes.
    hasChanges.addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> part.setDirty(newValue));
    
    part.setLabel(String.format("3D Chart: %s", chart3d.toString()));
    
    // Called directly so the preview shows this chart as soon as the editor opens, not only after
    // a later focus event.
    focus();
  }
  
  /**
   * Returns an empty list when the unit or the chart's data class is missing; otherwise it reads
   * all variables of the unit in a short-lived transaction and returns them as a fixed-size list.
   */
  private Collection<Variable> getAvailableVariables(final PhysicalUnit unit) {
    if(unit == null || chart3d.getDataStructureClass() == null) return new LinkedList<>();
    
    Transaction trx = Transactions.begin();
    try {
      return Arrays.asList(VariableDAO.getAll(trx, unit));
    }
    finally {
      Transactions.close(trx);
    }
  }
  
  private static Collection<MeasuringUnit> getMeasuringUnits(final PhysicalUnit physicalUnit) {
    // A null unit maps to an immutable empty list, so the measuring-unit items always get a
    // non-null choice collection.
    if(physicalUnit == null) return Collections.emptyList();
    return physicalUnit.getMeasuringUnits();
  }
  
  @Persist
  public void save() {
    // Nothing is written when no item reports a change, so saving a clean part does not touch the
    // database.
    if(!hasChanges.get()) return;
    
    // With any validation error the user is warned and nothing is written; the part stays dirty
    // and keeps its edits.
    if(hasErrors.get()) {
      Alert alert = new Alert(Alert.AlertType.WARNING);
      alert.setContentText(String.format("Cannot save %s. Fix errors first.", chart3d.toString()));
      alert.showAndWait();
      return;
    }
    
    Transaction trx = Transactions.begin();
    try {
      // saveOrUpdate returns the chart's id, so a newly created chart shows its generated id in
      // the read-only Id item.
      idItem.setValue(Chart3DDAO.saveOrUpdate(trx, chart3d));
      
      Transactions.commitSync(trx);
      
      // Change tracking is reset only after the commit returns, so a failed commit leaves every
      // item marked as changed.
      PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
      part.setDirty(false);
      part.setLabel(chart3d.toString());
      
      EnginPartUtils.refreshItems(chart3d, part);
    }
    
    catch(DAOOperationException exc) {
      // On failure the transaction is rolled back and an error dialog is shown over the editor
      // window. The early return skips the refresh below, while the finally block still closes the
      // transaction.
      Transactions.rollback(trx);
      DialogFactory.showExceptionDialog("Save chart", exc, sheet.getScene().getWindow());
      return;
    }
    finally {
      Transactions.close(trx);
    }
    
    // Reached only after a successful commit; the label is then set again with its prefix,
    // replacing the plain one set inside the try block.
    PartUtils.refreshParts(partService, Chart3D.class);
    part.setLabel(String.format("3D Chart: %s", chart3d.toString()));
  }
  
  @PreDestroy
  protected void close() {
    // Clears the dirty marker as the part is disposed, so unsaved changes are dropped without a
    // save prompt.
    part.setDirty(false);
  }
  
  @Focus
  public void focus() {
    MPart part = partService.findPart("de.selnenia.ewms.engin.gui.bottom.preview");
    // The preview part is shown only when its parent container differs from this editor's; when
    // they share one, it is not brought to the front.
    if(!part.getParent().equals(this.part.getParent())) {
      partService.showPart(part, EPartService.PartState.VISIBLE);
    }
    // The chart is stored under this key in the preview part's context, which is how the preview
    // learns what to display.
    part.getContext().set("preview-object", chart3d);
  }
}
