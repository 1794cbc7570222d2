package de.selnenia.ewms.core.units;

import de.selnenia.ewms.core.bundle.Activator;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javafx.util.StringConverter;

import org.eclipse.fx.core.log.Logger;

/**
 * {@link MeasuringUnit} defines a physical value in a well defined measuring system.
 * <p>
 * A measuring unit belongs to a physical unit and can be formatted by a {@link MeasuringUnitFormat}
 * using a display text and a DecimalFormat pattern.
 * <p>
 * Furthermore a measuring unit provides three factors:
 * <ul>
 * <li>{@link #getFactor()} defines a multiplying factor
 * <li>{@link #getDivisor()} defines a divisor factor
 * <li>{@link #getAddend()} defines an addend
 * </ul>
 * to convert between units.
 * <p>
 * The conversion formula is:
 * 
 * <pre>
 * value &#215; this.factor
 * ----------------------- + this.addend
 * this.divisor
 * </pre>
 * 
 */
public class MeasuringUnit {

	private static final Logger logger = Activator.createLogger(MeasuringUnit.class);
	
	/**
	 * Registry of all predefined units keyed by id "physicalKey / unitKey"; the TreeMap keeps ids
	 * in sorted order. Only the protected constructors add to it.
	 */
	static final Map<String, MeasuringUnit> UNITS = new TreeMap<>();

	public static final StringConverter<MeasuringUnit> CONVERTER = new StringConverter<MeasuringUnit>() {

		@Override
		public String toString(MeasuringUnit object) {
			if (object == null)
				return null;
			return object.getId();
		}

		@Override
		public MeasuringUnit fromString(String id) {
			if (id == null)
				return null;
			return getMeasuringUnit(id);
		}
	};

	private final String id;
	private final String key;
	private final String commonCode;

	private final PhysicalUnit physicalUnit;
	private final Map<DisplayUnitFormat, String> displayUnits = new HashMap<>();

	private final Map<MeasuringUnitFormat, DecimalFormat> valueFormats = new HashMap<>();

	/**
	 * Package-private constructor: does not register the unit in UNITS nor with its physical unit,
	 * so the same id may exist here and in the registry.
	 */
	MeasuringUnit(String physicalUnitKey, String key, String commonCode) {
		this.id = MeasuringUnit.createId(physicalUnitKey, key);
		this.key = key;
		this.commonCode = commonCode;
		this.physicalUnit = PhysicalUnit.getPhysicalUnit(physicalUnitKey);
	}

	protected MeasuringUnit(String key, PhysicalUnit physicalUnit) {
		this(key, null, physicalUnit);
	}

	/**
	 * Registers the unit with its physical unit before the duplicate check, so a duplicate id
	 * still reaches the physical unit before the exception is thrown.
	 */
	protected MeasuringUnit(String key, String commonCode, PhysicalUnit physicalUnit) {
		this.id = MeasuringUnit.createId(physicalUnit.getKey(), key);
		this.key = key;
		this.commonCode = commonCode;
		this.physicalUnit = physicalUnit;
		this.physicalUnit.addPredefinedMeasuringUnit(this);
		this.physicalUnit.addMeasuringUnit(this);
		if (UNITS.containsKey(getId()))
			throw new IllegalArgumentException(String.format("Duplicate measuring unit with key '%s'", getId()));
		UNITS.put(getId(), this);
	}

	/**
	 * Returns the unique ID of this unit.
	 * 
	 * @return
	 */
	public final String getId() {
		return this.id;
	}

	/**
	 * Returns the key of the unit.
	 * 
	 * @return
	 */
	public final String getKey() {
		return this.key;
	}

	/**
	 * Returns the common code which defines the measuring unit.
	 * 
	 * @return
	 */
	public final String getCommonCode() {
		return this.commonCode;
	}

	/**
	 * Returns an optional unit id of this measuring unit, built from the common code with one byte per
	 * character.
	 * 
	 * @return
	 */
	public final Integer getOPCUnitId() {
		// Each character's code is shifted into its own byte, most significant first;
		// e.g. "12" gives ('1' << 8) | '2' = 12594. More than four characters shift the first ones out
		// of the int.
		if (this.commonCode == null || this.commonCode.isEmpty())
			return null;
		int unitId = 0;
		for (int i = 0; i < commonCode.length(); i++) {
			int c = commonCode.charAt(i);
			unitId <<= 8;
			unitId |= c;
		}
		return unitId;
	}

	public final static String createId(String physicalUnitKey, String measuringUnitKey) {
		// Ids have the form "key / key"; toUnknownMeasuringUnit splits on "/", so keys containing
		// "/" cannot be rebuilt from their id.
		return String.format("%s / %s", physicalUnitKey, measuringUnitKey);
	}

