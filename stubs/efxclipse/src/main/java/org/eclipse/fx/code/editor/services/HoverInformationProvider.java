/*
 * Stand-in for the e(fx)clipse 3.x code editor API (not served by any package registry).
 */
package org.eclipse.fx.code.editor.services;

import java.util.Set;

import org.eclipse.fx.text.hover.AnnotationHoverProvider;
import org.eclipse.fx.text.hover.DocumentHoverProvider;

/**
 * Supplies what an editor shows when the mouse rests over its text.
 */
public interface HoverInformationProvider {

	/** Hovers for the annotations under the mouse. */
	Set<AnnotationHoverProvider> getAnnotationHoverProviders();

	/** Hovers for the text under the mouse. */
	DocumentHoverProvider getDocumentHoverProvider();
}
