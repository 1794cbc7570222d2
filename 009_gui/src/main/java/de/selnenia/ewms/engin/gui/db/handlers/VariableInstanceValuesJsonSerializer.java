/*
 * Converts a variable instance's id, full name and array of time-stamped values to and from
 * pretty-printed JSON with Gson. A static block registers a custom TypeAdapter for this class on
 * one shared GsonBuilder, and toString and parse each create a Gson from that builder, so both
 * directions run through the adapter. The writer emits each value as an object with ISO-8601 start
 * and end instants followed by the fields of its kind. The reader depends on that exact field
 * order and uses the name after "value" to choose the kind. writeValue and readDoubleObj encode
 * NaN and the infinities as marker strings, because plain JSON numbers cannot hold them.
 */
package de.selnenia.ewms.engin.gui.db.handlers;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.Plausibility;
import de.selnenia.ewms.core.variable.value.SupplementValue;

import java.io.IOException;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;

public class VariableInstanceValuesJsonSerializer {

	/**
	 * Marker strings that stand in for non-finite doubles; writeValue and readDoubleObj must agree
	 * on them.
	 */
	protected static final String NaN = "NaN"; //$NON-NLS-1$
	protected static final String PositiveInfinity = "+Inf"; //$NON-NLS-1$
	protected static final String NegativeInfinity = "-Inf"; //$NON-NLS-1$

	/**
	 * Configured once in the static block; each conversion calls create() on it.
	 */
	private static final GsonBuilder builder = new GsonBuilder();

	static {
		builder.setPrettyPrinting();
		// The adapter is registered for this class itself, so toJson and fromJson on an instance
		// use write and read below instead of reflection.
		builder.registerTypeAdapter(VariableInstanceValuesJsonSerializer.class,
				new TypeAdapter<VariableInstanceValuesJsonSerializer>() {

					@Override
					public void write(final JsonWriter out, final VariableInstanceValuesJsonSerializer object)
							throws IOException {
						out.beginObject();
						out.name("instance_id"); //$NON-NLS-1$
						out.value(object.instanceId);
						out.name("instance_full_name"); //$NON-NLS-1$
						out.value(object.instanceFullName);
						out.name("values"); //$NON-NLS-1$
						out.beginArray();
						// Each element becomes one JSON object; an element of none of the three
						// checked types is written as an empty object.
						for (final IVarValue value : object.values) {
							out.beginObject();
							if (value instanceof final ArchiveValue av) {
								out.name("start"); //$NON-NLS-1$
								// Epoch milliseconds are rendered as ISO-8601 UTC, e.g. 0 becomes
								// "1970-01-01T00:00:00Z", which Instant.parse in read turns back
								// into the same millisecond.
								out.value(Instant.ofEpochMilli(av.getStartTimestamp()).toString());
								out.name("end"); //$NON-NLS-1$
								out.value(Instant.ofEpochMilli(av.getEndTimestamp()).toString());
								writeValue(out, "value", av.getValue()); //$NON-NLS-1$
								writeValue(out, "quality", av.getQuality()); //$NON-NLS-1$
							} else if (value instanceof final MeasuredValue mv) {
								out.name("start"); //$NON-NLS-1$
								out.value(Instant.ofEpochMilli(mv.getStartTimestamp()).toString());
								out.name("end"); //$NON-NLS-1$
								out.value(Instant.ofEpochMilli(mv.getEndTimestamp()).toString());
								writeValue(out, "value", mv.getValue()); //$NON-NLS-1$
								writeValue(out, "quality", mv.getQuality()); //$NON-NLS-1$
							} else if (value instanceof final SupplementValue sv) {
								out.name("start"); //$NON-NLS-1$
								out.value(Instant.ofEpochMilli(sv.getStartTimestamp()).toString());
								out.name("end"); //$NON-NLS-1$
								out.value(Instant.ofEpochMilli(sv.getEndTimestamp()).toString());
								writeValue(out, "value", sv.getValue()); //$NON-NLS-1$
								out.name("plsblty"); //$NON-NLS-1$
								// Plausibility is stored by ordinal, so reordering the enum
								// constants changes the meaning of existing JSON.
								out.value(sv.getPlausibility().ordinal());
								out.name("rcd"); //$NON-NLS-1$
								out.value(Instant.ofEpochMilli(sv.getRecordedTimestamp()).toString());
								out.name("usr_id"); //$NON-NLS-1$
								out.value(sv.getUserId());
							}
							out.endObject();
						}
						out.endArray();
						out.endObject();
					}

					@Override
					public VariableInstanceValuesJsonSerializer read(final JsonReader in) throws IOException {
						// Names are consumed but not checked, so fields must arrive in the order
						// write produces: instance_id, instance_full_name, values.
						in.beginObject();
						in.nextName();
						final int id = in.nextInt();
						in.nextName();
						final String fullName = in.nextString();
						final List<IVarValue> values = new LinkedList<>();
						in.nextName();
						in.beginArray();
						while (in.hasNext()) {
							in.beginObject();
							in.nextName();
							final Instant start = Instant.parse(in.nextString());
							in.nextName();
							final Instant end = Instant.parse(in.nextString());
							// readDoubleObj consumes the "value" name itself before reading its
							// number or marker.
							final double value = readDoubleObj(in);
							// "quality" selects an ArchiveValue, so a MeasuredValue written above
							// is read back as an ArchiveValue; any other name is taken as plsblty,
							// followed by rcd and usr_id.
							final String nextName = in.nextName();
							if (nextName.equals("quality")) { //$NON-NLS-1$
								final double quality = in.nextDouble();
								values.add(new ArchiveValue(start.toEpochMilli(), end.toEpochMilli(), value, quality));
							} else {
								// The stored ordinal indexes Plausibility.values(); a number
								// outside that range throws ArrayIndexOutOfBoundsException.
								final Plausibility plsblty = Plausibility.values()[in.nextInt()];
								in.nextName();
								final Instant recorded = Instant.parse(in.nextString());
								in.nextName();
								final int userId = in.nextInt();
								values.add(new SupplementValue(start.toEpochMilli(), end.toEpochMilli(), value, plsblty,
										recorded.toEpochMilli(), userId));
							}
							in.endObject();
						}
						in.endArray();
						in.endObject();
						// The list collects an unknown number of entries, which are then copied
						// into the array the constructor expects.
						final VariableInstanceValuesJsonSerializer viv = new VariableInstanceValuesJsonSerializer(id,
								fullName, values.toArray(new IVarValue[0]));
						return viv;
					}
				});
	}

