/*
 * Serialises a TimeIntervalStringValueCollection as a JSON object with six fields: the element
 * count, four parallel per-element arrays converted to bytes, and the text bytes compressed with
 * LZ4 behind a 4-byte length header. writeNotEmpty and readNotEmpty must keep the same field
 * order, because the reader fetches each named field in sequence. The private compress and
 * decompress helpers share one LZ4Factory. They frame the data so that the fast decompressor knows
 * the output length before it starts.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.bundle.Activator;
import de.selnenia.ewms.core.time.TimeIntervalStringValueCollection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.eclipse.fx.core.log.Logger;

/**
 * Type adapter converting {@link TimeIntervalStringValueCollection} to json and back again.
 */
public class TimeIntervalStringValueCollectionTypeAdapter
        extends NotNullValueTypeAdapter<TimeIntervalStringValueCollection> {

    /** logger */
    private static Logger logger = Activator.createLogger(TimeIntervalStringValueCollectionTypeAdapter.class);

    /** the compressor factory */
    private static LZ4Factory compressorFactory = LZ4Factory.fastestInstance();

    @Override
    protected TimeIntervalStringValueCollection readNotEmpty(JsonReader in) throws IOException {
        in.beginObject();
        final int size = readInt("size", in);
        // Only the from_ts length is checked against size below; the other arrays are passed to
        // the factory as read.
        final long[] fromTsArray = toLongArray(readBytes("from_ts", in));
        final long[] toTsArray = toLongArray(readBytes("to_ts", in));
        final int[] startPositions = toIntArray(readBytes("start_position", in));
        final int[] textByteLength = toIntArray(readBytes("text_byte_length", in));
        final byte[] textDataArray = decompress(readBytes("text_data_array", in));
        in.endObject();
        if (size != fromTsArray.length) {
            throw new IllegalStateException();
        }
        return TimeIntervalStringValueCollection.of(size, fromTsArray, toTsArray, startPositions, textByteLength,
                textDataArray);
    }

    @Override
    protected void writeNotEmpty(JsonWriter out, TimeIntervalStringValueCollection t) throws IOException {
        out.beginObject();
        final int size = t.size();
        writeValue(out, "size", size);
        // Each array is trimmed to the first size entries before conversion, so slots beyond the
        // element count are never written. A collection of 3 elements backed by arrays of 16
        // writes only 3 timestamps per array.
        writeValue(out, "from_ts", toByteArray(Arrays.copyOf(t.getFromTs(), size)));
        writeValue(out, "to_ts", toByteArray(Arrays.copyOf(t.getToTs(), size)));
        writeValue(out, "start_position", toByteArray(Arrays.copyOf(t.getStartPosition(), size)));
        writeValue(out, "text_byte_length", toByteArray(Arrays.copyOf(t.getTextByteLength(), size)));
        // Unlike the four arrays above, the text array is not trimmed; it is compressed whole.
        writeValue(out, "text_data_array", compress(t.getTextDataArray()));
        out.endObject();
    }

    /**
     * Compress bytes, generating 4 bytes of length + compressed data.
     * @param data the bytes
     * @return the data compressed
     */
    private static byte[] compress(byte[] data) {
        if (data == null) {
            return null;
        }
        // An empty array is returned as is without a header, and decompress passes an empty input
        // back unchanged in the same way, so the pair stays symmetric.
        if (data.length == 0) {
            return data;
        }
        // compress
        final LZ4Compressor compressor = compressorFactory.fastCompressor();
        final int maxCompressedLength = compressor.maxCompressedLength(data.length);
        final byte[] compressed = new byte[maxCompressedLength];
        // compress returns the number of bytes actually produced, usually far below the worst-case
        // buffer size, so only that prefix is copied into the result.
        final int compressedLength = compressor.compress(data, 0, data.length, compressed, 0, maxCompressedLength);
        // add header to compressed data: 'data.length' as integer
        final byte[] result = new byte[4 + compressedLength];
        // ByteBuffer writes big-endian by default, so 1000 input bytes give the header 00 00 03
        // E8, which decompress reads back with getInt.
        ByteBuffer.wrap(result, 0, 4).putInt(data.length);
        // copy compressed data to result buffer
        System.arraycopy(compressed, 0, result, 4, compressedLength);
        return result;
    }

    /**
     * Decompress bytes.
     * @param data the bytes compressed
     * @return the data decompressed
     */
    private static byte[] decompress(byte[] data) {
        if (data == null) {
            return null;
        }
        if (data.length == 0) {
            return data;
        }
        // get 'data.length' from compressed bytes
        final ByteBuffer inputBuffer = ByteBuffer.wrap(data);
        final int originalSize = inputBuffer.getInt();
        // an LZ4 block expands by a factor of at most 255
        if (originalSize < 0 || originalSize > (long) inputBuffer.remaining() * 255L) {
            throw new IllegalStateException(String.format("Invalid decompressed size: %d", originalSize));
        }
        // decompress
        final LZ4FastDecompressor decompressor = compressorFactory.fastDecompressor();
        final byte[] restored = new byte[originalSize];
        final ByteBuffer outputBuffer = ByteBuffer.wrap(restored);
        try {
            // The fast decompressor fills exactly the output buffer's capacity, which is why the
            // original length has to travel in the header.
            decompressor.decompress(inputBuffer, outputBuffer);
        } catch (LZ4Exception exc) {
            logger.error(String.format("Values Cluster decompression error. Bytes: %s", Arrays.toString(data)), exc);
        }
        return restored;
    }
}
