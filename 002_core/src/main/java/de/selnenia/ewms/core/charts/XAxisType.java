package de.selnenia.ewms.core.charts;

/**
 * Selects what drives the horizontal axis of a chart.
 */
public enum XAxisType {
	Time, // Zeitachse / Stundenachse
	Variable, // Zeitachse durch Value-/Stringinstanzverlauf einer Variable getrieben
	Duration // alle Values werden am Nullpunkt "geankert", Zeitachse
}
