package de.selnenia.ewms.core.lang.model;

/**
 * A problem found while analysing a script, with its severity and location.
 */
public class AnalysisError {
	/**
	 * Every field is null until its setter runs; createError in LogicalAnalyzer sets all three.
	 */
	private Location location;
	private AnalysisErrorSeverity severity;
	private String message;
	
	/**
	 * @return the location
	 */
	public Location getLocation() {
		return location;
	}
	
	/**
	 * @param location the location to set
	 */
	public void setLocation(Location location) {
		this.location = location;
	}
	
	/**
	 * @return the severity
	 */
	public AnalysisErrorSeverity getSeverity() {
		return severity;
	}
	
	/**
	 * @param severity the severity to set
	 */
	public void setSeverity(AnalysisErrorSeverity severity) {
		this.severity = severity;
	}
	
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * For example "ERROR 1:4 mismatched input ..." for line 1, column 4.
	 */
	@Override
	public String toString() {
		// The column printed is zero-based, so "1:4" is the fifth character of the first line.
		return String.format("%s %d:%d %s", severity, location.getStartLine(), location.getStartColumn(), message);
	}
}
