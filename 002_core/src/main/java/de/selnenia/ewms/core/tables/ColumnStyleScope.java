package de.selnenia.ewms.core.tables;

/**
 * Scopes a {@link ColumnStyle} applies to: column header, column cells or summary cells
 * 
 */

public enum ColumnStyleScope {

	/**
	 * Each constant needs a case in both switches of ColumnStyle.toStylesheet. A missing one
	 * throws an IllegalArgumentException there.
	 */
	ColumnHeader, ColumnCell, ColumnSummaryCell

}
