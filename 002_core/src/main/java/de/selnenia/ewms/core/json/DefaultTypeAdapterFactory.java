/*
 * Gson factory that supplies custom adapters for unit types, time zones, and collections or JavaFX
 * object properties whose element type implements IdObject. create checks the raw type in a fixed
 * order and returns the first match. It returns null when nothing matches, so Gson falls back to
 * its other adapters. For collections and ObjectProperty it reads the first type argument of the
 * parameterized type and acts only when that argument is a plain class implementing IdObject; the
 * element class is then handed to the matching Id adapter.
 */
package de.selnenia.ewms.core.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import de.selnenia.ewms.core.json.typeadapters.IdListTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.IdObjTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.IdSetTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.IdSortedSetTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.MeasuringUnitTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.PhysicalUnitTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.ZoneIdTypeAdapter;
import de.selnenia.ewms.core.json.typeadapters.ZoneOffsetTypeAdapter;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ui.model.IdObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.property.ObjectProperty;

import org.hildan.fxgson.adapters.properties.ObjectPropertyTypeAdapter;

public class DefaultTypeAdapterFactory implements TypeAdapterFactory {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		Class<? super T> cls = type.getRawType();

		if (MeasuringUnit.class.isAssignableFrom(cls))
			return (TypeAdapter<T>) new MeasuringUnitTypeAdapter();

		if (PhysicalUnit.class.isAssignableFrom(cls))
			return (TypeAdapter<T>) new PhysicalUnitTypeAdapter();

		// ZoneOffset is a subclass of ZoneId, so this check must stay ahead of the ZoneId one; in
		// the other order, offsets would get the ZoneId adapter.
		if (ZoneOffset.class.isAssignableFrom(cls))
			return (TypeAdapter<T>) new ZoneOffsetTypeAdapter();

		if (ZoneId.class.isAssignableFrom(cls))
			return (TypeAdapter<T>) new ZoneIdTypeAdapter();

		// Assumes ObjectProperty types reach here parameterized; a raw type would make the
		// ParameterizedType cast fail. Raw List and Set types fall through to Gson's defaults.
		if (List.class.isAssignableFrom(cls) && type.getType() instanceof ParameterizedType) {
			Type[] typeParams = ((ParameterizedType) type.getType()).getActualTypeArguments();
			// Only a plain class argument qualifies, so wildcards such as List<? extends X> or
			// nested types such as List<List<X>> are skipped. For example, List<Foo> with Foo
			// implementing IdObject yields an IdListTypeAdapter for Foo, while List<String> runs
			// on to the end and gets null.
			if (typeParams[0] instanceof Class) {
				Class<?> param = (Class<?>) typeParams[0];
				if (IdObject.class.isAssignableFrom(param)) {
					final IdListTypeAdapter<?> ta = new IdListTypeAdapter<>(param);
					return (TypeAdapter<T>) ta;
				}

			}
		}

		// SortedSet is tested before Set because every SortedSet is also a Set; reversed, sorted
		// sets would receive the plain set adapter.
		if (SortedSet.class.isAssignableFrom(cls) && type.getType() instanceof ParameterizedType) {
			Type[] typeParams = ((ParameterizedType) type.getType()).getActualTypeArguments();
			if (typeParams[0] instanceof Class) {
				Class<?> param = (Class<?>) typeParams[0];
				if (IdObject.class.isAssignableFrom(param)) {
					final IdSortedSetTypeAdapter<?> ta = new IdSortedSetTypeAdapter<>(param);
					return (TypeAdapter<T>) ta;
				}

			}
		}

		if (Set.class.isAssignableFrom(cls) && type.getType() instanceof ParameterizedType) {
			Type[] typeParams = ((ParameterizedType) type.getType()).getActualTypeArguments();
			if (typeParams[0] instanceof Class) {
				Class<?> param = (Class<?>) typeParams[0];
				if (IdObject.class.isAssignableFrom(param)) {
					final IdSetTypeAdapter<?> ta = new IdSetTypeAdapter<>(param);
					return (TypeAdapter<T>) ta;
				}

			}
		}

		if (ObjectProperty.class.isAssignableFrom(cls)) {
			Type[] typeParams = ((ParameterizedType) type.getType()).getActualTypeArguments();
			if (typeParams[0] instanceof Class) {
				Class<?> param = (Class<?>) typeParams[0];
				if (IdObject.class.isAssignableFrom(param)) {
					final TypeAdapter<?> ta = new IdObjTypeAdapter<>(param);
					// The IdObject element adapter is wrapped so the property's contained value is
					// written and read through it.
					return (TypeAdapter<T>) new ObjectPropertyTypeAdapter((TypeAdapter) ta, false);
				}
			}
		}

		// Returning null tells Gson this factory does not handle the type.
		return null;
	}

}
