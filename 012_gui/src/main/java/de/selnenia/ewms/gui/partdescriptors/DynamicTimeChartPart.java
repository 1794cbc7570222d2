/*
 * Shows a time chart of variable instances, and the user can add more instances by dragging them
 * onto it. The injected instances, and any dropped later, go through addVariableInstances. It
 * reloads them in a transaction and files each one as a series under a Y axis per physical unit in
 * the shared Chart2D model. The Chart2DView renders that model and loads data for the injected
 * time range filter. A check menu item toggles a values table, built on first use, that follows
 * the chart's selection and loading state. The part's exportable items are republished to the
 * context whenever the shown chart or table changes.
 */
package de.selnenia.ewms.gui.partdescriptors;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.fx.model.IExportable;
import de.selnenia.ewms.core.fx.model.UIObjectState;
import de.selnenia.ewms.core.fx.tables.ChartValuesTable;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.gui.Messages;
import de.selnenia.ewms.gui.di.PersistedIdObject;
import de.selnenia.resources.Resources;
import de.selnenia.ui.di.Refresh;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.model.IdObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SplitPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.fx.core.Memento;
import org.eclipse.fx.core.di.ContextValue;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class DynamicTimeChartPart {

	public static final String ID = "de.selnenia.ewms.gui.partdescriptors.dynamictimechart";
	public static final URL VALUES_ICON_URL = Resources.getResourceUrl("/icons/16x16/", "eclipse/arraypartition_obj.gif");

	@Inject
	@PersistedIdObject
	private StructureObject structureObject;

	@Inject
	@PersistedIdObject
	private VariableInstance[] variableInstances;
	
	private ITimeRangeFilter timeRangeFilter;

	@Inject
	@Log
	private Logger logger;

	/**
	 * Instances already charted, used to skip duplicates. It holds the objects passed in, not the
	 * reloaded copies, and persistUIState writes it out.
	 */
	private Set<VariableInstance> allInstances = new HashSet<>();
	private Chart2DView jfcv;
	private ChartValuesTable valuesTable;
	private ProgressIndicatorPane valuesTablePane;
	private CheckMenuItem showTableValuesItem;

	/**
	 * Model filled by addVariableInstances and passed to the view. It exists before the view, so
	 * instances injected at construction can be added first.
	 */
	private final Chart2D chart = new Chart2D();

	@Inject
	@ContextValue("exportable-items")
	private Property<List<IExportable>> exportItemsProperty;
	/**
	 * This part's own share of the shared export list. It is replaced by a new list on each change
	 * rather than edited in place, so the property receives a new value.
	 */
	private ArrayList<IExportable> exportItems;

	@Inject
	private MPart part;
	private BorderPane parent;
	
	/**
	 * Bound to the values table's change flag once the table exists. Until then it stays false, so
	 * save does nothing.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty();


	@PostConstruct
	public void postConstruct(BorderPane parent, Scene scene, IEclipseContext context) throws IllegalConfigException {
		this.parent = parent;
		
		// jfcv is still null here, so this call only fills the chart model. The view is created
		// from that model right after.
		this.addVariableInstances(this.variableInstances);

		this.jfcv = Chart2DView.create(this.chart, this.structureObject, context.createChild());
		this.jfcv.setUseStructureObjectColorsForObject(false);
		this.jfcv.setShowFullSeriesNames(true);
		
		this.exportItems = new ArrayList<>();
		this.exportItems.add(this.jfcv);
		this.exportItemsProperty.setValue(this.exportItems);
    
		SplitPane spliter = new SplitPane(jfcv);
		spliter.setOrientation(Orientation.VERTICAL);
		
		this.showTableValuesItem = new CheckMenuItem("Values", new ImageView(VALUES_ICON_URL.toString()));
		// The first check builds the table and its listeners once. Unchecking only detaches the
		// pane and the export entry, so a later check reuses the same table and listeners.
		this.showTableValuesItem.setOnAction(event -> {
			if (this.showTableValuesItem.isSelected()) {
				if (this.valuesTable == null) {
					this.valuesTable = new ChartValuesTable(this.jfcv.toString());
					this.valuesTable.getColumns().addAll(this.jfcv.getVarValuesColumns());
					this.hasChanges.bind(this.valuesTable.hasChangesProperty());
					this.valuesTable.hasChangesProperty().addListener((observable, oldValue, newValue) -> this.part.setDirty(newValue));
					this.valuesTablePane = new ProgressIndicatorPane(this.valuesTable);
					// Local copies tie the listeners below to this table and pane.
					ProgressIndicatorPane pip = this.valuesTablePane;
					ChartValuesTable fvvt = this.valuesTable;
					// Loading shows the busy indicator. Ready resets the table columns, since the
					// chart's series may have changed.
					this.jfcv.stateProperty().addListener((observable, oldValue, newValue) -> {
						pip.showIndicator(newValue == UIObjectState.Loading);
						if (newValue == UIObjectState.Ready) {
							fvvt.getColumns().setAll(this.jfcv.getVarValuesColumns());
						}
					});
					// Selections are mirrored both ways by end timestamp and object. Picking a
					// point in the chart selects the matching table row, and the reverse.
					this.jfcv.dataSelectionProperty().addListener((observable, oldValue, newValue) -> {
						fvvt.selectData(newValue.getEndTimestamp(), newValue.getObject());
					});
					fvvt.dataSelectionProperty().addListener((observable, oldValue, newValue) -> {
						this.jfcv.selectData(newValue.getEndTimestamp(), newValue.getObject());
					});
				}
				this.exportItems = new ArrayList<>(this.exportItems);
				this.exportItems.add(this.valuesTable);
				this.exportItemsProperty.setValue(this.exportItems);
				spliter.getItems().add(this.valuesTablePane);
			} else if (this.valuesTable != null) {
				spliter.getItems().remove(this.valuesTablePane);
				this.exportItems = new ArrayList<>(this.exportItems);
				this.exportItems.remove(this.valuesTable);
				this.exportItemsProperty.setValue(this.exportItems);
			}
		});
		this.jfcv.setContextMenu(new ContextMenu(this.showTableValuesItem));

		parent.setCenter(spliter);

		// Only drags from another source are checked. LINK is accepted when the first
		// ';'-separated id resolves to a VariableInstance, so for "a;b" only "a" is tested.
		this.jfcv.setOnDragOver(event -> {
			if (event.getGestureSource() != this.jfcv) {
				String[] ss;
				String clipboardContent = event.getDragboard().getString();
				if ((clipboardContent == null) || ((ss = clipboardContent.split(";")).length == 0)) {
					event.consume();
					return;
				}
				String part = ss[0];
				Object o = IdObject.getObjectByFullId(getClass().getClassLoader(), part);
				if (o instanceof VariableInstance) {
					event.acceptTransferModes(TransferMode.LINK);
				}
			}
			event.consume();
		});
		this.jfcv.setOnDragDropped(event -> {
			String clipboardContent = event.getDragboard().getString();
			if (clipboardContent != null) {
				// Every id is resolved. Ids that are not variable instances are skipped, and
				// duplicates collapse in the set. The rest are sorted by their natural order and
				// added in that order.
				Collection<VariableInstance> instancesToAdd = new HashSet<>();
				for (String part : clipboardContent.split(";")) {
					Object o = IdObject.getObjectByFullId(getClass().getClassLoader(), part);
					if (o instanceof VariableInstance) {
						VariableInstance instance = (VariableInstance) o;
						instancesToAdd.add(instance);
					}
				}
				instancesToAdd = new LinkedList<>(instancesToAdd);
				Collections.sort((List<VariableInstance>) instancesToAdd);
				try {
					if (!instancesToAdd.isEmpty()) {
						addVariableInstances(instancesToAdd.toArray(new VariableInstance[0]));
					}
				} catch (IllegalConfigException e) {
					this.logger.error("Error adding instances", e);
				}
			}
			event.consume();
		});
	}
	
	/**
	 * Adds a series for each instance not yet charted. Each instance is reloaded with its variable
	 * by id inside one transaction, which the finally block closes even if a lookup fails. Axes
	 * are shared by physical unit, matched by identity. Two instances whose variables hold the
	 * same unit object share one axis; a third with another unit gets a new axis, titled with the
	 * unit's name when that name is non-empty. Once the view exists, the config is reapplied and
	 * data reloaded. The export list is rebuilt too, with the table included only while it is
	 * shown.
	 */
	public void addVariableInstances(VariableInstance... instances) throws IllegalConfigException {
		Transaction trx = Transactions.begin();
		try {
			for(VariableInstance instance: instances) {
				if(!this.allInstances.contains(instance)) {
					VariableInstance inst = VariableInstanceDAO.get(trx, instance.getId());
					inst.setVariable(VariableDAO.get(trx, inst.getVariable().getId()));
					
					YAxis yAxis;
					
					Optional<YAxis> yAxisOp = this.chart.getYAxes().stream().filter(a -> a.getPhysicalUnit() == inst.getVariable().getPhysicalUnit()).findAny();
					if(yAxisOp.isPresent()) {
						yAxis = yAxisOp.get();
					} else {
						yAxis = new YAxis();
						yAxis.setPhysicalUnit(inst.getVariable().getPhysicalUnit());
						yAxis.setDefaultMeasuringUnit(inst.getVariable().getMeasuringUnit());
						
						this.chart.getYAxes().add(yAxis);
						
						String muName = inst.getVariable().getPhysicalUnit().getName();
						if(muName != null && !muName.isEmpty()) {
							yAxis.setTitle(muName);
						}
					}
					
					VarSeries2D series = new VarSeries2D();
					series.setVariable(inst.getVariable());
					series.setVariableInstance(inst);
					yAxis.getSeries().add(series);
					// Records the passed instance, not the reloaded copy, so the contains check
					// relies on VariableInstance equality.
					this.allInstances.add(instance);
				}
			}
		} finally {
			Transactions.close(trx);
		}
		if(this.jfcv != null) {
			this.jfcv.applyConfig(this.chart);
			this.exportItems = new ArrayList<>();
			this.exportItems.add(this.jfcv);
			if(this.valuesTable != null && this.showTableValuesItem.isSelected()) {
				this.exportItems.add(this.valuesTable);
			}
			this.exportItemsProperty.setValue(this.exportItems);
		    
			refresh();
		}
	}

	@Refresh
	public void refresh() {
		this.jfcv.reloadData();
	}

	/**
	 * Called by injection whenever the context's time range filter changes. This includes calls
	 * before postConstruct, when there is no view yet and the filter is only stored.
	 */
	@Inject
	private void reloadData(ITimeRangeFilter timeRangeFilter) {		
		this.timeRangeFilter = timeRangeFilter;
		if(this.jfcv != null) {
			this.jfcv.loadData(timeRangeFilter);
		}
	}

	/**
	 * Acts only when the values table reports changes. After saving, the chart is reloaded to show
	 * the saved values. Any failure is shown in a dialog rather than propagated.
	 */
	@Persist
	public void save() {
    	if(this.hasChanges.get()) {
			try {
				if(this.valuesTable != null && this.valuesTable.hasChanges()) {
					this.valuesTable.saveChanges();
				}
				refresh();
			} catch(Exception exc) {
				ExceptionDialog dlg = new ExceptionDialog(exc);
				dlg.setContentText(Messages.partdescriptors_ViewNodeInstancePart_ErrorSavingSupplValues);
				dlg.show();
			}
    	}
	}

	/**
	 * Stores every charted instance, dropped ones included, under the key of the injected array
	 * type. A restored part therefore starts with the same series.
	 */
	@PersistState
	public void persistUIState(Memento state) {
		state.put(StructureObject.class.getName(), this.structureObject, "fx.idobject_serializer");
		state.put(VariableInstance[].class.getName(), this.allInstances.toArray(new VariableInstance[0]), "fx.idobject_serializer");
	}

	/**
	 * Removes only this part's entries from the shared export list and publishes a copy, so other
	 * parts' exportables remain.
	 */
	@PreDestroy
	public void preDestroy() {
		this.jfcv.dispose();
		this.jfcv = null;
		
		List<IExportable> exportables = this.exportItemsProperty.getValue();
		if (exportables != null) {
			exportables.removeAll(this.exportItems);
	    	this.exportItemsProperty.setValue(new ArrayList<>(exportables));
		}
		this.exportItems = null;
		this.parent.getChildren().clear();
	}
}
