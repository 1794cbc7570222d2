package de.selnenia.ewms.core.lang.model;

/**
 * Contains hover information to display on hover in the editor
 */
public class HoverInformation {
	/**
	 * Plain mutable holder. Every field starts at 0 or null until it is set. Setters accept any
	 * value without checks, so nothing stops a negative offset or length, or ties length to
	 * offset.
	 */
	private int offset;
	private int length;
	private String doc;
	private String elementDescription;
	private String elementKind;
	private String parameter;
	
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
	 * @return the doc
	 */
	public String getDoc() {
		return doc;
	}
	
	/**
	 * @param doc the doc to set
	 */
	public void setDoc(String doc) {
		this.doc = doc;
	}
	
	/**
	 * @return the elementDescription
	 */
	public String getElementDescription() {
		return elementDescription;
	}
	
	/**
	 * @param elementDescription the elementDescription to set
	 */
	public void setElementDescription(String elementDescription) {
		this.elementDescription = elementDescription;
	}
	
	/**
	 * @return the elementKind
	 */
	public String getElementKind() {
		return elementKind;
	}
	
	/**
	 * @param elementKind the elementKind to set
	 */
	public void setElementKind(String elementKind) {
		this.elementKind = elementKind;
	}
	
	/**
	 * @return the parameter
	 */
	public String getParameter() {
		return parameter;
	}
	
	/**
	 * @param parameter the parameter to set
	 */
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
}
