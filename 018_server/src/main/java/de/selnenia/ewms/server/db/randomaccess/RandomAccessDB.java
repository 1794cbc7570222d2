/*
 * Stores time-stamped values per entity in a key-value store reached through MDBXEnv, grouping
 * them into clusters keyed by the entity id bytes followed by the cluster start timestamp. One
 * fixed key holds serialized metadata, which is read when a write transaction begins and written
 * back on commit. Writes go through a RADbTransaction from beginTransaction and end in
 * commitTransaction or abortTransaction, while getMetadata, the loadValues methods and
 * deleteClusters open their own transactions. getClusterStartTimestamp places values in clusters,
 * and range operations seek a cursor to the first relevant key and walk forward while the entity
 * id still matches.
 */
package de.selnenia.ewms.server.db.randomaccess;

import de.selnenia.ewms.core.variable.value.IStoredVarValue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class RandomAccessDB<M extends IMetadata, E, V, T extends IStoredVarValue>
		implements IRandomAccessDB<M, E, V, T> {
	public static final String VERSION_FILE = "version.txt";
	public final static String VERSION = "0|com.castortech.mdbxjni_0.10.4";
	/**
	 * Eight bytes holding Long.MIN_VALUE in big-endian order (0x80 then seven zero bytes);
	 * deleteClusters skips this key when it walks every stored key.
	 */
	public final static byte[] METADATA_KEY = new byte[8];
	static {
		ByteBuffer.wrap(METADATA_KEY).putLong(Long.MIN_VALUE);
	}
	private MDBXEnv env;
	private final IMetadataReader<M> metadataReader;
	private final IValuePersister<T> valuePersister;
	private final IEntityDescriptor<E, V> entityDescriptor;
	private final RADBOptions options;
	private final String dbPath;

	public RandomAccessDB(String dbDirName, IMetadataReader<M> metadataReader, IEntityDescriptor<E, V> entityDescriptor,
			IValuePersister<T> valuePersister, RADBOptions options) {
		super();
		this.metadataReader = metadataReader;
		this.entityDescriptor = entityDescriptor;
		this.valuePersister = valuePersister;
		this.dbPath = dbDirName;
		this.options = options;
	}

	public String getDbPath() {
		return dbPath;
	}

	public void compressDb() {
	}

	/**
	 * Creates the directory if it is absent and writes VERSION into version.txt only when that
	 * file does not exist yet, so an existing file's content is left as it is; a write failure
	 * becomes an IllegalStateException carrying only the message.
	 */
	public void init() {
		File dbFile = new File(dbPath);
		if (!dbFile.exists()) {
			dbFile.mkdirs();
		}
		File versionFile = new File(dbFile, VERSION_FILE);
		if (!versionFile.exists()) {
			try (BufferedWriter out = new BufferedWriter(new FileWriter(versionFile))) {
				out.write(VERSION);
			} catch (IOException e) {
				throw new IllegalStateException(e.getMessage());
			}
		}
	}

	/**
	 * Must run before close or any data method, because they all use env; it returns true whenever
	 * init and the MDBXEnv constructor do not throw.
	 */
	@Override
	public boolean open() {
		init();
		File dbFile = new File(dbPath);
		this.env = new MDBXEnv(dbFile);
		return true;
	}

	@Override
	public boolean close() {
		env.close();
		return true;
	}

	@Override
	public M getMetadata() {
		try (MDBXTxn txn = env.txnRead()) {
			return metadataReader.read(txn.get(METADATA_KEY));
		}
	}

	/**
	 * The write transaction stays open until commitTransaction or abortTransaction closes it, so
	 * each call must be paired with exactly one of them.
	 */
	@Override
	public RADbTransaction<M> beginTransaction() {
		MDBXTxn writeTxn = env.txnWrite();
		M metadata = metadataReader.read(writeTxn.get(METADATA_KEY));
		RADbTransaction<M> transaction = new RADbTransaction<M>(writeTxn, metadata);
		return transaction;
	}

	@Override
	public void commitTransaction(RADbTransaction<M> transaction) {
		try (MDBXTxn txn = (MDBXTxn) transaction.getDbTxn()) {
			// Metadata is put before the commit so it is stored in the same transaction as the
			// value changes; null metadata leaves the stored entry untouched.
			if (transaction.getMetadata() != null) {
				txn.put(METADATA_KEY, transaction.getMetadata().toByteArray());
			}
			txn.commit();
		}
	}

	@Override
	public void abortTransaction(RADbTransaction<M> transaction) {
		try (MDBXTxn txn = (MDBXTxn) transaction.getDbTxn()) {
			txn.abort();
		}
	}

	/**
	 * Method looks up cluster start timestamp
	 */
	protected long getClusterStartTimestamp(long clusterWidth, long valueStartTimestamp) {
		// A width of Long.MAX_VALUE puts all of an entity's values in one cluster starting at 0.
		// Otherwise the timestamp is rounded down to a multiple of the width: width 3600000 and ts
		// 7300000 give offset 100000 and start 7200000. Java's % keeps the sign, so negative
		// timestamps round toward zero, e.g. width 10 and ts -5 give 0.
		if (clusterWidth == Long.MAX_VALUE) {
			return 0;
		} else {
			long offset = valueStartTimestamp % clusterWidth;
			long clusterStartTimestamp = valueStartTimestamp - offset;
			return clusterStartTimestamp;
		}
	}

	protected ValuesCluster<T> getCluster(MDBXTxn txn, E entity, V entityParam, long clusterStartTimestamp) {
		ClusterId clusterId = new ClusterId(entityDescriptor.getId(entity, entityParam), clusterStartTimestamp);
		return load(txn, clusterId);
	}

	/**
	 * Returns null when no cluster is stored under the key, which lets callers create a new one.
	 */
	protected ValuesCluster<T> load(MDBXTxn txn, ClusterId clusterId) {
		byte[] data = txn.get(clusterId.getData());
		if (data != null) {
			return ValuesCluster.deserialize(valuePersister, clusterId.getClusterStartTimestamp(), data);
		} else {
			return null;
		}
	}

	public static class ClusterId {
		private final byte[] entityId;
		private final byte[] data;
		private final long clusterStartTimestamp;

		public ClusterId(byte[] entityId, long clusterStartTimestamp) {
			super();
			this.entityId = entityId;
			this.clusterStartTimestamp = clusterStartTimestamp;
			// The key is the entityId bytes followed by the start timestamp as 8 big-endian bytes;
			// the cursor walks in this class expect one entity's clusters to follow one another
			// under this layout.
			ByteBuffer buffer = ByteBuffer.allocate(entityId.length + 8);
			buffer.put(entityId);
			buffer.putLong(clusterStartTimestamp);
			data = buffer.array();
		}

		byte[] getEntityId() {
			return entityId;
		}

		long getClusterStartTimestamp() {
			return clusterStartTimestamp;
		}

		byte[] getData() {
			return data;
		}

		@Override
		public boolean equals(Object obj) {
			ClusterId cid;
			if (!(obj instanceof ClusterId)) {
				return false;
			}
			cid = (ClusterId) obj;
			return Arrays.equals(data, cid.data);
		}

		// shorter hascode impl than Arrays.hashCode
		@Override
		public int hashCode() {
			// Adds each signed byte times (0x11 XOR index); equal keys give equal sums, which
			// keeps it consistent with equals.
			int hashCode = 0;
			for (int i = 0; i < data.length; i++) {
				hashCode += data[i] * (0x11 ^ i);
			}
			return hashCode;
		}

		@Override
		public String toString() {
			// Appends each signed byte in decimal with no separator, e.g. bytes 1 and -2 give
			// "1-2".
			StringBuffer out = new StringBuffer(data.length);
			for (int i = 0; i < data.length; i++) {
				out.append(data[i]);
			}
			return out.toString();
		}

		/**
		 * The input must hold at least 8 bytes; everything before the last 8 becomes the entity
		 * id.
		 */
		public static ClusterId deserialize(byte[] data) {
			byte[] id = Arrays.copyOfRange(data, 0, data.length - 8);
			ByteBuffer bf = ByteBuffer.wrap(data, data.length - 8, 8);
			return new ClusterId(id, bf.getLong());
		}
	}

	@Override
	public boolean deleteClusters(long lastTs) {
		long newFirstClusterTs;
		boolean clusterRemoved = false;
		// The cut-off uses the width reported for a null entity and parameter, and every cluster
		// starting before the cluster of lastTs is removed: width 100 and lastTs 250 keep clusters
		// from 200 on.
		newFirstClusterTs = getClusterStartTimestamp(entityDescriptor.getClusterWidth(null, null), lastTs);
		byte[] id = null;
		do {
			// Each pass is its own write transaction, committed after at most 20000 deletes; id
			// carries the key to resume from, and null ends the loop.
			try (MDBXTxn txn = env.txnWrite()) {
				int deleteCounter = 0;
				boolean hasNext;
				try (MDBXTxn.MDBXCursor cursor = txn.openCursor()) {
					hasNext = id == null ? cursor.seakFirst() : cursor.seekAtLeast(id);
					while (hasNext) {
						id = cursor.getKey();
						if (Arrays.equals(id, METADATA_KEY)) {
							hasNext = cursor.seekNext();
							continue;
						}
						ClusterId clusterId = ClusterId.deserialize(id);
						// All remaining clusters of this entity are kept, so the id part is
						// incremented as a big-endian counter with carry and the timestamp part is
						// zeroed, which seeks straight to the next entity: 00 00 00 05 becomes 00
						// 00 00 06, and 00 00 00 FF becomes 00 00 01 00.
						if (clusterId.getClusterStartTimestamp() >= newFirstClusterTs) {
							for (int i = id.length - 8 - 1; i >= 0; i--) {
								int v = id[i] & 0xff;
								if (v < 255) {
									v++;
									id[i] = (byte) v;
									break;
								} else {
									id[i] = 0;
									if (i == 0) {
										break;
									}
								}
							}
							for (int i = id.length - 8; i < id.length; i++) {
								id[i] = 0;
							}
							hasNext = cursor.seekAtLeast(id);
							continue;
						}
						cursor.delete();
						hasNext = cursor.seekNext();
						clusterRemoved = true;
						deleteCounter++;
						if (deleteCounter >= 20000) {
							break;
						}
					}
					// The key where the cursor stopped is saved so the next pass can resume there
					// with seekAtLeast.
					id = hasNext ? cursor.getKey() : null;
				}
				txn.commit();
			}
		} while (id != null);
		return clusterRemoved;
	}

	@Override
	public ArrayList<T> loadValues(E entity, long fromTs, long toTs) {
		return loadValues(entity, null, fromTs, toTs);
	}

	/**
	 * Collects every non-null value of every cluster for this entity and parameter, seeking from
	 * timestamp 0 and stopping at the first key of another entity.
	 */
	@Override
	public ArrayList<T> loadValues(E entity, V entityParam) {
		byte[] id;
		ClusterId firstId;
		id = entityDescriptor.getId(entity, entityParam);
		firstId = new ClusterId(id, 0);
		ArrayList<T> values = new ArrayList<>();
		try (MDBXTxn txn = env.txnRead(); MDBXTxn.MDBXCursor cursor = txn.openCursor()) {
			boolean hasNext = cursor.seekAtLeast(firstId.getData());
			while (hasNext) {
				ClusterId seekedId = ClusterId.deserialize(cursor.getKey());
				if (Arrays.equals(seekedId.getEntityId(), id)) {
					ValuesCluster<T> cluster = ValuesCluster.deserialize(valuePersister,
							seekedId.getClusterStartTimestamp(), cursor.getVal());
					for (T value : cluster.getData()) {
						if (value != null) {
							values.add(value);
						}
					}
				} else {
					break;
				}
				hasNext = cursor.seekNext();
			}
		}
		return values;
	}

	@Override
	public ArrayList<T> loadValues(E entity, V entityParam, long fromTs, long toTs) {
		byte[] entityId = entityDescriptor.getId(entity, entityParam);
		long clusterWidth = entityDescriptor.getClusterWidth(entity, entityParam);
		// Seeking from fromTs - 1 means a fromTs that lies on a cluster boundary also opens the
		// cluster before it, where a value ending exactly at fromTs can be found.
		long firstClusterTs = getClusterStartTimestamp(clusterWidth, fromTs - 1);
		int expectedListSize = 10;
		// firstClusterTs is 0 for the Long.MAX_VALUE width or an early fromTs, and then 10 slots
		// are reserved; otherwise a one-day range gives 86400000 / 3600000 = 24, raised to 100,
		// plus one = 101.
		if (firstClusterTs != 0) {
			// roughly one value per hour
			expectedListSize = Math.max(100, (int) ((toTs - fromTs) / 3600000L));
			expectedListSize++;
		}
		ArrayList<T> result = new ArrayList<>(expectedListSize);
		try (MDBXTxn txn = env.txnRead()) {
			try (MDBXTxn.MDBXCursor cursor = txn.openCursor()) {
				boolean hasNext = cursor.seekAtLeast(new ClusterId(entityId, firstClusterTs).getData());
				while (hasNext) {
					ClusterId clusterId = ClusterId.deserialize(cursor.getKey());
					if (!Arrays.equals(clusterId.getEntityId(), entityId) || toTs <= clusterId.clusterStartTimestamp) {
						break;
					}
					ValuesCluster<T> cluster = ValuesCluster.deserialize(valuePersister,
							clusterId.getClusterStartTimestamp(), cursor.getVal());
					for (T value : cluster.getData()) {
						if (value != null) {
							// The first value starting at or after toTs ends the walk through this
							// cluster.
							if (value.getStartTimestamp() >= toTs) {
								break;
							}
							// While the list holds one value, a later value ending at or before
							// fromTs replaces it, so the result starts with the last such value
							// followed by the overlapping ones: with fromTs 10, values ending at 5
							// and then 8 leave only the one ending at 8 in front.
							if (result.size() == 1 && value.getEndTimestamp() <= fromTs) {
								result.set(0, value);
							} else {
								result.add(value);
							}
						}
					}
					hasNext = cursor.seekNext();
				}
			}
		}
		return result;
	}

	@Override
	public void saveValues(RADbTransaction<M> transaction, E entity, Collection<T> values) {
		saveValues(transaction, entity, null, values);
	}

	/**
	 * Values are buffered per cluster and merged into the stored cluster, or a new one, when the
	 * next cluster is reached or the input ends; writes go through the caller's transaction and
	 * are not committed here.
	 */
	@Override
	public void saveValues(RADbTransaction<M> transaction, E entity, V entityParam, Collection<T> values) {
		if (values.size() == 0) {
			return;
		}
		byte[] entityId = entityDescriptor.getId(entity, entityParam);
		long clusterWidth = entityDescriptor.getClusterWidth(entity, entityParam);
		long currentClusterEndTs = Long.MIN_VALUE;
		// just to avoid warning
		long currentClusterStartTs = 0;
		ValuesCluster<T> currentCluster = null;
		ArrayList<T> insertBuffer = new ArrayList<>(256);
		MDBXTxn txn = (MDBXTxn) transaction.getDbTxn();
		for (T value : values) {
			// Width 3600000 and a value spanning 4000000 ms throws; a width of zero or below skips
			// the check.
			if (clusterWidth > 0 && (value.getEndTimestamp() - value.getStartTimestamp()) > clusterWidth) {
				throw new IllegalArgumentException(String.format("Values timespan %s (%d ms) is bigger than cluster size %d ms",
						value.toString(), value.getEndTimestamp() - value.getStartTimestamp(), clusterWidth));
			}
			// A new cluster starts only when a value begins at or after the current end, so values
			// must arrive in ascending start order to land in their own clusters; the
			// Long.MIN_VALUE start makes the first value always open one.
			if (value.getStartTimestamp() >= currentClusterEndTs) {
				if (currentCluster != null && !insertBuffer.isEmpty()) {
					ClusterId clusterId = new ClusterId(entityId, currentClusterStartTs);
					currentCluster.insertValues(insertBuffer);
					txn.put(clusterId.getData(), currentCluster.serialize(clusterId.getClusterStartTimestamp()));
					insertBuffer.clear();
				}
				currentClusterStartTs = getClusterStartTimestamp(clusterWidth, value.getStartTimestamp());
				currentClusterEndTs = currentClusterStartTs + clusterWidth;
				// Loading the stored cluster lets insertValues merge the buffer into its existing
				// data before the put replaces the key.
				currentCluster = getCluster(txn, entity, entityParam, currentClusterStartTs);
				if (currentCluster == null) {
					currentCluster = new ValuesCluster<>(valuePersister);
				}
			}
			insertBuffer.add(value);
		}
		// Flushes the buffer of the last cluster, which the loop leaves unwritten.
		if (currentCluster != null && !insertBuffer.isEmpty()) {
			ClusterId clusterId = new ClusterId(entityId, currentClusterStartTs);
			currentCluster.insertValues(insertBuffer);
			txn.put(clusterId.getData(), currentCluster.serialize(clusterId.getClusterStartTimestamp()));
		}
	}

	@Override
	public void deleteValues(RADbTransaction<M> transaction, E entity, V entityParam, long fromTs, long toTs) {
		byte[] entityId = entityDescriptor.getId(entity, entityParam);
		long clusterWidth = entityDescriptor.getClusterWidth(entity, entityParam);
		long clusterStartTs = getClusterStartTimestamp(clusterWidth, fromTs);
		long clusterEndTs = getClusterStartTimestamp(clusterWidth, toTs);
		// Both bounds are aligned to cluster starts; when toTs falls in an earlier cluster than
		// fromTs, nothing is deleted.
		if (clusterEndTs < clusterStartTs) {
			return;
		}
		MDBXTxn txn = (MDBXTxn) transaction.getDbTxn();
		try (MDBXTxn.MDBXCursor cursor = txn.openCursor()) {
			if (cursor.seekAtLeast(new ClusterId(entityId, clusterStartTs).getData())) {
				do {
					ClusterId clusterId = ClusterId.deserialize(cursor.getKey());
					if (!Arrays.equals(clusterId.getEntityId(), entityId) || toTs <= clusterId.clusterStartTimestamp) {
						break;
					}
					ValuesCluster<T> cluster = ValuesCluster.deserialize(valuePersister,
							clusterId.getClusterStartTimestamp(), cursor.getVal());
					ArrayList<T> filteredData = new ArrayList<>(cluster.getData().length);
					for (T t : cluster.getData()) {
						// A value is kept only if it lies wholly outside [fromTs, toTs) and is not
						// zero-length at fromTs: with 100 and 200, [50,100] stays, [150,250] goes,
						// and [100,100] goes by the second rule.
						if ((t != null) && ((t.getEndTimestamp() <= fromTs) || (t.getStartTimestamp() >= toTs))
								&& !((t.getEndTimestamp() == t.getStartTimestamp()) && (t.getStartTimestamp() == fromTs))) {
							filteredData.add(t);
						}
					}
					// A cluster left with no values has its key deleted instead of being stored
					// empty.
					if (!filteredData.isEmpty()) {
						cluster.setValues(filteredData);
						txn.put(clusterId.getData(), cluster.serialize(clusterId.getClusterStartTimestamp()));
					} else {
						cursor.delete();
					}
				} while (cursor.seekNext());
			}
		}
	}

	@Override
	public IEntityDescriptor<E, V> getEntityDescriptor() {
		return entityDescriptor;
	}
}
