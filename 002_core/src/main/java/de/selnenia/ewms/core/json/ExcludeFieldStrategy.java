package de.selnenia.ewms.core.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Leaves fields marked with {@link Exclude} out of the JSON that Gson writes.
 */
public class ExcludeFieldStrategy implements ExclusionStrategy {

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		// Gson reads the annotation from the declared field, so @Exclude must sit on the field.
		return f.getAnnotation(Exclude.class) != null;
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		// No whole class is skipped, only single fields.
		return false;
	}
}
