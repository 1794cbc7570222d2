/*
 * Keeps rasterized variable values in memory, per variable instance and string key, split into
 * clusters of 1000 consecutive raster slots keyed by each cluster's aligned start timestamp. A
 * cluster is stored in one of two forms. The first is a ValuesSequence: one value plus a count of
 * following slots that repeat it, shifted by one raster step each. The second is an LZ4-compressed
 * byte array with one fixed-width record per slot. push writes values slot by slot and picks the
 * compact form when it can; get expands clusters back into values, filling missing slots with NaN
 * values. Locking takes CACHE first, then a per-key cluster map.
 */
package de.selnenia.ewms.server.cache;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValue.IVarValueType;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.Plausibility;
import de.selnenia.ewms.core.variable.value.StoredVarValue;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.rasterizedvalues.IVarValuesCache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.eclipse.fx.core.log.Logger;

public class JavaVarValuesCache implements IVarValuesCache {


	/**
	 * May stay null: any Throwable from the logger factory is swallowed so that the class still
	 * loads.
	 */
	private static final Logger logger;

	static {
		Logger l = null;
		try {
			l = Activator.getLoggerFactory().createLogger(JavaVarValuesCache.class.toString());
		} catch (Throwable th) {
		}
		logger = l;
	}

	// number of raster values stored per cluster
	final static int CLUSTER_SIZE = 1000;

	// 4 + 4 + 8 + 1 + 8 + 4
	private final static int VALUE_BYTES_SUPPL = 22 + 8;
	// 4 + 4 + 8 + 8 + 1
	private final static int VALUE_BYTES_ARCH = 17 + 9;
	// 4 + 8 + 8 + 1 + 1
	private final static int VALUE_BYTES_MISC = 22;
	/**
	 * Every slot record gets the largest of these widths, 30 bytes, so slot j always starts at
	 * byte j * VALUE_BYTES whatever value type it holds.
	 */
	private final static int VALUE_BYTES = Math.max(VALUE_BYTES_SUPPL, Math.max(VALUE_BYTES_ARCH, VALUE_BYTES_MISC));

	/**
	 * Uncompressed cluster length, 1000 * 30 = 30000 bytes; compress and decompress both rely on
	 * this fixed length.
	 */
	private final static int CLUSTER_BYTES = CLUSTER_SIZE * VALUE_BYTES;

	private final Raster RASTER;
	/**
	 * Instance and key map to clusterId, which maps to either a ValuesSequence or a compressed
	 * byte[].
	 */
	private final Table<VariableInstance, String, Map<Long, Object>> CACHE = HashBasedTable.create();
	/**
	 * Highest rasterized end timestamp seen by push or resetValues; read and written under the
	 * CACHE lock in push and getLastValueTs.
	 */
	private long lastValuesTs = Long.MIN_VALUE;
	private LZ4Factory compressorFactory = LZ4Factory.fastestInstance();

	JavaVarValuesCache(Raster raster) {
		this.RASTER = raster;
	}

	@Override
	public Raster getRaster() {
		return RASTER;
	}

	@Override
	public long getRAMSize() {
		// Rough estimate: 100 bytes base, 24 per cell plus 2 per key character, 16 per cluster
		// entry, plus 34 for a sequence or the compressed length for a byte cluster.
		long size = 100;
		for (Table.Cell<VariableInstance, String, Map<Long, Object>> cell : CACHE.cellSet()) {
			size += 24;
			size += cell.getColumnKey().length() * 2;

			for (Map.Entry<Long, Object> entry : cell.getValue().entrySet()) {
				size += 16; // entry object..
				if (entry.getValue() instanceof ValuesSequence) {
					size += VALUE_BYTES;
					size += 4; // the reference..
				} else {
					size += ((byte[]) entry.getValue()).length;
				}
			}
		}
		return size;
	}

	@Override
	public long getHDDSize() {
		return 0;
	}

