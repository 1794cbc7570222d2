/*
 * JAX-RS message body reader and writer that converts every entity, whatever its type or media
 * type, to and from JSON in UTF-8 with the shared JsonUtils.GSON. Before writing, an object
 * implementing JsonElement, or each element of a JsonElement array, gets its beforeWriteToJson
 * call. A debug flag from a system property makes both directions buffer the whole body as a
 * string and print it to standard output. Failures are logged and rethrown as IOException.
 */
package de.selnenia.ewms.core.json;

import de.selnenia.ewms.core.bundle.Activator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.eclipse.fx.core.log.Logger;

public class JsonParser implements MessageBodyWriter<Object>, MessageBodyReader<Object> {

	private static final Logger logger = Activator.createLogger(JsonParser.class);
	/**
	 * Read once when the class loads, so changing the system property afterwards has no effect.
	 */
	private static final boolean DEBUG = Boolean.valueOf(System.getProperty("com.eos.debug.json", "false"));

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return true;
	}

	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
		try {
			if (DEBUG) {
				String result = new BufferedReader(new InputStreamReader(entityStream, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));

				System.out.println("Incomming: " + result);
				return JsonUtils.GSON.fromJson(result, type);
			} else {
				// Closing the reader here also closes entityStream; the debug branch reads the
				// stream to its end but leaves it open.
				try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(entityStream, StandardCharsets.UTF_8))) {
					return JsonUtils.GSON.fromJson(bufferedReader, type);
				}
			}
		} catch (EOFException e) {
			// An EOFException gives a null entity instead of an error.
			return null;
		} catch (Throwable exc) {
			// Catching Throwable also turns Errors and Gson's runtime exceptions into the
			// IOException these JAX-RS methods declare.
			logger.error("Error reading stream", exc);
			throw new IOException(exc);
		}
	}

	@Override
	public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return 0;
	}

	@Override
	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {

		if (t instanceof JsonElement) {
			((JsonElement) t).beforeWriteToJson();
		}

		// Only a runtime type of JsonElement[] is walked; a List holding JsonElements gets no
		// calls.
		if (t instanceof JsonElement[]) {
			for (JsonElement o : (JsonElement[]) t) {
				o.beforeWriteToJson();
			}
		}

		try {
			if (!DEBUG) {
				// Closing the writer flushes the buffered JSON and then closes entityStream;
				// without it, output could stay in the buffer.
				try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(entityStream, StandardCharsets.UTF_8))) {
					JsonUtils.GSON.toJson(t, bufferedWriter);
				}
			} else {
				// The debug branch encodes as UTF-8 explicitly, like the other branch.
				String json = JsonUtils.GSON.toJson(t);
				System.out.println("Outcomming: " + json);
				entityStream.write(json.getBytes(StandardCharsets.UTF_8));
			}

		} catch (Throwable exc) {
			logger.error("Error writing stream", exc);
			throw new IOException(exc);
		}
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return true;
	}
}
