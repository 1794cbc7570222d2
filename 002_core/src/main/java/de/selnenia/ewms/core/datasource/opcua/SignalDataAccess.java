/*
 * Five data access kinds for a signal, including a catch-all UnknownAccess.
 */
package de.selnenia.ewms.core.datasource.opcua;

public enum SignalDataAccess {
	ReadDataAccess,
	WriteDataAccess,
	ReadWriteDataAccess,
	NoDataAccess,
	UnknownAccess
	
}
