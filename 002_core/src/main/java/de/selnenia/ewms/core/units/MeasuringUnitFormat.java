/*
 * Describes a named way to format values of measuring units: an id, a display name and a
 * DecimalFormat pattern. Each constructor call registers the new format in
 * MeasuringUnitFormats.FORMATS under its id, replacing any earlier format with that id;
 * getMeasuringUnitFormat and CONVERTER then look formats up there by id. A null pattern falls back
 * to DEFAULT_FORMAT_PATTERN, so getDefaultDecimalFormat never returns null.
 */
package de.selnenia.ewms.core.units;

import java.text.DecimalFormat;

import javafx.util.StringConverter;

/**
 * Defines how a {@link MeasuringUnit} can be formatted inside an application.
 * 
 */
public class MeasuringUnitFormat {

	public static final StringConverter<MeasuringUnitFormat> CONVERTER = new StringConverter<MeasuringUnitFormat>() {

		@Override
		public String toString(MeasuringUnitFormat object) {
			if (object == null)
				return null;
			return object.id;
		}

		@Override
		public MeasuringUnitFormat fromString(String string) {
			if (string == null)
				return null;
			return getMeasuringUnitFormat(string);
		}
	};
	/**
	 * Groups digits by three and always shows three fraction digits; for example, 1234.5 becomes
	 * "1,234.500" in an English locale.
	 */
	public static final String DEFAULT_FORMAT_PATTERN = "###,###,###,###,##0.000";

	private final String id;
	private final String name;
	private final String pattern;
	private final DecimalFormat defaultDecimalFormat;
	
	
	public MeasuringUnitFormat(String id, String name) {
		this(id, name, null);
	}

	public MeasuringUnitFormat(String id, String name, String defaultDecimalFormat) {
		this.id = id;
		this.name = name;
		
		if (defaultDecimalFormat != null) {
			this.pattern = defaultDecimalFormat;
			this.defaultDecimalFormat = new DecimalFormat(defaultDecimalFormat);
		} else {
			this.pattern = DEFAULT_FORMAT_PATTERN;
			this.defaultDecimalFormat = new DecimalFormat(DEFAULT_FORMAT_PATTERN);
		}
		MeasuringUnitFormats.FORMATS.put(id, this);
	}

	public String getId() {
		return this.id;
	}

	public String getPattern() {
		return pattern;
	}
	
	public DecimalFormat getDefaultDecimalFormat() {
		return defaultDecimalFormat;
	}
	
	public static MeasuringUnitFormat getMeasuringUnitFormat(String id) {
		if (id == null)
			return null;
		MeasuringUnitFormat unitFormat = MeasuringUnitFormats.FORMATS.get(id);
		// An unknown id is reported on standard error and answered with null. No placeholder is
		// created, unlike MeasuringUnit.getMeasuringUnit.
		if (unitFormat == null)
			System.err.println("Unknown measuring unit ID " + id);
		return unitFormat;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MeasuringUnitFormat))
			return false;

		return id.equals(((MeasuringUnitFormat) obj).id);
	}

	@Override
	public int hashCode() {
		// Equal formats share an id, so they also share this hash.
		return MeasuringUnit.class.hashCode() + id.hashCode() * 17;
	}

	@Override
	public String toString() {
		return name;
	}
}
