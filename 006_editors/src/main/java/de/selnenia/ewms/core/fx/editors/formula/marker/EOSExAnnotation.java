/*
 * Annotation for one analysis error, keeping the error so callers can reach its full details after
 * the editor shows the message.
 */
package de.selnenia.ewms.core.fx.editors.formula.marker;

import de.selnenia.ewms.core.lang.model.AnalysisError;

import org.eclipse.jface.text.source.Annotation;

public class EOSExAnnotation extends Annotation {

	private final AnalysisError error;

	public EOSExAnnotation(final AnalysisError error) {
		// The type is the prefix plus the severity's string form, so each severity gets its own
		// annotation type; the annotation is not persistent, and its hover text is the error
		// message.
		super("eos.ex.annotation." + error.getSeverity(), false, error.getMessage());

		this.error = error;
	}

	public AnalysisError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "EOSExAnnotation(" + getType() + ")";
	}

}
