/*
 * Collects the parameters for a deep-learning run on one of several XYZ series. The constructor
 * binds each parameter property to an item on a property sheet and attaches validators to them.
 * The OK button stays disabled while any item reports an error. The dialog's result is the chosen
 * series on OK and null otherwise. The remaining parameters are read afterwards through getters,
 * which raise the node count, layer count and axis resolutions to their lower bounds.
 */
package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ui.fx.charts.xyz.series.XYZItemSeries;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.DoublePropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import jidefx.scene.control.validation.Validator;

import org.controlsfx.control.PropertySheet;

/**
 * Dialog to fill in and receive parameters for the realtime learning functionality
 * 
 *
 */

public class LearnCurveDialog extends Dialog<XYZItemSeries> {

	/**
	 * The constructor preselects the first series; the result converter hands this value back as
	 * the dialog result.
	 */
	private ObjectProperty<XYZItemSeries> trainSeries = new SimpleObjectProperty<>();
	
	/**
	 * Default 200; getNumHiddenNodes returns at least 10.
	 */
	private ObjectProperty<Integer> numHiddenNodes = new SimpleObjectProperty<Integer>(200);
	
	/**
	 * Default 10; getNumHiddenLayers returns at least 1.
	 */
	private ObjectProperty<Integer> numHiddenLayers = new SimpleObjectProperty<Integer>(10);
	
	private BooleanProperty removePreviousFunctions = new SimpleBooleanProperty(true);
	
	/**
	 * Default grid of 100 points per axis; both the validator and the getter enforce at least
	 * minGridSize.
	 */
	private final IntegerProperty xAxisResolution = new SimpleIntegerProperty(100);
	
	private final IntegerProperty yAxisResolution = new SimpleIntegerProperty(100);

	/**
	 * Default 0.0045 lies inside the (0, 0.01] range the validator accepts.
	 */
	private final DoubleProperty learningRate = new SimpleDoubleProperty(0.0045);
	
	/**
	 * Lower bound for both axis resolutions; the validator message has 5 written into it, so it
	 * must change together with this value.
	 */
	private final int minGridSize = 5;
	
	public LearnCurveDialog(Scene scene, List<XYZItemSeries> allSeries) {
		initOwner(scene.getWindow());
		// An empty list throws IndexOutOfBoundsException here, so callers must pass at least one
		// series.
		trainSeries.set(allSeries.get(0));

		PropertySheet sheet = new PropertySheet();
		Label descriptionLabel = new Label("Please enter the deep learning parameters\n\n");
		BorderPane pane = new BorderPane(sheet);
		pane.setTop(descriptionLabel);
		
		ChoicePropertyItem<XYZItemSeries> trainSeriesItem = new ChoicePropertyItem<XYZItemSeries>("Train Series",
			trainSeries, allSeries);
		// A non-nullable choice means OK always returns a series.
		trainSeriesItem.setNullable(false);

		NumberPropertyItem<Integer> numHiddenNodesItem = new IntegerPropertyItem("Num. hidden Nodes", numHiddenNodes);
		numHiddenNodesItem.setPositiveOnly(true);
		numHiddenNodesItem.setValidator(Validators.createNotEmptyValidator());
		
		NumberPropertyItem<Integer> numHiddenLayersItem = new IntegerPropertyItem("Num. hidden Layers",
				numHiddenLayers);
		numHiddenLayersItem.setPositiveOnly(true);
		numHiddenLayersItem.setValidator(Validators.createNotEmptyValidator());
		
		BooleanPropertyItem removePrevFuncItem = new BooleanPropertyItem("Remove Old Functions", removePreviousFunctions);
		
		IntegerPropertyItem<Number> xAxisResolutionItem = new IntegerPropertyItem("X Axis resolution", xAxisResolution);
		IntegerPropertyItem<Number> yAxisResolutionItem = new IntegerPropertyItem("Y Axis resolution", yAxisResolution);
		
		// The "0.0000" pattern shows four decimals, enough to show the default 0.0045 exactly.
		DoublePropertyItem<Number> learningRateItem = new DoublePropertyItem(null, "Learning rate", learningRate, "0.0000");
		
		// Shared by both resolution items: 4 is rejected and 5 is accepted.
		Validator min5Validator = Validators.<Integer>createValidator((o, oldValue, newValue) -> {
			if (newValue >= minGridSize) {
				return true;
			} else {
				return false;
			}
		}, "Please enter a number higher than or equal to 5");

		// The lower bound is exclusive and the upper bound inclusive: 0.0 is rejected, 0.01 is
		// accepted and 0.011 is rejected.
		Validator lrValidator = Validators.<Double>createValidator((o, oldValue, newValue) -> {
			if (newValue > 0.0 && newValue <= 0.01) {
				return true;
			} else {
				return false;
			}
		}, "Please enter a number between 0.0 and 0.01 ");
		
		xAxisResolutionItem.setValidator(min5Validator);
		yAxisResolutionItem.setValidator(min5Validator);
		
		learningRateItem.setValidator(lrValidator);
		
		sheet.setSearchBoxVisible(false);
		sheet.setModeSwitcherVisible(false);
		sheet.getItems().addAll(trainSeriesItem, numHiddenNodesItem, numHiddenLayersItem, removePrevFuncItem,
				xAxisResolutionItem, yAxisResolutionItem, learningRateItem);
		
		getDialogPane().setContent(pane);
		getDialogPane().setPrefHeight(400);
		getDialogPane().setPrefWidth(600);
		getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

		// Covers every item on the sheet, so one failing validator is enough to disable OK.
		ObservableBooleanValue hasErrors = PropertyItemsHelper.createHasErrorsProperty(sheet.getItems());
		
		getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(hasErrors);

		// Cancel or closing the dialog yields null, so callers must check the result before they
		// use the getters.
		setResultConverter(buttonType -> {
			return buttonType == ButtonType.OK? trainSeries.get() : null;
		});
	}
	
	public XYZItemSeries getTrainSeries() {
		return trainSeries.get();
	}
	
	public int getNumHiddenNodes() {
		// The validator only requires a positive value, so an entry of 5 passes but this returns
		// 10.
		return Math.max(10, numHiddenNodes.get());
	}
	
	public int getNumHiddenLayers() {
		return Math.max(1, numHiddenLayers.get());
	}
	
	public int getXAxisResolution() {
		// Values below 5 keep OK disabled, so the clamp matters only when the getter is read
		// without confirming.
		return Math.max(minGridSize, xAxisResolution.get());
	}
	
	public int getYAxisResolution() {
		return Math.max(minGridSize, yAxisResolution.get());
	}
	
	public boolean isRemovePreviousFunctions() {
		return removePreviousFunctions.get();
	}
	
	/**
	 * Returned exactly as entered, with no clamping.
	 */
	public double getLearingRate() {
		return learningRate.get();
	}
}
