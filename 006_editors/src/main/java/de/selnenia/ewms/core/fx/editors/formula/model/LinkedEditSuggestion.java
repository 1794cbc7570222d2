/*
 * Mutable value with a kind for one linked edit suggestion; the kind is one of method, parameter,
 * type or variable, and toString shows the identity hash with both fields.
 */
package de.selnenia.ewms.core.fx.editors.formula.model;

public class LinkedEditSuggestion {
	private String value;
	private LinkedEditSuggestionKind kind;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public LinkedEditSuggestionKind getKind() {
		return kind;
	}

	public void setKind(LinkedEditSuggestionKind kind) {
		this.kind = kind;
	}

	@Override
	public String toString() {
		return "LinkedEditSuggestion@" + hashCode() + "[value = " + value + ", kind = " + kind + "]";
	}
}
