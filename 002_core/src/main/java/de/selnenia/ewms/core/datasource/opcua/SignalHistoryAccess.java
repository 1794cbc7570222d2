/*
 * Five history access kinds for a signal, including a catch-all UnknownAccess.
 */
package de.selnenia.ewms.core.datasource.opcua;

public enum SignalHistoryAccess {
	ReadHistoryAccess,
	WriteHistoryAccess,
	ReadWriteHistoryAccess,
	NoHistoryAccess,
	UnknownAccess
	
}
