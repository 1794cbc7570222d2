package de.selnenia.ewms.core.fx.cells;

import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ui.fx.controls.NumericField;

import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;

/**
 * {@link TableCell} class to edit {@link IVarValue} values. This class supports editing and displaying of {@link SupplementValue}
 * objects, depending on the given parameters. The actual cell content can only be edited if the table view, the table column and the
 * editable flag of the cell is set.
 * 
 */
public class EditableVarValueTableCell<S> extends TableCell<S, IVarValue> {
	
	/** the {@link NumericField} used to display and edit the actual values */
	protected NumericField numberField;
	
	/** the actual {@link MeasuringUnit} in which the values are defined */
	protected final MeasuringUnit valueMU;
	/** the {@link MeasuringUnit} in which the values should be displayed */
	protected final MeasuringUnit displayMU;
	/** the {@link MeasuringUnitFormat} for displaying the values */
	protected final MeasuringUnitFormat displayMUFormat;
	/** the {@link SupplementValueStrategy} for creating supplement values */
	protected final SupplementValueStrategy supplementValueStrategy;
	/** the {@link IVarValue}s, taken as origin for new supplement values */
	protected final TreeMap<Instant, SupplementValue> originalSupplementValues = new TreeMap<>();
	/** the {@link VirtualRaster} in which the changed values should be put in */
	protected final VirtualRaster raster;
	
	/** {@code true} if the edit field was exited due to pressing the escape key */
	private boolean escapePressed = false;
	/** the location of the editing cell */
	private TablePosition<S, ?> editingCell = null;
	/** the default classes of this cell (used to reset to initial styles) */
	private final List<String> defaultClasses = new LinkedList<>(getStyleClass());
	
	/**
	 * constructs a new editable var value table cell
	 * 
	 * @param valueMU
	 *            the actual {@link MeasuringUnit} of the displayed values
	 * @param displayMU
	 *            the {@link MeasuringUnit} in which the a value shall be displayed and edited
	 * @param displayMUFormat
	 *            the {@link MeasuringUnitFormat} for the displayed value. if {@code null} the display format
	 *            {@link MeasuringUnitFormats#TABLE} is used (see {@link MeasuringUnitFormats}).
	 * @param supplementValueStrategy
	 *            the {@link SupplementValueStrategy} that is used to create new supplement values which are to be edited by this
	 *            cell. can be {@code null}, if the cell shall be read only.
	 * @param originalSupplementValues
	 *            the {@link IVarValue}s, that shall be taken as origin for new supplement values.
	 * @param raster
	 *            the {@link VirtualRaster} in whose raster the supplement values created by this cell are to create. can be
	 *            {@code null}, if the cell shall be read only
	 */
	public EditableVarValueTableCell(MeasuringUnit valueMU,
	                                 MeasuringUnit displayMU,
	                                 MeasuringUnitFormat displayMUFormat,
	                                 SupplementValueStrategy supplementValueStrategy,
	                                 SupplementValue[] originalSupplementValues,
	                                 VirtualRaster raster) {
		// The cell works in two units: values are stored in valueMU and are shown and typed in
		// displayMU. Every read converts valueMU to displayMU, and every write converts the other
		// way.
		super();
		// init final members
		this.valueMU = valueMU;
		this.displayMU = displayMU;
		this.displayMUFormat = displayMUFormat != null ? displayMUFormat : MeasuringUnitFormats.TABLE;
		this.supplementValueStrategy = supplementValueStrategy;
		if (originalSupplementValues != null) {
			for (SupplementValue sv : originalSupplementValues) {
				// Keyed by end timestamp, so two supplement values with the same end leave only
				// the later one in the array in the map.
				this.originalSupplementValues.put(Instant.ofEpochMilli(sv.getEndTimestamp()), sv);
			}
		}
		this.raster = raster;
	}
	
