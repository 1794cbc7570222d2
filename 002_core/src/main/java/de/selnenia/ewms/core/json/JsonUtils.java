/*
 * Builds one shared Gson instance when the class loads and keeps it in GSON for the whole program.
 * The builder starts from FxGsonBuilder and receives the project's settings and type adapters. It
 * is then passed to the default hook and to each GsonBuilderHook service before create is called.
 */
package de.selnenia.ewms.core.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;

import de.selnenia.ewms.core.json.hooks.DefaultGsonBuilderHook;

import org.eclipse.fx.core.ServiceUtils;
import org.hildan.fxgson.FxGsonBuilder;

public class JsonUtils {

	public static final Gson GSON;

	static {

		// Field names are written lower case with underscores, so contentWidth appears as
		// content_width; nulls are written, and NaN and infinite doubles are serialized rather
		// than rejected.
		GsonBuilder gsonBuilder = new FxGsonBuilder().builder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.setPrettyPrinting()
				.setLongSerializationPolicy(LongSerializationPolicy.DEFAULT).registerTypeAdapterFactory(new DefaultTypeAdapterFactory())
				.addSerializationExclusionStrategy(new ExcludeFieldStrategy())
				.serializeSpecialFloatingPointValues();

		new DefaultGsonBuilderHook().append(gsonBuilder);

		try {
			for (final GsonBuilderHook hook : ServiceUtils.getServiceList(GsonBuilderHook.class)) {
				hook.append(gsonBuilder);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		GSON = gsonBuilder.create();
	}

}
