package de.selnenia.ewms.core.fx.editors.formula.model;

/**
 * One replacement in the formula text, part of a source change.
 */
public class SourceEdit {
}
