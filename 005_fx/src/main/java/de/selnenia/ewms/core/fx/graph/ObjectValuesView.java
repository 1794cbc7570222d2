/*
 * Node that draws one ObjectValues on the graph chart: a label box with background and border,
 * plus one child view per value and per input value. updateView rebuilds all of this from the
 * model. The view listens to both value lists; on any change it redraws and tells the enclosing
 * GraphChartView through childChanged. Size and position come from the model's content geometry,
 * which the ResizableContentView methods read and write alongside the drag and resize state. The
 * static edit method opens ObjectValuesPrefsDialog and copies the results back on OK.
 */
package de.selnenia.ewms.core.fx.graph;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.graph.ObjectInputValue;
import de.selnenia.ewms.core.graph.ObjectValue;
import de.selnenia.ewms.core.graph.ObjectValues;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ui.fx.utils.FXUtils;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import lombok.SneakyThrows;

class ObjectValuesView extends VBox implements ResizableContentView {
	/**
	 * Fill used for the label box when the model has no background color.
	 */
	public static final Background DEFAULT_BACKGROUND = new Background(
			new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY));

	/**
	 * Nesting: dragWrapper holds labelContainer, which holds the centered label box and
	 * valuesContainer. updateView may replace dragWrapper's child with valuesContainer alone.
	 */
	private final Label label = new Label();
	private final VBox vLabel = new VBox(label);
	private final VBox valuesContainer = new VBox(3);
	private final VBox labelContainer = new VBox(5, vLabel, valuesContainer);
	private final VBox dragWrapper = new VBox(labelContainer);

	/**
	 * Passed with the model to GraphChartView.findStructureObject to resolve the object whose text
	 * and graphic the label shows.
	 */
	private final StructureObject rootObject;

	private final ObjectValues objectValues;
	/**
	 * Set from outside through setObjectGroupViewParent and null until then.
	 */
	private ObjectGroupView parent;

	{
		getStyleClass().add("object-values");
	}

	/**
	 * Drag start coordinates and flags kept for code that drives drags and resizes through
	 * ResizableContentView. This class itself reads only yResizing.
	 */
	private double originalX;
	private double originalY;

	private boolean dragging;
	private boolean xResizing;
	private boolean yResizing;

	private final boolean adjustable;

	public ObjectValuesView(StructureObject rootObject, ObjectValues objectValues, boolean adjustable) {
		this.rootObject = rootObject;
		this.objectValues = objectValues;
		this.adjustable = adjustable;

		vLabel.setAlignment(Pos.CENTER);
		VBox.setVgrow(vLabel, Priority.ALWAYS);
		labelContainer.getStyleClass().add("object-values-label-container");
		labelContainer.setAlignment(Pos.CENTER);
		VBox.setVgrow(labelContainer, Priority.ALWAYS);
		valuesContainer.getStyleClass().addAll("obect-values-container");
		VBox.setVgrow(dragWrapper, Priority.ALWAYS);
		getChildren().add(dragWrapper);

		// Shared by both value lists. It redraws first, then notifies the enclosing chart so the
		// chart can react to the new content.
		InvalidationListener objectValuesChangedListener = il -> {
			updateView();
			final GraphChartView graphChart = FXUtils.findParent(this, GraphChartView.class);
			graphChart.childChanged();
		};

		objectValues.getValues().addListener(objectValuesChangedListener);
		objectValues.getInputValues().addListener(objectValuesChangedListener);

		// Initial render, since the listeners fire only on later changes.
		updateView();

		if (isAdjustable()) {
			setOnMouseClicked(event -> {
				// Only a primary-button double-click toggles hideLabel. The event is consumed, the
				// view redraws, and the chart then reloads its data.
				if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
					event.consume();
					getObjectValues().setHideLabel(!getObjectValues().isHideLabel());
					updateView();
					FXUtils.findParent(this, GraphChartView.class).reloadData();
				}
			});
		}
	}

	public boolean isAdjustable() {
		return adjustable;
	}

	/**
	 * Rebuilds the whole view from the model on each call: it resolves the object, recreates the
	 * value children, then applies layout, colors and geometry. SneakyThrows lets any checked
	 * exception from closing the transaction escape without a throws clause.
	 */
	@SneakyThrows
	public void updateView() {
		final StructureObject object;
		{
			// The transaction is open only for the lookup, and the resolved object may be null.
			try (Transaction trx = Transactions.begin()) {
				object = GraphChartView.findStructureObject(trx, rootObject, objectValues);
			}
		}

		// Children are recreated on every call rather than updated: value views first, then input
		// value views.
		valuesContainer.getChildren().clear();

		for (ObjectValue oiv : objectValues.getValues()) {
			valuesContainer.getChildren().add(new ObjectValueView(oiv));
		}

		for (ObjectInputValue oiv : objectValues.getInputValues()) {
			valuesContainer.getChildren().add(new ObjectInputValueView(oiv));
		}

		// The hidden-label layout applies only when at least one value or input value exists. With
		// both lists empty, the label box is shown even if hideLabel is set, so the node is not
		// left empty.
		if (objectValues.isHideLabel() && (!objectValues.getValues().isEmpty() || !objectValues.getInputValues().isEmpty())) {
			// rational: override background and border and label
			dragWrapper.getChildren().setAll(valuesContainer);
		}

		else {
			// Label precedence is a non-empty local label, then the resolved object's text and
			// graphic, then nothing at all.
			final String localLabel = objectValues.getLocalLabel();
			if (localLabel != null && !localLabel.isEmpty()) {
				label.setGraphic(null);
				label.setText(localLabel);
			} else if (object != null) {
				label.setGraphic(object.getGraphic());
				label.setText(object.toString());
			} else {
				label.setGraphic(null);
				label.setText(null);
			}

			if (objectValues.getBackgroundColor() != null) {
				labelContainer.setBackground(new Background(new BackgroundFill(objectValues.getBackgroundColor(),
						CornerRadii.EMPTY, Insets.EMPTY)));
			} else {
				labelContainer.setBackground(DEFAULT_BACKGROUND);
			}

			// The border falls back to solid black with default widths, just as the background
			// falls back to white.
			if (objectValues.getBorderColor() != null) {
				labelContainer.setBorder(new Border(new BorderStroke(objectValues.getBorderColor(), BorderStrokeStyle.SOLID,
						CornerRadii.EMPTY, BorderWidths.DEFAULT)));
			} else {
				labelContainer.setBorder(new Border(
						new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
			}

			// valuesContainer leaves the label box when there is nothing to list. It is put back
			// only if absent, so it is never added twice.
			if (objectValues.getValues().isEmpty() && objectValues.getInputValues().isEmpty()) {
				labelContainer.getChildren().remove(valuesContainer);
			} else if (!labelContainer.getChildren().contains(valuesContainer)) {
				labelContainer.getChildren().add(valuesContainer);
			}

			dragWrapper.getChildren().setAll(labelContainer);
		}

		// Geometry is applied last and taken from the model, so each redraw resets size and
		// position to the stored values.
		setWidth(objectValues.getContentWidth());
		setHeight(objectValues.getContentHeight());
		setLayoutX(objectValues.getContentLayoutX());
		setLayoutY(objectValues.getContentLayoutY());
	}

	/**
	 * Returns true only when OK was pressed. In that case each edited field is copied from the
	 * dialog's copy onto objectValues one by one. On Cancel it returns false and objectValues is
	 * left unchanged.
	 */
	public static boolean edit(Window owner, ObjectValues objectValues) {
		final ObjectValuesPrefsDialog dlg = new ObjectValuesPrefsDialog(owner, objectValues);
		final ButtonType btn = dlg.showAndWait().get();
		if (btn.equals(ButtonType.OK)) {
			final ObjectValues dlgObjectValues = dlg.getObjectValues();

			objectValues.setStructureClass(dlgObjectValues.getStructureClass());
			objectValues.setStructureObjectSearchPolicy(dlgObjectValues.getStructureObjectSearchPolicy());
			objectValues.setStructureObject(dlgObjectValues.getStructureObject());

			objectValues.setLabel(dlgObjectValues.getLabel());
			objectValues.setHideLabel(dlgObjectValues.isHideLabel());

			objectValues.setBackgroundColor(dlgObjectValues.getBackgroundColor());
			objectValues.setBorderColor(dlgObjectValues.getBorderColor());

			objectValues.setContentWidth(dlgObjectValues.getContentWidth());
			objectValues.setContentHeight(dlgObjectValues.getContentHeight());
			objectValues.setContentLayoutX(dlgObjectValues.getContentLayoutX());
			objectValues.setContentLayoutY(dlgObjectValues.getContentLayoutY());

			return true;
		}
		return false;
	}

	/**
	 * These overrides only delegate to VBox. updateView uses them to apply the model's width and
	 * height.
	 */
	@Override
	protected void setWidth(double value) {
		super.setWidth(value);
	}

	@Override
	protected void setHeight(double value) {
		super.setHeight(value);
	}

	@Override
	public ObjectGroupView getObjectGroupViewParent() {
		return parent;
	}

	public void setObjectGroupViewParent(ObjectGroupView parent) {
		this.parent = parent;
	}

	public ObjectValues getObjectValues() {
		return objectValues;
	}

	/**
	 * Content geometry is read from and written to the model, not the node. The node catches up on
	 * the next updateView.
	 */
	@Override
	public double getContentWidth() {
		return objectValues.getContentWidth();
	}

	@Override
	public void setContentWidth(double contentWidth) {
		objectValues.setContentWidth(contentWidth);
	}

	@Override
	public double getContentHeight() {
		return objectValues.getContentHeight();
	}

	@Override
	public void setContentHeight(double contentHeight) {
		objectValues.setContentHeight(contentHeight);
	}

	@Override
	public double getContentLayoutX() {
		return objectValues.getContentLayoutX();
	}

	@Override
	public void setContentLayoutX(double contentLayoutX) {
		objectValues.setContentLayoutX(contentLayoutX);
	}

	@Override
	public double getContentLayoutY() {
		return objectValues.getContentLayoutY();
	}

	@Override
	public void setContentLayoutY(double contentLayoutY) {
		objectValues.setContentLayoutY(contentLayoutY);
	}

	/**
	 * The wrapper around the content is the drag handle, while mouse events are taken on the view
	 * itself.
	 */
	@Override
	public Region getDragNode() {
		return dragWrapper;
	}

	@Override
	public Region getMouseHandleNode() {
		return this;
	}

	@Override
	public double getOriginalX() {
		return originalX;
	}

	@Override
	public void setOriginalX(double originalX) {
		this.originalX = originalX;
	}

	@Override
	public double getOriginalY() {
		return originalY;
	}

	@Override
	public void setOriginalY(double originalY) {
		this.originalY = originalY;
	}

	@Override
	public boolean getXResizing() {
		return xResizing;
	}

	@Override
	public void setXResizing(boolean xResizing) {
		this.xResizing = xResizing;
	}

	@Override
	public boolean getYResizing() {
		// Vertical resizing is reported only while the label is shown. With hideLabel set this
		// returns false even when the stored flag is true.
		if (yResizing && !objectValues.isHideLabel()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setYResizing(boolean yResizing) {
		this.yResizing = yResizing;
	}

	@Override
	public boolean getDragging() {
		return dragging;
	}

	@Override
	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}
}
