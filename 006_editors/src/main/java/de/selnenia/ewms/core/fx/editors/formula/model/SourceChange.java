/*
 * Mutable description of one change: a message, groups of file edits, linked edit groups and a
 * selection. All fields start null, and each setter stores the array or object it is given.
 */
package de.selnenia.ewms.core.fx.editors.formula.model;

public class SourceChange {
	private String message;

	private SourceFileEdit[] edits;

	private LinkedEditGroup[] linkedEditGroups;

	/**
	 * Position here is this package's own type, resolved without an import, not the JFace class.
	 */
	private Position selection;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public SourceFileEdit[] getEdits() {
		return edits;
	}

	public void setEdits(SourceFileEdit[] edits) {
		this.edits = edits;
	}

	public LinkedEditGroup[] getLinkedEditGroups() {
		return linkedEditGroups;
	}

	public void setLinkedEditGroups(LinkedEditGroup[] linkedEditGroups) {
		this.linkedEditGroups = linkedEditGroups;
	}

	public Position getSelection() {
		return selection;
	}

	public void setSelection(Position selection) {
		this.selection = selection;
	}
}
