package de.selnenia.ewms.core.fx.tables.skins;

import de.selnenia.ewms.core.fx.tables.VarTableCellData;
import de.selnenia.ewms.core.fx.tables.VarTableRow;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ui.fx.controls.IntermediateCheckBox;

import java.time.Instant;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

/**
 * Shows a boolean value (0 is false, any other number true) as a check box, indeterminate while
 * the cell has no value. Where the cell can be edited, a click stores 1 or 0 as a supplement value
 * straight into the row, without an edit mode.
 */
public class VarTableCheckBoxBoolCell extends TableCell<VarTableRow, VarTableCellData> {

	private final TableColumn<VarTableRow, VarTableCellData> column;
	private final Control control;
	private final Property<Boolean> value;
	// set while the control shows a new item, so that this is not taken as a click
	private boolean updating = false;

	public VarTableCheckBoxBoolCell(TableColumn<VarTableRow, VarTableCellData> column) {
		// The check box and its property must come from one object, which a single this(...) call
		// cannot name twice.
		this(column, new IntermediateCheckBox());
	}

	private VarTableCheckBoxBoolCell(TableColumn<VarTableRow, VarTableCellData> column, IntermediateCheckBox checkBox) {
		this(column, checkBox, checkBox.compositeValueProperty());
	}

	protected VarTableCheckBoxBoolCell(TableColumn<VarTableRow, VarTableCellData> column, Control control, Property<Boolean> value) {
		this.column = column;
		this.control = control;
		this.value = value;
		setAlignment(Pos.CENTER);
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		// A null value means no value, and nothing is stored for it. While updateItem sets the
		// control, updating keeps the change from being stored.
		value.addListener((observable, oldValue, newValue) -> {
			if (!updating && newValue != null) {
				storeValue(newValue);
			}
		});
	}

	@Override
	protected void updateItem(VarTableCellData item, boolean empty) {
		super.updateItem(item, empty);
		setText(null);
		// Summary rows show no check box.
		if (empty || item == null || item.isSummary()) {
			setGraphic(null);
			return;
		}
		IVarValue varValue = item.getVarValue();
		updating = true;
		try {
			// No value or NaN gives null (indeterminate). 0 gives false; any other number, for
			// example 2.5, gives true.
			value.setValue(varValue == null || Double.isNaN(varValue.getValue()) ? null : varValue.getValue() != 0);
		} finally {
			updating = false;
		}
		// A cell that cannot be edited keeps its check box, disabled rather than hidden.
		control.setDisable(!isEditableItem(item));
		setGraphic(control);
	}

	// the same rules as the other editable value cells: an editable table and column, no summary
	// or locked cell, and an instance that takes supplement values
	private boolean isEditableItem(VarTableCellData item) {
		return getTableView() != null && getTableView().isEditable() && column.isEditable() && !item.isLockedCell()
				&& item.getInstance() != null && item.getInstance().getSupplementValueStrategy() != null;
	}

	@SuppressWarnings("unchecked")
	private void storeValue(boolean selected) {
		VarTableCellData item = getItem();
		// The value goes back through the column's cell value. If that is not writable, a click
		// only changes the control.
		ObservableValue<VarTableCellData> cellValue = column.getCellObservableValue(getIndex());
		if (item == null || !(cellValue instanceof WritableValue)) {
			return;
		}
		// Always 1 or 0, stamped with the current time; the other fields are 0.
		SupplementValue newValue = new SupplementValue(0L, 0L, selected ? 1 : 0, Instant.now().toEpochMilli(), 0);
		((WritableValue<VarTableCellData>) cellValue).setValue(new VarTableCellData(item.getInstance(),
				item.getDisplayUnit(), item.getDisplayUnitFormat(), newValue, item.isLockedCell()));
	}
}