	/** returns or creates the {@link NumericField} used to display and edit the actual values */
	protected NumericField getNumberField() {
		if (numberField == null) {
			numberField = createNumberField();
			// Leaving the field by losing focus commits the typed value, just as Enter does. The
			// listener is added only once because the field is created lazily a single time.
			numberField.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
				if (oldValue && !newValue) {
					IVarValue newItemVal = createSupplementValue(getItem(), numberField.getValue());
					commitEdit(newItemVal);
				}
			});
		}
		return numberField;
	}
	
	/**
	 * Sets the beginning of the editing process
	 */
	@Override
	public void startEdit() {
		// nur editieren, wenn Tabelle, Spalte und Zelle on editable sind
		if ( !canEdit()) return;
		// super.startEdit may refuse, for example when no table is attached, so the field is set
		// up only if editing really started.
		super.startEdit();
		if (isEditing()) {
			escapePressed = false;
			NumericField numberField = getNumberField();
			double val = getItem().getValue();
			// NaN marks a missing value and is shown as an empty field rather than the text "NaN".
			if (Double.isNaN(val)) {
				numberField.setValue(null);
			} else {
				numberField.setValue(displayMU.convert(val, valueMU));
			}
			setTextFill(Color.BLACK);
			setText(null);
			setGraphic(numberField);
			numberField.selectAll();
			numberField.requestFocus();
			// Tabellenposition zwischenspeichern
			TableView<S> table = getTableView();
			// The editing position is remembered because the table may clear it, for instance on
			// losing focus, before commitEdit runs; commitEdit restores it from here.
			if (table != null) editingCell = table.getEditingCell();
		}
	}
	
	/**
	 * Commits the given value, if editing is in progress. A lost editing position of the table is restored before.
	 * 
	 * @see javafx.scene.control.Cell#commitEdit(Object)
	 */
	@Override
	public void commitEdit(IVarValue newValue) {
		// only commit, if editing is in progress
		if ( !isEditing()) {
			// Sets escapePressed here so that the following cancelEdit does not try to commit a
			// second time.
			escapePressed = true;
			return;
		}
		// Suche nach zwischengespeicherter Tabellenposition
		TableView<S> table = getTableView();
		TablePosition<S, ?> cell = null;
		if (table != null) {
			cell = table.getEditingCell();
			if (cell == null && editingCell != null) {
				// Position wiederniederlegen, wenn sie verloren wurde
				cell = editingCell;
				editingCell = null;
				// table.edit puts the table back into the editing state for the saved row and
				// column so that super.commitEdit can fire the commit event to the right cell.
				table.edit(cell.getRow(), cell.getTableColumn());
			}
		}
		// Event auslösen, wenn Tabellen-Position noch existiert
		if (cell != null) {
			escapePressed = true;
			super.commitEdit(newValue);
		}
	}
	
	/**
	 * Cancels editing of the cell
	 */
	@Override
	public void cancelEdit() {
		// cancelEdit is also reached when focus leaves the cell without Escape. In that case the
		// typed value is still committed; only a real Escape, or an earlier commit, skips this
		// step.
		if ( !escapePressed) {
			escapePressed = true;
			// Wert aus dem Numeric Field ermitteln
			NumericField nf = getNumberField();
			// Pushes the text being typed into the field's value before it is read, so the last
			// keystrokes are not lost.
			nf.commitValue();
			Number value = nf.getValue();
			// neuen Value erstellen
			IVarValue itemVal = getItem();
			IVarValue newItemVal = createSupplementValue(itemVal, value);
			// test if the value has changed
			Double itemDVal = Double.isNaN(itemVal.getValue()) ? null : displayMU.convert(itemVal.getValue(), valueMU);
			// Commits only when the value differs. null and NaN both mean "no value", so clearing
			// an already empty cell commits nothing. The comparison uses Number.equals, so a value
			// of a different Number type counts as a change.
			if ( (value == null && itemDVal != null) || (value != null && itemDVal == null) ||
				(value != null && !value.equals(itemDVal))) {
				commitEdit(newItemVal);
			}
		}
		super.cancelEdit();
		formatTextCell(getItem());
		setGraphic(null);
	}
	
	private void formatTextCell(IVarValue varValue) {
		boolean boldFont = false;
		if ( !Double.isNaN(varValue.getValue())) {
			double displayValue = displayMU.convert(varValue.getValue(), valueMU);
			setText(displayMU.getValueFormat(displayMUFormat).format(displayValue));
		} else {
			setText(null);
			setTooltip(null);
		}
		// boldFont is never set to true, so this line always clears any inline style.
		setStyle(boldFont ? "-fx-font-weight: bold;" : null);
	}
	
	/**
	 * Updates the content and the style classes of the cell
	 */
	@Override
	public void updateItem(IVarValue item, boolean empty) {
		super.updateItem(item, empty);
		List<String> classes = new LinkedList<>();
		if (isEmpty()) {
			setText(null);
			setGraphic(null);
		} else {
			if (isEditing()) {
				setText(null);
				NumericField nf = getNumberField();
				nf.setValue(displayMU.convert(item.getValue(), valueMU));
				setGraphic(nf);
			} else {
				if (item != null) {
					classes.add("var-value");
					classes.add(canEdit() ? "editable" : "readonly");
					if ( !item.isValid()) classes.add("invalid");
					if (item instanceof SupplementValue) classes.add("supplement");
					formatTextCell(item);
				} else {
					setText(null);
				}
				setGraphic(null);
			}
		}
		// Replaces all style classes on every update, so classes from an earlier row never remain
		// when a cell is reused.
		setStyleClass(classes.toArray(new String[0]));
	}
	
	/**
	 * applies the given css style classes to this cell, by re-adding the default classes
	 * 
	 * @param classNames
	 *            new style class
	 */
	private void setStyleClass(String... classNames) {
		List<String> defaultClasses = new LinkedList<>(this.defaultClasses);
		if (classNames != null) {
			for (String className : classNames)
				defaultClasses.add(className);
		}
		getStyleClass().setAll(defaultClasses);
	}
	
	/**
	 * Erzeugt und konfiguriert das {@link NumericField}, das vom Editor verwendet wird. Igoriert
	 * Maus-Ereignisse eine Buttons und bei Escape-Taste
	 * 
	 * @return das erzeugte {@link NumericField}
	 */
	protected NumericField createNumberField() {
		// Input uses the INPUT format of the display unit; the displayed text uses displayMUFormat
		// instead.
		NumericField numberField = new NumericField(Double.class, displayMU.getValueFormat(MeasuringUnitFormats.INPUT));
		numberField.setOnAction(event -> {
			// Wenn ein Button gedrückt wird Eingabe ignorieren
			if (event.getTarget() instanceof Button) {
				return;
			}
			try {
				Number value = numberField.getValue();
				// Neuen Wert erstellen
				IVarValue newItemVal = createSupplementValue(getItem(), value);
				// Speichern
				commitEdit(newItemVal);
			} catch (Exception e) {
				// If creating or committing the value throws, the edit is abandoned: the flag
				// stops cancelEdit from retrying the commit.
				escapePressed = true;
				cancelEdit();
			}
		});
		numberField.setOnKeyPressed(event -> {
			// The flag is set on key press and acted on at key release. Any other key resets the
			// flag, so only an Escape press followed by its release cancels without committing.
			escapePressed = event.getCode() == KeyCode.ESCAPE;
		});
		numberField.setOnKeyReleased(event -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				cancelEdit();
				event.consume();
			}
		});
		return numberField;
	}
	
	/**
	 * creates a new supplement value that is based on the given previous value and the new value
	 * 
	 * @param prevValue
	 *            the previous value on which the new supplement value should be based
	 * @param displayValue
	 *            the new value in the display unit
	 * @return the created supplement value
	 */
	protected SupplementValue createSupplementValue(IVarValue prevValue, Number displayValue) {
		// ermitteln des timeframes für den neuen wert
		Instant valueTsEnd = raster.getRasterEnd(Instant.ofEpochMilli(prevValue.getEndTimestamp()));
		Instant valueTsBegin = raster.getRasterBegin(valueTsEnd).minusNanos(1);
		// neuen Wert in der Standard-Maßeinheit ermitteln
		if (displayValue == null) {
			// An empty input gives a NaN supplement value, meaning the value is removed.
			return new SupplementValue(valueTsBegin.toEpochMilli(), valueTsEnd.toEpochMilli(),
				Double.NaN, Instant.now().toEpochMilli(), 0);
		}
		double value = valueMU.convert(displayValue.doubleValue(), displayMU);
		// supplement value erzeugen
		if (supplementValueStrategy == SupplementValueStrategy.Rasterized) {
			return new SupplementValue(valueTsBegin.toEpochMilli(), valueTsEnd.toEpochMilli(),
				value, Instant.now().toEpochMilli(), 0);
		}
		// For any strategy other than Rasterized, including null, the value is a point in time:
		// begin and end are both the raster begin.
		return new SupplementValue(valueTsBegin.toEpochMilli(), valueTsBegin.toEpochMilli(),
			value, Instant.now().toEpochMilli(), 0);
	}
	
	private boolean canEdit() {
		if (isEditable() &&
			getTableView().isEditable() &&
			getTableColumn().isEditable() &&
			supplementValueStrategy != null) { return true; }
		return false;
	}
}