	/**
	 * Assumes the values are consecutive raster steps: each value moves to the next slot, whatever
	 * its own timestamp, starting from the slot of the first value's rasterized end. Slots that
	 * are not written keep their old content.
	 */
	@Override
	public void push(VariableInstance instance, String key, IVarValuesCollection values) {
		if (values.size() == 0)
			return;

		Map<Long, Object> clusters = getClusters(instance, key);

		Iterator<IVarValue> iterator = values.iterator();
		IVarValue value = iterator.next();
		IVarValue lastValue = value;
		long firstElementEndTs = RASTER.getRasterEnd(value.getEndTimestamp());

		synchronized (clusters) {
			// the timestamp of each value and seconds from epoch should share
			// the same offset to the raster
			long clusterId = getClusterId(firstElementEndTs);
			// With a raster of 60000 ms, one cluster spans 60,000,000 ms; an end of 60,120,000
			// gives clusterId 60,000,000 and slot j = 2.
			int j = (int) ((firstElementEndTs - clusterId) / RASTER.toMilli());

			while (value != null) {
				boolean hasNonEmptyValues = false;
				// Only a pass that starts at slot 0 and reaches slot 1000 counts as replacing the
				// whole cluster; this is what allows dropping it or turning it into a sequence.
				boolean wholeClusterWriten = j == 0;
				Object clusterObj = clusters.get(clusterId);
				byte[] bytesCluster = null;
				ByteBuffer byteBuffer = null;
				ValuesSequence sequenceCluster = null;
				IVarValue firstValue = null;
				boolean sequentialValues = true;

				// A byte cluster is decompressed so that new records are written over the existing
				// ones; a sequence is extended or expanded below.
				if (clusterObj instanceof byte[]) {
					bytesCluster = decompress((byte[]) clusterObj);
					byteBuffer = ByteBuffer.wrap(bytesCluster, j * VALUE_BYTES, bytesCluster.length - j * VALUE_BYTES);
				} else if (clusterObj instanceof ValuesSequence) {
					sequenceCluster = (ValuesSequence) clusterObj;
				}

				while (j < CLUSTER_SIZE && value != null) {
					if (j == 0) {
						firstValue = value;
					} else if (sequentialValues && firstValue != null) {
						sequentialValues = firstValue.equalWithTimeOffset(value, RASTER, j);
					}

					if (value.getValueSource() != ValueSource.NaN) {
						hasNonEmptyValues = true;
					}

					// No cluster yet: leading NaN values need no storage. The first real value
					// starts a sequence if it sits in slot 0, otherwise a byte cluster.
					if (byteBuffer == null && sequenceCluster == null) {
						if (value.getValueSource() != ValueSource.NaN) {
							if (j == 0) {
								sequenceCluster = new ValuesSequence(value, 1);
							} else {
								// The new array is zero-filled, and a zero type byte reads back as
								// NaN, so earlier slots need no writing.
								bytesCluster = new byte[CLUSTER_SIZE * VALUE_BYTES];
								byteBuffer = ByteBuffer.wrap(bytesCluster, j * VALUE_BYTES,
										bytesCluster.length - j * VALUE_BYTES);
								writeValue(byteBuffer, clusterId, value);
							}
						}
					} else if (sequenceCluster != null) {
						// A matching value inside or directly after the run keeps the sequence;
						// one past the end of the run extends the count by one.
						if (j <= sequenceCluster.count
								&& sequenceCluster.firstValue.equalWithTimeOffset(value, RASTER, j)) {
							if (j == sequenceCluster.count) {
								sequenceCluster.count = j + 1;
							}
						} else {
							// A gap or a value that does not match turns the sequence into
							// explicit records, and later values in this cluster go through the
							// byte branch.
							bytesCluster = createHomogenousCluster(clusterId, sequenceCluster, RASTER);

							byteBuffer = ByteBuffer.wrap(bytesCluster, j * VALUE_BYTES,
									bytesCluster.length - j * VALUE_BYTES);
							writeValue(byteBuffer, clusterId, value);
							sequenceCluster = null;
						}
					} else {
						byteBuffer.position(j * VALUE_BYTES);
						writeValue(byteBuffer, clusterId, value);
					}

					j++;

					lastValue = value;
					if (iterator.hasNext()) {
						value = iterator.next();
					} else {
						value = null;
					}
				}

				if (j != CLUSTER_SIZE && wholeClusterWriten) {
					wholeClusterWriten = false;
				}

				// Order matters: an all-NaN full overwrite deletes the cluster; a surviving
				// sequence is stored as is; a full overwrite with repeating values is stored as a
				// sequence of 1000; anything else is compressed. If only NaN values were pushed
				// into a missing cluster, nothing is stored.
				if (!hasNonEmptyValues && wholeClusterWriten) {
					if (wholeClusterWriten) {
						clusters.remove(clusterId);
					}
				} else if (sequenceCluster != null) {
					clusters.put(clusterId, sequenceCluster);
				} else if (wholeClusterWriten && sequentialValues) {
					clusters.put(clusterId, new ValuesSequence(firstValue, CLUSTER_SIZE));
				} else if (bytesCluster != null) {
					clusters.put(clusterId, compress(bytesCluster));
				}

				j = 0;
				// Following clusters are filled from slot 0.
				clusterId += CLUSTER_SIZE * RASTER.toMilli();
			}
		}

		synchronized (CACHE) {
			lastValuesTs = Math.max(lastValuesTs, RASTER.getRasterEnd(lastValue.getEndTimestamp()));
		}
	}

