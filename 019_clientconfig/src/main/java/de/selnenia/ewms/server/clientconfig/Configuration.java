/*
 * Loads client-configurator.cfg through the inherited configuration base and keeps each
 * update_repo.<product> entry with a non-blank value as a product-to-URL mapping, looked up by
 * product name.
 */
package de.selnenia.ewms.server.clientconfig;

import de.selnenia.ewms.server.model.AbstractConfiguration;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class Configuration extends AbstractConfiguration {


    @Log
    @Inject
    private Logger logger;

    private Map<String, String> productUpdateURLs = new HashMap<>();

    public Configuration() throws PreferenceDefinitionException {
        super("client-configurator.cfg", Configuration.class.getResource("/config/client-configurator.cfg"));

        // prefNode is set up by the superclass constructor, which Java runs before this body.
        Enumeration<?> names = prefNode.propertyNames();

       while(names.hasMoreElements()) {
           String name = (String) names.nextElement();
           if( name.startsWith("update_repo.") ) {

               // For example, key update_repo.viewer gives product viewer; a key that is just the
               // prefix gives an empty name.
               String productName = name.substring("update_repo.".length());
               String updateUrl = prefNode.getProperty(name);

               // Null or blank values are dropped, so such products never appear in getProducts().
               if( updateUrl != null && !updateUrl.isBlank() ) {
                   productUpdateURLs.put(productName, updateUrl);
               }

           }

       }
    }

    public Set<String> getProducts() {
        // Hands out the HashMap's live key view, not a copy.
        return productUpdateURLs.keySet();
    }

    public String getProductUpdateURL(String productName) {
        return productUpdateURLs.get(productName);
    }


}
