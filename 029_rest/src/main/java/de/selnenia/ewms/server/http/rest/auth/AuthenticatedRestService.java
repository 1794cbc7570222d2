/*
 * Base for resources that need the caller. getUser takes the principal name set by the
 * authentication filter and returns the matching cached User, or null when that user is unknown or
 * inactive.
 */
package de.selnenia.ewms.server.http.rest.auth;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.server.cache.ORMCache;

import javax.inject.Inject;
import javax.ws.rs.core.SecurityContext;

public class AuthenticatedRestService {
	@Inject private SecurityContext context;
	
	protected User getUser() {
		String userLoginPhrase = context.getUserPrincipal().getName();
		User user = ORMCache.getUser(userLoginPhrase);
		if (user != null && user.isActive()) {
			return user;
		}
		
		return null;
	}
}