	/**
	 * Returns the physical unit of this measuring unit.
	 * 
	 * @return
	 */
	public final PhysicalUnit getPhysicalUnit() {
		return physicalUnit;
	}

	/**
	 * Returns the measuring unit from a given ID.
	 * 
	 * @param id
	 * @return
	 */
	public static MeasuringUnit getMeasuringUnit(String id) {
		if (id == null)
			return null;
		// An unknown id is logged and answered with a new placeholder unit rather than null; it is
		// null only when the id does not split into exactly two parts.
		MeasuringUnit unit = UNITS.get(id);
		if (unit == null) {
			logger.errorf("Cannot find measuring unit.", new Exception(String.format("Unknown measuring unit ID %s", id)));
			return toUnknownMeasuringUnit(id);
		}
		return unit;
	}

	/**
	 * Returns the factor of the definition to convert to base unit.
	 * <p>
	 * Conversion to the base unit follows the formula:
	 * 
	 * <pre>
	 * 
	 * value &#215; this.factor &nbsp;&nbsp;
	 * ----------------------- + this.addend
	 *      this.divisor
	 * </pre>
	 * 
	 * @return
	 */
	public double getFactor() {
		return 1;
	}

	/**
	 * Returns the divisor of the definition to convert to base unit.
	 * <p>
	 * Conversion to the base unit follows the formula:
	 * 
	 * <pre>
	 * 
	 * 
	 * value &#215; this.factor &nbsp;&nbsp;
	 * ----------------------- + this.addend
	 *      this.divisor
	 * </pre>
	 * 
	 * @return
	 */
	public double getDivisor() {
		return 1;
	}

	/**
	 * Returns the addend of the definition to convert to base unit.
	 * <p>
	 * Conversion to the base unit follows the formula:
	 * 
	 * <pre>
	 * 
	 * value &#215; this.factor &nbsp;&nbsp;
	 * ----------------------- + this.addend
	 * this.divisor
	 * </pre>
	 * 
	 * @return
	 */
	public double getAddend() {
		return 0;
	}

	/**
	 * Defines a display text for the given measuring unit format.
	 * 
	 * @param format
	 * @param text
	 */
	public void putDisplayUnitText(DisplayUnitFormat format, String text) {
		this.displayUnits.put(format, text);
	}

	/**
	 * Returns a default display text for this measuring unit.
	 * <p>
	 * This method is equivalent to {@code getDisplayUnitText(DisplayUnitFormat.SIMPLE)}.
	 * 
	 * @return
	 */
	public String getDisplayUnitText() {
		return getDisplayUnitText(DisplayUnitFormat.SIMPLE);
	}

	/**
	 * Returns a display text for this measuring unit formatted by the given format.
	 * <p>
	 * If no unit format text has been defined for the requested format a defaults to the
	 * {@link DisplayUnitFormat#SIMPLE} format.
	 * 
	 * @param format
	 * @return
	 */
	public String getDisplayUnitText(DisplayUnitFormat format) {
		String displayUnitText = displayUnits.get(format);
		if (displayUnitText == null)
			displayUnitText = displayUnits.get(DisplayUnitFormat.SIMPLE);
		return displayUnitText;
	}

	/**
	 * Defines a decimal format for formatted values of this measuring unit.
	 * 
	 * @param format
	 * @param valueFormatText
	 */
	public void putValueFormat(MeasuringUnitFormat format, String valueFormatText) {
		valueFormats.put(format, new DecimalFormat(valueFormatText));
	}

	/**
	 * Returns a {@link DecimalFormat} for user representations of values of this measuring unit for
	 * the given {@link MeasuringUnitFormat}.
	 * <p>
	 * If there is no user defined format or default format for this formatter the format defined for
	 * {@link MeasuringUnitFormats#SIMPLE} or its default format is returned.
	 * 
	 * @param format
	 * @return
	 */
	public DecimalFormat getValueFormat(MeasuringUnitFormat format) {
		// Fallback order: this unit's format for the request, the format's own default, this
		// unit's SIMPLE format, the SIMPLE default, then DEFAULT_FORMAT_PATTERN.
		DecimalFormat valueFormat = valueFormats.get(format);
		if (valueFormat == null) {
			valueFormat = format.getDefaultDecimalFormat();
		}
		if (valueFormat == null) {
			valueFormat = valueFormats.get(MeasuringUnitFormats.SIMPLE);
		}
		if (valueFormat == null) {
			valueFormat = MeasuringUnitFormats.SIMPLE.getDefaultDecimalFormat();
		}
		return valueFormat != null ? valueFormat : new DecimalFormat(MeasuringUnitFormat.DEFAULT_FORMAT_PATTERN);
	}

