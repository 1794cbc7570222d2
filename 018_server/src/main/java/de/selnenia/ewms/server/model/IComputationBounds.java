/*
 * Supplies the start and end timestamps of the values a computation covers.
 */
package de.selnenia.ewms.server.model;

public interface IComputationBounds {

	long getValuesStartTs();
	long getValuesEndTs();

}
