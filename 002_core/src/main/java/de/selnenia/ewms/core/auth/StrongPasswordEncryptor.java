package de.selnenia.ewms.core.auth;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Turns a password into the hash that is stored for a local user (PBKDF2 with HMAC-SHA256). The
 * hash of a password is always the same, so the client can send it at registration and the server
 * can compare it with the hash of the password given at login.
 */
public class StrongPasswordEncryptor {

	/**
	 * Changing the salt, the iteration count or the key length changes every hash, so stored
	 * passwords would no longer match.
	 */
	private static final byte[] SALT = "de.selnenia.ewms.core.auth".getBytes(StandardCharsets.UTF_8);

	private static final int ITERATIONS = 10000;

	/**
	 * In bits: 256 bits are 32 bytes, which Base64 writes as 44 characters.
	 */
	private static final int KEY_LENGTH = 256;

	/** The Base64 hash of the password; null for null. */
	public String encryptPassword(String password) {
		if (password == null) {
			return null;
		}
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS, KEY_LENGTH);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			// Clears the spec's copy of the password characters once the hash exists.
			spec.clearPassword();
			return Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
		}
	}
}
