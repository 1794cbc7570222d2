/*
 * Overlay without edits; its only field is a type string defaulting to "remove".
 */
package de.selnenia.ewms.core.fx.editors.formula.model;

public class RemoveContentOverlay extends Overlay {
	private String type = "remove";

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
