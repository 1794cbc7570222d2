package de.selnenia.ewms.server.datasource.profinet.s7connector;

public enum S7ValueType {
	BOOL,
	BYTE,
	WORD,
	DWORD,
	REAL;
	
	/**
	 * Returns bytes required to keep variable in memory.
	 */
	public int getBytes() {
		// BOOL takes a whole byte, since the span and array steps work in bytes.
		switch (this) {
		case BOOL:
			return 1;
			
		case BYTE:
			return 1;
			
		case WORD:
			return 2;
			
		case DWORD:
			return 4;
			
		case REAL:
			return 4;
			

		default:
			return 0;

		}		
	}
}
