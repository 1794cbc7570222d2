package de.selnenia.ewms.core.fx.editors.formula.model;

/**
 * A place in the formula text, such as the selection to set after a source change.
 */
public class Position {
}
