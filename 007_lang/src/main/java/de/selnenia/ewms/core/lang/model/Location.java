package de.selnenia.ewms.core.lang.model;

/**
 * Location of an analysis finding inside the script text.
 */
public class Location {
	/**
	 * Offset and length count characters from the start of the script; the line is one-based and
	 * the column zero-based, as ANTLR reports them.
	 */
	private int offset;
	/**
	 * A zero length marks a place rather than a span, as for an empty token.
	 */
	private int length;
	private int startLine;
	private int startColumn;
	
	/**
	 * @return the offset
	 */
	public int getOffset() {
		return offset;
	}
	
	/**
	 * @param offset the offset to set
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}
	
	/**
	 * @param length the length to set
	 */
	public void setLength(int length) {
		this.length = length;
	}
	
	/**
	 * @return the startLine
	 */
	public int getStartLine() {
		return startLine;
	}
	
	/**
	 * @param startLine the startLine to set
	 */
	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}
	
	/**
	 * @return the startColumn
	 */
	public int getStartColumn() {
		return startColumn;
	}
	
	/**
	 * @param startColumn the startColumn to set
	 */
	public void setStartColumn(int startColumn) {
		this.startColumn = startColumn;
	}
}
