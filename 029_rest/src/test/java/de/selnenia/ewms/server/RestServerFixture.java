package de.selnenia.ewms.server;

import de.selnenia.ewms.core.auth.LoginRequest;
import de.selnenia.ewms.core.auth.LoginResponse;
import de.selnenia.ewms.core.auth.LoginResponse.LoginResponseType;
import de.selnenia.ewms.core.auth.StrongPasswordEncryptor;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.json.JsonParser;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * The server started once per test run in a temporary workspace on the PostgreSQL database named by
 * the system property {@code ewms.test.db} (default {@code ewms_test}, emptied first), with its REST
 * services on a free loopback port; and clients of it that log in as the client does.
 */
public final class RestServerFixture {

	/** The public key of the login requests (the one in 013_login's LoginController). */
	private static final String LOGIN_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA05QG7sWKq9OaaI7u1bmhGlTfL3N2hIXXX1zVKsaGUN20EA+XEoXXLHjlruc0h2XTSV5mwqgjCGL5jK6IkAfNLsdTHP/7BY713lWDBkEPpBW1tBqWtKKt3oYLt0g3piE2X58+B1kCH7X6Ovpb1VPXBEPQbORESDjux7FTQMva2UXaAm3GponTrFpFFgA2MzG0qWjG7CSiq2ur1ujzSDO0mCfqUH5G+hbmG7h18dc02idW6g/Wb01E6X3s5RwTpOytnDk5/l5OKcof61QiTwiylbvhVlxFoHKZcCePtz5b8SCwvJz9tXAw7mMhQyyOnvXn0Cn1QUN6L5uoqmErymq5dwIDAQAB";

	public static final String ADMIN = "admin";
	public static final String ADMIN_PASSWORD = "secret";

	private static String baseUrl;
	private static WebTarget admin;

	private RestServerFixture() {
	}

	/** The REST services, without authentication. */
	public static synchronized WebTarget rest() throws Exception {
		// The server starts once per JVM: baseUrl stays set afterwards. synchronized keeps
		// parallel callers from starting it twice.
		if (baseUrl == null) {
			int port;
			// Port 0 lets the OS pick a free port. The socket is closed before the server binds
			// that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// Milli_250 is the realtime view raster that ServerRestTest expects. The trailing ""
			// makes the config text end with a newline.
			TestServer.start("Minute_15", "Milli_250", Map.of("http-server.cfg",
					String.join("\n", "http.port = " + port, "http.keystore_password = test-keystore", "")));
			// The server speaks HTTPS on loopback, and client() accepts its self-signed
			// certificate.
			baseUrl = "https://127.0.0.1:" + port + "/rest/";
		}
		return client().target(baseUrl);
	}

	/** The REST services as the first user, an administrator who registered and logged in. */
	public static synchronized WebTarget admin() throws Exception {
		// This must be the first registration, because only the first user becomes an active
		// admin. Any user registered later starts inactive and cannot log in.
		if (admin == null) {
			register(ADMIN, ADMIN_PASSWORD);
			admin = loggedIn(ADMIN, ADMIN_PASSWORD);
		}
		return admin;
	}

	/**
	 * A committed PLC instance of a new variable of a new class, on a new object; its id.
	 */
	public static synchronized int plcInstance(String name) throws Exception {
		WebTarget rest = admin();
		Transaction trx = rest.path("transaction/begin").request().get(Transaction.class);
		StructureClass structureClass = new StructureClass();
		structureClass.setName(name);
		// Later saves get objects rebuilt from the id that save returned, not the unsaved
		// instances.
		structureClass = new StructureClass(save(rest, "structure/class", trx, structureClass));
		StructureObject object = new StructureObject();
		object.setName(name + " 1");
		object.setKey(name + "_1");
		object.setStructureClass(structureClass);
		object = new StructureObject(save(rest, "structure/object", trx, object));
		Variable variable = new Variable(structureClass, null, new Medium(save(rest, "medium", trx, new Medium(name, name))),
				MeasuringUnit.getMeasuringUnit("temperature / kelvin"), null, new Source(save(rest, "source", trx, new Source(name, name))));
		variable.setPlcRawValueAggregation(Aggregation.Avg);
		variable.setAggregation(Aggregation.Avg);
		variable = new Variable(save(rest, "variable", trx, variable));
		int instanceId = save(rest, "variable/instance", trx,
				new VariableInstance(VariableInstanceType.PLC, SupplementValueStrategy.Rasterized, variable, object));
		// A failed commit throws, so no test goes on with an instance that was never stored.
		OperationResult commit = rest.path("transaction/commit_sync/trx=" + trx).request().get(OperationResult.class);
		if (commit.getType() != ResultType.Success) {
			throw new IllegalStateException("Commit failed: " + commit);
		}
		return instanceId;
	}

