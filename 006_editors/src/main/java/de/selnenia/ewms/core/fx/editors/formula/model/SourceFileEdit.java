/*
 * Wraps an array of source edits; SourceChange holds an array of these for each change.
 */
package de.selnenia.ewms.core.fx.editors.formula.model;

public class SourceFileEdit {
	private SourceEdit[] edits;

	public SourceEdit[] getEdits() {
		return edits;
	}

	public void setEdits(SourceEdit[] edits) {
		this.edits = edits;
	}
}
