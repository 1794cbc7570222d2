/*
 * Serves the "auth/user" REST resource: a two-step login handshake plus creating, reading,
 * updating and deleting user entities. A client first calls requestLoginToken, which stores a
 * token per user in AuthenticationDatabase; login then decodes a Base64 passphrase, RSA-decrypting
 * it first with the shared AUTH_DECRYPTOR when flagged as encoded, parses it into a LoginRequest
 * and accepts it only if its token equals the stored one. Passwords of users without a domain are
 * compared as encrypted strings, while domain users are checked by a Kerberos login against a
 * controller found through a DNS SRV lookup. The management endpoints all find users through
 * getUser(em, domain, login) and report changes to TransactionChangeset under a transaction id.
 */
package de.selnenia.ewms.server.http.rest.auth;

import de.selnenia.ewms.core.auth.LoginRequest;
import de.selnenia.ewms.core.auth.LoginResponse;
import de.selnenia.ewms.core.auth.LoginResponse.LoginResponseType;
import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.StrongPasswordEncryptor;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.charts.viewprefs.Chart2DViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Chart3DViewPrefs;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.tables.viewprefs.TableViewPrefs;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.auth.AuthenticationDatabase;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;
import de.selnenia.ui.net.InetUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.persistence.EntityManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("auth/user")
public class UserRestService extends AbstractRestService<User> {
	
	/**
	 * Declared before the static block because static initializers run in textual order, so the
	 * logger is already set when key loading reports a failure.
	 */
	private static Logger logger = Activator.getLoggerFactory().createLogger(UserRestService.class.getName());
	/**
	 * One Cipher shared by every login request; Cipher objects keep state between calls, which is
	 * why login synchronizes on it. It is null when key loading failed, so an encoded-passphrase
	 * login then ends in the catch-all InternalError response of login.
	 */
	private static final Cipher AUTH_DECRYPTOR;
	/**
	 * login hashes the supplied plaintext with this encryptor and compares the result to the
	 * stored value by string equality, so a match needs encryptPassword to produce exactly the
	 * stored string for that password.
	 */
	private static StrongPasswordEncryptor PASSWORD_ENCRYPTOR = new StrongPasswordEncryptor();
	
