/*
 * Mutable holder that links a formula text to the analysis errors reported for it; both fields
 * start null, and each setter stores the given reference.
 */
package de.selnenia.ewms.core.fx.editors.formula.model;

import de.selnenia.ewms.core.lang.model.AnalysisError;

public class AnalysisErrorsNotification {
	private String formula;
	private AnalysisError[] errors;

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public AnalysisError[] getErrors() {
		return errors;
	}

	public void setErrors(AnalysisError[] errors) {
		this.errors = errors;
	}
}
