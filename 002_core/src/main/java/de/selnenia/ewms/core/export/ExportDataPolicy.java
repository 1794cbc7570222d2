/*
 * Selection rules an export profile uses to decide which variable instances it covers.
 */
package de.selnenia.ewms.core.export;

public enum ExportDataPolicy {
	All,
	PLC,
	NoPLC,
	SelectedInstances,
	UnselectedInstances
}
