/*
 * Turns hovers on EOSEx marker annotations into hover infos that carry the error's message. Its
 * hover type follows the error's severity.
 */
package de.selnenia.ewms.core.fx.editors.formula.hover;

import de.selnenia.ewms.core.fx.editors.formula.marker.EOSExAnnotation;
import de.selnenia.ewms.core.lang.model.AnalysisErrorSeverity;

import org.eclipse.fx.text.hover.AnnotationHoverProvider;
import org.eclipse.fx.text.hover.DefaultHoverInfoType;
import org.eclipse.fx.text.hover.HoverInfo;
import org.eclipse.fx.text.hover.HoverInfoType;
import org.eclipse.jface.text.source.Annotation;

/**
 * Hover annotation provider that resolves the hover information from the eosex marker annotations.
 *
 */
public class EOSExMarkerAnnotationHoverProvider implements AnnotationHoverProvider {
	
	public boolean isApplicable(Class<? extends Annotation> annotationType) {
		return EOSExAnnotation.class.isAssignableFrom(annotationType);
	}

	/**
	 * Maps each known severity to the matching hover type; any other value falls through to null.
	 * A null severity throws in the switch.
	 */
	private HoverInfoType map(AnalysisErrorSeverity severity) {
		switch (severity) {
		case INFO: return DefaultHoverInfoType.INFO;
		case WARNING: return DefaultHoverInfoType.WARNING;
		case ERROR: return DefaultHoverInfoType.ERROR;
		}
		return null;
	}

	/**
	 * Casts without checking, so callers must first pass the annotation's class through
	 * isApplicable. No region is set on the result.
	 */
	public HoverInfo getHoverInfo(Annotation annotation) {
		EOSExAnnotation dartAnnotation = (EOSExAnnotation) annotation;
		String message = dartAnnotation.getError().getMessage();
		return new HoverInfo(map(dartAnnotation.getError().getSeverity()), null, message, null);
	}

}
