/*
 * Holds the values of several variable instances for one cluster begin timestamp and converts them
 * to and from a compact byte layout. Serialization first builds a run-length ValuesMap per
 * instance, puts it into a ClusterHeader and sizes the array exactly. It then writes version,
 * type, begin, header and each instance's values in header order. Deserialization reads the header
 * and then, per instance, either decodes the values relative to the cluster begin or skips past
 * them, keeping the buffer position aligned.
 */
package de.selnenia.ewms.server.db.rawmeasurements;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Cluster from several values
public class ValuesCluster
{
	public static final short VERSION = 1;
	
	public static final short TYPE_FLOAT_VALUES = 1;
	public static final short TYPE_DOUBLE_VALUES = 2;
	
	
	private final long clusterBegin;
	private final Map<VariableInstance, IVarValuesCollection> clusterValues = new HashMap<>();
	
	public ValuesCluster(long clusterBegin) {
		this.clusterBegin = clusterBegin;
	}
	
	public long getClusterBegin() {
		return clusterBegin;
	}
	
	public static ValuesCluster deserialize(ByteBuffer buffer, Set<VariableInstance> instances) {
		short version = buffer.getShort();
		short type = buffer.getShort();
		// Only version 1 with float values is accepted; anything else is rejected as a wrong
		// version or a corrupt file.
		if (version != VERSION || type != TYPE_FLOAT_VALUES)
			throw new IllegalArgumentException("Wrong version of values cluster or corrupt file.");
		final long clusterBegin = buffer.getLong();
		
		ValuesCluster cluster = new ValuesCluster(clusterBegin);
		ClusterHeader header = ClusterHeader.deserialize(buffer);
		
		for (VariableInstance instance : header.getInstances()) {
			ValuesMap valuesMap = header.getValueMap(instance);
			
			// A null set means all instances are read. Instances not in the set still have their
			// values skipped, because their bytes lie between those of the requested instances.
			if (instances != null && !instances.contains(instance)) {
				for (ValuesMapEntry valuesMapEntry : valuesMap.getEntrys())
					valuesMapEntry.skipValues(buffer);
			}
			else {
				try (IVarValuesCollection values = new IVarValuesCollection()) {
					for (ValuesMapEntry valuesMapEntry : valuesMap.getEntrys())
						valuesMapEntry.readValues(values, clusterBegin, buffer);
					cluster.clusterValues.put(instance, values);
				}
			}		
		}
		
		return cluster;
	}
	
