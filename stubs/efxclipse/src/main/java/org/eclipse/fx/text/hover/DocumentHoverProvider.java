/*
 * Stand-in for the e(fx)clipse 3.x text hover API (not served by any package registry).
 */
package org.eclipse.fx.text.hover;

import java.util.Set;

import org.eclipse.jface.text.IDocument;

/**
 * Gives the hovers of the text at an offset of a document.
 */
public interface DocumentHoverProvider {

	Set<HoverInfo> getHoverInfo(IDocument document, int offset);
}
