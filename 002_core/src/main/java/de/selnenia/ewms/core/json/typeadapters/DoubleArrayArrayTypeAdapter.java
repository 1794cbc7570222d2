/*
 * Packs a two-dimensional double array into one byte array with ByteBuffer, which is big-endian by
 * default. The bytes hold the row count, then each row as its length followed by its values, and
 * the result is handed to the base class's byte helpers.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DoubleArrayArrayTypeAdapter extends NotNullValueTypeAdapter<double[][]> {

    @Override
    public void writeNotEmpty(JsonWriter out, double[][] value)
            throws IOException {
        // calculate size of array
        int size = 0;
        for (int i = 0; i < value.length; i++) {
            // Each row takes 4 bytes for its length plus 8 per double, and the extra 4 below hold
            // the row count. For example, [[1.0,2.0],[3.0]] gives a size of 20+12=32 and a buffer
            // of 36 bytes.
            size += 4 + value[i].length * 8;
        }

        byte[] byteArray = new byte[4 + size];

        ByteBuffer bb = ByteBuffer.wrap(byteArray);
        bb.putInt(value.length);
        for (int i = 0; i < value.length; i++) {
            bb.putInt(value[i].length);
            for (int j = 0; j < value[i].length; j++) {
                bb.putDouble(value[i][j]);
            }
        }

        writeValue(out, bb.array());
    }

    @Override
    public double[][] readNotEmpty(JsonReader in) throws IOException {
        byte[] byteArray = readBytes(in);
        ByteBuffer bb = ByteBuffer.wrap(byteArray);

        // The row count only sizes the result array.
        int outerArrayLength = bb.getInt();
        double[][] resultArray = new double[outerArrayLength][];

        int outerArrayIndex = 0;

        // Rows are read until the buffer is exhausted, so the number of rows actually decoded
        // follows the bytes present.
        while (bb.hasRemaining()) {
            int innerArrayLength = bb.getInt();
            double[] innerArray = new double[innerArrayLength];
            for (int i = 0; i < innerArray.length; i++) {
                innerArray[i] = bb.getDouble();
            }
            resultArray[outerArrayIndex++] = innerArray;
        }

        return resultArray;
    }
}