	/**
	 * Instances with empty collections are left out of both the header and the value data.
	 */
	public byte[] serialize() {
		ClusterHeader header = new ClusterHeader();
		int totalValuesBytesCount = 0;
		Map<VariableInstance, ValuesMap> instanceValuesMap = new HashMap<>();

		// First pass: build each instance's map and total its value bytes so the array can be
		// allocated at its exact size.
		for (VariableInstance instance : clusterValues.keySet()) {
			IVarValuesCollection rawValues = clusterValues.get(instance);
			if (rawValues.isEmpty())
				continue;
			

			ValuesMap valuesMap = createValuesMap(rawValues);

			instanceValuesMap.put(instance, valuesMap);
			header.putValuesMap(instance, valuesMap);
			totalValuesBytesCount += valuesMap.computeValuesBytesCount();
		}

		Thread.yield();

		final byte[] data;
		{
			int headerBytesCount = header.computeBytesCount();
			// version + type + cluster begin timestamp
			data = new byte[12 + headerBytesCount + totalValuesBytesCount];
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.putShort(VERSION);
		buffer.putShort(TYPE_FLOAT_VALUES);
		buffer.putLong(clusterBegin);
		
		header.serialize(buffer);
		
		// Second pass: value bytes follow in the same key order as the header, which deserialize
		// relies on to match each instance with its values.
		for (VariableInstance instance : clusterValues.keySet()) {
			IVarValuesCollection rawValues = clusterValues.get(instance);
			if (rawValues.isEmpty())
				continue;
			
			ValuesMap valuesMap = instanceValuesMap.get(instance);
			
			Iterator<IVarValue> iterator = rawValues.iterator();
			// Each entry consumes its count of values from the shared iterator, so entry counts
			// must sum to the collection size.
			for (ValuesMapEntry mapEntry : valuesMap.getEntrys()) {
				mapEntry.writeValues(
					clusterBegin,
					iterator,
					buffer);
			}
		}
		
		return data;
	}

	// Entry types: 1 - next equals, 3 - same value, 4 - interleaved same
	private ValuesMap createValuesMap(IVarValuesCollection rawValues) {
        // A value "continues" the previous one when it has the same quality, starts at the
        // previous end and has the same duration. Non-continuing values build type-1 runs,
        // continuing equal values build type-3 runs, and continuing different values build type-4
        // runs. Example: a, then a discontinuous b, then a continuing b yields (1,1),(3,2). The
        // collection must be non-empty, which serialize ensures.
        int entryCount;
        byte entryType;
        ValuesMap valuesMap = new ValuesMap();
        entryType = 1;
        entryCount = 1;
        Iterator<IVarValue> iterator = rawValues.iterator();
        MeasuredValue prevPrevValue = null;
        MeasuredValue prevValue = (MeasuredValue)iterator.next();
        MeasuredValue value;
        while(iterator.hasNext()) {
            value = (MeasuredValue)iterator.next();
            if (value.getQuality() != prevValue.getQuality() || value.getStartTimestamp() != prevValue.getEndTimestamp() || prevValue.getEndTimestamp() - prevValue.getStartTimestamp() != value.getEndTimestamp() - value.getStartTimestamp()) {
                if (entryType == 1)
                    entryCount++;
                else {
                    valuesMap.getEntrys().add(new ValuesMapEntry(entryType, entryCount));
                    entryType = 1;
                    entryCount = 1;
                }
            }
            else if (value.getValue() == prevValue.getValue()) {
                if (entryType == 1) {
                    // When the previous value is already part of a longer type-1 run, it leaves
                    // that run and becomes the first member of the new type-3 run.
                    if (entryCount == 1) {
                        entryType = 3;
                        entryCount++;
                    }
                    else {
                        valuesMap.getEntrys().add(new ValuesMapEntry((byte) 1, entryCount - 1));
                        entryType = 3;
                        entryCount = 2;
                    }
                }
                else if (entryType == 3) {
                    entryCount++;
                }
                else {// interleaved same
                    // The last two values of the type-4 run move into a new type-3 run together
                    // with the current value, so the counts still add up: (count-2)+3 = count+1.
                    if (entryCount > 2 && prevPrevValue != null && prevPrevValue.getValue() == prevValue.getValue()) {
                        valuesMap.getEntrys().add(new ValuesMapEntry((byte) 4, entryCount - 2));
                        entryType = 3;
                        entryCount = 3;
                    }
                    else {
                        entryCount++;
                    }
                }
            }
            else {
                if (entryType == 3) {
                    valuesMap.getEntrys().add(new ValuesMapEntry((byte) 3, entryCount));
                    entryType = 1;
                    entryCount = 1;
                }
                else if (entryType == 1 && entryCount > 1) {
                    // The previous value moves from the type-1 run into a new type-4 run that also
                    // holds the current value.
                    valuesMap.getEntrys().add(new ValuesMapEntry((byte) 1, entryCount - 1));
                    entryType = 4;
                    entryCount = 2;
                }
                else {
                    entryType = 4;
                    entryCount++;
                }
            }
            prevPrevValue = prevValue;
            prevValue = value;
        }
        // Flushes the run still open after the loop.
        valuesMap.getEntrys().add(new ValuesMapEntry(entryType, entryCount));

        {
        	if (RawDB.DEBUG) {
        		int size = 0;
        		for (ValuesMapEntry e : valuesMap.getEntrys())
        			size += e.getCount();
        		if (size != rawValues.size())
        			System.out.println("unexpected!");
        	}
        }

		return valuesMap;
	}
	

	public Map<VariableInstance, IVarValuesCollection> getClusterValues() {
		return clusterValues;
	}

}
