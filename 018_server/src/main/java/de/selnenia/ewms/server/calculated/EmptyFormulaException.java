/*
 * Calculation failure for a formula with no content, with a fixed message.
 */
package de.selnenia.ewms.server.calculated;

public class EmptyFormulaException extends CalculationException {

	private static final long serialVersionUID = -7594262371286843603L;

	public EmptyFormulaException() {
		super("Formula is empty.");
	}

}
