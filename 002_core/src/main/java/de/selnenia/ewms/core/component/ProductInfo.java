/*
 * Immutable product description made of name, id, version and the Java version as a plain string,
 * shared by the client and server info types; the subclasses add their component lists, and the
 * server info also adds view rasters.
 */
package de.selnenia.ewms.core.component;

import org.osgi.framework.Version;

/**
 * Client or Server informations.
 */
public class ProductInfo {

  private final String productName;
  private final String productId;
  private final Version productVersion;
  private final String javaVersion;

  public ProductInfo(String productName, String productId, Version productVersion, String javaVersion) {
    this.productName = productName;
    this.productId = productId;
    this.productVersion = productVersion;
    this.javaVersion = javaVersion;
  }

  public String getProductName() {
    return this.productName;
  }

  public String getProductId() {
    return this.productId;
  }

  public Version getProductVersion() {
    return this.productVersion;
  }

  public String getJavaVersion() {
    return this.javaVersion;
  }
}
