/*
 * Two placement policies for a view node's document: centered on its content or on the document.
 */
package de.selnenia.ewms.core.dataview;

public enum ViewNodeDocumentPlacementPolicy {

	ContentCentered,
	DocumentCentered
}
