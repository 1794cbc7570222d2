/*
 * JavaFX editor part that shows a ring plot of variable instances under one structure object and
 * accepts more instances dropped onto it. addVariableInstances fills a Chart2D model with one y
 * axis per physical unit, and a Chart2DView renders it. The view loads data when the injected time
 * range filter changes and reloads on refresh. A context-menu toggle adds or removes a values
 * table that mirrors the chart's selection and marks the part dirty on edits. The shared
 * exportable-items value lists the view and, while shown, the table.
 */
package de.selnenia.ewms.analisys.gui.parts;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.PlotType;
import de.selnenia.ewms.core.charts.SeriesGroup;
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
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SplitPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.fx.core.Memento;
import org.eclipse.fx.core.di.ContextValue;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class DynamicPieChartPart {
	public static final String ID = "de.selnenia.ewms.analisys.gui.partdescriptor.charts.dynamicpiechart";

	public static final URL VALUES_ICON_URL = Resources.getResourceUrl("/icons/16x16/","eclipse/arraypartition_obj.gif");

	@Inject
	@PersistedIdObject
	private StructureObject structureObject;

	@Inject
	@PersistedIdObject
	private VariableInstance[] variableInstances;

	private ITimeRangeFilter timeRangeFilter;

	@Log
	@Inject
	private Logger logger;

	/**
	 * Instances already on the chart, used to skip duplicates and saved as state; it holds the
	 * instances as passed in, not the reloaded copies.
	 */
	private Set<VariableInstance> allInstances = new HashSet<>();
	private Chart2DView jfcv;

	private ChartValuesTable valuesTable;
	private ProgressIndicatorPane valuesTablePane;
	private CheckMenuItem showTableValuesItem;

	private final Chart2D chart = new Chart2D();

	@Inject
	@ContextValue("exportable-items")
	private Property<List<IExportable>> exportItemsProperty;

	/**
	 * This part's own entries in the shared export list, replaced by a new list on each change.
	 */
	private ArrayList<IExportable> exportItems;

	@Inject
	private MPart part;

	@PostConstruct
	public void postConstruct(BorderPane parent,Scene scene, IEclipseContext context) throws IllegalConfigException{
		// Runs before the view exists, so only the chart model is filled; the view is then created
		// from that filled model.
		addVariableInstances(variableInstances);
		
		chart.setPlotType(PlotType.RingPlot);

		jfcv = Chart2DView.create(chart,structureObject,context.createChild());
		jfcv.setUseStructureObjectColorsForObject(false);
		jfcv.setShowFullSeriesNames(true);

		exportItems = new ArrayList<>();
		exportItems.add(jfcv);
		exportItemsProperty.setValue(exportItems);

		SplitPane spliter = new SplitPane(jfcv);
		spliter.setOrientation(Orientation.VERTICAL);

		showTableValuesItem = new CheckMenuItem("Values", new ImageView(VALUES_ICON_URL.toString()));
		showTableValuesItem.setOnAction((e) ->{
			// Unchecking finds the indicator pane wrapping a values table and removes it from the
			// split pane and the export list; the table object is kept for reuse.
			if(!showTableValuesItem.isSelected()) {
				Node varTable = null;
				for(Node tableCandidate : spliter.getItems()) {
					if(tableCandidate instanceof ProgressIndicatorPane && ((ProgressIndicatorPane)tableCandidate).getContent() instanceof ChartValuesTable) {
						@SuppressWarnings("unused")
						ChartValuesTable content = (ChartValuesTable)((ProgressIndicatorPane)tableCandidate).getContent();
						varTable = tableCandidate;
					}
				}
				if(varTable != null) {
					spliter.getItems().remove(varTable);
					// Copy before removing so setValue receives a new object rather than the list
					// the property already holds.
					exportItems = new ArrayList<>(exportItems);
					exportItems.remove(valuesTable);
					exportItemsProperty.setValue(exportItems);
				}
				return;
			}
			// The table and its listeners are built once, on the first check; later checks re-add
			// the same pane.
			if(valuesTable == null) {
				valuesTable = new ChartValuesTable(jfcv.toString());
				valuesTable.getColumns().addAll(jfcv.getVarValuesColumns());
				valuesTable.hasChangesProperty().addListener((observable, oldValue, newValue) -> part.setDirty(newValue));
				valuesTablePane = new ProgressIndicatorPane(valuesTable);

				final ProgressIndicatorPane pip = valuesTablePane;
				final ChartValuesTable fvvt = valuesTable;
				jfcv.stateProperty().addListener((observable, oldValue, newValue) -> {
					// The table shows a progress indicator while the chart loads, and its columns
					// are reset from the chart once it is Ready.
					pip.showIndicator(newValue == UIObjectState.Loading);

					if(newValue == UIObjectState.Ready)
						fvvt.getColumns().setAll(jfcv.getVarValuesColumns());
				});

				// Selections are mirrored both ways by timestamp and object.
				jfcv.dataSelectionProperty().addListener((observable, oldValue, newValue) -> {
					fvvt.selectData(newValue.getEndTimestamp(), newValue.getObject());
				});

				fvvt.dataSelectionProperty().addListener((observable, oldValue, newValue) -> {
					jfcv.selectData(newValue.getEndTimestamp(), newValue.getObject());
				});
			}


			exportItems = new ArrayList<>(exportItems);
			exportItems.add(valuesTable);
			exportItemsProperty.setValue(exportItems);

			spliter.getItems().add(valuesTablePane);
		});

		jfcv.setContextMenu(new ContextMenu(showTableValuesItem));
		parent.setCenter(spliter);

		jfcv.setOnDragOver(event -> {
			// Only the first semicolon-separated id decides whether a LINK transfer is accepted;
			// drags starting on the chart itself are never accepted.
			if(event.getGestureSource() == jfcv) {
				//ignore drags started from the chart itself
			} else {
				Dragboard db= event.getDragboard();
				String clipboardContent = db.getString();
				String[] ss;
				if(clipboardContent != null && (ss = clipboardContent.split(";")).length != 0) {
					String part=ss[0];
					Object o=IdObject.getObjectByFullId(getClass().getClassLoader(), part);
					if(o instanceof VariableInstance) {
						event.acceptTransferModes(TransferMode.LINK);
					}
				}
			}
			event.consume();
		});

		jfcv.setOnDragDropped(event -> {
			Dragboard db= event.getDragboard();
			String clipboardContent = db.getString();
			if(clipboardContent != null) {
				// The set drops duplicate ids, then a list copy is sorted into natural order; an
				// empty result adds nothing.
				Collection<VariableInstance> instancesToAdd = new HashSet<>();
				for(String part:clipboardContent.split(";")) {
					Object o=IdObject.getObjectByFullId(getClass().getClassLoader(), part);
					if(o instanceof VariableInstance) {
						instancesToAdd.add((VariableInstance)o);
					}
				}
				instancesToAdd = new LinkedList<>(instancesToAdd);
				Collections.sort((List<VariableInstance>)instancesToAdd);
				try {
					if(!instancesToAdd.isEmpty()) {
						addVariableInstances(instancesToAdd.toArray(new VariableInstance[0]));
					}
				}catch (IllegalConfigException e) {
					logger.error("Error adding instances", e);
				}
			}
			event.consume();
		});
	}

	public void addVariableInstances(VariableInstance[] instances) throws IllegalConfigException {

		// Instances and their variables are re-read in one transaction, closed in finally even if
		// a lookup throws.
		Transaction trx = Transactions.begin();
		try {

			for(VariableInstance instance:instances) {
				if(!allInstances.contains(instance)) {
					VariableInstance inst = VariableInstanceDAO.get(trx, instance.getId());
					inst.setVariable(VariableDAO.get(trx, inst.getVariable().getId()));

					// Axes match on identity of the physical unit object, not equals. Example: two
					// instances sharing one unit object added to an empty chart give one axis and
					// one group on the first, and the second series joins that group, so one axis
					// holds two series.
					Optional<YAxis> yAxisOp = chart.getYAxes().stream().filter(a-> a.getPhysicalUnit() == inst.getVariable().getPhysicalUnit()).findAny();
					YAxis yAxis;
					SeriesGroup group;

					if(yAxisOp.isPresent()) {
						yAxis = yAxisOp.get();
						// Axes are only created in the branch below, each with a single group, so
						// index 0 is that group.
						group = yAxis.getSeriesGroups().get(0);
					} else {
						yAxis = new YAxis();
						yAxis.setPhysicalUnit(inst.getVariable().getPhysicalUnit());
						yAxis.setDefaultMeasuringUnit(inst.getVariable().getMeasuringUnit());
						chart.getYAxes().add(yAxis);
						group = new SeriesGroup();
						group.setType(yAxis.getDefaultRendererType());
						group.setYAxis(yAxis);
						yAxis.getSeriesGroups().add(group);
						String muName = inst.getVariable().getPhysicalUnit().getName();
						if(muName != null && !muName.isEmpty())
							yAxis.setTitle(muName);
					}
					VarSeries2D series = new VarSeries2D();
					series.setVariable(inst.getVariable());
					series.setVariableInstance(inst);
					series.setYAxis(yAxis);
					series.setSeriesGroup(group);
					group.getSeries().add(series);
					allInstances.add(instance);
				}
			}
		}finally {
			Transactions.close(trx);
		}

		// Skipped during postConstruct. Later the view is reconfigured, the export list is rebuilt
		// with the table only if it exists and is checked, and data is reloaded.
		if(jfcv != null) {
			jfcv.applyConfig(chart);

			exportItems = new ArrayList<>();
			exportItems.add(jfcv);
			if(valuesTable != null && showTableValuesItem.isSelected())
				exportItems.add(valuesTable);
			exportItemsProperty.setValue(exportItems);

			refresh();
		}

	}

	@Refresh
	public void refresh() {
		jfcv.reloadData();
	}

	@Inject
	private void reloadData(ITimeRangeFilter timeRangeFilter) {
		this.timeRangeFilter = timeRangeFilter;
		if(jfcv != null)
			jfcv.loadData(timeRangeFilter);
	}

	@PersistState
	public void persistUIState(Memento state) {
		state.put(StructureObject.class.getName(), structureObject, "fx.idobject_serializer");
		// Saves every instance on the chart, including dropped ones, not only the originally
		// injected array.
		state.put(VariableInstance[].class.getName(),allInstances.toArray(new VariableInstance[0]), "fx.idobject_serializer");
	}

	@PreDestroy
	public void preDestroy() {
		jfcv.dispose();
		jfcv = null;

		// This part's items are removed from the shared list, which is set as a new copy.
		List<IExportable> exportables = exportItemsProperty.getValue();
		if(exportables != null) {
			exportables.removeAll(exportItems);
			exportItemsProperty.setValue(new ArrayList<>(exportables));
		}
		exportItems = null;
	}

}
