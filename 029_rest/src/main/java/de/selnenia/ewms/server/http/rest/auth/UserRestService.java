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
	
	private static Logger logger = Activator.getLoggerFactory().createLogger(UserRestService.class.getName());
	private static final Cipher AUTH_DECRYPTOR;
	private static StrongPasswordEncryptor PASSWORD_ENCRYPTOR = new StrongPasswordEncryptor();
	
	static {
		// placeholder for the PKCS#8-encoded RSA private key
		byte[] privateKeyBytes = new byte[0];

		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
		Cipher cipher = null;
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = kf.generatePrivate(spec);
			cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);

		} catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException exc) {
			logger.error("Cannot read private key", exc);
		}
		AUTH_DECRYPTOR = cipher;
	}

	
	public UserRestService() {
		super(User.class, new User[0]);
	}

	@GET
	@Path("/request_login_token/domain={domain: .*}&login={login: .*}")
	@Produces(MediaType.APPLICATION_JSON)
	public LoginResponse requestLoginToken(@PathParam("domain") String domain, @PathParam("login") String login) {
		EntityManager em = null;
		try {
			if (domain != null && domain.isBlank()) {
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
	
	@GET
	@Path("/login/domain={domain: .*}&login={login: .*}&passphrase_encoded={passphrase_encoded}&passphrase={passphrase: .*}")
	@Produces(MediaType.APPLICATION_JSON)
	public LoginResponse login(@PathParam("domain") String domain, @PathParam("login") String login,
			@PathParam("passphrase_encoded") boolean encodedPassphrase, @PathParam("passphrase") String passphrase) {
		EntityManager em = null;
		try {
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
				loginRequestStr = new String(AUTH_DECRYPTOR.doFinal(Base64.getDecoder().decode(passphrase)), StandardCharsets.UTF_8);
			} else {
				loginRequestStr = new String(Base64.getDecoder().decode(passphrase), StandardCharsets.UTF_8);
			}
			LoginRequest loginRequest = LoginRequest.parse(loginRequestStr);
		
			String requestToken = AuthenticationDatabase.getRequestToken(user);
			if (!requestToken.equals(loginRequest.getToken())) {
				return new LoginResponse(LoginResponseType.InternalError, "Wrong request token!");
			}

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
				try {
					authenticate(user.getDomain(), user.getLogin(), loginRequest.getPassword());
					passwdCheck = true;
				} catch (Exception exc) {
					passwdCheck = false;
					return new LoginResponse(LoginResponseType.InternalError, exc.getMessage());
				}
			}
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
	
	@Secured
	@GET
	@Path("/get")
	@Produces(MediaType.APPLICATION_JSON)
	public User get() throws Exception {
		return (User) getUser();
	}
	
	@Secured
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public User get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return super.getGeneric(trx, id);
	}
	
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
	
	@POST
	@Path("/register/enc_passwd={enc_passwd: .*}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult register(User user, @PathParam("enc_passwd") String encryptedPassword) {
		EntityManager em = null;
		try {
			em = Server.getEntityManagerFactory().createEntityManager();
			em.getTransaction().begin();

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
			if (getUser(em, user.getDomain(), user.getLogin()) != null) {
				return new OperationResult(ResultType.ExpectedError, "Duplicate user credentials!");
			}

			em.persist(user);
			em.getTransaction().commit();

			int fakeTrxId = (int) (Math.random() * 1000.0 * -1.0);

			TransactionChangeset.changedOrNew(fakeTrxId, user);
			TransactionChangeset.doPostCommitSync(fakeTrxId);

			return new OperationResult(user.getId(), ResultType.Success);
		} catch (Exception exc) {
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
			if (!currentUser.isAdmin()
					&& ((oldEncryptedPassword != null && !oldEncryptedPassword.equals(user.getEncryptedPassword()))
							|| (user.getEncryptedPassword() != null
									&& !user.getEncryptedPassword().equals(oldEncryptedPassword)))) {
				return new OperationResult(ResultType.UnexprectedError, "Wrong current password!");
			}

			user.setEncryptedPassword(newEncryptedPassword);
			em.persist(user);
			TransactionChangeset.changedOrNew(trx, user);

			return new OperationResult((Integer) user.getId(), ResultType.Success);
		} catch (Exception exc) {
			return new OperationResult(ResultType.UnexprectedDbError,
					String.format("Cannot change %s user password", login), exc.toString());
		}
	}
	
	@Secured
	@POST
	@Path("/update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult update(@PathParam("trx") int trx, User user) {
		try {
			User currentUser = getUser();
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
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

			em.createQuery("UPDATE PropertyValue pv SET pv.user = :current_user WHERE pv.user = :user")
				.setParameter("current_user", currentUser)
				.setParameter("user", user)
				.executeUpdate();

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
			logger.error("Error deleting user", exc);
			return new OperationResult(id, ResultType.UnexprectedDbError, String.format("Error occured during user deletion"));
		}
	}

	@Override
	protected Serializable getId(User object) {
		return (Serializable) object.getId();
	}

	protected static User getUser(EntityManager em, String domain, String login) {
		if (domain == null) {
			return em.createQuery("SELECT u FROM User u WHERE u.domain IS NULL AND u.login = :login", User.class)
					.setParameter("login", login)
					.getSingleResultOrNull();

		}
		return em.createQuery("SELECT u FROM User u WHERE u.domain = :domain AND u.login = :login", User.class)
				.setParameter("domain", domain)
				.setParameter("login", login)
				.getSingleResultOrNull();
	}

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

	private static void authenticate(String domainName, String username, String password) throws Exception {
		try {
			Collection<InetSocketAddress> result = getDomainControllers(domainName);
			if (result.isEmpty()) {
				throw new Exception("No domain controllers found for domain " + domainName);
			}
			String loginServer = result.iterator().next().getHostString();
	
			System.setProperty("java.security.krb5.realm", domainName.toUpperCase());
			System.setProperty("java.security.krb5.kdc", loginServer);
	
			CallbackHandler ch = new StaticCallbackHandler(username, password);
			Configuration config = new StaticConfiguration("com.sun.security.auth.module.Krb5LoginModule");
	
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
