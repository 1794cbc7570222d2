package de.selnenia.ewms.core.fx.editors.formula.model;

/**
 * Places in the formula text that a source change edits together.
 */
public class LinkedEditGroup {
}
