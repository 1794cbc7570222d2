/*
 * Runs a two-step login for each user, kept in two static maps. requestAuthorisation stores a new
 * random request token. autorise consumes that pending request and replaces it with a session key,
 * which checkSession later compares against the key a caller presents. Every public method is
 * static synchronized, so the maps change one call at a time. Authorising or logging out also
 * closes the user's pooled entity managers.
 */
package de.selnenia.ewms.server.auth;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AuthenticationDatabase {

  private static final Map<User, String> authorisedSession = new HashMap<>();
  private static final Map<User, String> authorisationRequests = new HashMap<>();

  /**
   * Throws if no request is pending, so each request allows one authorisation. The new key
   * overwrites any earlier session key, so older keys then fail checkSession.
   */
  public static final synchronized String autorise(final User u) throws Exception {
    String requestToken = authorisationRequests.remove(u);
    if (requestToken == null) {
      throw new Exception("Authorisation Error");
    } else {
      String sessionKey = generateToken();
      authorisedSession.put(u, sessionKey);
      // close all open entitymanagers of other sessions of this user.
      EntityManagerPool.closeAll(u);
      return sessionKey;
    }
  }

  public static final synchronized void logout(final User u) {
    authorisationRequests.remove(u);
    authorisedSession.remove(u);
    EntityManagerPool.closeAll(u);
  }

  public static final synchronized String requestAuthorisation(final User u) {
    String requestToken = generateToken();
    authorisationRequests.put(u, requestToken);
    return requestToken;
  }

  public static final synchronized String getRequestToken(final User u) {
    return authorisationRequests.get(u);
  }

  public static final synchronized boolean checkSession(final User u, final String key) {
    String storedKey = authorisedSession.get(u);
    if (storedKey == null || !storedKey.equals(key)) {
      return false;
    } else {
      return true;
    }
  }

  private static final String generateToken() {
    Random random = new SecureRandom();
    // Produces 130 random bits written in base 32, at most 26 characters, or fewer when the
    // leading digits are zero.
    return new BigInteger(130, random).toString(32);
  }

}
