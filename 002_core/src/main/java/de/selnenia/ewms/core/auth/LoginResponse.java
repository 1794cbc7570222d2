package de.selnenia.ewms.core.auth;

/**
 * The server's answer to a login step: the outcome, a message (the login token after a token
 * request, an error text after a failure) and, after a login, the user principal and the session
 * key.
 */
public class LoginResponse {

	/** The outcome of a login step. */
	public enum LoginResponseType {
		Success,
		UserNotFound,
		UserInactive,
		WrongPassword,
		CertificateError,
		InternalError
	}

	private LoginResponseType type;
	private String message;
	private String userPrincipal;
	private String sessionKey;

	/**
	 * Leaves every field null, and toString then gives "null".
	 */
	public LoginResponse() {
	}

	public LoginResponse(LoginResponseType type) {
		this.type = type;
	}

	public LoginResponse(LoginResponseType type, String message) {
		this.type = type;
		this.message = message;
	}

	/**
	 * A login success carries no message, so toString shows only the type.
	 */
	public LoginResponse(LoginResponseType type, String userPrincipal, String sessionKey) {
		this.type = type;
		this.userPrincipal = userPrincipal;
		this.sessionKey = sessionKey;
	}

	public LoginResponseType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String getUserPrincipal() {
		return userPrincipal;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	@Override
	public String toString() {
		// E.g. "WrongPassword: text" with a message, or just "Success" without one.
		return message == null ? String.valueOf(type) : type + ": " + message;
	}
}
