/*
 * Lists the three severities a returned message can carry.
 */
package de.selnenia.ewms.core.datasource;

public enum ReturnMessageType {
	Error, Warning, Information
};
