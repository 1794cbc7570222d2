/*
 * Lists the run entries of one instance's values and serializes them as an int count followed by
 * each entry's fixed-size encoding. It also computes the byte sizes used to allocate a cluster's
 * buffer.
 */
package de.selnenia.ewms.server.db.rawmeasurements;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;

// Map of values
public class ValuesMap {
	private final LinkedList<ValuesMapEntry> entrys = new LinkedList<>();
	
	public void serialize(ByteBuffer buffer) {
		buffer.putInt(entrys.size());
		for (ValuesMapEntry entry : entrys)
			entry.serialize(buffer);
	}
	
	public Collection<ValuesMapEntry> getEntrys() {
		return entrys;
	}
	
	public static ValuesMap deserialize(ByteBuffer buffer) {
		ValuesMap map = new ValuesMap();
		
		int size = buffer.getInt();
		while(size-- > 0)
			map.entrys.add(ValuesMapEntry.deserialize(buffer));
		
		return map;
	}
	
	/**
	 * Example: three entries take 4 + 3 × ValuesMapEntry.getBytesCount() bytes.
	 */
	public int computeBytesCount() {
		int size = 4;	
		
		size += entrys.size() * ValuesMapEntry.getBytesCount();
		
		return size;
	}
	
	/**
	 * Totals the bytes each entry writes for its measured values, starting from 4.
	 */
	public int computeValuesBytesCount() {
		int size = 4; 
		
		for (ValuesMapEntry entry : entrys) {
			size += entry.computeMeasurementValuesBytesCount();
		}
		
		return size;
	}
}
