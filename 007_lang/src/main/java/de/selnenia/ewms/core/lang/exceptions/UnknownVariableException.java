package de.selnenia.ewms.core.lang.exceptions;

/**
 * Denotes a reference to an unknown or undeclared variable inside a script
 */
public class UnknownVariableException extends ScriptException {
	private static final long serialVersionUID = -614063762369918652L;
	
	/**
	 * Name of the unknown variable
	 */
	private final String variableName;
	
	/**
	 * Constructor.
	 * @param variableName Name of the unknown variable
	 * @param line Line number of error location
	 * @param charPositionInLine Zero-based character (inside line) position of
	 * error location
	 */
	public UnknownVariableException(
    		String variableName, int line, int charPositionInLine) {
		super(line, charPositionInLine);
		this.variableName = variableName;
	}
	
	/**
	 * The message ends with a trailing space. For example, name x at line 3, position 7 gives
	 * "Unknown variable 'x' at 3:7 ". A null name prints as null.
	 */
	@Override
	public String getMessage() {
		return String.format("Unknown variable '%s' at %d:%d ",
				variableName, line, charPositionInLine);
	}
}
