/*
 * Request filter that authenticates REST calls from a Basic-style Authorization header carrying a
 * Base64 "login:sessionKey" pair. It looks the login up in ORMCache and checks the session key
 * against AuthenticationDatabase. On success it installs a SecurityContext whose principal name is
 * the login, which later resources read back. It then collects the Secured values of the resource
 * method, or of its class when the method has none, and passes them to checkPermissions.
 * Authentication failures become 401 and permission failures become 403.
 */
package de.selnenia.ewms.server.http.rest.auth;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.server.auth.AuthenticationDatabase;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.http.rest.bundle.Activator;

import java.io.IOException;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.StringTokenizer;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.fx.core.log.Logger;

@Secured
@Provider
public class AuthenticationFilter implements ContainerRequestFilter {
	private static final Logger logger = Activator.getLoggerFactory()
			.createLogger(AuthenticationFilter.class.getName());

	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		
		String authorizationHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);

		if (authorizationHeader == null) {
			throw new NotAuthorizedException("Authorization header must be provided");
		}

		// Only the first "Basic " is stripped; a header without that prefix is decoded as it
		// stands.
		String encodedUserPassword = authorizationHeader.replaceFirst("Basic ", "");

		String usernameAndPassword = null;
		try {
			byte[] decodedBytes = Base64.getDecoder().decode(encodedUserPassword);
			usernameAndPassword = new String(decodedBytes, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The first token is the login and the second is the session key; for example "user1:k42"
		// gives login user1 and key k42.
		StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
		// unescapeJava turns Java escape sequences in the login into characters before the cache
		// lookup.
		final String login = StringEscapeUtils.unescapeJava(tokenizer.nextToken());
		final String sessionKey = tokenizer.nextToken();

		try {
			// Any exception from here to the catch, including an unknown user or a bad session,
			// becomes a 401 carrying its message.
			User user = validateSession(login, sessionKey);
			
			requestContext.setSecurityContext(new SecurityContext() {
				public boolean isUserInRole(String string) {
					return true;
				}

				public boolean isSecure() {
					return true;
				}

				public Principal getUserPrincipal() {
					return () -> login;
				}

				public String getAuthenticationScheme() {
					return null;
				}
			});
			
			// Only the presence of the eos-web-client header matters, not its value; it flags the
			// cached User object as a web user.
			if (requestContext.getHeaders().containsKey("eos-web-client")) {
				user.setIsWebUser(true);
			}
		} catch (Exception e) {
			throw new NotAuthorizedException(e.getMessage());
		}

		Class<?> resourceClass = resourceInfo.getResourceClass();
		List<String> classRoles = extractRoles(resourceClass);

		Method resourceMethod = resourceInfo.getResourceMethod();
		List<String> methodRoles = extractRoles(resourceMethod);

		try {
			// Roles on the method take precedence; the class roles are used only when the method
			// lists none.
			if (methodRoles.isEmpty()) {
				checkPermissions(login, classRoles);
			} else {
				checkPermissions(login, methodRoles);
			}
		} catch (Exception e) {
			// abortWith ends the request with 403 and does not call the resource.
			requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
		}
	}

	/**
	 * Throws with a message naming the login when the user is not cached or the session key does
	 * not check out for that user.
	 */
	private User validateSession(final String loginPhrase, final String sessionKey) throws Exception {
		User user = ORMCache.getUser(loginPhrase);
		if (user == null) {
			throw new Exception(String.format("User %s not found", loginPhrase));
		}
		if (!AuthenticationDatabase.checkSession(user, sessionKey)) {
			throw new Exception(String.format("Session not valid for user %s", loginPhrase));
		}
		return user;
	}

	/**
	 * Returns an empty list for a null element or one without Secured; otherwise it returns a
	 * fixed-size list view over the annotation values.
	 */
	private List<String> extractRoles(AnnotatedElement annotatedElement) {
		if (annotatedElement == null) {
			return new ArrayList<String>();
		} else {
			Secured secured = annotatedElement.getAnnotation(Secured.class);
			if (secured == null) {
				return new ArrayList<String>();
			} else {
				String[] allowedRoles = secured.value();
				return Arrays.asList(allowedRoles);
			}
		}
	}

	/**
	 * Reads the user again by login and throws if that user is inactive, which filter turns into a
	 * 403.
	 */
	private void checkPermissions(String login, List<String> allowedRoles) throws Exception {
		User user = ORMCache.getUser(login);
		if (!user.isActive()) {
			throw new Exception(String.format("User %s is inactive!", user));
		}		
	}
}
