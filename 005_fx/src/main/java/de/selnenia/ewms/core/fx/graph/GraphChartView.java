/*
 * A JavaFX control that draws a tree of object groups, value groups, output values and input
 * values on a scrollable canvas, and fills each value with data read for a matching variable
 * instance. The constructor calls reloadConfiguration, which walks the group tree inside one
 * transaction and rebuilds the maps from variable instances to displayed values, then calls
 * reloadData. reloadData fetches values on a background task and pushes them into the matching
 * views on the FX thread. When the view is adjustable, context-menu actions change the model,
 * refresh the JSON text and usually reload the configuration. Input edits are queued as supplement
 * value changes until saveChanges or resetChanges.
 */
package de.selnenia.ewms.core.fx.graph;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.core.graph.ObjectGroup;
import de.selnenia.ewms.core.graph.ObjectInputValue;
import de.selnenia.ewms.core.graph.ObjectValue;
import de.selnenia.ewms.core.graph.ObjectValues;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.resources.Icons;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.concurrent.Worker;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.image.ImageView;
import javafx.scene.input.PickResult;
import javafx.scene.layout.StackPane;

import org.eclipse.gef.fx.nodes.InfiniteCanvas;

public class GraphChartView extends Control {
	private final MenuItem edit = new MenuItem("Edit", new ImageView(Icons.EDIT_ITEM_URL.toString()));
	private final MenuItem copy = new MenuItem("Copy");
	private final MenuItem paste = new MenuItem("Paste");
	private final MenuItem newGroup = new MenuItem("Objects Group");
	private final MenuItem newValues = new MenuItem("Object Values Group");
	private final MenuItem newOutputValue = new MenuItem("Output Value");
	private final MenuItem newInputValue = new MenuItem("Input Value");
	private final Menu create = new Menu("Create", new ImageView(Icons.ADD_ITEM_URL.toString()),
			newGroup, newValues, newOutputValue, newInputValue );
	private final MenuItem delete = new MenuItem("Delete", new ImageView(Icons.DELETE_ITEM_URL.toString()));
    /**
     * Installed only on adjustable views; the click handler enables or disables some of its items
     * each time before the menu is used.
     */
    private final ContextMenu contextMenu = new ContextMenu(edit, copy, paste, new SeparatorMenuItem(), create, delete);

    /**
     * Holds the JSON form of the root group; it is refreshed through childChanged after every
     * structural edit.
     */
    private SimpleStringProperty jsonView = new SimpleStringProperty();

    /**
     * Chooses between realtime and range mode and supplies the view type, custom view index and
     * from/to bounds read by reloadData.
     */
    private ITimeRangeFilter timeRangeFilter;

    /**
     * Created by the skin and handed to the data task in reloadData; it is still null during the
     * reload the constructor starts.
     */
    private ProgressIndicatorPane progressIndicator;

    /**
     * The innermost value, input value or value-group view under the last click, else the
     * enclosing group view, else null; every menu action branches on its runtime type.
     */
    private Node lastClick;
    private ObjectValues copyObject;

    /**
     * Click position relative to the top-left corner of lastClick in scene coordinates; it places
     * new groups and value groups, and pasted copies.
     */
    private double clickX;
    private double clickY;

	private final StructureObject rootObject;
	private final GraphChart graphChart;
	private final ObjectGroup rootObjectGroup;
	/**
	 * Maps the instance resolved for each output value in range mode to that value; one instance
	 * can feed several values, and a value whose instance was not found exactly once is stored
	 * under a null key.
	 */
	private final Multimap<VariableInstance, ObjectValue> rangeInstanceValues = HashMultimap.create();
	/**
	 * Same as the range map, but keyed by the realtime variable's instance when one is set and
	 * found, otherwise by the range instance.
	 */
	private final Multimap<VariableInstance, ObjectValue> realtimeInstanceValues = HashMultimap.create();
	/**
	 * Forward map used to push fetched values into input views; the reverse map below lets the
	 * input callback find the instance of an edited input.
	 */
	private final Multimap<VariableInstance, ObjectInputValue> inputInstanceValues = HashMultimap.create();
	private final java.util.Map<ObjectInputValue, VariableInstance> inputValuesInstances = new HashMap<ObjectInputValue, VariableInstance>();

