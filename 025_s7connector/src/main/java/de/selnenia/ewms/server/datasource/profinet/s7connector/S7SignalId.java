/*
 * Describes one signal as a value type, a byte and bit offset in a data block, and valuesCount
 * consecutive values of that type. It is parsed from a data-source key as JSON and serves as a map
 * key in readValues. The defaults are one REAL at byte 0, bit 0. The setters reject a null type
 * and counts below one, but Gson sets fields directly, so getType and getValuesCount fall back to
 * REAL and 1.
 */
package de.selnenia.ewms.server.datasource.profinet.s7connector;

public class S7SignalId {

	private S7ValueType type = S7ValueType.REAL;
	private int byteOffset = 0;
	private int bitOffset = 0;
	private int valuesCount = 1;
	
	public S7SignalId() {
		
	}
		
	public S7SignalId(S7ValueType type, int byteOffset, int bitOffset) {
		this(type, byteOffset, bitOffset, 1);
	}

	public S7SignalId(S7ValueType type, int byteOffset, int bitOffset, int valuesCount) {
		this.setType(type);
		this.setByteOffset(byteOffset);
		this.setBitOffset(bitOffset);
		this.setValuesCount(valuesCount);		
	}

	public S7ValueType getType() {
		return type != null ? type : S7ValueType.REAL;
	}

	public void setType(S7ValueType type) {
		if (type == null)
			throw new IllegalArgumentException();
		this.type = type;
	}


	public int getByteOffset() {
		return byteOffset;
	}

	public void setByteOffset(int byteOffset) {
		this.byteOffset = byteOffset;
	}

	public int getBitOffset() {
		return bitOffset;
	}

	public void setBitOffset(int bitOffset) {
		this.bitOffset = bitOffset;
	}	
	
	public int getValuesCount() {
		return valuesCount > 0 ? valuesCount : 1;
	}

	public void setValuesCount(int valuesCount) {
		if (valuesCount < 1)
			throw new IllegalArgumentException();
		this.valuesCount = valuesCount;
	}

	/**
	 * This is the total width of all values, e.g. a WORD with 3 values gives 2 * 3 = 6 bytes.
	 */
	public int getBytes() {
		return type.getBytes() * valuesCount;
	}
	
	/**
	 * Like equals, this uses all four fields, so ids with equal fields act as the same map key.
	 */
	@Override
	public int hashCode() {
		return S7SignalId.class.hashCode() +
				17 * (type != null ? type.hashCode() : 0) +
				17^2 * byteOffset +
				17^3 * bitOffset + 
				13 * valuesCount; 
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof S7SignalId))
			return false;
		
		S7SignalId s = (S7SignalId)obj;
		
		if (type == s.type && byteOffset == s.byteOffset && bitOffset == s.bitOffset && valuesCount == s.valuesCount)
			return true;
		return false;
	}
	
	@Override
	public String toString() {
		// This prints the same JSON format that ProcessInterface.createNodes parses.
		return ProcessInterface.GSON.toJson(this);
	}
}
