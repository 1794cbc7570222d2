/*
 * Describes an available toolbox as an immutable record of id, protocol, vendor, licence and
 * description. Identity rests on the id alone.
 */
package de.selnenia.ewms.core.datasource;

import de.selnenia.ui.model.UIModelElement;

public class ToolboxDescriptor implements UIModelElement {
	public static final String DAO_NAMESPACE = "datasource/toolbox_descriptor";
	private final String id;
	private final ToolboxProtocol protocol;
	private final String vendor;
	private final String licence;
	private final String description;

	public ToolboxDescriptor(String id, ToolboxProtocol protocol, String vendor, String licence, String description) {
		super();
		this.id = id;
		this.protocol = protocol;
		this.vendor = vendor;
		this.licence = licence;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public ToolboxProtocol getProtocol() {
		return protocol;
	}

	public String getVendor() {
		return vendor;
	}

	public String getLicence() {
		return licence;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Two descriptors are equal when their ids match, whatever their other fields hold. A null id
	 * throws NullPointerException here and in hashCode.
	 */
	public @Override boolean equals(Object obj) {
		if (obj instanceof ToolboxDescriptor == false)
			return false;
		return this.getId().equals(((ToolboxDescriptor) obj).getId());
	}

	public @Override int hashCode() {
		int hc = ToolboxDescriptor.class.hashCode();
		hc += 17 * getId().hashCode();
		return hc;
	}

	/**
	 * Example: protocol OPC_UA and vendor "Acme" give "OPC_UA (Acme)".
	 */
	public @Override String toString() {
		return String.format("%s (%s)", getProtocol(), getVendor());
	}
}
