/*
 * Holds one node of a graph layout tree: a label, a background colour or SVG, a size and position,
 * a list of ObjectValues entries and a list of nested ObjectGroups. Each attribute is a JavaFX
 * property so an editor can bind to it. toJson turns a tree into JSON, and parse reads it back,
 * choosing between the reflective Gson in JsonUtils and a hand-written type adapter according to
 * how the text begins. The adapter reads fields by position, so its write and read halves must
 * list the same fields in the same order.
 */
package de.selnenia.ewms.core.graph;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.json.Exclude;
import de.selnenia.ewms.core.json.JsonUtils;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ui.json.JsonReadWriteHelper;
import de.selnenia.ui.text.LocaleText;

import java.io.IOException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

public class ObjectGroup {
	/**
	 * Starts at 1.0 for every new group; the custom adapter neither writes nor reads it, so only
	 * the reflective path carries it.
	 */
	private final StringProperty version = new SimpleStringProperty("1.0");

	private final StringProperty label = new SimpleStringProperty();
	private final ObjectProperty<Color> background = new SimpleObjectProperty<Color>();
	private final StringProperty backgroundSvg = new SimpleStringProperty();
	/**
	 * New groups start 300 by 300 at layout position 0, 0.
	 */
	private final DoubleProperty contentWidth = new SimpleDoubleProperty(300);
	private final DoubleProperty contentHeight = new SimpleDoubleProperty(300);
	private final DoubleProperty contentLayoutX = new SimpleDoubleProperty();
	private final DoubleProperty contentLayoutY = new SimpleDoubleProperty();
	/**
	 * Back link to the enclosing group; the custom adapter never restores it, so groups it reads
	 * have no parent set.
	 */
	@Exclude
	private final ObjectProperty<ObjectGroup> parent = new SimpleObjectProperty<ObjectGroup>();

	/**
	 * Live lists handed out as they are by the getters, so callers add and remove entries directly
	 * and listeners see each change.
	 */
	private final ObservableList<ObjectValues> objectValues = FXCollections.observableArrayList();
	private final ObservableList<ObjectGroup> objectGroups = FXCollections.observableArrayList();

	public String getLabel() {
		return label.get();
	}

	public String getLocalLabel() {
		// Parses the label with LocaleText and returns the text for the current locale or its
		// default.
		return LocaleText.tryParse(getLabel()).getTextOrDefault();
	}

	public void setLabel(String label) {
		this.label.set(label);
	}

	public final StringProperty labelProperty() {
		return label;
	}

	public Color getBackgroundColor() {
		return background.get();
	}

	public void setBackgroundColor(Color backgroundColor) {
		background.set(backgroundColor);
	}

	public final ObjectProperty<Color> backgroundColorProperty() {
		return background;
	}

	public String getBackgroundSvg() {
		return backgroundSvg.get();
	}

	public void setBackgroundSvg(String backgroundSvg) {
		this.backgroundSvg.set(backgroundSvg);
	}

	public final StringProperty backgroundSvgProperty() {
		return backgroundSvg;
	}

	public double getContentWidth() {
		return contentWidth.get();
	}

	public void setContentWidth(double width) {
		contentWidth.set(width);
	}

	public final DoubleProperty contentWidthProperty() {
		return contentWidth;
	}

	public double getContentHeight() {
		return contentHeight.get();
	}

	public void setContentHeight(double height) {
		contentHeight.set(height);
	}

	public final DoubleProperty contentHeightProperty() {
		return contentHeight;
	}

	public double getContentLayoutX() {
		return contentLayoutX.get();
	}

	public void setContentLayoutX(double layoutX) {
		contentLayoutX.set(layoutX);
	}

	public final DoubleProperty contentLayoutXProperty() {
		return contentLayoutX;
	}

	public double getContentLayoutY() {
		return contentLayoutY.get();
	}

	public void setContentLayoutY(double layoutY) {
		contentLayoutY.set(layoutY);
	}

	public final DoubleProperty contentLayoutYProperty() {
		return contentLayoutY;
	}

	public ObjectGroup getParent() {
		return parent.get();
	}

	public void setParent(ObjectGroup objectGroup) {
		parent.set(objectGroup);
	}

	public final ObjectProperty<ObjectGroup> parentProperty() {
		return parent;
	}

	public ObservableList<ObjectValues> getObjectValues() {
		return objectValues;
	}

	public ObservableList<ObjectGroup> getObjectGroups() {
		return objectGroups;
	}

