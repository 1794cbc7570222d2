/*
 * Shows a Sankey diagram for one structure object and time range, built from a chart definition.
 * reloadData runs a task that opens a transaction and walks each root node through
 * buildNodesRecursive. That method finds variable instances, reads one value per instance through
 * loadValue, and adds nodes and links to two shared sets, which become a SankeyFXChart. The chart
 * is then placed into sankeyChartContainer on the FX thread. The skin has to exist before any
 * reload, because the progress pane that reloadData uses is only created by DefaultSkin.
 */
package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SankeyNode;
import de.selnenia.ewms.core.charts.SankeyNodeType;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.UsageDomains;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.charts.sankey.SankeyFXChart;
import de.selnenia.ui.fx.charts.sankey.SankeyFXLink;
import de.selnenia.ui.fx.charts.sankey.SankeyFXNode;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.StringConverter;

import org.eclipse.gef.fx.nodes.InfiniteCanvas;

public class SankeyChartView extends Control {

	private final SankeyChart chartDefinition;
	private final StructureObject structureObject;
	
	/**
	 * Not final: loadData replaces it, and loadValue reads it while a reload task builds the
	 * chart.
	 */
	private ITimeRangeFilter timeRangeFilter;
	
	/**
	 * Created eagerly because both the skin (which embeds it) and reloadData (which sets its
	 * center) use the same instance.
	 */
	private final BorderPane sankeyChartContainer = new BorderPane();
	
	/**
	 * Stays null until DefaultSkin's constructor assigns it.
	 */
	private ProgressIndicatorPane progressIndicator;

	public SankeyChartView(SankeyChart chartDefinition, StructureObject structureObject,
			ITimeRangeFilter timeRangePrefs) {
		this.chartDefinition = chartDefinition;
		this.structureObject = structureObject;
		this.timeRangeFilter = timeRangePrefs;
	}
	
	/**
	 * Realtime filters return the instance's current value. Any other filter asks for the values
	 * between from and to with the OVERALL raster, which yields one aggregated value, so the first
	 * element is the result.
	 */
	private IVarValue loadValue(VariableInstance instance) {
		if(this.timeRangeFilter.getType() == TimeRangeFilterType.RealtimeView) {
			return VariableInstanceDAO.getCurrentValue(instance);
		} else {
			IVarValuesCollection values = VariableInstanceDAO.getVarValues(
					this.timeRangeFilter.getType().toRawValueViewType(),
					this.timeRangeFilter.getCustomViewIndex(), instance,
					this.timeRangeFilter.getFrom(), this.timeRangeFilter.getTo(), ComplexRaster.OVERALL);
			// Since we surely use a ComplexRaster, the collection can contain only one value:
			return values.getFirst();
		}
	}
	
