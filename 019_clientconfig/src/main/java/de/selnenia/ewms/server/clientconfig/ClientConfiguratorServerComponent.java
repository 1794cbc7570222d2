/*
 * On start, builds a Configuration by Eclipse context injection, places it in a named child
 * context, and copies each product's update URL into a static map that the REST service reads.
 * Until start() runs the map stays empty; a later run overwrites entries with the same product
 * key.
 */
package de.selnenia.ewms.server.clientconfig;

import de.selnenia.ewms.server.model.IServerComponent;
import de.selnenia.ewms.server.model.ServerComponentInfo;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.osgi.service.component.annotations.Component;

@Component
public class ClientConfiguratorServerComponent implements IServerComponent {

    @Log
    @Inject
    private Logger logger;

    @Inject
    private IEclipseContext workbenchContext;

    public ServerComponentInfo getInfo() {
        return new ServerComponentInfo("de.selnenia.eos.server.updaterepo", "1.0.0");
    }

    /**
     * Package-private and static so ClientConfigService can reach it without injection.
     */
    static Map<String, String> productUpdateURLs = new HashMap<>();

    @Override
    public boolean start() throws Exception {

        Configuration config = ContextInjectionFactory.make(Configuration.class, workbenchContext);
        IEclipseContext updateRepoContext = workbenchContext.createChild("de.selnenia.ewms.server.updaterepo");
        updateRepoContext.set(Configuration.class, config);

        for( String product : config.getProducts() ) {
            productUpdateURLs.put(product, config.getProductUpdateURL(product));
        }

        return false;
    }

    @Override
    public void stop() {

    }
}
