/*
 * Checks user registration and login against the shared REST server through RestServerFixture.
 * Tests in this class see the users created by earlier ones, because the fixture registers and
 * logs in the admin only once per run.
 */
package de.selnenia.ewms.server.http.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.auth.LoginRequest;
import de.selnenia.ewms.core.auth.LoginResponse;
import de.selnenia.ewms.core.auth.LoginResponse.LoginResponseType;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.server.RestServerFixture;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * Registration, the encrypted login and the checks of users, passwords, tokens and sessions.
 */
class AuthRestTest {

	@Test
	void firstUserIsActiveAdminAndLogsInWithEncryptedPassphrase() throws Exception {
		// This request goes through the client that admin() holds, which authenticates with basic
		// auth from the user principal and the session key.
		User user = RestServerFixture.admin().path("auth/user/get").request().get(User.class);
		assertEquals(RestServerFixture.ADMIN, user.getLogin());
		// The first user to register becomes an admin and is active.
		assertTrue(user.isAdmin() && user.isActive());
	}

	@Test
	void loginErrors() throws Exception {
		// Makes sure the admin is registered first, so that "second" below is a later user and not
		// the first one.
		RestServerFixture.admin();
		// Each call runs the full token-then-encrypted-request exchange, so these results come
		// from the password check itself.
		assertEquals(LoginResponseType.WrongPassword, RestServerFixture.login(RestServerFixture.ADMIN, "wrong").getType());
		assertEquals(LoginResponseType.UserNotFound, RestServerFixture.login("nobody", "secret").getType());

		// later users register inactive
		assertEquals(ResultType.Success, RestServerFixture.register("second", "pw").getType());
		assertEquals(LoginResponseType.UserInactive, RestServerFixture.login("second", "pw").getType());

		// a login request whose token was never handed out
		LoginResponse noToken = RestServerFixture.rest().path("auth/user/login/domain=&login=admin&passphrase_encoded=true&passphrase="
				+ RestServerFixture.passphrase(new LoginRequest("0", RestServerFixture.ADMIN_PASSWORD))).request().get(LoginResponse.class);
		// The passphrase is encrypted correctly but carries token "0", so only the token check can
		// reject it.
		assertEquals(LoginResponseType.InternalError, noToken.getType());
		assertEquals("Wrong request token!", noToken.getMessage());
	}

	@Test
	void securedCallWithoutSessionIsUnauthorized() throws Exception {
		// No Authorization header is sent, so the secured resource refuses the call.
		Response response = RestServerFixture.rest().path("auth/user/get").request().get();
		assertEquals(401, response.getStatus());
		// CORS lets browser clients send the headers the services read
		assertTrue(response.getHeaderString("Access-Control-Allow-Headers").contains("eos-web-client"));
		// a session key that was never handed out
		assertEquals(401, RestServerFixture.rest().path("auth/user/get").request().header("Authorization", "Basic YWRtaW46bm8=").get().getStatus());
	}
}
