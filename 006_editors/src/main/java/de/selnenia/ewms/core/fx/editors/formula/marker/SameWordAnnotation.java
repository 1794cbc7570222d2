/*
 * Annotation subclass that adds no state and uses the base class's default type and text.
 */
package de.selnenia.ewms.core.fx.editors.formula.marker;

import org.eclipse.jface.text.source.Annotation;

public class SameWordAnnotation extends Annotation {

}