	/**
	 * Drops every cluster of this instance and key, whatever toTs is, and moves the last-value
	 * timestamp forward to the raster end of toTs.
	 */
	@Override
	public void resetValues(VariableInstance instance, String key, long toTs) {
		Map<Long, Object> clusters = getClusters(instance, key);
		synchronized (clusters) {
			clusters.clear();
		}
		lastValuesTs = Math.max(lastValuesTs, RASTER.getRasterEnd(toTs));
	}

	@Override
	public long getLastValueTs() {
		synchronized (CACHE) {
			return lastValuesTs;
		}
	}

	/**
	 * Writes one slot record at the buffer's position: a type byte (0 for NaN), then the fields of
	 * that type.
	 */
	void writeValue(ByteBuffer buffer, long clusterId, IVarValue value) {

		if (value.getValueSource() == ValueSource.NaN) {
			// mark value as a nan value
			buffer.put((byte) 0);
			return;
		}

		final IVarValueType type = value.getType();
		// Offset by one so that 0 stays free for NaN; readValue relies on this and on the enum
		// order.
		buffer.put((byte) (type.ordinal() + 1));

		switch (type) {
		case VarValue:
			buffer.putInt(getTsGapRelativeToCluster(clusterId, value.getEndTimestamp()));
			buffer.putDouble(value.getValue());
			buffer.putDouble(value.getQuality());
			buffer.put((byte) value.getPlausibility().ordinal());
			buffer.put((byte) value.getValueSource().ordinal());
			break;
		case StoredVarValue:
			StoredVarValue sv = (StoredVarValue) value;
			buffer.putInt(getTsGapRelativeToCluster(clusterId, value.getEndTimestamp()));
			// Start is kept as a duration before the end, cut to an int.
			buffer.putInt((int) (sv.getEndTimestamp() - sv.getStartTimestamp()));
			buffer.putDouble(value.getValue());
			buffer.putDouble(value.getQuality());
			buffer.put((byte) value.getPlausibility().ordinal());
			buffer.put((byte) value.getValueSource().ordinal());
			break;
		case ArchiveValue:
			ArchiveValue av = (ArchiveValue) value;
			buffer.putInt(getTsGapRelativeToCluster(clusterId, av.getEndTimestamp()));
			buffer.putInt((int) (av.getEndTimestamp() - av.getStartTimestamp()));
			buffer.putDouble(av.getValue());
			buffer.putDouble(av.getQuality());
			buffer.put((byte) av.getPlausibility().ordinal());
			break;
		case MeasuredValue:
			MeasuredValue av2 = (MeasuredValue) value;
			buffer.putInt(getTsGapRelativeToCluster(clusterId, av2.getEndTimestamp()));
			buffer.putInt((int) (av2.getEndTimestamp() - av2.getStartTimestamp()));
			buffer.putDouble(av2.getValue());
			buffer.putDouble(av2.getQuality());
			break;
		case SupplementValue:
			SupplementValue sv2 = (SupplementValue) value;
			buffer.putInt(getTsGapRelativeToCluster(clusterId, sv2.getEndTimestamp()));
			buffer.putInt((int) (sv2.getEndTimestamp() - sv2.getStartTimestamp()));

			buffer.putDouble(sv2.getValue());
			buffer.put((byte) sv2.getPlausibility().ordinal());
			buffer.putLong(sv2.getRecordedTimestamp());
			buffer.putInt(sv2.getUserId());
			break;
		default:
			throw new IllegalArgumentException("Unsupported Value Type " + type);
		}
	}

