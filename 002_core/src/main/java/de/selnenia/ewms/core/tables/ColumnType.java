package de.selnenia.ewms.core.tables;

import de.selnenia.ui.model.ComparableEnum;

/**
 * {@link Column} type property for columns with different calculation and sources.
 * 
 */
public enum ColumnType implements ComparableEnum {

	/**
	 * Variable value column (Double)
	 */
	Variable,
	/**
	 * One time column with begin time of the time interval of the value (begin)
	 */
	TimeBegin,
	/**
	 * Equivalent to {@link #TimeBegin}, but represented with the end time interval
	 */
	TimeEnd,
	/**
	 * Duration time of the value
	 */
	TimeInterval,
	/**
	 * One common object name table column for the assigned rows object
	 */
	ObjectName,
	/**
	 * Value calculated over other table columns (Double)
	 */
	Calculated,

	/**
	 * Variable value over a variable role (Double). Same like {@link #Variable}, but with explicit variable role
	 * selection.
	 */
	VariableRole,

	/**
	 * Custom data column
	 */
	CustomData,

	/**
	 * Virtual zone time ID (e.g. gas day, working day)
	 */
	VirtualZoneTimeID,

	/** Time column with range of begin and end time of the time interval of the value (begin and end) */
	TimeRange,

	/**
	 * Text over the time range (hint, alarm or comment)
	 */
	AssignedText;

	/**
	 * The sort rank differs from declaration order: value columns rank first, then text, custom
	 * data and object name, then the time columns. Ranks run from 0 to 10 without gaps. A new
	 * constant needs its own case here or this throws.
	 */
	public int getSortOrder() {
		switch (this) {
		case Variable:
			return 0;
		case VariableRole:
			return 1;
		case Calculated:
			return 2;
		case AssignedText:
			return 3;
		case CustomData:
			return 4;
		case ObjectName:
			return 5;
		case TimeBegin:
			return 6;
		case TimeEnd:
			return 7;
		case TimeInterval:
			return 8;
		case TimeRange:
			return 9;
		case VirtualZoneTimeID:
			return 10;
		default:
			throw new IllegalArgumentException("Unexpected value: " + this);
		}
	}

	@Override
	public String toString() {
		// These are display labels, not stable identifiers. Every constant needs a case here too,
		// or toString throws.
		switch (this) {
		case Variable:
			return "Variable Value (Double)";
		case TimeBegin:
			return "Begin of Value Time-Interval";
		case TimeEnd:
			return "End of Value Time-Interval";
		case TimeInterval:
			return "Time-Interval Duration";
		case ObjectName:
			return "Structure Object Name";
		case Calculated:
			return "Calculated over Table Columns (Double) ";
		case VariableRole:
			return "Variable Value over Role (Double)";
		case CustomData:
			return "Custom Data";
		case VirtualZoneTimeID:
			return "VirtualZone TimeID (Gas-, Working-Day, etc.)";
		case TimeRange:
			return "Time Range (Begin and End)";
		case AssignedText:
			return "Text over Time Range (Hint, Alarm oder Comment)";
		default:
			throw new IllegalArgumentException("Unexpected value: " + this);
		}
	}
}