	/**
	 * Keeps at most one pending change per instance, so a later edit of the same input replaces
	 * the earlier one.
	 */
	private final HashMap<VariableInstance, SupplementValueChange> supplementValuesChanges = new HashMap<>();
	private final BooleanProperty hasChanges = new SimpleBooleanProperty();
	/**
	 * Read once, when the skin is built, so changing it afterwards does not add or remove the menu
	 * or the handlers.
	 */
	private boolean adjustable = true;
    /**
     * Set while fetched values are written into input views, so the input callback can tell those
     * programmatic updates from user edits.
     */
    private volatile boolean reloadingData = false;

	public boolean isAdjustable() {
		return adjustable;
	}

	public void setAdjustable(boolean adjustable) {
		this.adjustable = adjustable;
	}

	/**
	 * Fields are assigned before reloadConfiguration because loading reads rootObject and
	 * rootObjectGroup, and the data reload it triggers reads the time range filter.
	 */
	public GraphChartView(StructureObject rootObject, GraphChart graphChart, ITimeRangeFilter timeRangePrefs) {
		super();
		this.rootObject = rootObject;
        this.graphChart = graphChart;
		this.rootObjectGroup = graphChart.getRootObjectGroup();
		this.timeRangeFilter = timeRangePrefs;
		reloadConfiguration();
		getStylesheets().add(GraphChartView.class.getResource("object-graph.css").toExternalForm());
		getStyleClass().add("object-graph");
	}