	/**
	 * Encodes the end timestamp relative to clusterId, with one raster step added so that slot 0,
	 * which ends at clusterId, is still positive. Shifting by Integer.MIN_VALUE uses the whole
	 * unsigned int range. Example: raster 60000 ms, clusterId 0, timestamp 0 gives gap 60000,
	 * stored as -2147423648.
	 */
	int getTsGapRelativeToCluster(long clusterId, long timestamp) {
		long gap = RASTER.toMilli() + timestamp - clusterId;
		if (gap <= 0) {
			throw new IllegalArgumentException(
					String.format("Timestamp is smaller than clusterId (%d < %d)", timestamp, clusterId));
		}
		gap += Integer.MIN_VALUE;

		return (int) (gap);
	}

	long getTsOverClusterId(long clusterId, int gap) {
		// Reverses the encoding: clusterId 0 and -2147423648 give (-2147423648 - 60000) +
		// 2147483648 = 0.
		long ts = clusterId + ((long) gap - RASTER.toMilli()) - (long) Integer.MIN_VALUE;
		return ts;
	}

	private byte[] compress(byte[] data) {
		LZ4Compressor compressor = compressorFactory.fastCompressor();
		// Compresses the full 30000 bytes and then trims the output array to the actual compressed
		// length.
		int maxCompressedLength = compressor.maxCompressedLength(CLUSTER_BYTES);
		byte[] compressed = new byte[maxCompressedLength];
		int compressedLength = compressor.compress(data, 0, CLUSTER_BYTES, compressed, 0, maxCompressedLength);
		byte[] effCompressed = Arrays.copyOf(compressed, compressedLength);
		return effCompressed;
	}

	private byte[] decompress(byte[] data) {
		LZ4FastDecompressor decompressor = compressorFactory.fastDecompressor();
		// The fast decompressor needs the original length up front, so this works only because
		// every compressed cluster was exactly CLUSTER_BYTES long.
		byte[] restored = new byte[CLUSTER_BYTES];
		decompressor.decompress(data, 0, restored, 0, CLUSTER_BYTES);
		return restored;
	}

