/*
 * Package-private calculation failure that names a required calculation parameter which was not
 * supplied.
 */
package de.selnenia.ewms.server.calculated;

class MissingParameterException extends CalculationException {

	private static final long serialVersionUID = -2458911919870466515L;

	public MissingParameterException(String missingParameter) {
		super(String.format("Missing calculation parameter %s", missingParameter));
	}

}