	/**
	 * The skin is built before reloadData runs, so the freshly created value views exist when
	 * fetched values are handed out; the reload started by the constructor had no views to update.
	 * On any exception the stack trace is printed and null is returned.
	 */
	protected Skin<?> createDefaultSkin() {
		Skin<?> skin;
		try {
		    skin = new DefaultSkin(this);
		    reloadData();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return skin;
	}

	private class DefaultSkin extends SkinBase<GraphChartView> {
		protected DefaultSkin(GraphChartView control) {
			super(control);

            // The input value views found in the tree at this point get the callback, which is how
            // user edits reach supplementValuesChanges.
            ObjectGroupView rootOGV = new ObjectGroupView(rootObject, rootObjectGroup, isAdjustable());
            ScrollPane scrollPane = new ScrollPane(new StackPane(new InfiniteCanvas(), rootOGV));
            for (ObjectInputValueView oivv : FXUtils.findChildren(rootOGV, ObjectInputValueView.class)) {
                oivv.setInputValueChangedCallback(inputValueChangedCallback);
            }
			scrollPane.setFitToHeight(true);
			scrollPane.setFitToWidth(true);

            progressIndicator = new ProgressIndicatorPane(scrollPane);
			getChildren().add(progressIndicator);

            // Binding the root group's content size to the laid-out view keeps the model, and
            // therefore its JSON, in step with the displayed size.
            rootObjectGroup.contentWidthProperty().bind(rootOGV.widthProperty());
            rootObjectGroup.contentHeightProperty().bind(rootOGV.heightProperty());

            // Non-adjustable views stop here: no context menu or handlers, although input edits
            // are still recorded through the callback.
            if (!isAdjustable())
            	return;

			setContextMenu(contextMenu);

			// Searches outward from the clicked node for a value, then an input value, then a
			// value group; output, input and copy items are enabled only if one was found. Only
			// after that does it fall back to a group view, so clicking empty group space leaves
			// those three items disabled.
			setOnMouseClicked(e -> {
				PickResult pickResult = e.getPickResult();
				lastClick = FXUtils.findParent(pickResult.getIntersectedNode(), ObjectValueView.class);
				if (lastClick == null)
                    lastClick = FXUtils.findParent(pickResult.getIntersectedNode(), ObjectInputValueView.class);
				if (lastClick == null)
					lastClick = FXUtils.findParent(pickResult.getIntersectedNode(), ObjectValuesView.class);

				newOutputValue.setDisable(lastClick == null);
				newInputValue.setDisable(lastClick == null);
				copy.setDisable(lastClick == null);

                if (lastClick == null)
                    lastClick = FXUtils.findParent(pickResult.getIntersectedNode(), ObjectGroupView.class);

                if (lastClick != null) {
					// Example: a scene click at (250, 180) on a view whose scene bounds start at
					// (200, 100) gives clickX 50 and clickY 80.
					Bounds clickBounds = lastClick.localToScene(lastClick.getBoundsInLocal());
					clickX = e.getSceneX() - clickBounds.getMinX();
					clickY = e.getSceneY() - clickBounds.getMinY();
				}
			});

			// Editing a group only affects layout, so it relayouts and refreshes the JSON; editing
			// a value group, value or input value can change bound objects or variables, so the
			// configuration is reloaded too.
			edit.setOnAction(e -> {
                if (lastClick instanceof ObjectGroupView) {
                    ObjectGroupView ogv = (ObjectGroupView) lastClick;
                    if (ObjectGroupView.edit(getScene().getWindow(), ogv.getObjectGroup())) {
                        ogv.updateMinBounds();
                        GraphChartView.this.requestLayout();
                        childChanged();
                    }
                } else if (lastClick instanceof ObjectValuesView) {
                    ObjectValuesView ovv = (ObjectValuesView) lastClick;
                    if (ObjectValuesView.edit(getScene().getWindow(), ovv.getObjectValues())) {
                    	ovv.updateView();
                    	childChanged();
                        reloadConfiguration();
                    }
                } else if (lastClick instanceof ObjectValueView) {
                	// Value dialogs need the structure class of the enclosing value group; without
                	// one an error dialog is shown and nothing is edited.
                	ObjectValueView ov = (ObjectValueView) lastClick;
                	ObjectValuesView ovv = (ObjectValuesView) FXUtils.findParent(ov, ObjectValuesView.class);
                	StructureClass structureClass = ovv.getObjectValues().getStructureClass();
                	if (structureClass == null) {
            			Alert alert = new Alert(Alert.AlertType.ERROR);
            			alert.initOwner(getScene().getWindow());
    		            alert.setContentText("Structure Class ist Null. Please set Structure Class at ObjectValues first!");
		                alert.showAndWait();
                		return;
                	}
                    if (ObjectValueView.edit(getScene().getWindow(), structureClass, ov.getObjectValue())) {
                    	ov.updateValueView();
                    	childChanged();
                        reloadConfiguration();
                    }
                } else if (lastClick instanceof ObjectInputValueView) {
                	ObjectInputValueView ov = (ObjectInputValueView) lastClick;
                	ObjectValuesView ovv = (ObjectValuesView) FXUtils.findParent(ov, ObjectValuesView.class);
                	StructureClass structureClass = ovv.getObjectValues().getStructureClass();
                	if (structureClass == null) {
            			Alert alert = new Alert(Alert.AlertType.ERROR);
            			alert.initOwner(getScene().getWindow());
    		            alert.setContentText("Structure Class ist Null. Please set Structure Class at ObjectValues first!");
		                alert.showAndWait();
                		return;
                	}
                    if (ObjectInputValueView.edit(getScene().getWindow(), structureClass, ov.getObjectInputValue())) {
                    	ov.updateInputValueView();
                    	childChanged();
                        reloadConfiguration();
                    }
                }
			});

            // The subgroup gets half the clicked group's size and sits near the click, clamped to
            // stay inside the parent. Example: parent 400x300, click (300, 250): x = max(0,
            // min(290, 400-200-12)) = 188, y = max(0, min(220, 300-150-12-20)) = 118. childChanged
            // runs even when no group was clicked.
            newGroup.setOnAction(e -> {
                if (lastClick instanceof ObjectGroupView) {
                    ObjectGroupView ogv = (ObjectGroupView) lastClick;
                    ObjectGroup clickOg = ogv.getObjectGroup();
                    ObjectGroup og = new ObjectGroup();
                    og.setLabel("Subgroup");
                    og.setContentHeight(clickOg.getContentHeight() / 2.0);
                    og.setContentWidth(clickOg.getContentWidth() / 2.0);
					og.setContentLayoutX(Math.max(0.0, Math.min(clickX - 10, clickOg.getContentWidth() - og.getContentWidth() - 12)));
					og.setContentLayoutY(Math.max(0.0, Math.min(clickY - 30, clickOg.getContentHeight() - og.getContentHeight() - 12 - 20)));
                    clickOg.getObjectGroups().add(og);
                }
                childChanged();
            });
            // Width is half the group's width, at most 130; the vertical clamp assumes a fixed
            // height of 40. The value group is added only if the dialog is confirmed.
            newValues.setOnAction(e -> {
                if (lastClick instanceof ObjectGroupView) {
                    ObjectGroupView ogv = (ObjectGroupView) lastClick;
                    ObjectGroup clickOg = ogv.getObjectGroup();
                    ObjectValues ov = new ObjectValues();
					ov.setContentWidth(Math.min(clickOg.getContentWidth() / 2.0, 130.0));
					ov.setContentLayoutX(Math.max(0.0, Math.min(clickX - 10, clickOg.getContentWidth() - ov.getContentWidth() - 12)));
					ov.setContentLayoutY(Math.max(0.0, Math.min(clickY - 30, clickOg.getContentHeight() - 40 - 12 - 20)));
                    if (ObjectValuesView.edit(getScene().getWindow(), ov)) {
                    	clickOg.getObjectValues().add(ov);
                    	childChanged();
                    }
                }
            });
            // The target value group is either the clicked one or the one enclosing the clicked
            // value or input value. Its structure class is used, else the class of its fixed
            // structure object, else null. reloadConfiguration runs even if the dialog is
            // cancelled.
            newOutputValue.setOnAction(e -> {
                if (lastClick instanceof ObjectValuesView || lastClick instanceof ObjectValueView ||
                		lastClick instanceof ObjectInputValueView) {
                	ObjectValues clickOV;
                	if (lastClick instanceof ObjectValuesView)
                		clickOV = ((ObjectValuesView)lastClick).getObjectValues();
                	else
                    	clickOV = ((ObjectValuesView)FXUtils.findParent(lastClick, ObjectValuesView.class)).getObjectValues();
                    ObjectValue ov = new ObjectValue();
                    StructureClass clazz = clickOV.getStructureClass();
                    if (clazz == null)
                    	clazz = clickOV.getStructureObject() != null ? clickOV.getStructureObject().getStructureClass() : null;
                    if (ObjectValueView.edit(getScene().getWindow(), clazz, ov)) {
                    	clickOV.getValues().add(ov);
                    	childChanged();
                    }
                }
                reloadConfiguration();
            });
            // Same target and class lookup as for output values, but the new entry goes into the
            // input list.
            newInputValue.setOnAction(e -> {
                if (lastClick instanceof ObjectValuesView || lastClick instanceof ObjectValueView ||
                		lastClick instanceof ObjectInputValueView) {
                	ObjectValues clickOV;
                	if (lastClick instanceof ObjectValuesView)
                		clickOV = ((ObjectValuesView)lastClick).getObjectValues();
                	else
                    	clickOV = ((ObjectValuesView)FXUtils.findParent(lastClick, ObjectValuesView.class)).getObjectValues();
                    ObjectInputValue ov = new ObjectInputValue();
                    StructureClass clazz = clickOV.getStructureClass();
                    if (clazz == null)
                    	clazz = clickOV.getStructureObject() != null ? clickOV.getStructureObject().getStructureClass() : null;
                    if (ObjectInputValueView.edit(getScene().getWindow(), clazz, ov)) {
                    	clickOV.getInputValues().add(ov);
                    	childChanged();
                    }
                }
                reloadConfiguration();
            });

            // Only a reference to the model is kept here; the copy is made at paste time, so each
            // paste adds a separate copy. Paste becomes enabled after the first successful copy
            // and stays enabled.
            copy.setOnAction(e -> {
            	if (lastClick instanceof ObjectValuesView) {
            		copyObject = ((ObjectValuesView)lastClick).getObjectValues();
            	} else if (lastClick instanceof ObjectValueView) {
            		copyObject = ((ObjectValuesView)FXUtils.findParent(lastClick, ObjectValuesView.class)).getObjectValues();
            	}
            	if (copyObject != null)
                	paste.setDisable(false);
            });
            paste.setDisable(true);
            // The copy is added to the group enclosing the last click; nothing happens without a
            // copied object or an enclosing group view.
            paste.setOnAction(e -> {
            	if (copyObject == null)
            		return;
                ObjectValues ov = copyObject.copy();
                ov.setContentLayoutX(clickX);
                ov.setContentLayoutY(clickY);
                ObjectGroupView clickOGV = lastClick == null ? null : (ObjectGroupView) FXUtils.findParent(lastClick, ObjectGroupView.class);
                if (clickOGV == null)
                	return;
               	clickOGV.getObjectGroup().getObjectValues().add(ov);
                childChanged();
                reloadConfiguration();
            });

        	// Groups and value groups are removed only when they have a parent group view, so the
        	// root group cannot be deleted. Values and input values are removed from their
        	// enclosing value group.
        	delete.setOnAction(e -> {
            	if (lastClick instanceof ObjectGroupView) {
            		ObjectGroupView clickOGV = (ObjectGroupView)lastClick;
            		if (clickOGV.getObjectGroupViewParent() != null) {
            			clickOGV.getObjectGroupViewParent().getObjectGroup().getObjectGroups().remove(clickOGV.getObjectGroup());
            			childChanged();
            		}
            	} else if (lastClick instanceof ObjectValuesView) {
            		ObjectValuesView clickOV = (ObjectValuesView)lastClick;
                    if (clickOV.getObjectGroupViewParent() != null) {
                        clickOV.getObjectGroupViewParent().getObjectGroup().getObjectValues().remove(clickOV.getObjectValues());
                        childChanged();
                    }
            	} else if (lastClick instanceof ObjectValueView) {
            		ObjectValueView clickOV = (ObjectValueView)lastClick;
            		ObjectValuesView ovv = (ObjectValuesView) FXUtils.findParent(clickOV, ObjectValuesView.class);
                    if (ovv != null) {
                    	ovv.getObjectValues().getValues().remove(clickOV.getObjectValue());
                        childChanged();
                    }
            	} else if (lastClick instanceof ObjectInputValueView) {
            		ObjectInputValueView clickOV = (ObjectInputValueView)lastClick;
            		ObjectValuesView ovv = (ObjectValuesView) FXUtils.findParent(clickOV, ObjectValuesView.class);
                    if (ovv != null) {
                    	ovv.getObjectValues().getInputValues().remove(clickOV.getObjectInputValue());
                        childChanged();
                    }
            	}
                reloadConfiguration();
            });
		}
	}

	/**
	 * Returns a new list of the pending changes, one per instance.
	 */
	public List<SupplementValueChange> getSupplementValuesChanges() {
		return new ArrayList<>(supplementValuesChanges.values());
	}

	public void resetChanges() {
		supplementValuesChanges.clear();
		hasChanges.set(false);
	}

	public ObservableBooleanValue hasChangesProperty() {
		return hasChanges;
	}

	public boolean hasChanges() {
		return hasChanges.get();
	}

	/**
	 * Unrasterized changes are stamped with the given timestamp and all changes are sent in a
	 * single DAO call. If that call throws, resetChanges is not reached and the pending changes
	 * remain for another attempt.
	 */
	public void saveChanges(Instant unrasterizedValuesTs, boolean overwriteLaterUnrasterizedValues) throws DAOOperationException {
		List<SupplementValueChange> supplementValuesChanges = getSupplementValuesChanges();
		for (SupplementValueChange svc : supplementValuesChanges) {
			if (svc.isUnrasterizedValue())
				svc.setUnrasterizedTs(unrasterizedValuesTs);
		}
		if (!supplementValuesChanges.isEmpty())
			VariableInstanceDAO.applySupplementValuesChanges(supplementValuesChanges.toArray(new SupplementValueChange[0]), overwriteLaterUnrasterizedValues);
		resetChanges();
	}

	interface InputValueChangedCallback {
		void onEdit(ObjectInputValue oiv, Double newValue);
	}

	/**
	 * A change is recorded only when no data reload is running, the value is not null, the input
	 * resolved to exactly one instance and that instance uses the Unrasterized strategy;
	 * everything else is dropped.
	 */
	private final InputValueChangedCallback inputValueChangedCallback = (oiv, newValue) -> {
		if (reloadingData)
			return;
		VariableInstance instance = inputValuesInstances.get(oiv);
		if (newValue != null && instance != null && instance.getSupplementValueStrategy() == SupplementValueStrategy.Unrasterized) {
			SupplementValueChange change = new SupplementValueChange(instance, null, null, null, newValue);
			supplementValuesChanges.put(instance, change);
			hasChanges.set(true);
		} else {
			// ignore changes for non unrasterized variables instances
		}
	};

	/**
	 * Pending edits are discarded first, so a reload loses unsaved input changes.
	 */
	public void reloadData() {
		resetChanges();
		final boolean realtime = timeRangeFilter.getType() == TimeRangeFilterType.RealtimeView;
		final RawValuesViewType viewType = timeRangeFilter.getType().toRawValueViewType();
		final Integer customViewIndex = timeRangeFilter.getCustomViewIndex();
		final Instant from = timeRangeFilter.getFrom();
		final Instant to = timeRangeFilter.getTo();
		// Output instances come first and input instances after them; index i of the fetched array
		// belongs to instances[i], and the update loops below depend on that order.
		final VariableInstance[] outputInstances = realtime ? realtimeInstanceValues.keySet().toArray(l -> new VariableInstance[l]) : rangeInstanceValues.keySet().toArray(l -> new VariableInstance[l]);
		// keys() yields an instance once per mapped input, unlike keySet() for outputs, so an
		// instance shared by two inputs is fetched twice and its inputs are updated once for each
		// occurrence.
		final VariableInstance[] inputInstances = inputInstanceValues.keys().toArray(l -> new VariableInstance[l]);
		final VariableInstance[] instances = Arrays.copyOf(outputInstances, outputInstances.length + inputInstances.length);
		for (int i = 0; i < inputInstances.length; i++)
			instances[outputInstances.length + i] = inputInstances[i];
		CallableTask<IVarValue[]> task = new CallableTask<IVarValue[]>() {
			@Override
			public IVarValue[] call() throws Exception {
				// Range mode reads one collection per instance over from..to with the overall
				// raster and keeps its first value. Realtime mode reads the last valid value
				// within ten times the realtime raster's toMilli() value, e.g. 60000 gives 600000.
				if (!realtime) {
					IVarValuesCollection[] lowResValues = VariableInstanceDAO.getVarValues(viewType, customViewIndex, instances, from, to, ComplexRaster.OVERALL);
					IVarValue[] values = new IVarValue[lowResValues.length];
					for (int i = 0; i < values.length; i++)
						values[i] = lowResValues[i].getFirst();
					return values;
				} else {
					Raster realtimeViewRaster = ServerDAO.getRealtimeViewRaster();
					IVarValue[] values = VariableInstanceDAO.getLastValidVarValues(viewType, null, instances, realtimeViewRaster.toMilli() * 10);
					return values;
				}
			}
		};
		TaskUtils.executeUITask(progressIndicator, task)
			.consumeResult((state, result) -> {
				IVarValue[] values = (IVarValue[])result;
				// Views are updated only when the task succeeded, and only on the FX thread.
				if (state == Worker.State.SUCCEEDED) {
		            Platform.runLater(() -> {
	                	try {
	                		// Setting the flag before the updates and clearing it in finally keeps
	                		// the input callback from treating loaded values as user edits, even
	                		// if an update throws.
	                		reloadingData = true;
	                		// Views are looked up by model object in the current scene graph, so
	                		// values that have no view are skipped.
	                		Map<ObjectValue, ObjectValueView> objectValueViews = new HashMap<>();
			                for (ObjectValueView ovv : FXUtils.findChildren(this, ObjectValueView.class)) {
			                	objectValueViews.put(ovv.getObjectValue(), ovv);
			                }
	
			                Map<ObjectInputValue, ObjectInputValueView> objectInputValueViews = new HashMap<>();
			                for (ObjectInputValueView oivv : FXUtils.findChildren(this, ObjectInputValueView.class)) {
			                	objectInputValueViews.put(oivv.getObjectInputValue(), oivv);
			                }

			                for (int i = 0; i < outputInstances.length; i++) {
			                	VariableInstance instance = outputInstances[i];
			                	IVarValue value = values[i];
			                    for (ObjectValue ov : (realtime ? realtimeInstanceValues : rangeInstanceValues).get(instance)) {
			                    	ObjectValueView ovv = objectValueViews.get(ov);
			                    	if (ovv != null)
			                    		ovv.updateValue(value, realtime);
			                    }
			                }

			                for (int i = 0; i < inputInstances.length; i++) {
			                	VariableInstance instance = inputInstances[i];
			                	IVarValue value = values[outputInstances.length + i];
			                    for (ObjectInputValue oiv : inputInstanceValues.get(instance)) {
			                    	ObjectInputValueView oivv = objectInputValueViews.get(oiv);
			                    	if (oivv != null)
			                    		oivv.updateValue(value);
			                    }
			                }
	                	} finally {
	                		reloadingData = false;
	                	}
			        });
				}
			});
	}

	/**
	 * Replaces the filter and reloads data without reloading the configuration.
	 */
	public void loadData(ITimeRangeFilter timeRangeFilter) {
		this.timeRangeFilter = timeRangeFilter;
		reloadData();
	}

	/**
	 * All four maps are cleared and rebuilt inside one transaction, which is closed even if
	 * loading fails. The data reload runs after the transaction is closed.
	 */
	protected void reloadConfiguration() {
		Transaction trx = Transactions.begin();
		try {
			rangeInstanceValues.clear();
			realtimeInstanceValues.clear();
			inputInstanceValues.clear();
			inputValuesInstances.clear();
			loadConfiguration(trx, rootObjectGroup);
		} finally {
			Transactions.close(trx);
		}

		reloadData();
	}

    /**
     * Depth-first: child groups are loaded before the group's own value groups. A value group
     * whose structure object cannot be resolved is skipped with all its values.
     */
    protected void loadConfiguration(Transaction trx, ObjectGroup group) {
        for (ObjectGroup childGroup : group.getObjectGroups()) {
        	loadConfiguration(trx, childGroup);
        }
        for (ObjectValues objectValues : group.getObjectValues()) {
        	StructureObject object = findStructureObject(trx, rootObject, objectValues);
        	if (object == null)
        		continue;

        	for (ObjectValue objectValue : objectValues.getValues()) {
        		// Variables are re-read by id; a variable that no longer exists is cleared on the
        		// model and the value is not mapped.
        		if (objectValue.getVariable() == null)
        			continue;
        		Variable var = VariableDAO.get(trx, objectValue.getVariable().getId());
        		if (var == null) {
        			objectValue.setVariable(null);
        			continue;
        		}
    			objectValue.setVariable(var);
    			// The instance is used only when exactly one exists directly on the object;
    			// otherwise the range and realtime instances stay null.
    			VariableInstance[] instances = VariableDAO.findInstances(trx, var, object, SearchPolicy.This);
    			VariableInstance rangeInstance = null;
    			VariableInstance realtimeInstance = null;
    			if (instances.length == 1) {
    				rangeInstance = instances[0];
            		rangeInstance.setVariable(var);
    				realtimeInstance = rangeInstance;
    			}

        		// An optional realtime variable replaces the realtime instance when exactly one
        		// instance is found; otherwise the realtime instance stays the range instance.
        		if (objectValue.getRealtimeVariable() != null) {
                	var = VariableDAO.get(trx, objectValue.getRealtimeVariable().getId());
        			objectValue.setRealtimeVariable(var);
        			instances = VariableDAO.findInstances(trx, var, object, SearchPolicy.This);
        			if (instances.length == 1) {
        				realtimeInstance = instances[0];
                		realtimeInstance.setVariable(var);
        			}
        		}
        		rangeInstanceValues.put(rangeInstance, objectValue);
        		realtimeInstanceValues.put(realtimeInstance, objectValue);
        	}

        	// An input is registered only when its variable has exactly one instance on the
        	// object; otherwise it gets no value and its edits are ignored by the callback.
        	for (ObjectInputValue objectInputValue : objectValues.getInputValues()) {
        		if (objectInputValue.getVariable() == null)
        			continue;
    			Variable var = VariableDAO.get(trx, objectInputValue.getVariable().getId());
        		if (var == null) {
        			objectInputValue.setVariable(null);
        			continue;
        		}
    			objectInputValue.setVariable(var);
    			VariableInstance[] instances = VariableDAO.findInstances(trx, var, object, SearchPolicy.This);
    			if (instances.length == 1) {
    				VariableInstance instance = instances[0];
    				inputInstanceValues.put(instance, objectInputValue);
    				inputValuesInstances.put(objectInputValue, instance);
    			}
        	}
		}
    }

    void childChanged() {
        updateJsonView();
    }

    /**
     * A null root group yields null JSON text.
     */
    void updateJsonView() {
        if (rootObjectGroup == null) {
            jsonView.set(null);
        } else {
            jsonView.set(rootObjectGroup.toJson());
        }
    }

    public SimpleStringProperty jsonViewProperty() {
        return jsonView;
    }

	/**
	 * An explicitly set structure object is re-read by id. Otherwise the object is searched by
	 * class below the root with the configured policy, or Auto if none is set. Null is returned
	 * when the root or the class is missing, or when the search does not find exactly one
	 * candidate.
	 */
	public static StructureObject findStructureObject(Transaction trx, StructureObject rootObject, ObjectValues objectValues) {
		StructureObject object = objectValues.getStructureObject();
		if (object == null) {
    		if (rootObject == null || objectValues.getStructureClass() == null)
    			return null;
    		SearchPolicy searchPolicy = objectValues.getStructureObjectSearchPolicy();
    		if (searchPolicy == null)
    			searchPolicy = SearchPolicy.Auto;
			StructureObject[] candidates = StructureObjectDAO.findObjects(trx, rootObject, objectValues.getStructureClass(), searchPolicy);
			if (candidates.length != 1)
				return null;
			return candidates[0];
		} else
			return StructureObjectDAO.get(trx, object.getId().intValue());
	}

}
