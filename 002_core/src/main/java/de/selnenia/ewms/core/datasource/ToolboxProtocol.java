/*
 * Enumerates the protocols a toolbox descriptor can declare, including NO_PROTOCOL and
 * UNSPECIFIED.
 */
package de.selnenia.ewms.core.datasource;

public enum ToolboxProtocol {
	OPC_DA, OPC_UA, MODBUS_TCP, PROFINET_TCP, KNX, IP_TCP, IP_UDP, NO_PROTOCOL, UNSPECIFIED
}
