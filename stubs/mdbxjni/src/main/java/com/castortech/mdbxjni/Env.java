/*
 * Stand-in for mdbxjni (not served by any package registry), see JNI.
 */
package com.castortech.mdbxjni;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.zip.CRC32;

/**
 * An environment: one folder holding one sorted map of byte-array keys (in unsigned byte order, a
 * shorter key before the longer ones it begins) to byte-array values.
 * <p>
 * The committed map is held in memory. Each commit appends one record with its changes to the log
 * file {@value #DATA_FILE} in the folder and forces it to disk before the map changes; opening the
 * folder replays the log, dropping a last record that was cut off. When the log has grown well past
 * the data it holds, it is rewritten with the data alone.
 * <p>
 * Read-only transactions see the map as it was when they began; there is at most one read-write
 * transaction at a time, a second one waits until the first ends.
 */
public class Env {

	static final String DATA_FILE = "data.kvlog";

	static final Comparator<byte[]> KEY_ORDER = Arrays::compareUnsigned;

	private static final long MAGIC = 0x4b564c4f47763031L; // "KVLOGv01"

	private static final int HEADER_SIZE = 8;

	private static final int RECORD_HEADER_SIZE = 8;

	private static final long COMPACT_SLACK = 16L * 1024 * 1024;

	private static final int COMPACT_RECORD_SIZE = 1024 * 1024;

	private final Semaphore writer = new Semaphore(1);

	private File file;

	/** written with plain file I/O, which a thread interrupt does not close as it closes a channel */
	private RandomAccessFile channel;

	private long end;

	private long mapUpper;

	private TreeMap<byte[], byte[]> data;

	/** read-only transactions that see {@link #data} */
	private int readers;

	/** size of the data as the log rewritten holds it */
	private long liveBytes;

	public static String version() {
		return JNI.MDBX_VERSION_MAJOR + "." + JNI.MDBX_VERSION_MINOR + " (file-backed stand-in)";
	}

	public synchronized void open(String path, EnvConfig config) {
		if (channel != null) {
			throw new IllegalStateException("environment is already open");
		}
		File dir = new File(path);
		dir.mkdirs();
		file = new File(dir, DATA_FILE);
		mapUpper = config.getMapUpper();
		data = new TreeMap<>(KEY_ORDER);
		liveBytes = 0;
		try {
			channel = new RandomAccessFile(file, "rw");
			replay();
		} catch (IOException e) {
			close();
			throw new UncheckedIOException("cannot open " + file, e);
		}
	}

	public Database openDatabase() {
		checkOpen();
		return new Database();
	}

	public Transaction createTransaction(boolean readOnly) {
		checkOpen();
		if (!readOnly) {
			writer.acquireUninterruptibly();
		}
		synchronized (this) {
			if (readOnly) {
				readers++;
			}
			return new Transaction(this, data, readOnly);
		}
	}

