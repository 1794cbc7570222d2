/*
 * Serves, as plain text, the update URL stored for the product id taken from the request path.
 */
package de.selnenia.ewms.server.clientconfig;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("config/client")
public class ClientConfigService {

    @GET
    @Path("/get/update_url/product_id={product_id}")
    @Produces(MediaType.TEXT_PLAIN)
    public String getClientUpdateURL(@PathParam("product_id") String product_id )
    {
        // Unknown ids, and any id asked for before the component's start() has filled the map,
        // give null.
        return ClientConfiguratorServerComponent.productUpdateURLs.get(product_id);
    }

}
