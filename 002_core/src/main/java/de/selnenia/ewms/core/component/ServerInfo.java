/*
 * Describes the server product, its global and realtime view rasters and the components it
 * provides; ClientInfo.checkCompatibility looks up server components here by id to verify each
 * client dependency.
 */
package de.selnenia.ewms.core.component;

import de.selnenia.ewms.core.time.Raster;

import java.util.Arrays;

import org.osgi.framework.Version;

/**
 * Server informations
 */
public class ServerInfo extends ProductInfo {

  private final Raster globalViewRaster;
  private final Raster realtimeViewRaster;
  private final ComponentBase[] components;

  public ServerInfo(String productName, String productId, Version productVersion, String javaVersion, Raster globalViewRaster, Raster realtimeViewRaster,
      ComponentBase[] components) {
    super(productName, productId, productVersion, javaVersion);
    this.globalViewRaster = globalViewRaster;
    this.realtimeViewRaster = realtimeViewRaster;
    this.components = components;
  }

  public Raster getGlobalViewRaster() {
    return this.globalViewRaster;
  }

  public Raster getRealtimeViewRaster() {
    return this.realtimeViewRaster;
  }

  public ComponentBase[] getComponents() {
    return this.components;
  }

  /**
   * Linear search by id that returns null when the id is absent, which the compatibility check
   * counts as a missing dependency; with duplicate ids, any match may be returned.
   */
  public ComponentBase getComponent(String id) {
    return Arrays.stream(this.components)
        .filter(c -> c.getId().equals(id))
        .findAny()
        .orElse(null);
  }

  public ComponentBase getCoreComponent() {
    return getComponent(EOSCoreComponent.ID);
  }
}
