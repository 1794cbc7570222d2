/*
 * Checked base exception for calculation failures, carrying only a message.
 */
package de.selnenia.ewms.server.calculated;

public class CalculationException extends Exception {

	private static final long serialVersionUID = 1562837248806759038L;

	public CalculationException(String message) {
		super(message);
	}

}