	/**
	 * Returns one value per raster slot in (fromTs, toTs], each slot addressed by its end
	 * timestamp; both bounds must be multiples of the raster length.
	 */
	@Override
	public IVarValuesCollection get(VariableInstance instance, String key, long fromTs, long toTs) {
		if (fromTs % RASTER.toMilli() != 0 || toTs % RASTER.toMilli() != 0) {
			throw new IllegalArgumentException("Illegal interval bounds");
		}

		Map<Long, Object> clusters = getClusters(instance, key);
		// fromTs 0 and toTs 180000 with a 60000 ms raster give 3 slots, ending at 60000, 120000
		// and 180000.
		int size = (int) ((toTs - fromTs) / RASTER.toMilli());

		try (IVarValuesCollection result = new IVarValuesCollection()) {
			// the timestamp of each value and seconds from epoch should share
			// the same offset to the raster
			long firstElementEndTs = fromTs + RASTER.toMilli();
			long clusterId = getClusterId(firstElementEndTs);
			// Slot 0 of a cluster ends at clusterId and so belongs to the interval before fromTs;
			// reading from fromTs 0 therefore starts at slot 1.
			int j = (int) ((firstElementEndTs - clusterId) / RASTER.toMilli());

			synchronized (clusters) {
				for (int i = 0; i < size;) {
					Object clusterObj = clusters.get(clusterId);
					if (clusterObj == null) {
						// j is increased inside the condition, so each NaN value added uses up one
						// slot of the missing cluster.
						for (; j++ < CLUSTER_SIZE && i < size; i++) {
							result.add(VarValue.nan(fromTs + (i + 1) * RASTER.toMilli()));
						}
					} else if (clusterObj instanceof byte[]) {
						byte[] byteCluster = decompress((byte[]) clusterObj);

						ByteBuffer byteBuffer = ByteBuffer.wrap(byteCluster, j * VALUE_BYTES,
								byteCluster.length - j * VALUE_BYTES);

						for (; j < CLUSTER_SIZE && i < size; i++) {
							byteBuffer.position((j++) * VALUE_BYTES);
							IVarValue val = readValue(byteBuffer, clusterId);

							if (val == null) {
								result.add(VarValue.nan(fromTs + (i + 1) * RASTER.toMilli()));
							} else {
								result.add(val);
							}
						}
					} else {
						ValuesSequence sequenceCluster = (ValuesSequence) clusterObj;
						for (; j < CLUSTER_SIZE && i < size; j++, i++) {
							if (j < sequenceCluster.count) {
								// Slots below count are rebuilt from the first value, shifted by j
								// raster steps.
								result.add(sequenceCluster.firstValue.copyWithTimeShift(RASTER.toMilli() * j));
							} else {
								result.add(VarValue.nan(fromTs + (i + 1) * RASTER.toMilli()));
							}
						}
					}

					j = 0;
					clusterId += CLUSTER_SIZE * RASTER.toMilli();
				}
			}
			return result;
		}
	}

	@Override
	public void clearCacheToTimestamp(long toTimestamp) {
		// Keeps the cluster that contains toTimestamp and every later one; only clusters that
		// start earlier are removed.
		long newFirstClusterTs = getClusterId(toTimestamp);

		synchronized (CACHE) {
			for (Map<Long, Object> values : CACHE.values()) {
				synchronized (values) {
					// Ids are collected first and removed afterwards, so the map is not changed
					// while its key set is being iterated.
					List<Long> clustersToRemove = new LinkedList<>();
					for (Long clusterId : values.keySet()) {
						if (clusterId < newFirstClusterTs) {
							clustersToRemove.add(clusterId);
						}
					}

					for (Long id : clustersToRemove) {
						values.remove(id);
					}
				}
			}
		}
	}

	@Override
	public void clearCacheFromTimestamp(long toTimestamp) {
		// Removes only clusters that start after the cluster containing toTimestamp, so that
		// cluster itself stays.
		long newLastClusterTs = getClusterId(toTimestamp);
		synchronized (CACHE) {
			for (Map<Long, Object> values : CACHE.values()) {
				synchronized (values) {
					List<Long> clustersToRemove = new LinkedList<>();
					for (Long clusterId : values.keySet()) {
						if (clusterId > newLastClusterTs) {
							clustersToRemove.add(clusterId);
						}
					}

					for (Long id : clustersToRemove) {
						values.remove(id);
					}
				}
			}
		}
	}

	@Override
	public void clearCache() {
		synchronized (CACHE) {
			CACHE.clear();
		}
	}

	@Override
	public void clearCacheForInstance(VariableInstance instance) {
		synchronized (CACHE) {
			// Copies the keys first, because the row's key set is a live view that CACHE.remove
			// changes.
			for (String key : new ArrayList<>(getKeys(instance))) {
				CACHE.remove(instance, key);
			}
		}
	}

	@Override
	public Collection<String> getKeys(VariableInstance instance) {
		synchronized (CACHE) {
			// Guava returns a live view of the row, so the key set returned below changes along
			// with the cache.
			Map<String, ?> row = CACHE.row(instance);
			if (row != null) {
				return row.keySet();
			}
			return Collections.emptySet();
		}
	}

	/**
	 * Slots 0 to count - 1 of a cluster hold firstValue shifted by j raster steps each; later
	 * slots are NaN. push may increase count.
	 */
	private static class ValuesSequence {

