/*
 * Writes a measuring unit as its id string and reads it back by passing that string to
 * MeasuringUnit.getMeasuringUnit, so the stored form is the id alone.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.units.MeasuringUnit;

import java.io.IOException;

public class MeasuringUnitTypeAdapter extends NotNullValueTypeAdapter<MeasuringUnit> {

	@Override
	public void writeNotEmpty(JsonWriter out, MeasuringUnit value) throws IOException {
		out.value(value.getId());
	}

	@Override
	public MeasuringUnit readNotEmpty(JsonReader in) throws IOException {
		return MeasuringUnit.getMeasuringUnit(in.nextString());
	}
}