	private int instanceId;
	private String instanceFullName;
	private IVarValue[] values;

	/**
	 * The array is kept as given, without a copy, and getValues returns that same array.
	 */
	public VariableInstanceValuesJsonSerializer(final int id, final String fullName, final IVarValue[] values) {
		instanceId = id;
		instanceFullName = fullName;
		this.values = values;
	}

	public int getInstanceId() {
		return instanceId;
	}

	public String getInstanceFullName() {
		return instanceFullName;
	}

	public IVarValue[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		// Builds a new Gson on each call and serializes this object through the registered
		// adapter.
		return builder.create().toJson(this);
	}

	public static VariableInstanceValuesJsonSerializer parse(final String text) {
		// Expects text in the layout produced by toString, because read depends on that field
		// order.
		return builder.create().fromJson(text, VariableInstanceValuesJsonSerializer.class);
	}

	/**
	 * Consumes the next name and then its value: a number is returned as a double, and "NaN",
	 * "+Inf" or "-Inf" as the matching non-finite double; for a token that is neither a string nor
	 * a number, the reader expects JSON null and returns null.
	 */
	public static Double readDoubleObj(final JsonReader reader) throws IOException {
		reader.nextName();
		final JsonToken jt = reader.peek();
		switch (jt) {
		case STRING:
			final String text = reader.nextString();
			switch (text) {
			case NaN:
				return Double.NaN;
			case PositiveInfinity:
				return Double.POSITIVE_INFINITY;
			case NegativeInfinity:
				return Double.NEGATIVE_INFINITY;
			default:
				reader.nextNull();
				return null;
			}
		case NUMBER:
			return reader.nextDouble();
		default:
			reader.nextNull();
			return null;
		}
	}

	/**
	 * Writes the name and then the value: null becomes JSON null, NaN and the infinities become
	 * marker strings (e.g. 1.0/0 writes "+Inf"), and finite numbers are written as numbers.
	 */
	public static void writeValue(final JsonWriter writer, final String name, final Double value) throws IOException {
		writer.name(name);
		if (value != null) {
			if (value.isNaN()) {
				writer.value(NaN);
			} else if (value == Double.POSITIVE_INFINITY) {
				writer.value(PositiveInfinity);
			} else if (value == Double.NEGATIVE_INFINITY) {
				writer.value(NegativeInfinity);
			} else {
				writer.value(value);
			}
		} else {
			writer.nullValue();
		}
	}
}
