package de.selnenia.ewms.core.client.auth;

import de.selnenia.ewms.core.auth.LoginResponse;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

public class UserDAO {

	private static final String PREFIX = "auth/user";

	/**
	 * Encodes with UTF-8 for use in a path. '+' is turned into %20 and '/' is left unescaped, so
	 * "a b/c+d" becomes "a%20b/c%2Bd". Null passes through and String.format then writes "null".
	 * UTF-8 support is required on every JVM, so the catch is not expected to run.
	 */
	private static String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("%2F", "/");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns a login response with a login token for the given {@link User}.
	 * @param domain the user belongs to
	 * @param login name of the user
	 * @return the {@link LoginResponse}
	 */
	public static LoginResponse requestLoginToken(String domain, String login) {

		// The domain is inserted as is, with null becoming empty; only the login is encoded.
		final String path = String.format(
				"%s/request_login_token/domain=%s&login=%s",
				PREFIX, (domain != null ? domain : ""), encode(login));
		return Client.getWebTarget()
				.path(path)
				.request()
				.get(LoginResponse.class);
	}

	/**
	 * Returns a login response with a login token for the given {@link User}.
	 * @param domain the user belongs to
	 * @param login name of the user
	 * @param encodedPassphrase <code>true</code>, if the <code>passphrase</code> parameter is encoded
	 * @param passphrase the passphrase value
	 * @return the {@link LoginResponse}
	 */
	public static LoginResponse login(String domain, String login, boolean encodedPassphrase, String passphrase) {

		// The passphrase travels in the path next to a "true"/"false" flag that tells whether it
		// is already encoded. A null passphrase appears as "null".
		return Client.getWebTarget()
				.path(String.format(
						"%s/login/domain=%s&login=%s&passphrase_encoded=%s&passphrase=%s",
						PREFIX, (domain != null ? domain : ""), encode(login),
						Boolean.toString(encodedPassphrase), encode(passphrase)))
				.request()
				.get(LoginResponse.class);
	}

	/**
	 * Returns the current {@link User}.
	 * @return the {@link User} object
	 */
	public static User get() {

		return Client.getWebTarget()
				.path(String.format("%s/get", PREFIX))
				.request()
				.get(User.class);
	}

	/**
	 * Returns the {@link User} with the given id.
	 * @param trx the transaction object
	 * @param id the id of the user
	 * @return the {@link User} object
	 */
	public static User get(Transaction trx, int id) {

		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(User.class);
	}

	/**
	 * Returns the {@link User}s with the given ids.
	 * @param trx the transaction object
	 * @param ids the ids of the users
	 * @return the {@link User} objects
	 */
	public static User[] get(Transaction trx, int[] ids) {

		// The ids go as a JSON body in a POST, unlike the single-id lookup, so the list length
		// does not affect the path.
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s", PREFIX, trx))
				.request()
				.post(Entity.json(ids))
				.readEntity(User[].class);
	}

	/**
	 * Returns the users as mapped by id.
	 * @param trx the {@link Transaction} object
	 * @param ids the ids
	 * @return a map of users by id
	 */
	public static Map<Integer, User> getAsMap(Transaction trx, int[] ids) {

		// If the response holds several users with one id, the last one wins.
		final User[] users = get(trx, ids);
		final Map<Integer, User> map = new HashMap<>();
		for (User user : users) {
			map.put(user.getId(), user);
		}
		return map;
	}

	/**
	 * Get all users.
	 * @return array of users
	 */
	public static User[] getAll(Transaction trx) {

		return Client.getWebTarget()
				.path(String.format("%s/get_all/trx=%s", PREFIX, trx))
				.request()
				.get(User[].class);
	}

	/**
	 * Tries to change the password of the given user.
	 * @param trx the {@link Transaction} object
	 * @param domain
	 * @param login
	 * @param oldEncryptedPassword
	 * @param newEncryptedPassword
	 * @throws DAOOperationException
	 */
	public static void changePassword(Transaction trx, String domain, String login,
			String oldEncryptedPassword, String newEncryptedPassword)
					throws DAOOperationException {

		final FormDataMultiPart fdmp = new FormDataMultiPart();

		// Null or empty passwords are left out of the form instead of being sent as empty fields.
		if (oldEncryptedPassword != null && !oldEncryptedPassword.isEmpty()) {
			fdmp.field("old_enc_passwd", oldEncryptedPassword);
		}
		if (newEncryptedPassword != null && !newEncryptedPassword.isEmpty()) {
			fdmp.field("new_enc_passwd", newEncryptedPassword);
		}
		final Response response = Client.getWebTarget()
				.path(String.format("%s/change_passwd/trx=%s&domain=%s&login=%s",
						PREFIX, trx, (domain != null ? domain : ""), encode(login)))
				.request()
				.post(Entity.entity(fdmp, fdmp.getMediaType()));
		// The body is read as an OperationResult whatever the HTTP status; only its type decides
		// success.
		final OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	/**
	 * Registers the given user with the given encrypted password.
	 * @param user the {@link User}
	 * @param encryptedPassword the encrypted password
	 * @return the id of the registered user
	 */
	public static int register(User user, String encryptedPassword) throws DAOOperationException {

		// Registration runs without a transaction, and the encrypted password is sent in the path
		// while the user goes as JSON.
		final String url = String.format("%s/register/enc_passwd=%s", PREFIX, encode(encryptedPassword));
		final Response response = Client.getWebTarget()
				.path(url)
				.request()
				.post(Entity.json(user));
		final OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}

	/**
	 * Tries to save the given user object.
	 * @param trx the {@link Transaction} object
	 * @param user the {@link User}
	 * @param encryptedPassword the encrypted password
	 */
	public static int create(Transaction trx, User user, String encryptedPassword)
			throws DAOOperationException {

		final String url = String.format(
				"%s/create/trx=%s&enc_passwd=%s", PREFIX, trx, encode(encryptedPassword));
		final Response response = Client.getWebTarget()
				.path(url)
				.request()
				.post(Entity.json(user));
		final OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}

	/**
	 * Tries to save the given user object.
	 * @param trx the {@link Transaction} object
	 * @param user the {@link User}
	 * @return the id of the updated user
	 */
	public static int update(Transaction trx, User user) throws DAOOperationException {
		final String url = String.format("%s/update/trx=%s", PREFIX, trx);
		final Response response = Client.getWebTarget()
				.path(url)
				.request()
				.post(Entity.json(user));
		final OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}

	/**
	 * Tries to delete the given user entity.
	 * @param trx the {@link Transaction} object
	 * @param id the id of the entity
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {

		// Deletion is requested with GET and is checked like a commit: anything but Success
		// throws.
		final OperationResult result = Client.getWebTarget()
				.path(String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
}
