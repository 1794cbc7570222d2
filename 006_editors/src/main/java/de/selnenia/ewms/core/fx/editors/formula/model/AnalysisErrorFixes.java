/*
 * Mutable holder that pairs one analysis error with the source changes offered as fixes for it;
 * both fields stay null until they are set.
 */
package de.selnenia.ewms.core.fx.editors.formula.model;

import de.selnenia.ewms.core.lang.model.AnalysisError;

public class AnalysisErrorFixes {

	private AnalysisError error;

	private SourceChange[] fixes;

	public AnalysisError getError() {
		return error;
	}

	public void setError(AnalysisError error) {
		this.error = error;
	}

	public SourceChange[] getFixes() {
		return fixes;
	}

	public void setFixes(SourceChange[] fixes) {
		this.fixes = fixes;
	}
}
