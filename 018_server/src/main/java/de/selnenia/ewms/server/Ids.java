/*
 * Holds the extension ids for the computation worker and for the values writers of the global,
 * realtime and raw stores; the global and realtime writer constants are named for low and high
 * resolution.
 */
package de.selnenia.ewms.server;

public class Ids {
	// ************************************************************************************************************************
	// Config extension id's

	public static final String COMPUTATION_WORKER_ID = "de.selnenia.ewms.server.computationworker"; //$NON-NLS-1$
	public static final String LOW_RES_VALUES_WRITER_ID = "de.selnenia.ewms.server.valueswriter.global"; //$NON-NLS-1$
	public static final String HIGH_RES_VALUES_WRITER_ID = "de.selnenia.ewms.server.valueswriter.realtime"; //$NON-NLS-1$
	public static final String RAW_VALUES_WRITER_ID = "de.selnenia.ewms.server.valueswriter.raw"; //$NON-NLS-1$
}