	@Override
	protected Skin<?> createDefaultSkin() {
		try {
			// The skin is built first so that progressIndicator is set before reloadData hands it
			// to TaskUtils.
			Skin<?> skin = new DefaultSkin(this);
			
			this.reloadData();
			
			return skin;
		} catch(IllegalConfigException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void reloadData() {
		CallableTask<SankeyFXChart> task = new CallableTask<SankeyFXChart>() {
			@Override
			public SankeyFXChart call() throws Exception {
				// The transaction is closed in finally, so it is released even when building the
				// chart throws.
				Transaction trx = Transactions.begin();
				try {
					ObservableSet<SankeyFXNode> fxNodes = FXCollections.observableSet();
					ObservableSet<SankeyFXLink> fxLinks = FXCollections.observableSet();
					// Each root starts at the view's structure object with no source node, so its
					// FX nodes sit in column 0 and have no incoming link.
					for(SankeyNode rootNode : chartDefinition.getRootNodes()) {
						buildNodesRecursive(trx, rootNode, structureObject, null, fxNodes, fxLinks);
					}
					return new SankeyFXChart(fxNodes, fxLinks);
				} finally {
					Transactions.close(trx);
				}
			}
		};
		
		TaskUtils.executeUITask(progressIndicator, task).consumeResult((s, result) -> {
			SankeyFXChart chart = result;
			// A null result leaves whatever chart was shown before; runLater keeps the scene-graph
			// change on the FX thread.
			if(chart != null) {
				Platform.runLater(() -> sankeyChartContainer.setCenter(chart));
			}
		});
	}
	
	private void buildNodesRecursive(Transaction trx, SankeyNode node, StructureObject object,
			SankeyFXNode sourceNode, Collection<SankeyFXNode> fxNodes, Collection<SankeyFXLink> fxLinks) {
		
		final SearchPolicy searchPolicy;
		// A Recursive node reads the object itself at the top level and its top children at deeper
		// levels. For example, root Recursive on a building gives the building, then its children
		// on the next call. DirectChild and ObjectVariable read the object itself, and every other
		// type reads top children.
		switch(node.getType()) {
		case Recursive:
			if(sourceNode == null) {
				searchPolicy = SearchPolicy.This;
			} else {
				searchPolicy = SearchPolicy.TopChildren;
			}
			break;
		case DirectChild:
			searchPolicy = SearchPolicy.This;
			break;
		case ObjectVariable:
			searchPolicy = SearchPolicy.This;
			break;
		default:
			searchPolicy = SearchPolicy.TopChildren;
			break;
		}
		
		Collection<VariableInstance> instances = new LinkedList<>();
		// DirectChild ignores searchPolicy and looks up the variable on each direct child
		// separately.
		if(node.getType() == SankeyNodeType.DirectChild) {
			for(StructureObject directChild : object.getChildren()) {
				instances.addAll(Arrays.asList(VariableDAO.findInstances(trx,
						node.getVariable(), directChild, SearchPolicy.This)));
			}
		} else {
			instances.addAll(Arrays.asList(VariableDAO.findInstances(trx,
					node.getVariable(), object, searchPolicy)));
		}
		
		// The chart's default unit wins; otherwise the physical unit's DEFAULT-domain unit is used
		// for every value label.
		final MeasuringUnit displayUnit;
		if(this.chartDefinition.getDefaultMeasuringUnit() != null) {
			displayUnit = this.chartDefinition.getDefaultMeasuringUnit();
		} else {
			displayUnit = this.chartDefinition.getPhysicalUnit().getMeasuringUnit(UsageDomains.DEFAULT);
		}
		
		for(VariableInstance subInstance : instances) {
			// The object is re-fetched by id inside this transaction and then attached to the
			// instance before its value is loaded.
			StructureObject subObject = StructureObjectDAO.get(trx, subInstance.getStructureObject().getId());
			
			// Instances whose object does not pass the subclass check against the node's structure
			// class are dropped.
			if(!StructureClassDAO.isSubclass(trx, node.getStructureClass(), subObject.getStructureClass())) {
				continue;
			}
			
			subInstance.setStructureObject(subObject);
			IVarValue iVal = loadValue(subInstance);
			// Invalid, zero or negative values produce no node, no link and no descendants.
			if(!iVal.isValid() || iVal.getValue() <= 0.0) {
				continue;
			}
			
			String title = node.getLocalTitle();
			final String label;
			if(title != null && !title.isEmpty()) {
				// "{object}" in the node title is replaced by the object's text, e.g. "Load of
				// {object}" becomes "Load of Hall 2".
				label = title.replaceAll("\\{object\\}", subObject.toString());
			} else {
				label = subObject.toString();
			}
			
			StringConverter<Double> valueFormatter = new StringConverter<Double>() {
				@Override
				public String toString(Double object) {
					// Converts from the variable's own unit into displayUnit when formatting.
					return displayUnit.formatValue(object, node.getVariable().getMeasuringUnit());
				}
				
				@Override
				public Double fromString(String string) {
					return null;
				}
			};
			
			SankeyFXNode targetNode = new SankeyFXNode(subObject.getGraphic(), label, valueFormatter);
			targetNode.setValue(iVal.getValue());
			if(node.getType() == SankeyNodeType.ObjectVariable) {
				targetNode.setShowGraphic(false);
			}
			fxNodes.add(targetNode);
			// The column is one right of the source, so root, child and grandchild land in columns
			// 0, 1 and 2.
			targetNode.setFixedHorizontalPosition(sourceNode != null ? sourceNode.getHorizontalPosition() + 1 : 0);
			if(subObject.getDefaultColor() != null) {
				final Color fxColor = subObject.getDefaultColor();
				targetNode.setFill(fxColor);
			} else {
				// Objects without a default colour get a random opaque colour, which differs on
				// each reload.
				final Color fxColor = new Color(Math.random(), Math.random(), Math.random(), 1);
				targetNode.setFill(fxColor);
			}
			
			if(sourceNode != null) {
				// The link carries the target's own value, so the flow into a node equals that
				// node's value.
				SimpleDoubleProperty valueProperty = new SimpleDoubleProperty(iVal.getValue());
				SankeyFXLink link = new SankeyFXLink(sourceNode, targetNode, valueProperty, valueFormatter);
				fxLinks.add(link);
			}
			
			// Recursive descent always has a non-null source, so the deeper call switches to
			// TopChildren.
			if(node.getType() == SankeyNodeType.Recursive) {
				// Recursive nodes descend further into the structure with the same node definition
				buildNodesRecursive(trx, node, subObject, targetNode, fxNodes, fxLinks);
			}
			// Configured child nodes are then built with this target as their source, one column
			// further right.
			for(SankeyNode subNode : node.getChildren()) {
				buildNodesRecursive(trx, subNode, subObject, targetNode, fxNodes, fxLinks);
			}
		}
	}
	
	public void loadData(ITimeRangeFilter timeRangeFilter) {
		// The filter must be stored before reloading, since the task reads it through loadValue.
		this.timeRangeFilter = timeRangeFilter;
		this.reloadData();
	}
	
	private class DefaultSkin extends SkinBase<SankeyChartView> {

		protected DefaultSkin(SankeyChartView control) throws IllegalConfigException {
			super(control);																						
			
			// The InfiniteCanvas lies beneath the chart container in the same StackPane.
			final StackPane ic = new StackPane(new InfiniteCanvas(), sankeyChartContainer);
			ic.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, null)));
			ic.setBorder(new Border(new BorderStroke(Color.LIGHTGREY, BorderStrokeStyle.SOLID,
					CornerRadii.EMPTY, BorderWidths.DEFAULT)));
			BorderPane container = new BorderPane(new StackPane(ic) {
				{
					this.setPadding(new Insets(6));
					BackgroundFill fill = new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY);
					this.setBackground(new Background(fill));
				}
			});
			
		    String title = SankeyChartView.this.chartDefinition.getLocalTitle();
		    // Without a title no top area is added; "{object}" is replaced by the view's structure
		    // object.
		    if(title != null) {
		    	title = title.replaceAll("\\{object\\}", SankeyChartView.this.structureObject.toString());
		    	Label label = new Label(title);
		    	label.getStyleClass().add("chart-title");
		    	label.setFont(Font.font("SansSerif", FontWeight.BOLD, 18));
		    	StackPane.setAlignment(label, Pos.CENTER);
		    	container.setTop(new StackPane(label) {
		    		{
		    			setPadding(new Insets(5));
		    		}
		    	});
		    }
		    
			// The progress pane wraps the whole container and is the skin's only child; reloadData
			// shows progress over it.
			progressIndicator = new ProgressIndicatorPane(container);
			
			this.getChildren().add(progressIndicator);
		}
		
	}
	
}
