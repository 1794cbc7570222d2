/*
 * Builds one Jersey application and mounts it on the Grizzly HTTP server under the /rest context
 * path. install fills a ResourceConfig with multipart support, the authentication and CORS
 * filters, the JSON provider and the exception mapper. It then adds every class returned by each
 * IEosHttpRestRegistryComponent service found at that moment, so the REST resources come from
 * those services. The service list is read once, so services registered after install has run are
 * not added.
 */
package de.selnenia.ewms.server.http.rest;

import de.selnenia.ewms.core.json.JsonParser;
import de.selnenia.ewms.server.http.EosHttpServerExceptionMapper;
import de.selnenia.ewms.server.http.IEosHttpServerComponent;
import de.selnenia.ewms.server.http.rest.auth.AuthenticationFilter;
import de.selnenia.ewms.server.http.rest.auth.CORSResponseFilter;

import org.eclipse.fx.core.ServiceUtils;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainerProvider;
import org.glassfish.jersey.media.multipart.internal.FormDataParamInjectionFeature;
import org.glassfish.jersey.media.multipart.internal.MultiPartReaderServerSide;
import org.glassfish.jersey.media.multipart.internal.MultiPartWriter;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.osgi.service.component.annotations.Component;

@Component
public class EosHttpRestComponent implements IEosHttpServerComponent {

	public void install(HttpServer server) {
		ResourceConfig config = new ResourceConfig();

		// Setting WADL_FEATURE_DISABLE to false leaves the WADL feature enabled.
		config.property(ServerProperties.WADL_FEATURE_DISABLE, false);

		config.register(FormDataParamInjectionFeature.class);
		config.register(MultiPartReaderServerSide.class);
		config.register(MultiPartWriter.class);

		config.register(AuthenticationFilter.class);
		config.register(CORSResponseFilter.class);
		config.register(JsonParser.class);
		// The second argument is the priority given to this mapper's registration.
		config.register(EosHttpServerExceptionMapper.class, 1);

		for (IEosHttpRestRegistryComponent component : ServiceUtils.getServiceList(IEosHttpRestRegistryComponent.class)) {
			for (Class<?> cls : component.getRegistry()) {
				config.register(cls);
			}
		}

		// The container is created from the configuration as it stands here, so every registration
		// has to come before this call.
		HttpHandler httpRestHandler = new GrizzlyHttpContainerProvider()
				.createContainer(HttpHandler.class, config);

		server.getServerConfiguration().addHttpHandler(httpRestHandler,
				"/rest");
	}

}
