package de.selnenia.ewms.core.fx.tables.skins;

import de.selnenia.ewms.core.fx.tables.VarTableCellData;
import de.selnenia.ewms.core.fx.tables.VarTableRow;

import javafx.scene.control.TableColumn;

import org.controlsfx.control.ToggleSwitch;

/**
 * Shows a boolean value as a switch (off while the cell has no value); where the cell can be
 * edited, switching stores 1 or 0 as a supplement value straight into the row.
 */
public class VarTableCheckBoxSwitchBoolCell extends VarTableCheckBoxBoolCell {

	public VarTableCheckBoxSwitchBoolCell(TableColumn<VarTableRow, VarTableCellData> column) {
		// The switch and its property must come from one object, which a single this(...) call
		// cannot name twice.
		this(column, new ToggleSwitch());
	}

	private VarTableCheckBoxSwitchBoolCell(TableColumn<VarTableRow, VarTableCellData> column, ToggleSwitch toggleSwitch) {
		// A boolean property turns null into false, so a cell without a value shows the switch
		// off. The updating flag keeps that from being stored.
		super(column, toggleSwitch, toggleSwitch.selectedProperty());
	}
}
