/*
 * Enumerates the two timeline zones, local and virtual.
 */
package de.selnenia.ewms.core.time;

public enum TimelineZone {
	Local, Virtual;
}
