/*
 * Stand-in for the maker's UI formats library (not served by any package registry).
 */
package de.selnenia.ui.formats;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The number formats the application shows. The shared formats must not be changed; fields clone
 * them before they change one.
 */
public final class NumberFormats {

	/** Whole numbers without grouping, e.g. "1500". */
	public static final NumberFormat INTEGER = integerFormat("0");
	/** Whole numbers with grouping, e.g. "1,500". */
	public static final NumberFormat F0 = integerFormat("#,##0");
	/** Three fraction digits, e.g. "1,500.250". */
	public static final NumberFormat F0_000 = new DecimalFormat("#,##0.000");
	/** Up to six fraction digits, e.g. "1,500.25". */
	public static final NumberFormat DEFAULT_DOUBLE = new DecimalFormat("#,##0.######");

	private NumberFormats() {
	}

	private static NumberFormat integerFormat(String pattern) {
		DecimalFormat format = new DecimalFormat(pattern);
		format.setParseIntegerOnly(true);
		return format;
	}

	/** A format that shows about six significant digits of the value, in scientific form for very small or large values. */
	public static NumberFormat getOptimalFormat(double value) {
		return optimal(value, 6);
	}

	/** A format that shows about three significant digits of the value, e.g. for chart labels. */
	public static NumberFormat getOptimalShortFormat(double value) {
		return optimal(value, 3);
	}

	private static NumberFormat optimal(double value, int digits) {
		double abs = Math.abs(value);
		if (abs != 0 && !Double.isNaN(abs) && !Double.isInfinite(abs) && (abs < 1e-4 || abs >= 1e12)) {
			return new DecimalFormat("0." + "#".repeat(digits - 1) + "E0");
		}
		int integerDigits = abs < 1 ? 1 : (int) Math.floor(Math.log10(abs)) + 1;
		int fractionDigits = Math.max(0, digits - integerDigits);
		if (abs > 0 && abs < 1) {
			fractionDigits = digits - 1 - (int) Math.floor(Math.log10(abs));
		}
		DecimalFormat format = new DecimalFormat("#,##0");
		format.setMaximumFractionDigits(fractionDigits);
		return format;
	}
}
