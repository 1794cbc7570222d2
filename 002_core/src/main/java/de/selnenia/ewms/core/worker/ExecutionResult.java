/*
 * Outcome of a worker's most recent execute call, None before any run.
 */
package de.selnenia.ewms.core.worker;

public enum ExecutionResult {

	None, Success, Error, NoWork;
}
