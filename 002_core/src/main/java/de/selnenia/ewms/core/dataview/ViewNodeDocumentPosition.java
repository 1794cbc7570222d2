/*
 * Six places a view node's document can take: one of four sides, or a main or secondary tab.
 */
package de.selnenia.ewms.core.dataview;

public enum ViewNodeDocumentPosition {

	Top,
	Bottom,
	Left,
	Right,
	MainTab,
	SecondaryTab
}
