/*
 * Calculation failure for a formula whose syntax cannot be parsed, with a fixed message.
 */
package de.selnenia.ewms.server.calculated;

public class FormulaSyntaxFormatException extends CalculationException {

	private static final long serialVersionUID = 4815125144094306074L;

	public FormulaSyntaxFormatException() {
		super(String.format("Formula syntax format exception"));
	}

}