	static {
		// PKCS#8-encoded RSA private key; 013_login's LoginController holds its public key
		byte[] privateKeyBytes = {
			48, -126, 4, -67, 2, 1, 0, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 4, -126,
			4, -89, 48, -126, 4, -93, 2, 1, 0, 2, -126, 1, 1, 0, -45, -108, 6, -18, -59, -118, -85, -45, -102, 104,
			-114, -18, -43, -71, -95, 26, 84, -33, 47, 115, 118, -124, -123, -41, 95, 92, -43, 42, -58, -122, 80, -35, -76, 16,
			15, -105, 18, -123, -41, 44, 120, -27, -82, -25, 52, -121, 101, -45, 73, 94, 102, -62, -88, 35, 8, 98, -7, -116,
			-82, -120, -112, 7, -51, 46, -57, 83, 28, -1, -5, 5, -114, -11, -34, 85, -125, 6, 65, 15, -92, 21, -75, -76,
			26, -106, -76, -94, -83, -34, -122, 11, -73, 72, 55, -90, 33, 54, 95, -97, 62, 7, 89, 2, 31, -75, -6, 58,
			-6, 91, -43, 83, -41, 4, 67, -48, 108, -28, 68, 72, 56, -18, -57, -79, 83, 64, -53, -38, -39, 69, -38, 2,
			109, -58, -90, -119, -45, -84, 90, 69, 22, 0, 54, 51, 49, -76, -87, 104, -58, -20, 36, -94, -85, 107, -85, -42,
			-24, -13, 72, 51, -76, -104, 39, -22, 80, 126, 70, -6, 22, -26, 27, -72, 117, -15, -41, 52, -38, 39, 86, -22,
			15, -42, 111, 77, 68, -23, 125, -20, -27, 28, 19, -92, -20, -83, -100, 57, 57, -2, 94, 78, 41, -54, 31, -21,
			84, 34, 79, 8, -78, -107, -69, -31, 86, 92, 69, -96, 114, -103, 112, 39, -113, -73, 62, 91, -15, 32, -80, -68,
			-100, -3, -75, 112, 48, -18, 99, 33, 67, 44, -114, -98, -11, -25, -48, 41, -11, 65, 67, 122, 47, -101, -88, -86,
			97, 43, -54, 106, -71, 119, 2, 3, 1, 0, 1, 2, -126, 1, 0, 29, -53, 7, -24, -30, -121, 66, -25, -30,
			-93, -37, -112, -75, 38, -43, 17, 60, -89, 74, -22, -62, -29, 41, 103, -87, 5, -116, -4, -33, -124, -75, 105, 106,
			-68, 34, 61, -33, 61, 90, -115, -24, 30, 75, -79, 65, -5, -40, -14, 86, 48, 5, 95, 94, -58, -60, 29, 15,
			-49, -24, 25, -47, -46, 79, 105, -55, 102, -94, 60, 71, -112, 66, 79, -53, -11, -107, -92, 49, 80, 47, 6, 97,
			-106, 81, 114, 44, 80, -122, 20, 66, 34, -17, 53, -85, -92, 104, -93, -37, -10, 52, 9, 91, -42, -55, 57, 90,
			89, -88, -68, 122, -65, 58, 21, 95, 41, 63, -44, 42, -21, 82, -99, 9, 32, -90, -67, 6, -105, -76, 37, 120,
			-38, -58, -68, 88, -5, -102, 13, -61, -49, -12, 55, -113, 78, 22, 17, -123, -95, 67, 57, -62, 56, -91, -117, 51,
			31, -128, -64, 75, 108, 98, 120, -55, 15, 102, 126, 110, -22, -23, 82, 11, -9, -86, 23, 24, -119, -1, -103, 126,
			-126, -29, 38, 104, -82, 66, 21, -118, 109, 3, -89, 37, -5, -102, 14, 3, 41, -43, -11, -102, 119, -114, -128, -84,
			-124, -41, -15, 58, -46, -11, -71, 2, 107, -110, -124, -58, -101, 14, -72, -127, 116, -23, 13, -96, -124, -77, -59, 69,
			-90, 101, -43, 17, 67, 119, 125, 35, 44, 55, 32, 105, 65, 4, 68, -108, -65, 34, -5, -124, -29, 10, -31, 2,
			120, 64, -50, 35, 42, 28, -35, 2, -127, -127, 0, -18, -14, -50, 40, -68, 42, 115, -36, -6, -76, -51, -109, -79,
			-62, 118, 90, 17, -4, -67, 118, 52, -81, -114, -50, 125, 7, 44, 18, 26, 7, 48, -65, 110, -70, -36, 18, 125,
			50, 88, 100, -126, 65, -48, 27, 28, -93, -105, 67, 88, 50, 56, 54, 15, -123, -19, -126, 120, 38, 46, 61, 83,
			-122, 46, -127, 65, -81, -75, 109, -109, -85, -2, 22, 116, -6, 36, -75, -54, 52, 40, -39, -96, 54, -70, -111, -103,
			-82, -52, 120, 22, 109, 3, 25, 82, -84, -84, 35, 11, 13, -62, 1, -5, -125, 45, 118, -69, 51, 117, 50, -122,
			88, -99, 72, 97, 68, -11, 98, 88, -22, 100, -16, 114, 93, -39, 118, 67, 78, -7, -67, 2, -127, -127, 0, -30,
			-83, 54, 122, 110, 7, 90, -114, -105, 2, -107, -36, 50, -42, -79, -67, 41, 30, -120, -12, 47, 40, -127, 20, 71,
			-45, -43, 61, -73, 120, 3, 68, 40, -4, -91, -83, -91, 81, -13, -17, 88, 107, -70, -1, 79, 29, 3, 40, 102,
			45, -90, 118, 115, 24, 85, -41, 55, -93, 59, -124, -34, 93, 33, 34, 17, -29, -46, -113, 8, 54, 81, 93, -42,
			-48, 12, -5, -125, 16, 63, 86, 40, -73, 70, 13, 20, 0, 123, 26, -127, -12, 74, 70, 119, -61, 102, -100, -46,
			-120, -67, -83, 66, -74, 42, 13, 18, -26, 39, 100, -64, -125, 85, 17, -65, -4, -96, -76, 47, -87, 35, -120, 110,
			30, 99, -1, 38, -90, 33, 67, 2, -127, -127, 0, -90, -122, 46, 104, -77, 33, -2, -41, 45, 29, 93, -5, -91,
			49, 121, -37, -79, -105, 106, -50, 123, 79, 49, -3, -13, -94, 80, -13, 88, -110, 84, 69, -59, 60, -110, 108, -116,
			53, -50, -26, 84, -28, -38, -52, 90, 60, 36, 9, -71, -24, 93, -58, 71, 49, 53, -31, -20, 43, -25, -93, -77,
			-106, -38, -56, 23, -24, 5, 79, -107, 79, -110, -25, 65, -92, -90, 122, -50, -83, 101, 30, -83, -118, 22, -95, -85,
			-15, -26, -21, 117, -19, -120, -16, 87, -18, -96, -108, 87, 122, -62, 15, 49, -94, 44, -56, 7, 20, -120, -125, -86,
			-97, 13, 21, -55, 60, 14, -86, -8, 126, 121, -44, 28, 80, 13, 98, 94, -20, 38, 29, 2, -127, -128, 13, 1,
			67, 14, -29, 33, 40, -32, -27, 105, 16, -112, 1, -102, -81, -73, -38, -108, 21, -25, 108, -115, 54, 90, -93, -124,
			83, -57, -90, -81, 12, 0, -19, 25, 17, -88, 84, -61, -50, -22, -4, 119, -79, -46, -44, 7, 38, 23, 59, 69,
			-125, 55, 104, -125, 12, -23, -68, 23, 113, 98, -66, 31, 57, -73, 106, -81, 87, 117, 61, 83, 96, 119, -79, -53,
			93, -13, 80, 33, -82, -128, -110, -11, 112, -33, 111, 54, 87, -39, -67, 122, -10, -121, -12, 119, 17, 124, 13, -40,
			42, -119, -74, 58, 29, 79, -126, -74, 17, -84, -122, 31, 2, -46, 113, -31, 92, -106, -7, -27, 10, 84, -39, 124,
			-124, -32, 46, -89, 121, 97, 2, -127, -128, 85, 40, 25, 113, -21, -57, -17, -77, -1, -23, -78, 104, -78, 16, -118,
			-75, 10, 64, -117, -34, 127, 0, 120, 57, 70, 57, 102, 55, 24, -19, 27, -53, -126, 20, 70, -40, 31, 70, -85,
			-71, 0, 126, -53, 77, -76, 125, 15, -48, 127, 72, -97, 45, -75, -17, -125, 61, 108, 43, 101, -64, -65, -108, 24,
			-116, -23, 23, -11, 96, 118, 93, 85, 47, -83, -35, -61, -14, -58, -2, 97, -33, -43, 89, 39, -67, -127, -68, 49,
			-1, -61, 50, 126, -63, -94, 43, -67, -91, 52, -88, 11, 59, 100, -113, -103, 2, 45, 89, -50, 104, -8, 49, -17,
			-10, 78, 85, 115, 107, -125, -28, 42, 71, -118, -51, 28, -41, 11, -17, 114, 79
		};

		// The key bytes are wrapped as a PKCS#8 spec, the format KeyFactory.generatePrivate
		// expects for an RSA private key.
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
		// A local variable is used so that the final field is assigned exactly once after the try,
		// whether or not loading succeeded.
		Cipher cipher = null;
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = kf.generatePrivate(spec);
			// The bare "RSA" transformation uses the provider's default mode and padding, so the
			// client must encrypt with the matching settings or doFinal fails.
			cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);

		} catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException exc) {
			// Only logged, not rethrown, so the class still loads and the unencoded login path
			// keeps working.
			logger.error("Cannot read private key", exc);
		}
		AUTH_DECRYPTOR = cipher;
	}

	
	public UserRestService() {
		super(User.class, new User[0]);
	}

	/**
	 * First step of the handshake. A blank domain selects a local user (domain NULL) and "."
	 * selects the host's own domain, e.g. domain "  " with login "bob" looks up the local user
	 * bob. Missing users and inactive users are rejected in that order; otherwise the token
	 * produced by AuthenticationDatabase.requestAuthorisation is returned for use in login.
	 */
	@GET
	@Path("/request_login_token/domain={domain: .*}&login={login: .*}")
	@Produces(MediaType.APPLICATION_JSON)
	public LoginResponse requestLoginToken(@PathParam("domain") String domain, @PathParam("login") String login) {
		// Starts as null so the finally block closes only a manager that was really created; the
		// early return for an unreadable domain happens before creation.
		EntityManager em = null;
		try {
			if (domain != null && domain.isBlank()) {
				domain = null;
			}
			// "." is a placeholder for the domain this server machine belongs to, resolved through
			// InetUtils; if that fails, no lookup is attempted.
			if (".".equals(domain)) {
				domain = InetUtils.getDomainName();
				if (domain == null) {
					return new LoginResponse(LoginResponseType.InternalError, "Cannot read domain name");
				}
			}
			em = Server.getEntityManagerFactory().createEntityManager(); 
			User user = getUser(em, domain, login);
			if (user == null) {
				return new LoginResponse(LoginResponseType.UserNotFound);
			}
			if (!user.isActive()) {
				return new LoginResponse(LoginResponseType.UserInactive);
			}
			return new LoginResponse(LoginResponseType.Success, AuthenticationDatabase.requestAuthorisation(user));
		} finally {
			if (em != null) {
				em.close();
			}
		}
	}
	
	/**
	 * Second step of the handshake. The passphrase path value is Base64 text whose decoded bytes,
	 * RSA-decrypted first when passphrase_encoded is true, form a UTF-8 string that
	 * LoginRequest.parse turns into a token and a password. The token must match the one from
	 * requestLoginToken, then the password is checked, and only then is the user's active flag
	 * looked at. Any exception becomes an InternalError response carrying the exception message.
	 */
	@GET
	@Path("/login/domain={domain: .*}&login={login: .*}&passphrase_encoded={passphrase_encoded}&passphrase={passphrase: .*}")
	@Produces(MediaType.APPLICATION_JSON)
	public LoginResponse login(@PathParam("domain") String domain, @PathParam("login") String login,
			@PathParam("passphrase_encoded") boolean encodedPassphrase, @PathParam("passphrase") String passphrase) {
		EntityManager em = null;
		try {
			// Only the empty string maps to a local user here; unlike requestLoginToken, a domain
			// made of spaces is kept and looked up literally.
			if (domain.isEmpty()) {
				domain = null;
			}
			if (".".equals(domain)) {
				domain = InetUtils.getDomainName();
				if (domain == null) {
					return new LoginResponse(LoginResponseType.InternalError, "Cannot read domain name");
				}
			}
			em = Server.getEntityManagerFactory().createEntityManager(); 
			User user = getUser(em, domain, login);
			if (user == null) {
				return new LoginResponse(LoginResponseType.UserNotFound);
			}
			
			boolean passwdCheck = false;
			
			String loginRequestStr;
			if (encodedPassphrase) {
				// doFinal on a shared Cipher is not safe to run concurrently, so parallel logins
				// are serialized on the cipher object.
				synchronized (AUTH_DECRYPTOR) {
					loginRequestStr = new String(AUTH_DECRYPTOR.doFinal(Base64.getDecoder().decode(passphrase)), StandardCharsets.UTF_8);
				}
			} else {
				loginRequestStr = new String(Base64.getDecoder().decode(passphrase), StandardCharsets.UTF_8);
			}
			LoginRequest loginRequest = LoginRequest.parse(loginRequestStr);
		
			// A login is only accepted for the token most recently handed out for this user; if
			// none was handed out and getRequestToken yields null, equals returns false and the
			// request is refused.
			String requestToken = AuthenticationDatabase.getRequestToken(user);
			if (!loginRequest.getToken().equals(requestToken)) {
				return new LoginResponse(LoginResponseType.InternalError, "Wrong request token!");
			}

			// Local users: no stored password and no supplied password passes; a stored password
			// passes only if the hash of the supplied one equals it; a supplied password against
			// no stored password fails.
			if (user.getDomain() == null) {
				if (user.getEncryptedPassword() == null && loginRequest.getPassword() == null) {
					passwdCheck = true;
				} else if (user.getEncryptedPassword() != null) {
					passwdCheck = user.getEncryptedPassword()
							.equals(PASSWORD_ENCRYPTOR.encryptPassword(loginRequest.getPassword()));
				} else {
					passwdCheck = false;
				}
			} else {
				// Domain users are verified against their directory; success is simply
				// authenticate returning without an exception.
				try {
					authenticate(user.getDomain(), user.getLogin(), loginRequest.getPassword());
					passwdCheck = true;
				} catch (Exception exc) {
					passwdCheck = false;
					// A Kerberos failure is reported as InternalError with the "Authentication
					// failed: ..." text rather than as WrongPassword.
					return new LoginResponse(LoginResponseType.InternalError, exc.getMessage());
				}
			}
			// Because the password is checked before the active flag, an inactive account is only
			// reported as UserInactive once correct credentials were given, unlike
			// requestLoginToken, which reports it first.
			if (!passwdCheck) {
				return new LoginResponse(LoginResponseType.WrongPassword);
			}
			if (!user.isActive()) {
				return new LoginResponse(LoginResponseType.UserInactive);
			}
			return new LoginResponse(LoginResponseType.Success, user.getLoginPhrase(),
					AuthenticationDatabase.autorise(user));
		} catch (Exception exc) {
			return new LoginResponse(LoginResponseType.InternalError, exc.getMessage());
		} finally {
			if (em != null) {
				em.close();
			}
		}
	}
	
	/**
	 * Returns the caller's own user as resolved by the inherited getUser().
	 */
	@Secured
	@GET
	@Path("/get")
	@Produces(MediaType.APPLICATION_JSON)
	public User get() throws Exception {
		return getUser();
	}
	
	@Secured
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public User get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return super.getGeneric(trx, id);
	}
	
	/**
	 * The POST body lists the ids; the result keeps their order with one lookup per id, so an
	 * empty array yields an empty result.
	 */
	@Secured
	@POST
	@Path("/get/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public User[] get(@PathParam("trx") int trx, int[] ids) {
		User[] users = new User[ids.length];
		for (int i = 0; i < ids.length; i++) {
			users[i] = super.getGeneric(trx, ids[i]); 
		}
		return users;
	}
	
	/**
	 * Administrators receive every user, anyone else a one-element array with only themselves.
	 */
	@Secured
	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public User[] getAll(@PathParam("trx") int trx) {
		User user = getUser();
		if (user.isAdmin()) {
			return super.getAllGeneric(trx);
		}
		return new User[] { user };
	}
	
	/**
	 * Open endpoint for self-registration, running in its own EntityManager and transaction
	 * instead of a client transaction. Whatever the body says, the new user starts inactive and
	 * without admin rights, except when the table is empty. The enc_passwd value is stored as
	 * given, so for a local user it has to be the form login compares against, the output of
	 * PASSWORD_ENCRYPTOR.
	 */
	@POST
	@Path("/register/enc_passwd={enc_passwd: .*}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult register(User user, @PathParam("enc_passwd") String encryptedPassword) {
		EntityManager em = null;
		try {
			em = Server.getEntityManagerFactory().createEntityManager();
			em.getTransaction().begin();

			// A blank domain is normalized to null so the user counts as local and matches the IS
			// NULL lookup in getUser.
			if (user.getDomain() != null && user.getDomain().isBlank()) {
				user.setDomain(null);
			}
			user.setActive(false);
			user.setAdmin(false);
			user.setEncryptedPassword(encryptedPassword);

			// the very first user becomes an active administrator
			if (em.createQuery("SELECT COUNT(u) FROM User u", Long.class).getSingleResult() == 0) {
				user.setActive(true);
				user.setAdmin(true);
			}
			// Duplicates are checked on the (domain, login) pair, so the same login may exist once
			// locally and once per domain.
			if (getUser(em, user.getDomain(), user.getLogin()) != null) {
				return new OperationResult(ResultType.ExpectedError, "Duplicate user credentials!");
			}

			em.persist(user);
			em.getTransaction().commit();

			// Math.random() lies in [0, 1), so this yields an id from -999 to 0, e.g. 0.4237 gives
			// -423.7, truncated to -423; it only serves to hand the already-committed user to
			// TransactionChangeset.
			int fakeTrxId = (int) (Math.random() * 1000.0 * -1.0);

			TransactionChangeset.changedOrNew(fakeTrxId, user);
			// The sync runs right away because this method committed the transaction itself and no
			// later commit will trigger it.
			TransactionChangeset.doPostCommitSync(fakeTrxId);

			return new OperationResult(user.getId(), ResultType.Success);
		} catch (Exception exc) {
			// The transaction is rolled back before the error is built; the id is included only if
			// persist had already assigned one.
			em.getTransaction().rollback();
			Serializable id = getId(user);
			if (id == null) {
				return new OperationResult(ResultType.UnexprectedDbError,
						String.format("Cannot create %s user", clazz.getSimpleName()), exc.toString());
			} else {
				return new OperationResult(id, ResultType.UnexprectedDbError,
						String.format("Cannot create %s user with id=%s", clazz.getSimpleName(), id.toString()),
						exc.toString());
			}
		} finally {
			em.close();
		}
	}

	/**
	 * Creates a user inside the caller's open transaction trx, without committing; the change is
	 * only recorded in TransactionChangeset. A non-admin caller cannot create active or admin
	 * users, yet the first-user rule below still promotes the very first user.
	 */
	@Secured
	@POST
	@Path("/create/trx={trx}&enc_passwd={enc_passwd: .*}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult create(@PathParam("trx") int trx, User user,
			@PathParam("enc_passwd") String encryptedPassword) {
		try {
			user.setEncryptedPassword(encryptedPassword);

			User currentUser = getUser();
			if (!currentUser.isAdmin()) {
				user.setActive(false);
				user.setAdmin(false);
			}

			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());

			if (user.getDomain() != null && user.getDomain().isBlank()) {
				user.setDomain(null);
			}
			if (em.createQuery("SELECT COUNT(u) FROM User u", Long.class).getSingleResult() == 0) {
				user.setActive(true);
				user.setAdmin(true);
			}
			if (getUser(em, user.getDomain(), user.getLogin()) != null) {
				return new OperationResult(ResultType.ExpectedError, "Duplicate user credentials!");
			}

			em.persist(user);
			TransactionChangeset.changedOrNew(trx, user);

			// The cast assumes getId returns an Integer once persist has assigned the id.
			return new OperationResult((Integer) user.getId(), ResultType.Success);
		} catch (Exception exc) {
			Serializable id = getId(user);
			if (id == null) {
				return new OperationResult(ResultType.UnexprectedDbError,
						String.format("Cannot create %s user", clazz.getSimpleName()), exc.toString());
			} else {
				return new OperationResult(id, ResultType.UnexprectedDbError,
						String.format("Cannot create %s user with id=%s", clazz.getSimpleName(), id.toString()),
						exc.toString());
			}
		}
	}
	
	/**
	 * Changes the stored encrypted password of a local user, with the old and new values sent as
	 * multipart form fields. Non-admins may only change their own password and must supply the
	 * current value; administrators skip both checks. Users with a domain are refused because
	 * their password is checked against the directory, not stored here.
	 */
	@Secured
	@POST
	@Path("/change_passwd/trx={trx}&domain={domain: .*}&login={login: .*}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult changePassword(@PathParam("trx") int trx, @PathParam("domain") String domain, @PathParam("login") String login,
			@FormDataParam("old_enc_passwd") String oldEncryptedPassword, @FormDataParam("new_enc_passwd") String newEncryptedPassword) {
		try {
			if (domain.isBlank()) {
				domain = null;
			}
			if (".".equals(domain)) {
				domain = InetUtils.getDomainName();
				if (domain == null) {
					return new OperationResult(ResultType.UnexprectedError, "Cannot read domain name");
				}
			}

			User currentUser = getUser();
			// A non-admin is accepted only when their login phrase equals the login path value; an
			// administrator may target any user.
			if (!currentUser.isAdmin() && !currentUser.getLoginPhrase().equals(login)) {
				return new OperationResult(ResultType.AccessForbidden,
						"Current user have not enough rights to perform this operation");
			}

			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			User user = getUser(em, domain, login);
			if (user == null) {
				return new OperationResult(ResultType.UnexprectedError, String.format("User with login %s not found", login));
			}
			if (user.getDomain() != null) {
				return new OperationResult(ResultType.AccessForbidden,
						"Current user have not enough rights to perform this operation");
			}
			// For a non-admin the old value must equal the stored one, null included: stored "X"
			// with old null fails on the second clause, stored null with old "Y" fails on the
			// first, and both null passes.
			if (!currentUser.isAdmin()
					&& ((oldEncryptedPassword != null && !oldEncryptedPassword.equals(user.getEncryptedPassword()))
							|| (user.getEncryptedPassword() != null
									&& !user.getEncryptedPassword().equals(oldEncryptedPassword)))) {
				return new OperationResult(ResultType.UnexprectedError, "Wrong current password!");
			}

			user.setEncryptedPassword(newEncryptedPassword);
			// The change is only recorded in the caller's transaction trx and takes effect when
			// that transaction is committed.
			em.persist(user);
			TransactionChangeset.changedOrNew(trx, user);

			return new OperationResult((Integer) user.getId(), ResultType.Success);
		} catch (Exception exc) {
			return new OperationResult(ResultType.UnexprectedDbError,
					String.format("Cannot change %s user password", login), exc.toString());
		}
	}
	
	/**
	 * Merges a client-supplied user into transaction trx. Non-admins may update only their own
	 * record and cannot alter their admin or active flags; for every caller the encrypted password
	 * is copied from the database, so this endpoint never changes it and changePassword is the
	 * only way to do so.
	 */
	@Secured
	@POST
	@Path("/update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult update(@PathParam("trx") int trx, User user) {
		try {
			User currentUser = getUser();
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// The saved state is read first so the permission check and the preserved fields use
			// database values, not what the client sent.
			User savedUser = em.find(User.class, user.getId());
			if (!currentUser.isAdmin() && !currentUser.equals(savedUser)) {
				return new OperationResult(ResultType.AccessForbidden, "Current user have not enough rights to perform this operation");
			}
			user.setEncryptedPassword(savedUser.getEncryptedPassword());
			if (!currentUser.isAdmin()) {
				user.setAdmin(savedUser.isAdmin());
				user.setActive(savedUser.isActive());
			}
			if (user.getDomain() != null && user.getDomain().isBlank()) {
				user.setDomain(null);
			}
			em.merge(user);
			TransactionChangeset.changedOrNew(trx, user);
			return new OperationResult((Integer) user.getId(), ResultType.Success);
		} catch (Exception exc) {
			Serializable id = getId(user);
			if (id == null) {
				return new OperationResult(ResultType.UnexprectedDbError,
						String.format("Cannot update %s user", clazz.getSimpleName()), exc.toString());
			} else {
				return new OperationResult(id, ResultType.UnexprectedDbError,
						String.format("Cannot update %s user with id=%s", clazz.getSimpleName(), id.toString()),
						exc.toString());
			}
		}
	}
	
	/**
	 * Deletes a user within transaction trx after clearing what refers to it: property values are
	 * reassigned to the deleting administrator, view preferences are removed and two preference
	 * types are bulk-deleted, and only then the user itself. Self-deletion is refused before the
	 * admin check, so even an administrator cannot remove their own account.
	 */
	@Secured
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		try {
			User currentUser = getUser();
			if (currentUser.getId() == id) {
				return new OperationResult(ResultType.UnexprectedError, "User cannot detele itself");
			}
			if (!currentUser.isAdmin()) {
				return new OperationResult(ResultType.AccessForbidden, "Current user have not enough rights to perform this operation");
			}
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			User user = em.find(User.class, id);

			// Property values are kept rather than deleted by handing them over to the current
			// user.
			em.createQuery("UPDATE PropertyValue pv SET pv.user = :current_user WHERE pv.user = :user")
				.setParameter("current_user", currentUser)
				.setParameter("user", user)
				.executeUpdate();

			// These preference entities are removed one by one through the persistence context,
			// whereas the two preference tables below are cleared with bulk JPQL deletes that
			// bypass it.
			for (Chart2DViewPrefs c2dp : em.createQuery("SELECT o FROM Chart2DViewPrefs o WHERE o.user = :user", Chart2DViewPrefs.class).setParameter("user", user).getResultList()) {
				em.remove(c2dp);
			}
			for (Chart3DViewPrefs c3dp : em.createQuery("SELECT o FROM Chart3DViewPrefs o WHERE o.user = :user", Chart3DViewPrefs.class).setParameter("user", user).getResultList()) {
				em.remove(c3dp);
			}
			for (TableViewPrefs tvp : em.createQuery("SELECT o FROM TableViewPrefs o WHERE o.user = :user", TableViewPrefs.class).setParameter("user", user).getResultList()) {
				em.remove(tvp);
			}
			
			em.createQuery("DELETE FROM UserContentViewPreference o WHERE o.user = :user")
				.setParameter("user", user)
				.executeUpdate();
			em.createQuery("DELETE FROM TimeRangeFilterPreference o WHERE o.user = :user")
				.setParameter("user", user)
				.executeUpdate();

			em.remove(user);
			TransactionChangeset.removed(trx, user);

			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			// The failure is logged with its stack trace; the response carries only a generic
			// message and the requested id.
			logger.error("Error deleting user", exc);
			return new OperationResult(id, ResultType.UnexprectedDbError, String.format("Error occured during user deletion"));
		}
	}

	@Override
	protected Serializable getId(User object) {
		return (Serializable) object.getId();
	}

	/**
	 * A null domain needs its own query with IS NULL, because comparing a column to a null
	 * parameter with = never matches in SQL. No row gives null; if several rows match, the first
	 * one returned wins.
	 */
	protected static User getUser(EntityManager em, String domain, String login) {
		if (domain == null) {
			return em.createQuery("SELECT u FROM User u WHERE u.domain IS NULL AND u.login = :login", User.class)
					.setParameter("login", login)
					.getResultStream().findFirst().orElse(null);

		}
		return em.createQuery("SELECT u FROM User u WHERE u.domain = :domain AND u.login = :login", User.class)
				.setParameter("domain", domain)
				.setParameter("login", login)
				.getResultStream().findFirst().orElse(null);
	}

	/**
	 * Finds the domain controllers of a domain through the JNDI DNS provider by reading the SRV
	 * records of _ldap._tcp.dc._msdcs.<domain>. Each record reads "priority weight port target",
	 * e.g. "0 100 389 dc1.corp.local." gives priority 0, port 389 and host "dc1.corp.local.". The
	 * TreeMap returns the addresses ordered by ascending priority; records sharing a priority
	 * overwrite each other, so only the last one read for that priority remains. A missing SRV
	 * attribute yields an empty list.
	 */
	private static Collection<InetSocketAddress> getDomainControllers(String domain) throws NamingException {
		String[] types = new String[] { "SRV" };
		DirContext ctx = new InitialDirContext();
		Attributes attributes = ctx.getAttributes("dns:/_ldap._tcp.dc._msdcs." + domain, types);
		if (attributes.get("SRV") == null) {
			return Collections.<InetSocketAddress> emptyList();
		}
		NamingEnumeration<?> e = attributes.get("SRV").getAll();

		TreeMap<Integer, InetSocketAddress> result = new TreeMap<>();

		while (e.hasMoreElements()) {
			String line = (String) e.nextElement();
			String[] parts = line.split("\\s+");
			// priority
			int prio = Integer.parseInt(parts[0]);
			// port
			int port = Integer.parseInt(parts[2]);
			// host
			String host = parts[3];

			result.put(prio, new InetSocketAddress(host, port));
		}

		return result.values();
	}

	/**
	 * Verifies a domain password by a Kerberos login against the first controller of
	 * getDomainControllers, i.e. one with the lowest priority value, followed by an immediate
	 * logout; returning normally means success. Login, security and naming exceptions are
	 * rewrapped with an "Authentication failed: " prefix, while other exceptions propagate
	 * unchanged.
	 */
	private static void authenticate(String domainName, String username, String password) throws Exception {
		try {
			Collection<InetSocketAddress> result = getDomainControllers(domainName);
			if (result.isEmpty()) {
				throw new Exception("No domain controllers found for domain " + domainName);
			}
			String loginServer = result.iterator().next().getHostString();
	
			// These are JVM-wide system properties, so each call overwrites the realm and KDC for
			// all Kerberos use in the process; the realm is the domain in upper case, e.g.
			// "corp.local" becomes "CORP.LOCAL".
			System.setProperty("java.security.krb5.realm", domainName.toUpperCase());
			System.setProperty("java.security.krb5.kdc", loginServer);
	
			CallbackHandler ch = new StaticCallbackHandler(username, password);
			Configuration config = new StaticConfiguration("com.sun.security.auth.module.Krb5LoginModule");
	
			// The empty configuration name is enough because StaticConfiguration returns the same
			// entry for any name.
			LoginContext lc = new LoginContext("", null, ch, config);
	
			lc.login();
			lc.logout();
		} catch (LoginException le) {
			throw new Exception(new StringBuilder("Authentication failed: ").append(le.getMessage()).toString(), le);
		} catch (SecurityException se) {
			throw new Exception(new StringBuilder("Authentication failed: ").append(se.getMessage()).toString(), se);
		} catch (NamingException ne) {
			throw new Exception(new StringBuilder("Authentication failed: ").append(ne.getMessage()).toString(), ne);
		}
	}

	/**
	 * Answers the Kerberos login module's prompts with the fixed username and password;
	 * informational text is ignored and any other callback type aborts the login with
	 * UnsupportedCallbackException.
	 */
	private static class StaticCallbackHandler implements CallbackHandler {
		private String username;
		private String password;

		public StaticCallbackHandler(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			for (int i = 0; i < callbacks.length; i++) {
				if (callbacks[i] instanceof TextOutputCallback) {
					// text output is ignored
				} else if (callbacks[i] instanceof NameCallback) {
					NameCallback nc = NameCallback.class.cast(callbacks[i]);
					nc.setName(username);
				} else if (callbacks[i] instanceof PasswordCallback) {
					PasswordCallback pc = PasswordCallback.class.cast(callbacks[i]);
					pc.setPassword(password.toCharArray());
				} else {
					throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
				}
			}
		}
	}

	/**
	 * Replaces the JAAS configuration file with one REQUIRED login module entry with no options,
	 * returned for whatever application name is requested.
	 */
	private static class StaticConfiguration extends Configuration {
		final AppConfigurationEntry staticConfigEntry;

		public StaticConfiguration(String loginModuleName) {
			Map<String, ?> options = new HashMap<String, Object>();

			staticConfigEntry = new AppConfigurationEntry(loginModuleName, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);

		}

		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
			return new AppConfigurationEntry[] { staticConfigEntry };
		}
	}
}
