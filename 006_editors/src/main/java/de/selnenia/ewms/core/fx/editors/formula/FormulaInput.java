/*
 * Adapts a JavaFX string property to the editor's string input, so reading and writing the input
 * goes straight to the bound property. The text editing entry point, updateData, rebuilds the
 * whole string around one replaced range and writes it back through setData. The transient data
 * map is created once per input and handed out directly, so callers share and change the same map.
 */
package de.selnenia.ewms.core.fx.editors.formula;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.StringProperty;

import org.eclipse.fx.code.editor.StringInput;

/**
 * Basic input that models the input wrapping an observable string
 *
 */
public class FormulaInput implements StringInput {
	private Map<String, Object> transientData = new HashMap<>();
	private final StringProperty formulaText;

	public FormulaInput(StringProperty formulaText) {
		this.formulaText = formulaText;
	}

	public StringProperty formulaTextProperty() {
		return formulaText;
	}
	
	@Override
	public String getData() {
		return formulaTextProperty().get();
	}

	@Override
	public void setData(String data) {
		formulaTextProperty().set(data);
	}

	public void persist() {
	
	}

	public Map<String, Object> getTransientData() {
		return transientData;
	}
	
	/**
	 * Treats a null text as empty, so offset and offset + length must lie within the current text,
	 * or substring throws; a null replacement throws at its length. Example: "a+b" with offset 1,
	 * length 1 and replacement "*" becomes "a" + "*" + "b" = "a*b".
	 */
	public void updateData(int offset, int length, String replacement) {
		String text = getData();
		if(text == null){
			text = "";
		}
		StringBuilder builder = new StringBuilder(text.length() - length + replacement.length());
		// Range before the replacement
		builder.append(text.substring(0, offset));
		// The replacement
		builder.append(replacement);
		// The range after the replacement
		builder.append(text.substring(offset + length, text.length()));
		// The new text
		text = builder.toString();
		setData(text);
	}
	
	public void dispose() {
		
	}
}
