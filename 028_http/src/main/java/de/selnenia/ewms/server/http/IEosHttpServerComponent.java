/*
 * Contract for services that add handlers to the Grizzly server before it is started.
 */
package de.selnenia.ewms.server.http;

import org.glassfish.grizzly.http.server.HttpServer;

public interface IEosHttpServerComponent {

    void install(HttpServer server);
}