		private final IVarValue firstValue;
		private int count;

		public ValuesSequence(IVarValue firstValue, int count) {
			super();
			this.firstValue = firstValue;
			this.count = count;
		}

	}

	/**
	 * Writes the count shifted copies as records and leaves the remaining slots zero, which reads
	 * back as NaN.
	 */
	private byte[] createHomogenousCluster(long clusterId, ValuesSequence valuesSequence, Raster raster) {
		byte[] cluster = new byte[CLUSTER_SIZE * VALUE_BYTES];
		ByteBuffer byteBuffer = ByteBuffer.wrap(cluster, 0, cluster.length);

		for (int i = 0; i < CLUSTER_SIZE && i < valuesSequence.count; i++) {
			byteBuffer.position(i * VALUE_BYTES);
			writeValue(byteBuffer, clusterId, valuesSequence.firstValue.copyWithTimeShift(i * raster.toMilli()));
		}

		return cluster;
	}

	IVarValue readValue(ByteBuffer buffer, long clusterId) {
		int id = buffer.get();
		if (id == 0) {
			// this is a nan-value
			return null;
		}
		// The type byte minus one indexes IVarValueType.values(), and the plausibility and source
		// bytes index their enums in the same way, so changing any enum order changes how stored
		// records are read.
		IVarValueType type = IVarValueType.values()[id - 1];
		switch (type) {
		case VarValue:
			// 4 + 8 + 8 + 1 + 1
			return new VarValue(getTsOverClusterId(clusterId, buffer.getInt()), buffer.getDouble(), buffer.getDouble(),
					Plausibility.values()[buffer.get()], ValueSource.values()[buffer.get()]);
		case StoredVarValue:
			// 4 + 4 + 8 + 8 + 1 + 1
			long endTs = getTsOverClusterId(clusterId, buffer.getInt());
			long startTs = endTs - buffer.getInt();
			return new StoredVarValue(startTs, endTs, buffer.getDouble(), buffer.getDouble(),
					Plausibility.values()[buffer.get()], ValueSource.values()[buffer.get()]);
		case ArchiveValue:
			// 4 + 4 + 8 + 8 + 1
			long endTs2 = getTsOverClusterId(clusterId, buffer.getInt());
			long startTs2 = endTs2 - buffer.getInt();
			return new ArchiveValue(startTs2, endTs2, buffer.getDouble(), buffer.getDouble(),
					Plausibility.values()[buffer.get()]);
		case MeasuredValue:
			// 4 + 4 + 8 + 8
			long endTs3 = getTsOverClusterId(clusterId, buffer.getInt());
			long startTs3 = endTs3 - buffer.getInt();
			return new MeasuredValue(startTs3, endTs3, buffer.getDouble(), buffer.getDouble());
		case SupplementValue:
			// 4 + 4 + 8 + 1 + 8 + 4
			long endTs4 = getTsOverClusterId(clusterId, buffer.getInt());
			long startTs4 = endTs4 - buffer.getInt();
			return new SupplementValue(startTs4, endTs4, buffer.getDouble(),
					Plausibility.values()[buffer.get()], buffer.getLong(), buffer.getInt());
		}
		return null;
	}

	/**
	 * Creates the cluster map on first access under the CACHE lock; callers then lock the returned
	 * map for their cluster work.
	 */
	private Map<Long, Object> getClusters(VariableInstance instance, String key) {
		synchronized (CACHE) {
			Map<Long, Object> cachedValues = CACHE.get(instance, key);
			if (cachedValues == null) {
				cachedValues = new HashMap<>();
				CACHE.put(instance, key, cachedValues);
			}

			return cachedValues;
		}
	}

	/**
	 * Rounds down to a multiple of the cluster span, negative timestamps included: with a
	 * 60,000,000 ms span, 61,000,000 gives 60,000,000 and -1 gives -60,000,000.
	 */
	long getClusterId(long timestamp) {
		long offset = timestamp % (CLUSTER_SIZE * RASTER.toMilli());
		return timestamp - offset - (offset < 0 ? (CLUSTER_SIZE * RASTER.toMilli()) : 0);
	}
}