	/** Saves the object in the transaction; its id. */
	public static int save(WebTarget rest, String resource, Transaction trx, Object object) {
		OperationResult result = rest.path(resource + "/save_or_update/trx=" + trx).request().post(Entity.json(object))
				.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new IllegalStateException("Saving " + object + " failed: " + result);
		}
		// The id is read through Number, so any numeric type the JSON parser yields becomes the
		// int id.
		return ((Number) result.getObjectId()).intValue();
	}

	public static OperationResult register(String login, String password) throws Exception {
		User user = new User();
		user.setLogin(login);
		// The password goes into the path as the encryptor's output, never as typed.
		return rest().path("auth/user/register/enc_passwd=" + new StrongPasswordEncryptor().encryptPassword(password))
				.request().post(Entity.json(user)).readEntity(OperationResult.class);
	}

	/** The REST services as the given user, logged in. */
	public static WebTarget loggedIn(String login, String password) throws Exception {
		LoginResponse response = login(login, password);
		if (response.getType() != LoginResponseType.Success) {
			throw new IllegalStateException("Login failed: " + response);
		}
		// Every later request carries Basic authentication, with the user principal as name and
		// the session key as password.
		Client client = client().register(HttpAuthenticationFeature.basic(response.getUserPrincipal(), response.getSessionKey()));
		return client.target(baseUrl);
	}

	/** Logs in as the client does: a login token, then the request with it, encrypted. */
	public static LoginResponse login(String login, String password) throws Exception {
		// A failed token step is returned as it is, so tests can assert its type, e.g.
		// UserNotFound.
		LoginResponse token = rest().path("auth/user/request_login_token/domain=&login=" + login).request()
				.get(LoginResponse.class);
		if (token.getType() != LoginResponseType.Success) {
			return token;
		}
		// The token from the first step travels inside the encrypted request, not beside it.
		return rest().path("auth/user/login/domain=&login=" + login + "&passphrase_encoded=true&passphrase="
				+ passphrase(new LoginRequest(token.getMessage(), password))).request().get(LoginResponse.class);
	}

	/**
	 * The login request encrypted with the public key and Base64-encoded, as the client sends it.
	 * The padding is random: it is encrypted until the text holds "//", so that every login here
	 * shows that slashes in the path reach the server as sent.
	 */
	public static String passphrase(LoginRequest request) throws Exception {
		// "RSA" with the provider's default PKCS#1 padding is randomized, so each doFinal yields a
		// different text; the loop below relies on that.
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(LOGIN_PUBLIC_KEY))));
		String passphrase;
		// Each adjacent pair of Base64 characters is "//" with a chance of 1/64 × 1/64 = 1/4096,
		// so the loop usually needs several tries.
		do {
			passphrase = Base64.getEncoder().encodeToString(cipher.doFinal(request.serialize().getBytes(StandardCharsets.UTF_8)));
		} while (!passphrase.contains("//"));
		return passphrase;
	}

	/** A client that takes the server's self-signed certificate. */
	private static Client client() throws Exception {
		// The trust manager checks no chain and the verifier accepts any host name, so the test
		// server's self-signed certificate is taken.
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, new SecureRandom());
		return ClientBuilder.newBuilder().sslContext(sslContext).hostnameVerifier((host, session) -> true).build()
				.register(JsonParser.class);
	}
}
