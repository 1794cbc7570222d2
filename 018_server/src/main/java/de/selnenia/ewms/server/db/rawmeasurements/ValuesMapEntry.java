/*
 * Decodes and encodes one run of measured values inside a cluster's packed binary layout. A run is
 * a header, a type byte plus an int count, followed by a value block whose size depends on the
 * type. Timestamps are stored as int offsets from the cluster begin, and values and quality are
 * stored as floats. A reader calls deserialize for the header and then readValues, or skipValues
 * to step over the block. A writer mirrors this with serialize followed by writeValues.
 */
package de.selnenia.ewms.server.db.rawmeasurements;

import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class ValuesMapEntry {

	public static final byte SINGLE_VALUE = 0x01;
	/**
	 * Appears only in the serialized header. deserialize maps it back to SINGLE_VALUE, so an entry
	 * built by deserialize never holds this type.
	 */
	private static final byte SINGLE_VALUE_SEQUENCE = 0x02;
	public static final byte IDENTICAL_VALUES = 0x03;
	public static final byte SEQUENTIAL_VALUES = 0x04;

	private final byte type;
	private final int count;

	public ValuesMapEntry(byte type, int count) {
		this.type = type;
		this.count = count;
	}

	public byte getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Appends count values to the collection and advances the buffer by exactly
	 * computeMeasurementValuesBytesCount bytes. The buffer must be positioned just after this
	 * entry's header.
	 */
	public void readValues(IVarValuesCollection values, long clusterBegin,
			ByteBuffer buffer) {
		switch (type) {
		case SINGLE_VALUE:
		case SINGLE_VALUE_SEQUENCE:
			for (int i = 0; i < count; i++) {
				long startTimestamp = clusterBegin + buffer.getInt();
				long endTimestamp = clusterBegin + buffer.getInt();
				double dVal = buffer.getFloat();
				float quality = buffer.getFloat();
				values.add(new MeasuredValue(startTimestamp, endTimestamp,
						dVal, quality));
			}
			break;
		// One stored record is expanded into count back-to-back intervals. For example, offsets 0
		// and 60000 give a step of 60000, so value 2 spans clusterBegin+120000 to
		// clusterBegin+180000.
		case IDENTICAL_VALUES: {
			long startTimestamp = clusterBegin + buffer.getInt();
			long endTimestamp = clusterBegin + buffer.getInt();
			double dVal = buffer.getFloat();
			float quality = buffer.getFloat();

			long tsStep = endTimestamp - startTimestamp;

			for (int i = 0; i < count; i++) {
				values.add(new MeasuredValue(startTimestamp + (i * tsStep),
						endTimestamp + (i * tsStep), dVal, quality));
			}
			break;
		}
		// Timestamps and quality are shared by the run, and only the values follow, one float
		// each. The order is start, end, quality, then the values, matching writeValues.
		case SEQUENTIAL_VALUES: {
			long startTimestamp = clusterBegin + buffer.getInt();
			long endTimestamp = clusterBegin + buffer.getInt();
			float quality = buffer.getFloat();

			long tsStep = endTimestamp - startTimestamp;

			for (int i = 0; i < count; i++) {
				double dVal = buffer.getFloat();

				values.add(new MeasuredValue(startTimestamp + (i * tsStep),
						endTimestamp + (i * tsStep), dVal, quality));
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown Entry Type");
		}
	}

	/**
	 * Moves past the value block without decoding it, using the same sizes as
	 * computeMeasurementValuesBytesCount. For example, SEQUENTIAL_VALUES with count 5 skips 8+4+20
	 * = 32 bytes.
	 */
	public void skipValues(ByteBuffer buffer) {
		switch (type) {
		case SINGLE_VALUE:
		case SINGLE_VALUE_SEQUENCE:
			buffer.position(buffer.position() + (count * 16));
			break;
		case IDENTICAL_VALUES:
			buffer.position(buffer.position() + 8 + 8);
			break;
		case SEQUENTIAL_VALUES:
			buffer.position(buffer.position() + 8 + 4 + (count * 4));
			break;
		default:
			throw new IllegalArgumentException("Unknown Entry Type");
		}
	}

	/**
	 * Consumes exactly count values from the iterator, which must hold at least that many
	 * MeasuredValue items. Each start and end timestamp minus clusterBegin must fit in an int.
	 */
	public void writeValues(long clusterBegin,
			Iterator<IVarValue> iterator, ByteBuffer buffer) {
		MeasuredValue value = (MeasuredValue) iterator.next();
		switch (type) {
		case SINGLE_VALUE:
		case SINGLE_VALUE_SEQUENCE:
			for (int i = 0; i < count; i++) {
				buffer.putInt((int) (value.getStartTimestamp() - clusterBegin));
				buffer.putInt((int) (value.getEndTimestamp() - clusterBegin));
				buffer.putFloat((float) value.getValue());
				buffer.putFloat((float) value.getQuality());

				// Fetches the next value only while values remain, so the iterator is not advanced
				// past this run.
				if (i != (count - 1)) {
					value = (MeasuredValue) iterator.next();
				}
			}
			break;
		case IDENTICAL_VALUES:
			buffer.putInt((int) (value.getStartTimestamp() - clusterBegin));
			buffer.putInt((int) (value.getEndTimestamp() - clusterBegin));
			buffer.putFloat((float) value.getValue());
			buffer.putFloat((float) value.getQuality());
			// Only the first value is stored, and the remaining count-1 are consumed so the
			// caller's iterator stays aligned with the next entry.
			for (int i = 1; i < count; i++) {
				iterator.next();
			}

			break;
		case SEQUENTIAL_VALUES:
			buffer.putInt((int) (value.getStartTimestamp() - clusterBegin));
			buffer.putInt((int) (value.getEndTimestamp() - clusterBegin));
			buffer.putFloat((float) value.getQuality());
			buffer.putFloat((float) value.getValue());

			for (int i = 1; i < count; i++) {
				buffer.putFloat((float) iterator.next().getValue());
			}
			break;
		}
	}

	/**
	 * A lone single value is written as just the type byte (1 byte), and a single-value run of
	 * count > 1 becomes SINGLE_VALUE_SEQUENCE plus the count (5 bytes). Every other type is
	 * written as type plus count.
	 */
	public void serialize(ByteBuffer buffer) {
		if (type == ValuesMapEntry.SINGLE_VALUE) {
			if (count == 1) {
				buffer.put(type);
			} else {
				buffer.put(ValuesMapEntry.SINGLE_VALUE_SEQUENCE);
				buffer.putInt(count);
			}
		} else {
			buffer.put(type);
			buffer.putInt(count);
		}
	}

	/**
	 * A bare SINGLE_VALUE byte implies count 1 with no int following, which is the inverse of
	 * serialize.
	 */
	public static ValuesMapEntry deserialize(ByteBuffer buffer) {
		byte type = buffer.get();
		int count = 1;
		if (type != ValuesMapEntry.SINGLE_VALUE) {
			count = buffer.getInt();
		}

		if (type == ValuesMapEntry.SINGLE_VALUE_SEQUENCE) {
			type = ValuesMapEntry.SINGLE_VALUE;
		}

		return new ValuesMapEntry(type, count);
	}

	/**
	 * Gives the size of the value block only, not the header: 16 bytes per single value, 16 bytes
	 * total for identical values, and 12 + 4·count for sequential values. An unknown type yields 0
	 * instead of throwing.
	 */
	public int computeMeasurementValuesBytesCount() {
		switch (type) {
		case SINGLE_VALUE:
		case SINGLE_VALUE_SEQUENCE:
			return 16 * count;
		case IDENTICAL_VALUES:
			return 8 + 8;
		case SEQUENTIAL_VALUES:
			return 8 + 4 + (4 * count);
		default:
			return 0;
		}
	}

	/**
	 * Gives the header size with a count (5 bytes). A one-value SINGLE_VALUE header takes only 1
	 * byte.
	 */
	public static int getBytesCount() {
		return 1 + 4;
	}
}
