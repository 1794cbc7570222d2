/*
 * Holds per-group read options that readValues parses from the data group's properties JSON. When
 * useSequenceNr is true, readValues reads a value of sequenceNrType at the given byte and bit
 * offset in the same data block. It waits until that value changes before taking signal values.
 * The default is off, with a DWORD at byte 0.
 */
package de.selnenia.ewms.server.datasource.profinet.s7connector;

public class S7DBProperties {
	private boolean useSequenceNr = false;
	private S7ValueType sequenceNrType = S7ValueType.DWORD;
	private int sequenceNrByteOffset = 0;
	private int sequenceNrBitOffset = 0;
	
	public boolean getUseSequenceNr() {
		return useSequenceNr;
	}

	public void setUseSequenceNr(boolean useSequenceNr) {
		this.useSequenceNr = useSequenceNr;
	}

	public S7ValueType getSequenceNrType() {
		return sequenceNrType;
	}

	public void setSequenceNrType(S7ValueType sequenceNrType) {
		this.sequenceNrType = sequenceNrType;
	}					

	public int getSequenceNrByteOffset() {
		return sequenceNrByteOffset;
	}

	public void setSequenceNrByteOffset(int sequenceNrByteOffset) {
		this.sequenceNrByteOffset = sequenceNrByteOffset;
	}
	
	public int getSequenceNrBitOffset() {
		return sequenceNrBitOffset;
	}

	public void setSequenceNrBitOffset(int sequenceNrBitOffset) {
		this.sequenceNrBitOffset = sequenceNrBitOffset;
	}
}
