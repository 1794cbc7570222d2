/*
 * Declares an OSGi component that gives the REST registry a one-element array holding
 * ClientConfigService.
 */
package de.selnenia.ewms.server.clientconfig;

import de.selnenia.ewms.server.http.rest.IEosHttpRestRegistryComponent;

import org.osgi.service.component.annotations.Component;

@Component
public class ServerConfigHttpRestComponent implements IEosHttpRestRegistryComponent {


    @Override
    public Class<?>[] getRegistry() {
        return new Class[]{ClientConfigService.class};
    }
}
