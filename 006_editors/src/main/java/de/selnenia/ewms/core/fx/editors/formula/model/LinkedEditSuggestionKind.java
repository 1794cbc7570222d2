/*
 * Four categories used to tag a linked edit suggestion.
 */
package de.selnenia.ewms.core.fx.editors.formula.model;

public enum LinkedEditSuggestionKind {
	METHOD,
	PARAMETER,
	TYPE,
	VARIABLE
}
