package de.selnenia.ewms.core.lang;

import de.selnenia.ewms.core.lang.model.AnalysisError;
import de.selnenia.ewms.core.lang.model.AnalysisErrorSeverity;
import de.selnenia.ewms.core.lang.model.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks of the names that scripts refer to.
 */
public class LogicalAnalyzer {

	/**
	 * Characters with a meaning of their own in EOSEx. The name tokens of variables,
	 * characteristics, properties and structure objects are written into scripts as they are, so
	 * they must contain none of these (the grammar's NAME_CHAR excludes the same characters).
	 */
	public static final char[] SPECIAL_CHARS = {
			'.', ',', ';', '$', '@', '=', '<', '>', '~', '!', '^', '*', '/', '+', '-', '&', '|',
			'(', ')', '[', ']', '{', '}', '"' };

	/**
	 * Returns one error for an empty token, else one error per blank or special character, located
	 * at that character; the list is empty when the token can stand in a script name.
	 */
	public static List<AnalysisError> checkVarNameToken(String token) {
		List<AnalysisError> errors = new ArrayList<AnalysisError>();
		if (token.isEmpty()) {
			// An empty token gets a zero-length error at offset 0 and no other checks.
			errors.add(createError(0, 0, "Token should not be empty."));
			return errors;
		}
		// Turned into a String so indexOf can look up each character.
		String specialChars = new String(SPECIAL_CHARS);
		for (int i = 0; i < token.length(); i++) {
			char c = token.charAt(i);
			// Each bad character gets its own error: "a.b c" gives one at 1 for the '.' and one at
			// 3 for the blank.
			if (Character.isWhitespace(c)) {
				errors.add(createError(i, 1, "Token should not contain blank characters."));
			} else if (specialChars.indexOf(c) >= 0) {
				errors.add(createError(i, 1, String.format("Token should not contain the special character '%c'.", c)));
			}
		}
		return errors;
	}

	private static AnalysisError createError(int offset, int length, String message) {
		Location location = new Location();
		location.setOffset(offset);
		location.setLength(length);
		location.setStartLine(1);
		location.setStartColumn(offset);

		AnalysisError error = new AnalysisError();
		error.setLocation(location);
		error.setSeverity(AnalysisErrorSeverity.ERROR);
		error.setMessage(message);
		return error;
	}
}
