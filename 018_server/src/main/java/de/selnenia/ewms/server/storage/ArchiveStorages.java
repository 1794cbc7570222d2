/*
 * Holds the two process-wide archive storages, one for the global view and one for the realtime
 * view. Each is created once by its init method under the workspace location and then fetched with
 * its getter. init must run before the getter: a second init, or a get before init, throws
 * IllegalStateException.
 */
package de.selnenia.ewms.server.storage;

import de.selnenia.ewms.server.Configuration;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.db.randomaccess.RADBOptions;

public class ArchiveStorages
{
	public static final String GLOBAL_VIEW_PATH_REL = "data/archive/global";
	public static final String REALTIME_VIEW_PATH_REL = "data/archive/realtime";
	public static final String GENERIC_DB_PATH_REL = "data/generic";

	/**
	 * Assigned only by the matching init method.
	 */
	private static ArchiveStorage GLOBAL_VIEW_INSTANCE;
	private static ArchiveStorage REALTIME_VIEW_INSTANCE;

	public static ArchiveStorage initGlobalViewInstance(Configuration config)
	{
		if (GLOBAL_VIEW_INSTANCE != null)
			throw new IllegalStateException();

		// The sync interval comes from the config passed in, while the raster comes from
		// Server.getConfig(). Both are read once, here.
		final RADBOptions options = new RADBOptions().setSyncInterval(config.getGlobalViewSyncInterval());
		GLOBAL_VIEW_INSTANCE = new ArchiveStorage(new ArchiveStorageConfig(Activator.getWorkspaceLocation().append(GLOBAL_VIEW_PATH_REL).toString(), Server.getConfig().getGlobalViewRaster()), options);
		return GLOBAL_VIEW_INSTANCE;
	}

	public static ArchiveStorage getGlobalViewInstance()
	{
		if (GLOBAL_VIEW_INSTANCE == null)
			throw new IllegalStateException();
		return GLOBAL_VIEW_INSTANCE;
	}

	public static ArchiveStorage initRealtimeViewInstance(Configuration config)
	{
		if (REALTIME_VIEW_INSTANCE != null)
			throw new IllegalStateException();
		// Same sequence as the global view, using the realtime sync interval and raster.
		final RADBOptions options = new RADBOptions().setSyncInterval(config.getRealtimeViewSyncInterval());
		REALTIME_VIEW_INSTANCE = new ArchiveStorage(new ArchiveStorageConfig(Activator.getWorkspaceLocation().append(REALTIME_VIEW_PATH_REL).toString(), Server.getConfig().getRealtimeViewRaster()), options);
		return REALTIME_VIEW_INSTANCE;
	}

	public static ArchiveStorage getRealtimeViewInstance()
	{
		if (REALTIME_VIEW_INSTANCE == null)
			throw new IllegalStateException();
		return REALTIME_VIEW_INSTANCE;
	}
}
