/*
 * Stand-in for the e(fx)clipse 3.x text hover API (not served by any package registry).
 */
package org.eclipse.fx.text.hover;

import org.eclipse.jface.text.source.Annotation;

/**
 * Gives the hover of annotations of the types it accepts.
 */
public interface AnnotationHoverProvider {

	boolean isApplicable(Class<? extends Annotation> annotationType);

	HoverInfo getHoverInfo(Annotation annotation);
}
