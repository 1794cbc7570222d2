package de.selnenia.ewms.server.http.rest.auth;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

/**
 * Lets browser clients of other origins call the REST services: every response allows any origin,
 * the methods in use and the headers the services read ({@code Authorization} and
 * {@code eos-web-client}, see {@link AuthenticationFilter}).
 */
@Provider
public class CORSResponseFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
		MultivaluedMap<String, Object> headers = responseContext.getHeaders();
		// putSingle replaces any value a resource set already, so each header appears once.
		headers.putSingle("Access-Control-Allow-Origin", "*");
		headers.putSingle("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD");
		// Browsers refuse a custom request header that is missing from this list. AuthRestTest
		// checks that eos-web-client is in it.
		headers.putSingle("Access-Control-Allow-Headers", String.join(", ", "Origin", HttpHeaders.CONTENT_TYPE,
				HttpHeaders.ACCEPT, HttpHeaders.AUTHORIZATION, "eos-web-client"));
	}
}
