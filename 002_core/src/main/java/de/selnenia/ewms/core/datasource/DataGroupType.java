/*
 * Kinds of data group: only Read counts as reading, while Write and WriteAndLog both count as
 * writing.
 */
package de.selnenia.ewms.core.datasource;

public enum DataGroupType {
	Read, Write, WriteAndLog;
	
	public boolean isRead() {
		if (this == Read) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isWrite() {
		if ((this == Write) || (this == WriteAndLog)) {
			return true;
		} else {
			return false;
		}
	}
	
}
