/*
 * Modal-style dialog that lets the user pick a variable instance type and a supplement value
 * strategy on a two-item property sheet bound to local properties. After it closes, the caller
 * checks the returned button and reads the choices through getType and getStrategy.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.parts;

import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;

import java.util.Arrays;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;

public class CreateNewVariableDialog extends Dialog<ButtonType> {

	private final ObjectProperty<VariableInstanceType> typeProperty = new SimpleObjectProperty<>();

	private final ObjectProperty<SupplementValueStrategy> strategyProperty = new SimpleObjectProperty<>();

	public CreateNewVariableDialog(Window owner, VariableInstanceType type, SupplementValueStrategy strategy) {
		initOwner(owner);

		// A null type becomes None so the non-nullable choice item always has a value to show.
		if (type == null) {
			type = VariableInstanceType.None;
		}

		typeProperty.set(type);
		// The strategy may stay null, which the nullable item allows.
		strategyProperty.set(strategy);

		ChoicePropertyItem<VariableInstanceType> typeItem = new ChoicePropertyItem<>("Variable Type", typeProperty, Arrays.asList(VariableInstanceType.values()));
		typeItem.setNullable(false);

		ChoicePropertyItem<SupplementValueStrategy> strategyItem = new ChoicePropertyItem<>("Supplement Strategy", strategyProperty,
				Arrays.asList(SupplementValueStrategy.values()));
		strategyItem.setNullable(true);

		PropertySheet sheet = new PropertySheet();
		sheet.getItems().addAll(typeItem, strategyItem);

		sheet.setPrefWidth(400);
		sheet.setPrefHeight(210);

		getDialogPane().setContent(sheet);
		getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
	}

	/**
	 * This returns the current selection whether OK or Cancel closed the dialog.
	 */
	public VariableInstanceType getType() {
		return typeProperty.get();
	}

	public SupplementValueStrategy getStrategy() {
		return strategyProperty.get();
	}

}
