package de.selnenia.ewms.core.auth;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * What a client sends to log in: the one-time token the server handed out for this login and the
 * password. It travels as text of two hex-encoded UTF-8 parts, "token:password" ("-" stands for no
 * password).
 */
public class LoginRequest {

	private static final String NO_PASSWORD = "-";

	private final String token;
	private final String password;

	public LoginRequest(String token, String password) {
		this.token = token;
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	/** Null when none was given. */
	public String getPassword() {
		return password;
	}

	public String serialize() {
		// Hex output never holds ':' or '-', so neither can clash with the parts. An empty
		// password encodes to "" and reads back as "", not null. E.g. token "ab" with no password
		// gives "6162:-".
		return hex(token) + ":" + (password == null ? NO_PASSWORD : hex(password));
	}

	/**
	 * Reads the text that {@link #serialize()} wrote.
	 *
	 * @throws IllegalArgumentException
	 *             if the text is not of that form
	 */
	public static LoginRequest parse(String text) {
		// Limit -1 keeps a trailing empty part, so "6162:" gives an empty password. Odd-length or
		// non-hex parts also throw IllegalArgumentException.
		String[] parts = text.split(":", -1);
		if (parts.length != 2) {
			throw new IllegalArgumentException("Malformed login request");
		}
		return new LoginRequest(unhex(parts[0]), NO_PASSWORD.equals(parts[1]) ? null : unhex(parts[1]));
	}

	private static String hex(String text) {
		return HexFormat.of().formatHex(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String unhex(String hex) {
		return new String(HexFormat.of().parseHex(hex), StandardCharsets.UTF_8);
	}
}
