/*
 * Serializes a double array as one Base64 string: each value is packed as 8 big-endian bytes, so
 * two doubles give 16 bytes. Reading reverses this, sizing the array from the byte count.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DoubleArrayTypeAdapter extends NotNullValueTypeAdapter<double[]> {
	@Override
	public void writeNotEmpty(JsonWriter out, double[] value) throws IOException {
		byte[] byteArray = new byte[value.length * 8];
		ByteBuffer buffer = ByteBuffer.wrap(byteArray);
		for (double d : value) buffer.putDouble(d);
		writeValue(out, buffer.array());
	}

	@Override
	public double[] readNotEmpty(JsonReader in) throws IOException {
		byte[] byteArray = readBytes(in);
		ByteBuffer buffer = ByteBuffer.wrap(byteArray);
		// Integer division drops any trailing bytes short of a full 8-byte double.
		double[] resultArray = new double[byteArray.length / 8];
		for (int i = 0; i < resultArray.length; ++i) {
			resultArray[i] = buffer.getDouble();
		}
		return resultArray;
	}
}
