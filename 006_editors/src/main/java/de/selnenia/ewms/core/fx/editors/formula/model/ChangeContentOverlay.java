/*
 * Overlay that carries source edits and a type string defaulting to "change".
 */
package de.selnenia.ewms.core.fx.editors.formula.model;

public class ChangeContentOverlay extends Overlay {
	private SourceEdit[] edits;

	private String type = "change";

	public SourceEdit[] getEdits() {
		return edits;
	}

	public void setEdits(SourceEdit[] edits) {
		this.edits = edits;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// The edits array is printed in its default form, showing identity rather than its
		// elements.
		return "ChangeContentOverlay@" + hashCode() + "[edits = " + edits + ", type = " + type + "]";
	}
}
