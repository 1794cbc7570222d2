/*
 * Loads key/value configuration files from a config folder under the server workspace and offers
 * typed accessors over them. A subclass passes a file name and an optional default resource. The
 * constructor resolves the file, creates it from the default (or empty) when absent, parses it
 * with a simple line parser and keeps the result in prefNode. The getters then read prefNode,
 * falling back per type when a value is missing or cannot be parsed.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.fx.core.log.Logger;

public abstract class AbstractConfiguration {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(AbstractConfiguration.class.getName());

	/**
	 * Filled once by the constructor; later edits to the file are not picked up by this object.
	 */
	protected final Properties prefNode;

	/**
	 * Non-static inner class, so creating one needs an enclosing instance; the constructor uses it
	 * to wrap IO failures with their message.
	 */
	public class PreferenceDefinitionException extends Exception {
		private static final long serialVersionUID = 3084213320725091058L;
		public PreferenceDefinitionException(String name) {
			super(name);
		}
	}

	public AbstractConfiguration(String fileName, URL defaultConfig) throws PreferenceDefinitionException {
		try {
			this.prefNode = getConfig(fileName, defaultConfig);
		}
		catch (IOException exc) {
			throw new PreferenceDefinitionException(exc.getMessage());
		}
	}

	/**
	 * The name must be relative: after trimming, a leading '.', '/' or '\' is rejected, so
	 * "../x.cfg" or "/etc/x" throw before any file access.
	 */
	public static Properties getConfig(String configFileName, URL defaultConfig) throws IOException {
		configFileName = configFileName.trim();
		if (configFileName.startsWith(".") || configFileName.startsWith("/") || configFileName.startsWith("\\")) {
			throw new IOException("Config file should not start with '.', '/' or '\\' chars");
		}
		IPath configFile = Server.getWorkspaceLocation().append("config").append(configFileName).makeAbsolute();
		File configDir = configFile.toFile().getParentFile();
		// Parent directories are created here, so a name such as "sub/app.cfg" works on first
		// start.
		if (!configDir.exists() && !configDir.mkdirs()) {
			throw new IOException(String.format("Cannot create config folder at %s", configDir.toString()));
		}

		// A missing file is seeded from defaultConfig when one is given, otherwise created empty,
		// so the parse below then yields no properties.
		if (!configFile.toFile().exists()) {
			if (defaultConfig != null) {
				logger.warning(String.format("%s file not found. Copy default config to %s", configFileName, configFile.makeAbsolute().toString()));
				FileUtils.copyURLToFile(defaultConfig, configFile.toFile());
			}
			else {
				logger.warning(String.format("%s file not found. Creating new file", configFileName, configFile.makeAbsolute().toString()));
				configFile.toFile().createNewFile();
			}
		}

		InputStream is = null;
		try {
			is = new FileInputStream(configFile.toFile());
			return parse(new InputStreamReader(new FileInputStream(configFile.toFile())));
		}
		catch (IOException exc) {
			// Read failures are rethrown with the absolute path; the constructor turns them into
			// PreferenceDefinitionException.
			throw new IOException(String.format("Cannot read configuration file %s. Exc.: %s", configFile.makeAbsolute().toString(), exc.getLocalizedMessage()));
		}
		finally {
		  if (is != null) is.close();
		}
	}

	/**
	 * Applies the same relative-name rule as getConfig but only builds the File; it neither
	 * creates nor reads it.
	 */
	public static File getConfigFile(String configFileName) throws IOException {
		configFileName = configFileName.trim();
		if (configFileName.startsWith(".") || configFileName.startsWith("/") || configFileName.startsWith("\\")) {
			throw new IOException("Config file should not start with '.', '/' or '\\' chars");
		}
		IPath configFile = Activator.getWorkspaceLocation().append("config").append(configFileName).makeAbsolute();
		return configFile.toFile();
	}

	private static Properties parse(Reader in) throws IOException {
		BufferedReader r = new BufferedReader(in);
		Properties prop = new Properties();
		for (String line=r.readLine(); line != null; line=r.readLine()) {
			line = line.trim();
			// Blank lines and lines whose first non-space character is '#' are skipped entirely.
			if (line.equals("") || line.startsWith("#")) {
				continue;
			}
			// cut end-line comment
			String[] parts = line.split(" #")[0].split("\t#");
			// Splits on the first '=' and its surrounding spaces: "port = 8080 # web" gives key
			// "port" and value "8080", and "x = a=b" keeps "a=b". Lines without '=' are dropped,
			// and a repeated key keeps its last value.
			String[] kv = parts[0].trim().split("\\s*=\\s*", 2);
			if (kv.length < 2) {
				continue;
			}
			prop.setProperty(kv[0], kv[1]);
		}
		r.close();
		return prop;
	}

	/**
	 * Only a case-insensitive "true" yields true; any other present value, such as "yes", yields
	 * false rather than defValue.
	 */
	protected final boolean getBoolProperty(String key, boolean defValue) {
		String text = prefNode.getProperty(key);
		if (text == null)
			return defValue;
		try {
			return "true".equals(text.toLowerCase());
		}
		catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * Unparsable text such as "12a", or a number outside the int range, falls back to defValue.
	 */
	protected final int getIntProperty(String key, int defValue) {
		String text = prefNode.getProperty(key);
		if (text == null)
			return defValue;
		try {
			return Integer.parseInt(text);
		}
		catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * Returns null for a missing or unparsable value, so callers can tell absence apart from a
	 * real number.
	 */
	protected final Long getLongProperty(String key) {
		String text = prefNode.getProperty(key);
		if (text == null)
			return null;
		try {
			return Long.parseLong(text);
		}
		catch (Exception e) {
			return null;
		}
	}

	protected final long getLongProperty(String key, long defValue) {
		String text = prefNode.getProperty(key);
		if (text == null)
			return defValue;
		try {
			return Long.parseLong(text);
		}
		catch (Exception e) {
			return defValue;
		}
	}

	protected final String getStringProperty(String key) {
		return prefNode.getProperty(key);
	}

	protected final String getStringProperty(String key, String defValue) {
		return prefNode.getProperty(key, defValue);
	}

}
