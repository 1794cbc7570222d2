/*
 * Declares the connection settings a data source exposes for opening a client: host, address and
 * port, instance, security policy and mode, credentials, culture and a PLC alias map.
 * DataSourceAlt implements all of them.
 */
package de.selnenia.ewms.core.datasource;

import de.selnenia.ewms.core.datasource.opcua.MessageSecurityMode;
import de.selnenia.ewms.core.datasource.opcua.MessageSecurityPolicy;

import java.util.Map;

public interface IDataSource {
	public String getHostName();

	public String getHostIpAddr();

	public Integer getHostPortNr();

	public String getInstance();

	public MessageSecurityPolicy getSecurityPolicy();

	public MessageSecurityMode getMessageSecurityMode();

	public String getUser();

	public String getPassword();

	public String getCultureInfo();

	public Map<String, String> getPlcAliasMap();
}
