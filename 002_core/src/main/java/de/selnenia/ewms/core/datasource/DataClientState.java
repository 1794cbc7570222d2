package de.selnenia.ewms.core.datasource;

/**
 * Beschreibt den Status des zugehörigen Clients.
 */
public enum DataClientState {
	/**
	 * Quelle wurde noch nicht angewählt (ausgesucht).
	 */
	New,
	/**
	 * Verbindung besteht (alles OK).
	 */
	Connected,
	/**
	 * Verbindung ist abgebrochen.
	 */
	Disconnected,	
	
	/**
	 * Verbindung ist abgebrochen. Es ist ein Fehler aufgetreten.
	 */
	Fault,
	
	/**
	 * Verbindung wird aufgebaut.
	 */
	Connecting;
	
}
