package de.selnenia.ewms.core.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the parts of a login phrase ("domain\login" or "login@domain"): a login must be given, and
 * neither part may hold the separators or blanks.
 */
public final class LoginCredentialsValidator {

	private LoginCredentialsValidator() {
	}

	/**
	 * The errors of a domain (isLogin false, may be empty) or of a login (isLogin true, must be
	 * given); an empty list when there are none.
	 */
	public static List<String> checkLoginToken(String token, boolean isLogin) {
		List<String> errors = new ArrayList<>();
		// A missing domain passes because a domain may be left out.
		if (token == null || token.isBlank()) {
			if (isLogin) {
				errors.add("Login must not be empty");
			}
			return errors;
		}
		// Either character would split the login phrase at the wrong place.
		if (token.contains("\\") || token.contains("@")) {
			errors.add(String.format("%s must not contain '\\' or '@'", isLogin ? "Login" : "Domain"));
		}
		// The token is stripped first, so only inner blanks count: " ab " passes and "a b" fails.
		// Both errors can come back together.
		if (token.strip().chars().anyMatch(Character::isWhitespace)) {
			errors.add(String.format("%s must not contain blanks", isLogin ? "Login" : "Domain"));
		}
		return errors;
	}
}
