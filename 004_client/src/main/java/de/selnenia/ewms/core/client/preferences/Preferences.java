/*
 * Reads and writes server-side view preferences through fixed preferences paths on Client's web
 * target: the virtual zone, and the rasters of the global and realtime views.
 */
package de.selnenia.ewms.core.client.preferences;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.client.bundle.Activator;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.eclipse.fx.core.log.Logger;

public class Preferences {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(Preferences.class.getName());
	
	/**
	 * Catches nothing, unlike the other methods here, so request and mapping errors reach the
	 * caller.
	 */
	public static VirtualZone getVirtualZone() {
		return Client.getWebTarget()
                .path("preferences/virtualzone/get")
        		.request() 
                .get(VirtualZone.class);
	}
	
	/**
	 * Returns true only for HTTP 200. Any other status, including other 2xx codes such as 204,
	 * returns false. Any exception is logged and also returns false.
	 */
	public static boolean setVirtualZone(VirtualZone virtualZone) {
		
		try {
			Response respose = Client.getWebTarget()
	                .path("preferences/virtualzone/set")
	        		.request() 
	                .post(Entity.json(virtualZone));
	        
			if (respose.getStatus() == Response.Status.OK.getStatusCode())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception exc)
		{
			logger.error("Error reading virtualzone definition", exc);
			return false;
		}
	}
	
	/**
	 * Returns null when the request fails, so callers must handle a missing raster.
	 */
	public static Raster getGlobalViewRaster() 
	{
		try
		{
			return Client.getWebTarget()
					.path("preferences/globalviewraster/get")
					.request()
					.get(Raster.class);
		}
		catch (Exception exc)
		{
			logger.error("Error reading low resolution raster", exc);
			return null;
		}
	}
	
	/**
	 * Follows the same null-on-failure rule as getGlobalViewRaster.
	 */
	public static Raster getRealtimeViewRaster()
	{
		try
		{
			return Client.getWebTarget()
					.path("preferences/realtimeviewraster/get")
					.request()
					.get(Raster.class);
		}
		catch (Exception exc)
		{
			logger.error("Error reading high resolution raster", exc);
			return null;
		}
	}
}