	public synchronized void close() {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} finally {
				channel = null;
				data = null;
			}
		}
	}

	/**
	 * Ends a transaction: a read-only one no longer holds its snapshot, a read-write one lets the next
	 * writer in.
	 */
	synchronized void release(Transaction txn, TreeMap<byte[], byte[]> snapshot) {
		if (txn.isReadOnly()) {
			if (snapshot == data) {
				readers--;
			}
		} else {
			writer.release();
		}
	}

	/**
	 * Makes the changes of the read-write transaction durable and visible; a value {@code deleted}
	 * removes its key.
	 */
	synchronized void commit(TreeMap<byte[], byte[]> changes, byte[] deleted) {
		checkOpen();
		long size = liveBytes;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (Map.Entry<byte[], byte[]> change : changes.entrySet()) {
				byte[] old = data.get(change.getKey());
				byte[] value = change.getValue() == deleted ? null : change.getValue();
				size += entrySize(change.getKey(), value) - entrySize(change.getKey(), old);
				writeEntry(out, change.getKey(), value);
			}
			// The bound counts only live entries, at 8 bytes plus key and value each, not the
			// pages of a map as MDBX does, so this stub reaches MDBX_MAP_FULL later than MDBX
			// would.
			if (size > mapUpper) {
				throw new IllegalStateException("MDBX_MAP_FULL: " + size + " bytes exceed the upper map size "
						+ mapUpper + " of " + file.getParent());
			}
			end += writeRecord(channel, end, bytes.toByteArray());
			channel.getFD().sync();
		} catch (IOException e) {
			throw new UncheckedIOException("cannot write " + file, e);
		}
		if (readers > 0) {
			// open read-only transactions keep the map they see
			data = new TreeMap<>(data);
			readers = 0;
		}
		for (Map.Entry<byte[], byte[]> change : changes.entrySet()) {
			apply(change.getKey(), change.getValue() == deleted ? null : change.getValue());
		}
		if (end > 2 * (HEADER_SIZE + liveBytes) + COMPACT_SLACK) {
			compact();
		}
	}

	private void checkOpen() {
		if (channel == null) {
			throw new IllegalStateException("environment is not open");
		}
	}

	private void replay() throws IOException {
		long size = channel.length();
		if (size == 0) {
			channel.writeLong(MAGIC);
			channel.getFD().sync();
			end = HEADER_SIZE;
			return;
		}
		channel.seek(0);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(channel.getFD())));
		if (size < HEADER_SIZE || in.readLong() != MAGIC) {
			throw new IOException("not a data file of this store");
		}
		long position = HEADER_SIZE;
		while (size - position >= RECORD_HEADER_SIZE) {
			int length = in.readInt();
			int crc = in.readInt();
			if (length < 0 || size - position - RECORD_HEADER_SIZE < length) {
				break;
			}
			byte[] record = in.readNBytes(length);
			if (checksum(record) != crc) {
				break;
			}
			DataInputStream entries = new DataInputStream(new ByteArrayInputStream(record));
			while (entries.available() > 0) {
				byte[] key = new byte[entries.readInt()];
				entries.readFully(key);
				int valueLength = entries.readInt();
				byte[] value = valueLength < 0 ? null : new byte[valueLength];
				if (value != null) {
					entries.readFully(value);
				}
				apply(key, value);
			}
			position += RECORD_HEADER_SIZE + length;
		}
		if (position < size) {
			// the last commit was cut off before it completed: it never happened
			channel.setLength(position);
			channel.getFD().sync();
		}
		end = position;
	}

	private void apply(byte[] key, byte[] value) {
		byte[] old = value == null ? data.remove(key) : data.put(key, value);
		liveBytes += entrySize(key, value) - entrySize(key, old);
	}

	/**
	 * Rewrites the log with the committed data only, into a new file that then replaces the old one.
	 * The commit is durable before this starts, so a failure here only keeps the longer log.
	 */
	private void compact() {
		File tmp = new File(file.getPath() + ".tmp");
		try {
			long position = HEADER_SIZE;
			try (RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
				out.setLength(0);
				out.writeLong(MAGIC);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream entries = new DataOutputStream(bytes);
				for (Map.Entry<byte[], byte[]> entry : data.entrySet()) {
					writeEntry(entries, entry.getKey(), entry.getValue());
					if (bytes.size() >= COMPACT_RECORD_SIZE) {
						position += writeRecord(out, position, bytes.toByteArray());
						bytes.reset();
					}
				}
				if (bytes.size() > 0) {
					position += writeRecord(out, position, bytes.toByteArray());
				}
				out.getFD().sync();
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
			RandomAccessFile old = channel;
			channel = new RandomAccessFile(file, "rw");
			end = position;
			old.close();
		} catch (IOException e) {
			tmp.delete();
			System.err.println("cannot rewrite " + file + ", the log is kept as it is: " + e);
		}
	}

	private static long entrySize(byte[] key, byte[] value) {
		return value == null ? 0 : 8 + key.length + value.length;
	}

	private static void writeEntry(DataOutputStream out, byte[] key, byte[] value) throws IOException {
		out.writeInt(key.length);
		out.write(key);
		out.writeInt(value == null ? -1 : value.length);
		if (value != null) {
			out.write(value);
		}
	}

	private static int writeRecord(RandomAccessFile out, long position, byte[] record) throws IOException {
		out.seek(position);
		out.writeInt(record.length);
		out.writeInt(checksum(record));
		out.write(record);
		return RECORD_HEADER_SIZE + record.length;
	}

	private static int checksum(byte[] record) {
		CRC32 crc = new CRC32();
		crc.update(record);
		return (int) crc.getValue();
	}
}