	/**
	 * Converts the given value from the unit {@code fromMU} to this unit.
	 * 
	 * @param value
	 * @param fromMU
	 * @return
	 */
	public double convert(double value, MeasuringUnit fromMU) {
		// Units of different physical units cannot be converted; identity skips the arithmetic
		// entirely.
		if (this == fromMU)
			return value;
		if (fromMU.getPhysicalUnit() != getPhysicalUnit())
			throw new IllegalArgumentException(
					String.format("Cannot convert from %s to %s since physical units are not the same!", this, fromMU));

		// Undoes fromMU's scaling and applies this unit's: e.g. fromMU factor 1000 divisor 1, this
		// factor 1 divisor 1 gives 1/1000. Addends are subtracted first and added last.
		double conversionFactor = getFactor() * fromMU.getDivisor() / (getDivisor() * fromMU.getFactor());

		return (value - fromMU.getAddend()) * conversionFactor + this.getAddend();
	}

	/**
	 * Returns a formatted value using the given value with the same measuring unit as this definitions and with
	 * showing unit text.
	 * 
	 * @param value
	 * @return
	 */
	public String formatValue(double value) {
		return formatValue(value, this, true);
	}

	/**
	 * Returns a formatted value using the given value with the given value measuring unit and with showing unit
	 * text.
	 * 
	 * @param value
	 * @param valueUnit
	 * @return
	 */
	public String formatValue(double value, MeasuringUnit valueUnit) {
		return formatValue(value, valueUnit, true);
	}

	/**
	 * Returns a formatted value using the given value with the same measuring unit as this definitions.
	 * 
	 * @param value
	 * @param showUnitText
	 * @return
	 */
	public String formatValue(double value, boolean showUnitText) {
		return formatValue(value, this, showUnitText);
	}

	/**
	 * Returns a formatted value using the given value with the specific measuring unit.
	 * 
	 * @param value
	 * @param valueUnit
	 * @param showUnitText
	 * @return
	 */
	public String formatValue(double value, MeasuringUnit valueUnit, boolean showUnitText) {
		return formatValue(value, valueUnit, MeasuringUnitFormats.SIMPLE, showUnitText);
	}

	/**
	 * Returns a formatted value using the given value with the same measuring unit as this definitions.
	 * <p>
	 * 
	 * @param value
	 * @param muFormat
	 * @param showUnitText
	 * @return
	 */
	public String formatValue(double value, MeasuringUnitFormat muFormat, boolean showUnitText) {
		return formatValue(value, this, muFormat, showUnitText);
	}

	/**
	 * Returns a formatted value using the given value with the specific measuring unit using the given measuring unit
	 * format.
	 * 
	 * @param value
	 * @param valueUnit
	 * @param muFormat
	 * @param showUnitText
	 * @return
	 */
	public String formatValue(double value, MeasuringUnit valueUnit, MeasuringUnitFormat muFormat, boolean showUnitText) {
		// The value is converted from valueUnit into this unit before formatting; the unit text
		// always uses the SIMPLE display format, whatever muFormat is.
		double displayValue = convert(value, valueUnit);
		DecimalFormat format = getValueFormat(muFormat != null ? muFormat : MeasuringUnitFormats.SIMPLE);
		if (showUnitText) {
			return String.format("%s [%s]", format.format(displayValue), getDisplayUnitText(DisplayUnitFormat.SIMPLE));
		} else {
			return format.format(displayValue);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof MeasuringUnit))
			return false;

		// Equality is by id only, so a placeholder from toUnknownMeasuringUnit equals a registered
		// unit with the same id.
		return getId().equals(((MeasuringUnit) obj).getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public String toString() {
		return getKey();
	}

	/**
	 * Provides a definition representation of this measuring unit.
	 * 
	 * @return
	 */
	public MeasuringUnitDefinition toDefinition() {
		MeasuringUnitDefinition def = new MeasuringUnitDefinition();
		def.setPhysicalUnitKey(getPhysicalUnit().getKey());
		def.setKey(getKey());
		def.setCommonCode(getCommonCode());
		def.setFactor(getFactor());
		def.setDivisor(getDivisor());
		def.setAddend(getAddend());
		def.setSimpleDisplayUnit(getDisplayUnitText(DisplayUnitFormat.SIMPLE));
		// The stored value format is always the default pattern, not the format this unit actually
		// uses.
		def.setSimpleValueFormat(MeasuringUnitFormat.DEFAULT_FORMAT_PATTERN);
		return def;
	}

	public final static MeasuringUnit toUnknownMeasuringUnit(String id) {
		String[] parts = id.split("/");
		if (parts.length != 2)
			return null;
		PhysicalUnit pu = PhysicalUnit.toUnknownPhysicalUnit(parts[0].trim());
		// The protected constructor registers the placeholder in UNITS, so later lookups of the
		// same id find it without logging again.
		MeasuringUnit mu = new MeasuringUnit(parts[1].trim(), pu);
		mu.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "<unknown>");
		return mu;
	}
}