	public String toJson() {
		// Always uses the shared reflective Gson, not the adapter registered further down.
		return JsonUtils.GSON.toJson(this);
	}

	public static ObjectGroup parse(String text) {
		// Null or blank text also takes the reflective path. With line breaks stripped, text
		// beginning with a brace, a newline, two spaces and "version": becomes {  "version": and
		// matches, while text written on one line as {"version": does not match and goes to the
		// adapter.
		if (text == null || text.isBlank() || text.replace("\r", "").replace("\n", "").startsWith("{  \"version\":")) {
			// Text with a leading version field is read reflectively
			return JsonUtils.GSON.fromJson(text, ObjectGroup.class);
		} else {
			// Everything else is read with the custom type adapter
			return builder.create().fromJson(text, ObjectGroup.class);
		}
	}

	@Override
	public String toString() {
		return toJson();
	}

	/**
	 * Must stay above the static block, which refers to it by name.
	 */
	private static final GsonBuilder builder = new GsonBuilder();

	static {
		// Keeps a null field in the output as an explicit null with its name, instead of dropping
		// both, so the position-based read still finds every field.
		builder.serializeNulls();
		builder.registerTypeAdapter(ObjectGroup.class, new TypeAdapter<ObjectGroup>() {

			@Override
			public void write(JsonWriter w, ObjectGroup value) throws IOException {
				// Writes the group's own fields first, then its nested groups recursively, then
				// its ObjectValues entries; read expects exactly this order.
				w.beginObject();
				JsonReadWriteHelper.writeValue(w, "label", value.getLabel());
				JsonReadWriteHelper.writeValue(w, "background_color", value.getBackgroundColor());
				JsonReadWriteHelper.writeValue(w, "background_svg", value.getBackgroundSvg());
				JsonReadWriteHelper.writeValue(w, "width", value.getContentWidth());
				JsonReadWriteHelper.writeValue(w, "height", value.getContentHeight());
				JsonReadWriteHelper.writeValue(w, "layout_x", value.getContentLayoutX());
				JsonReadWriteHelper.writeValue(w, "layout_y", value.getContentLayoutY());
				w.name("object_groups");
				w.beginArray();
				for (final ObjectGroup childGroup : value.getObjectGroups()) {
					// The recursion goes as deep as the groups are nested.
					write(w, childGroup);
				}
				w.endArray();
				w.name("object_values");
				w.beginArray();
				for (final ObjectValues objectValues : value.getObjectValues()) {
					w.beginObject();

					// Linked objects are stored only by id, or as null when none is set.
					JsonReadWriteHelper.writeValue(w, "structure_object_id",
							objectValues.getStructureObject() != null ? objectValues.getStructureObject().getId()
									: null);
					JsonReadWriteHelper.writeValue(w, "label", objectValues.getLabel());
					JsonReadWriteHelper.writeValue(w, "hide_label", objectValues.isHideLabel());
					JsonReadWriteHelper.writeValue(w, "background_color", objectValues.getBackgroundColor());
					JsonReadWriteHelper.writeValue(w, "border_color", objectValues.getBorderColor());
					JsonReadWriteHelper.writeValue(w, "width", objectValues.getContentWidth());
					JsonReadWriteHelper.writeValue(w, "height", objectValues.getContentHeight());
					JsonReadWriteHelper.writeValue(w, "layout_x", objectValues.getContentLayoutX());
					JsonReadWriteHelper.writeValue(w, "layout_y", objectValues.getContentLayoutY());

					w.name("values");
					w.beginArray();
					for (final ObjectValue objectValue : objectValues.getValues()) {
						w.beginObject();
						// Per value the fields run hide_ph, suffix, variable, unit and format,
						// then their realtime counterparts, matching the reads further down.
						JsonReadWriteHelper.writeValue(w, "hide_ph", objectValue.isHidePhysicalUnit());
						JsonReadWriteHelper.writeValue(w, "suffix", objectValue.getSuffix());
						JsonReadWriteHelper.writeValue(w, "variable_id",
								objectValue.getVariable() != null ? objectValue.getVariable().getId() : null);
						JsonReadWriteHelper.writeValue(w, "unit",
								objectValue.getMeasuringUnit() != null ? objectValue.getMeasuringUnit().getId()
										: null);
						JsonReadWriteHelper.writeValue(w, "format",
								objectValue.getFormat() != null ? objectValue.getFormat().getId() : null);
						JsonReadWriteHelper.writeValue(w, "realtime_variable_id",
								objectValue.getRealtimeVariable() != null ? objectValue.getRealtimeVariable().getId()
										: null);
						JsonReadWriteHelper.writeValue(w, "realtime_unit",
								objectValue.getRealtimeMeasuringUnit() != null
										? objectValue.getRealtimeMeasuringUnit().getId()
										: null);
						JsonReadWriteHelper.writeValue(w, "realtime_format",
								objectValue.getRealtimeFormat() != null ? objectValue.getRealtimeFormat().getId()
										: null);
						w.endObject();
					}
					w.endArray();

					w.endObject();
				}
				w.endArray();
				w.endObject();
			}

			@Override
			public ObjectGroup read(JsonReader r) throws IOException {
				// No field name is passed to the helpers, so values are matched by position, and a
				// reordered field would land in the wrong setter.
				r.beginObject();
				final ObjectGroup value = new ObjectGroup();
				value.setLabel(JsonReadWriteHelper.readString(r));
				value.setBackgroundColor(JsonReadWriteHelper.readColor(r));
				value.setBackgroundSvg(JsonReadWriteHelper.readString(r));
				value.setContentWidth(JsonReadWriteHelper.readDouble(r));
				value.setContentHeight(JsonReadWriteHelper.readDouble(r));
				value.setContentLayoutX(JsonReadWriteHelper.readDouble(r));
				value.setContentLayoutY(JsonReadWriteHelper.readDouble(r));
				// The name, written as object_groups, is read and discarded.
				r.nextName();
				r.beginArray();
				while (r.hasNext()) {
					// Nested groups are read recursively, and their parent link is not set here.
					value.getObjectGroups().add(read(r));
				}
				r.endArray();
				// Discards the object_values name in the same way.
				r.nextName();
				r.beginArray();
				while (r.hasNext()) {
					r.beginObject();
					final ObjectValues ov = new ObjectValues();
					final Integer structureObjectId = JsonReadWriteHelper.readInteger(r);
					if (structureObjectId != null) {
						// Creates only a stub that carries the id; nothing else of the structure
						// object is loaded here.
						ov.setStructureObject(new StructureObject(structureObjectId));
					}
					ov.setLabel(JsonReadWriteHelper.readString(r));
					ov.setHideLabel(JsonReadWriteHelper.readBool(r));
					ov.setBackgroundColor(JsonReadWriteHelper.readColor(r));
					ov.setBorderColor(JsonReadWriteHelper.readColor(r));
					ov.setContentWidth(JsonReadWriteHelper.readDouble(r));
					ov.setContentHeight(JsonReadWriteHelper.readDouble(r));
					ov.setContentLayoutX(JsonReadWriteHelper.readDouble(r));
					ov.setContentLayoutY(JsonReadWriteHelper.readDouble(r));
					r.nextName();
					r.beginArray();
					while (r.hasNext()) {
						r.beginObject();
						final ObjectValue ovv = new ObjectValue();
						ovv.setHidePhysicalUnit(JsonReadWriteHelper.readBool(r));
						ovv.setSuffix(JsonReadWriteHelper.readString(r));
						final Integer variableId = JsonReadWriteHelper.readInteger(r);
						if (variableId != null) {
							ovv.setVariable(new Variable(variableId));
						}
						// Units and formats were written by their ids and are turned back into
						// objects through the static lookups on MeasuringUnit and
						// MeasuringUnitFormat.
						ovv.setMeasuringUnit(MeasuringUnit.getMeasuringUnit(JsonReadWriteHelper.readString(r)));
						ovv.setFormat(MeasuringUnitFormat.getMeasuringUnitFormat(JsonReadWriteHelper.readString(r)));
						final Integer realtimeVariableId = JsonReadWriteHelper.readInteger(r);
						if (realtimeVariableId != null) {
							ovv.setRealtimeVariable(new Variable(realtimeVariableId));
						}
						ovv.setRealtimeMeasuringUnit(
								MeasuringUnit.getMeasuringUnit(JsonReadWriteHelper.readString(r)));
						ovv.setRealtimeFormat(
								MeasuringUnitFormat.getMeasuringUnitFormat(JsonReadWriteHelper.readString(r)));
						r.endObject();
						ov.getValues().add(ovv);
					}
					r.endArray();
					r.endObject();
					// Each entry is appended only after its whole object, values included, has
					// been read.
					value.getObjectValues().add(ov);
				}
				r.endArray();
				r.endObject();

				// The root, like every group read here, keeps the default version 1.0 and has no
				// parent.
				return value;
			}
		});
	}

}
