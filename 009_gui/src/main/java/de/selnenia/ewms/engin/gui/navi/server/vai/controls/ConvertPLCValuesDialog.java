/*
 * Shows a dialog where the user picks a source and a target measuring unit from those of one
 * physical unit. Two choice items in a property sheet write into the sourceMU and targetMU
 * properties, and the getters read those properties back. Callers should therefore read the units
 * after showAndWait returns with OK.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.controls;

import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;

public class ConvertPLCValuesDialog extends Dialog<ButtonType> {
	
	/**
	 * Filled by the source choice item and read back by getSourceMU; targetMU works the same way
	 * for the target item.
	 */
	private final SimpleObjectProperty<MeasuringUnit> sourceMU = new SimpleObjectProperty<>();
	private final SimpleObjectProperty<MeasuringUnit> targetMU = new SimpleObjectProperty<>();

	public ConvertPLCValuesDialog(Window win, PhysicalUnit physicalUnit) {
		PropertySheet propSheet = new PropertySheet();
		
		// Both items offer the same list, so nothing stops the source and target units from being
		// the same.
		ChoicePropertyItem<MeasuringUnit> mu1PI = new ChoicePropertyItem<>("Source MU", sourceMU , physicalUnit.getMeasuringUnits());
		mu1PI.setNullable(false);
		mu1PI.setValidator(Validators.createNotEmptyValidator("Source Measuring Unit should be set"));
		ChoicePropertyItem<MeasuringUnit> mu2PI = new ChoicePropertyItem<>("Target MU", targetMU , physicalUnit.getMeasuringUnits());
		mu2PI.setNullable(false);
		mu2PI.setValidator(Validators.createNotEmptyValidator("Target Measuring Unit should be set"));
		
		propSheet.getItems().addAll(mu1PI, mu2PI);
		propSheet.setPrefWidth(300);
		propSheet.setPrefHeight(150);
		getDialogPane().setContent(propSheet);
		getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
		
		// The OK button is disabled whenever the helper's error property over the sheet's items is
		// true, which lets the not-empty validators above block OK while a unit is missing.
		getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(PropertyItemsHelper.createHasErrorsProperty(propSheet.getItems()));
		
		initOwner(win);
	}	
	
	public MeasuringUnit getSourceMU() {
		return this.sourceMU.get();
	}
	public MeasuringUnit getTargetMU() {
		return this.targetMU.get();
	}
}
