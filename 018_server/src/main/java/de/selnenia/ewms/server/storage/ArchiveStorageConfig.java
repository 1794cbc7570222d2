/*
 * Loads and stores the settings of one archive storage folder in a properties file named METADATA:
 * a localized name, a cluster width in milliseconds, and a base raster. The public constructor
 * creates the file first if it is missing, migrating from an older values_bounds.prefs file when
 * one is present, and then reads it back. create writes a new file from given values, and
 * readMetadata only reads. persist writes the current fields and overwrites the file.
 */
package de.selnenia.ewms.server.storage;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ui.text.LocaleText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.fx.core.log.Logger;

class ArchiveStorageConfig
{
	private static Logger logger = Activator.getLoggerFactory().createLogger(ArchiveStorageConfig.class.getName());

	/**
	 * Number of base raster steps per cluster, used to derive a width when none is given.
	 */
	private static final int DEFAULT_CLUSTER_SIZE = 256;

	private final String path;
	private final File file;

	private LocaleText name;
	private long baseClusterWidth;
	private Raster baseRaster;
	
	/**
	 * Sets only path and file; the other fields stay unset until readProperties or a factory
	 * method fills them.
	 */
	private ArchiveStorageConfig(String path)
	{
		this.path = path;
		this.file = new File(path, "METADATA");
	}

	/**
	 * baseRaster is used only when the file has to be created; if the file already exists, its
	 * stored raster is used.
	 */
	public ArchiveStorageConfig(String path, Raster baseRaster)
	{
		this(path);

		if (!file.exists())
		{
			createNewFile(baseRaster);
		}
		readProperties();
	}
	
	private void readProperties()
	{
		Properties props = null;
		try(InputStream is = new FileInputStream(file))
		{
			props = new Properties();
			props.load(is);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		final String nameStr = props.getProperty("name");
		final String baseClusterWidthStr = props.getProperty("base_cluster_width");
		final String baseRasterStr = props.getProperty("base_raster");
		
		// The name is parsed with LocaleText.tryParse and the raster with Raster.valueOf, so
		// base_raster must be an enum constant name, which is the form persist writes.
		this.name = LocaleText.tryParse(nameStr);
		if (baseClusterWidthStr != null)
		{
			this.baseClusterWidth = Long.parseLong(baseClusterWidthStr);
		}
		else
		{
			this.baseClusterWidth = getOptimalClusterWidth(baseRaster);
		}
		this.baseRaster = Raster.valueOf(baseRasterStr);
	}

	private void createNewFile(Raster baseRaster)
	{
		try
		{
			final File oldFormatFile = new File(path, "values_bounds.prefs");

			if (oldFormatFile.exists())
			{
				Properties props = null;

				try (InputStream is = new FileInputStream(oldFormatFile))
				{
					props = new Properties();
					props.load(is);
				}

				this.baseRaster = baseRaster;
				// Migrated storages get a fixed width. Rasters at or after Minute_1 in enum order
				// get seven days (604,800,000 ms), and finer rasters get fifteen minutes (900,000
				// ms).
				if (this.baseRaster.ordinal() >= Raster.Minute_1.ordinal())
					this.baseClusterWidth = Duration.ofDays(7).toMillis();
				else
					this.baseClusterWidth = Duration.ofMinutes(15).toMillis();

				file.createNewFile();
				persist();

				// The old file is deleted only after the new metadata file was created and persist
				// returned.
				oldFormatFile.delete();
			}
			else
			{
				final File parent = file.getParentFile();
				// A failure to create the folder throws IllegalStateException, which the
				// IOException handler below does not catch.
				if (!parent.exists() && !parent.mkdirs())
				{
					throw new IllegalStateException("Couldn't create dir: " + parent);
				}

				this.baseRaster = baseRaster;
				this.baseClusterWidth = getOptimalClusterWidth(baseRaster);
				file.createNewFile();
				persist();
			}
		}
		catch (IOException exc)
		{
			logger.error("Error creating new metadata file", exc);
		}
	}

	public String getPath()
	{
		return path;
	}

	public File getFile()
	{
		return file;
	}

	public LocaleText getName()
	{
		return name;
	}

	public void setName(LocaleText name)
	{
		this.name = name;
	}

	public String getLocalName()
	{
		return this.name.getTextOrDefault(Locale.getDefault());
	}

	public long getBaseClusterWidth()
	{
		return baseClusterWidth;
	}

	private void setBaseClusterWidth(long baseClusterWidth)
	{
		this.baseClusterWidth = baseClusterWidth;
	}

	public Raster getBaseRaster()
	{
		return baseRaster;
	}

	private void setBaseRaster(Raster baseRaster)
	{
		this.baseRaster = baseRaster;
	}

	/**
	 * Rewrites the whole file. A null name is stored as the JSON of LocaleText.tryParse(null).
	 * Write errors are only logged.
	 */
	public final void persist()
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			final Properties props = new Properties();
			props.setProperty("name", name != null ? name.toJson() : LocaleText.tryParse(null).toJson());
			props.setProperty("base_cluster_width", Long.toString(baseClusterWidth));
			props.setProperty("base_raster", baseRaster.name());
			
			props.store(out, "Archive Storage Metadata");
		}
		catch (Exception e)
		{
			logger.error("Error writing core data interval", e);
		}
	}

	/**
	 * Example: a raster whose toMilli is 60,000 gives 60,000 × 256 = 15,360,000 ms per cluster.
	 */
	public static long getOptimalClusterWidth(Raster baseValueWidth)
	{
		return baseValueWidth.toMilli() * DEFAULT_CLUSTER_SIZE;
	}

	/**
	 * Reads an existing file without creating one.
	 */
	public static ArchiveStorageConfig readMetadata(String path)
	{
		ArchiveStorageConfig metadata = new ArchiveStorageConfig(path);
		metadata.readProperties();
		return metadata;
	}

	/**
	 * Unlike the constructor, this always writes fresh values and overwrites any existing file.
	 */
	public static ArchiveStorageConfig create(String path, LocaleText name, Raster baseRaster) throws IOException
	{
		ArchiveStorageConfig metadata = new ArchiveStorageConfig(path);

		final File parent = metadata.file.getParentFile();

		if (!parent.exists() && !parent.mkdirs())
		{
			throw new IllegalStateException("Couldn't create dir: " + parent);
		}

		metadata.file.createNewFile();

		metadata.setName(name);
		metadata.setBaseClusterWidth(getOptimalClusterWidth(baseRaster));
		metadata.setBaseRaster(baseRaster);

		metadata.persist();
		
		return metadata;
	}
}
