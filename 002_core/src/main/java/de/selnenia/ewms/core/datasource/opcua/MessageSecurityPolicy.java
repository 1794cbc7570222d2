/*
 * Six message security policies as plain constants with no attached values.
 */
package de.selnenia.ewms.core.datasource.opcua;

public enum MessageSecurityPolicy {
	None,
	Basic128Rsa15,
	Basic256,
	Basic256Sha256,
	Aes128_Sha256_RsaOaep,
	Aes256_Sha256_RsaPss
	
}
