/*
 * Checked exception that carries only a message, with no cause attached.
 */
package de.selnenia.ewms.core.exceptions;

public class IllegalConfigException extends Exception {
	private static final long serialVersionUID = -578638604069946655L;

	public IllegalConfigException(final String message) {
		super(message);
	}
}
