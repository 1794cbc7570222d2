/*
 * Random-access database of archive values keyed by variable instance. It is built from an
 * ArchiveStorageConfig that supplies its folder, metadata file and cluster width. It also keeps a
 * cached copy of the time-range metadata, which is replaced after every committed transaction.
 */
package de.selnenia.ewms.server.storage;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.server.db.randomaccess.RADBOptions;
import de.selnenia.ewms.server.db.randomaccess.RADbTransaction;
import de.selnenia.ewms.server.db.randomaccess.RandomAccessDB;
import de.selnenia.ui.text.LocaleText;

public class ArchiveStorage extends RandomAccessDB<TimeRangeMetadata, VariableInstance, Void, ArchiveValue>
{
	
	private final ArchiveStorageConfig config;

	/**
	 * volatile so that a value stored by one thread is seen by readers of getCachedMetadata that
	 * take no lock.
	 */
	private volatile TimeRangeMetadata cachedMetadata;

	protected ArchiveStorage(ArchiveStorageConfig config, RADBOptions options)
	{
		super(config.getPath(), new TimeRangeMetadataReader(config.getFile()), new ArchiveStorageEntityDescriptior(config.getBaseClusterWidth()), new ValuePersister(), options);
		this.config = config;
	}

	public LocaleText getName()
	{
		return config.getName();
	}

	public Raster getBaseRaster()
	{
		return this.config.getBaseRaster();
	}

	/**
	 * Loads the metadata on first use. Later calls return the cached object until
	 * commitTransaction replaces it.
	 */
	public TimeRangeMetadata getCachedMetadata()
	{
		if (cachedMetadata == null)
		{
			synchronized (this)
			{
				cachedMetadata = this.getMetadata();
			}
		}
		return cachedMetadata;
	}

	@Override
	public void commitTransaction(RADbTransaction<TimeRangeMetadata> transaction)
	{
		// The cache is refreshed only after the superclass commit, so it reflects the committed
		// data.
		super.commitTransaction(transaction);

		synchronized (this)
		{
			cachedMetadata = this.getMetadata();
		}
	}
	
	
}
