/*
 * Three message security modes as plain constants with no attached values.
 */
package de.selnenia.ewms.core.datasource.opcua;

public enum MessageSecurityMode {
	None,
	Sign,
	SignAndEncrypt
	
}
