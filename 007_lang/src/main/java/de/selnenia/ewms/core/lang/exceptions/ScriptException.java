package de.selnenia.ewms.core.lang.exceptions;

/**
 * Base class for script exceptions.
 */
public abstract class ScriptException extends Exception {
	private static final long serialVersionUID = 5538420203791459851L;
	
	/**
	 * Line number of error location
	 */
	protected final int line;
	
	/**
	 * Zero-based character (inside line) position of error location
	 */
	protected final int charPositionInLine;
	
	/**
	 * Constructor.
	 * @param line Line number of error location
	 * @param charPositionInLine Zero-based character (inside line) position of error location
	 */
	public ScriptException(int line, int charPositionInLine) {
		// Both positions are stored unchecked. Subclasses read them to build their messages.
		this.line = line;
		this.charPositionInLine = charPositionInLine;
	}
}
