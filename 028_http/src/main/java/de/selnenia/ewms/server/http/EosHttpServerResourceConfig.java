/*
 * Empty Jersey application mounted at the root path; the component registers an exception mapper
 * on it.
 */
package de.selnenia.ewms.server.http;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("/")
public class EosHttpServerResourceConfig extends ResourceConfig {

    public EosHttpServerResourceConfig() {


    }
}
