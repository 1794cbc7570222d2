/*
 * Immutable holder for the product name, id and version, the core version and the Java version.
 * All fields are set once in the constructor with no validation, so any of them may be null, and
 * each is exposed only through a getter.
 */
package de.selnenia.ewms.gui.model;

public class ClientFootprint {
	
    private final String productName;
    private final String productId;
    private final String productVersion;
    private final String coreVersion;
    private final String javaVersion;
	public ClientFootprint(String productName, String productId, String productVersion,String coreVersion, String javaVersion) {
		super();
		this.productName = productName;
		this.productId = productId;
		this.productVersion = productVersion;
		this.coreVersion = coreVersion;
		this.javaVersion = javaVersion;
	}
	public String getProductName() {
		return productName;
	}
	public String getProductId() {
		return productId;
	}
	public String getProductVersion() {
		return productVersion;
	}
	public String getCoreVersion() {
		return coreVersion;
	}
	public String getJavaVersion() {
		return javaVersion;
	}
}
