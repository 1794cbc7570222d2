package de.selnenia.ewms.core.fx.tables.skins;

import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.fx.cells.VarTableEditorCell;
import de.selnenia.ewms.core.fx.tables.VarTableCellData;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.variable.value.IVarValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.control.ComboBox;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * Shows a value by the text of its choice (e.g. 1 as "H-Gas") and edits it with a drop-down of
 * the choices. The choices come from the column's renderer properties.
 *
 * @param <S> Table Row
 */
public class VarTableChoiceCell<S> extends VarTableEditorCell<S, ComboBox<ChoiceOption>> {

	/**
	 * The choices of a column, read from its renderer properties, for example
	 * <code>{valuesMap: [{val: 1, text: "H-Gas"}, {val: 2, text: "L-Gas"}], defalutText: "?"}</code>.
	 * The default text is shown for a value that is no choice.
	 */
	public static class RenderingProperties {

		private List<Choice> valuesMap;
		/**
		 * The key in the properties is spelled "defalutText"; the annotation maps it, and changing
		 * it would stop reading properties that use it.
		 */
		@SerializedName("defalutText")
		private String defaultText;

		private static class Choice {
			/**
			 * Filled by Gson. A double, so the JSON values 1 and 1.0 give the same choice.
			 */
			private double val;
			private String text;
		}

		/** Reads the properties; no properties give no choices. */
		public static RenderingProperties parse(String properties) throws IllegalConfigException {
			RenderingProperties parsed = null;
			if (properties != null && !properties.isBlank()) {
				try {
					// Gson can give null, for example for the text null; that also yields empty
					// properties.
					parsed = new Gson().fromJson(properties, RenderingProperties.class);
				} catch (JsonParseException exc) {
					throw new IllegalConfigException(String.format("Invalid renderer properties '%s': %s", properties, exc.getMessage())); //$NON-NLS-1$
				}
			}
			return parsed != null ? parsed : new RenderingProperties();
		}

		public List<ChoiceOption> getOptions() {
			if (valuesMap == null) {
				return Collections.emptyList();
			}
			List<ChoiceOption> options = new ArrayList<>();
			for (Choice choice : valuesMap) {
				// A choice without text shows as empty text.
				options.add(new ChoiceOption(choice.val, choice.text != null ? choice.text : "")); //$NON-NLS-1$
			}
			return options;
		}

		public String getDefaultText() {
			return defaultText;
		}
	}

	private final RenderingProperties renderingProperties;

	public VarTableChoiceCell(RenderingProperties renderingProperties, MeasuringUnit valueUnit, MeasuringUnit displayUnit, MeasuringUnitFormat displayMUFormat, String... defaultClasses) {
		super(valueUnit, displayUnit, displayMUFormat, defaultClasses);
		this.renderingProperties = renderingProperties;
	}

	// the choice of the value in the display unit, or null
	private ChoiceOption findOption(IVarValue varValue) {
		if (varValue == null || Double.isNaN(varValue.getValue())) {
			return null;
		}
		// Choices are in the display unit, so the value is converted first. The match is exact: a
		// converted 1.0 matches val 1, but 0.9999 matches nothing.
		double displayValue = displayMU.convert(varValue.getValue(), valueMU);
		// With duplicate values, the first choice in the list wins.
		return renderingProperties.getOptions().stream().filter(o -> o.value == displayValue).findFirst().orElse(null);
	}

	@Override
	protected void formatTextCell(IVarValue varValue) {
		ChoiceOption option = findOption(varValue);
		if (option != null) {
			setText(option.text);
		} else if (varValue != null && !Double.isNaN(varValue.getValue()) && renderingProperties.getDefaultText() != null) {
			setText(renderingProperties.getDefaultText());
		} else {
			super.formatTextCell(varValue);
		}
	}

	@Override
	public void updateItem(VarTableCellData item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
			setGraphic(null);
			setStyleClass("empty"); //$NON-NLS-1$
		} else if (isEditing()) {
			setText(null);
			setGraphic(getEditor());
		} else {
			formatTextCell(item.getVarValue());
			setGraphic(null);
			// A locked cell counts only when the item is editable at all; a summary row adds the
			// summary class to its edit class.
			String editClass = isEditableItem() ? (isLockedItem() ? "locked" : "editable") : "readonly"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (item.isSummary()) {
				setStyleClass("summary", editClass); //$NON-NLS-1$
			} else {
				setStyleClass(editClass);
			}
		}
	}

	@Override
	public void startEdit() {
		// A cell that cannot be edited never enters edit mode, so no editor is built or shown.
		if (!canEdit()) {
			return;
		}
		super.startEdit();
		if (isEditing()) {
			// Reset for this edit, so a key press from an earlier edit has no effect.
			escapePressed = false;
			ComboBox<ChoiceOption> comboBox = getEditor();
			// The options are read again on each edit. The value is set after them, so the current
			// choice can be selected.
			comboBox.getItems().setAll(renderingProperties.getOptions());
			comboBox.setValue(findOption(getItem().getVarValue()));
			setText(null);
			setGraphic(comboBox);
			comboBox.requestFocus();
			if (getTableView() != null) {
				editingCell = getTableView().getEditingCell();
			}
		}
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		// Restores the text of the item, since the editor replaced it while editing.
		formatTextCell(getItem() != null ? getItem().getVarValue() : null);
		setGraphic(null);
	}

	@Override
	protected ComboBox<ChoiceOption> createEditor() {
		ComboBox<ChoiceOption> comboBox = new ComboBox<>();
		comboBox.setOnAction(event -> {
			ChoiceOption option = comboBox.getValue();
			// setting the items and the value at the start of an edit sends no choice of the user
			if (option == null || !isEditing() || option.equals(findOption(getItem().getVarValue()))) {
				return;
			}
			// The new value is made from the choice's value in the display unit, with the row's
			// instance and lock kept.
			commitEdit(new VarTableCellData(getItem().getInstance(), displayMU, displayMUFormat, createIVarValue(option.value), getItem().isLockedCell()));
		});
		return comboBox;
	}
}
