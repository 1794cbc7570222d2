/*
 * Writes a unit format as the string MeasuringUnitFormat.CONVERTER produces and reads it back with
 * the same converter, so a value survives a round trip only as far as its two directions agree.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.units.MeasuringUnitFormat;

import java.io.IOException;

public class MeasuringUnitFormatTypeAdapter extends NotNullValueTypeAdapter<MeasuringUnitFormat> {
	
	@Override
	public void writeNotEmpty(JsonWriter out, MeasuringUnitFormat value) throws IOException {
		out.value(MeasuringUnitFormat.CONVERTER.toString(value));
	}
	
	@Override
	public MeasuringUnitFormat readNotEmpty(JsonReader in) throws IOException {
		return MeasuringUnitFormat.CONVERTER.fromString(in.nextString());
	}
}
