/*
 * Holds one cluster of stored variable values as a time-ordered array and turns it into a compact
 * byte form. insertValues merges newly arrived values into the array, and where they overlap older
 * ones, the new values win. serialize writes each non-null element through the persister in a
 * fixed-size slot and then compresses the result with LZ4 if the server configuration enables it.
 * deserialize reverses both steps. The compression flag is read once when the class loads and is
 * shared by both directions.
 */
package de.selnenia.ewms.server.db.randomaccess;

import de.selnenia.ewms.core.variable.value.IStoredVarValue;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.eclipse.fx.core.log.Logger;

public class ValuesCluster<T extends IStoredVarValue> {
  private static final Logger logger =
      Activator.getLoggerFactory().createLogger(ValuesCluster.class.getName());

  /**
   * compress and decompress test the same flag, so bytes can only be read back under the same
   * setting they were written with.
   */
  private static boolean useCompressor = Server.getConfig().isDbCompress();
  private static LZ4Factory compressorFactory;
  static {
    compressorFactory = LZ4Factory.fastestInstance();
  }

  private T[] data;
  private final IValuePersister<T> valuePersister;

  public ValuesCluster(IValuePersister<T> valuePersister) {
    this.valuePersister = valuePersister;
    data = valuePersister.createArray(0);
  }

  /**
   * Both the existing array and vals must be sorted by time. The new array holds old and new
   * lengths together, so entries dropped on overlap leave trailing nulls, and a null in the old
   * array is taken as the end of its live data. Example: old [0,10),[10,20), new [5,15): the first
   * old entry ends after 5 and overlaps, so [5,15) is taken and both old entries are skipped.
   */
  public void insertValues(ArrayList<T> vals) {
    int i, j, x;
    T[] d1 = data;
    data = valuePersister.createArray(data.length + vals.size());
    for (i = 0, j = 0, x = 0; i < d1.length && j < vals.size(); ) {
      T dv = d1[i];
      if (dv == null)
        break;
      T vv = vals.get(j);
      if (dv.getEndTimestamp() < vv.getStartTimestamp()) {
        data[x++] = dv;
        i++;
      } else if (dv.getEndTimestamp() == vv.getStartTimestamp()) {
        // A non-empty old value that ends exactly where the new one starts is kept; a zero-length
        // old entry at that point is replaced instead.
        if (dv.getStartTimestamp() < dv.getEndTimestamp()) {
          data[x++] = dv;
          i++;
        } else {
          data[x++] = vv;
          j++;
          i++;
          while (i < d1.length && d1[i] != null && d1[i].getStartTimestamp() < vv.getEndTimestamp()) {
            i++;
          }
        }
      } else {
        // The new value fits entirely before the current old one.
        if (vv.getEndTimestamp() <= dv.getStartTimestamp()) {
          data[x++] = vv;
          j++;
        } else {
          data[x++] = vv;
          j++;
          i++;
          while (i < d1.length && d1[i] != null && d1[i].getStartTimestamp() < vv.getEndTimestamp()) {
            i++;
          }
        }
      }
    }
    while (j < vals.size()) {
      data[x++] = vals.get(j++);
    }
    while (i < d1.length) {
      data[x++] = d1[i++];
    }
  }

  public void setValues(ArrayList<T> vals) {
    data = valuePersister.createArray(vals.size());
    for (int i = 0; i < vals.size(); i++) {
      data[i] = vals.get(i);
    }
  }

  public void setData(T[] data) {
    this.data = data;
  }

  public T[] getData() {
    return data;
  }

  public byte[] serialize(long timestamp) {
    return serialize(timestamp, false);
  }

  /**
   * Checks each element only against the last kept element. An overlap either throws or, with
   * dropInconsistents, sets that slot to null in data itself. The buffer is sized from the count
   * of kept elements times the fixed element size.
   */
  public byte[] serialize(long clusterTimestamp, boolean dropInconsistents) {
    int count = 0;
    T prev = null;
    for (int i = 0; i < data.length; i++) {
      if (data[i] != null) {
        if (prev != null && prev.getEndTimestamp() > data[i].getStartTimestamp()) {
          if (!dropInconsistents)
            throw new RuntimeException("Unconsistent cluster data!");
          else
            data[i] = null;
        } else {
          count++;
          prev = data[i];
        }
      }
    }
    ByteBuffer buffer = ByteBuffer.allocate(count * valuePersister.getElementSize());
    for (T value : data) {
      if (value != null)
        valuePersister.serialize(buffer, clusterTimestamp, value);
    }
    byte[] bytes = buffer.array();
    return compress(bytes);
  }

  public static <T extends IStoredVarValue> ValuesCluster<T> deserialize(IValuePersister<T> valuePersister,
      long clusterTimestamp, byte[] bytes) {
    bytes = decompress(bytes);
    ValuesCluster<T> result = new ValuesCluster<>(valuePersister);
    // The element count is the byte length divided by the element size; any remainder bytes are
    // not read.
    result.data = valuePersister.createArray(bytes.length / valuePersister.getElementSize());
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    for (int i = 0; i < result.data.length; i++) {
      result.data[i] = valuePersister.deserialize(buffer, clusterTimestamp);
    }
    return result;
  }

  // Compressed layout: original length (4 bytes) followed by the LZ4 block
  private static byte[] compress(byte[] bytes) {
    if (!useCompressor)
      return bytes;
    final LZ4Compressor compressor = compressorFactory.fastCompressor();
    final int maxCompressedLength = compressor.maxCompressedLength(bytes.length);
    final byte[] compressed = new byte[maxCompressedLength];
    final int compressedLength = compressor.compress(bytes, 0, bytes.length, compressed, 0, maxCompressedLength);
    byte[] result = new byte[4 + compressedLength];
    ByteBuffer.wrap(result, 0, 4).putInt(bytes.length);
    System.arraycopy(compressed, 0, result, 4, compressedLength);
    return result;
  }

  /**
   * Reads the 4-byte original length and decompresses into an array of exactly that size. An
   * LZ4Exception is logged together with the full input and is not rethrown.
   */
  private static byte[] decompress(byte[] bytes) {
    if (!useCompressor)
      return bytes;
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    int decompressedLength = buffer.getInt();
    final LZ4FastDecompressor decompressor = compressorFactory.fastDecompressor();
    byte[] restored = new byte[decompressedLength];
    ByteBuffer wrap = ByteBuffer.wrap(restored);
    try {
      decompressor.decompress(buffer, wrap);
    } catch (LZ4Exception e) {
      logger.error(String.format("Values Cluster decompression error. Bytes: %s", Arrays.toString(bytes)), e);
    }
    return restored;
  }
}
