package de.selnenia.ewms.gui.toolbar;

import de.selnenia.ewms.core.time.TimelinePhase;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import javafx.scene.control.Label;

/**
 * Shows the selected time range: a text, a date range or a range of timeline phases with their
 * dates, on one line or with the end on a second line.
 */
public class RangeValuesLabel extends Label {

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);

	private final String separator;

	public RangeValuesLabel(boolean singleLine) {
		// With two lines the end goes on the second line, still led by the dash.
		this.separator = singleLine ? " - " : "\n- "; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void updateLabels(String text) {
		setText(text);
	}

	public void updateLabels(LocalDate from, LocalDate to) {
		// Without phases only the dates are shown.
		updateLabels(null, from, null, to);
	}

	public void updateLabels(TimelinePhase phaseFrom, LocalDate from, TimelinePhase phaseTo, LocalDate to) {
		setText(format(phaseFrom, from) + this.separator + format(phaseTo, to));
	}

	private static String format(TimelinePhase phase, LocalDate date) {
		// A missing date gives an empty text, so a phase without a date shows its label with empty
		// brackets.
		String text = date == null ? "" : DATE_FORMAT.format(date); //$NON-NLS-1$
		return phase == null ? text : phase.getLocalLabel() + " (" + text + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
