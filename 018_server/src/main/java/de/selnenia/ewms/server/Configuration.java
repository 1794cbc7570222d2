/*
 * Loads the server settings from the server.cfg preference node once, in the package-private
 * constructor, and exposes them through getters; no method here changes them afterwards. Each
 * setting falls back to a built-in default when its key is absent, except the three raster keys,
 * which must name a Raster constant or construction fails with PreferenceDefinitionException. The
 * constructor also clamps out-of-range numbers and checks that the global raster is not finer than
 * the realtime raster. initDbProperties is a separate step that uses the server's entity manager
 * factory to load or store the virtual zone.
 */
package de.selnenia.ewms.server;

import de.selnenia.ewms.core.preferences.Preference;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.model.AbstractConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;

import javax.persistence.EntityManager;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

@SuppressWarnings("restriction")
public class Configuration extends AbstractConfiguration {
	// ************************************************************************************************************************
	// DEFAULT VALUES
	// ************************************************************************************************************************
	private static final long DEFAULT_RAW_VALUES_WINDOW_WIDTH = 0;
	/**
	 * A width of 0 is kept as given for the raw and global views; only the realtime width is
	 * forced positive, falling back to 50_000 when the configured value is 0 or below.
	 */
	private static final long DEFAULT_GLOBAL_VIEW_WINDOW_WIDTH = 0;
	private static final long DEFAULT_REALTIME_VIEW_WINDOW_WIDTH = 50_000;
	/**
	 * Used both when misc.log_pool_size is absent and when it is negative; a value of 0 is
	 * accepted as is.
	 */
	private static final int DEFAULT_LOG_POOL_SIZE = 20_000;
	/** Default number of backups to be kept. */
	private static final int DEFAULT_BACKUP_SIZE = 30;

	/**
	 * Falls back to license/<canonical host name>.license when the key is missing or blank, so
	 * each host looks for its own file under license/.
	 */
	private String licenseFile;
	// database
	private String dbHost;
	private String dbName;
	private String dbLogin;
	private String dbPassword;
	/**
	 * Both database flags are true only when the stored text equals "true" ignoring case; for
	 * example "yes" or "1" yields false.
	 */
	private boolean dbCompress = true;
	private boolean dbHibernateNewIdGenerator = true;

	/**
	 * Default factory id, replaced by the value of cache.ram.factory when that key is set.
	 */
	private String cacheRAMFactory = "com.eos.server.cache.rust.factory";
	// the granularity / cluster size of the raw values stored in the DB
	private Raster rawValuesClusterSize;
	private long rawValuesWindowWidth = DEFAULT_RAW_VALUES_WINDOW_WIDTH;

	private Raster globalViewRaster;
	private long globalViewWindowWidth = DEFAULT_GLOBAL_VIEW_WINDOW_WIDTH;
	/**
	 * Boxed so it can stay null; the value comes from the single-argument getLongProperty, which
	 * is given no default.
	 */
	private Long globalViewSyncInterval = null;

	private Raster realtimeViewRaster;
	private long realtimeViewWindowWidth = DEFAULT_REALTIME_VIEW_WINDOW_WIDTH;
	private Long realtimeViewSyncInterval = null;
	private int logPoolSize = DEFAULT_LOG_POOL_SIZE;
	private String backupPath = null;
	private int backupSize = DEFAULT_BACKUP_SIZE;

	private boolean debug = false;

	/**
	 * UnknownHostException can only arise when the license key is unset or blank and the local
	 * host name has to be resolved.
	 */
	Configuration() throws PreferenceDefinitionException, UnknownHostException {
		super("server.cfg", Configuration.class.getResource("/config/server.cfg"));
		licenseFile = prefNode.getProperty("license.file", null);
		if (licenseFile == null || licenseFile.trim().isEmpty()) {
			licenseFile = String.format("license/%s.license", InetAddress.getLocalHost().getCanonicalHostName());
		}

		// DB
		dbHost = prefNode.getProperty("db.host", null);
		dbName = prefNode.getProperty("db.name", null);
		dbLogin = prefNode.getProperty("db.login", null);
		dbPassword = prefNode.getProperty("db.password", null);
		String dbCompressStr = prefNode.getProperty("db.compress", "true");
		dbCompress = dbCompressStr.toLowerCase().equals("true");
		String dbNewIdGenStr = prefNode.getProperty("db.new_id_generator", "true");
		dbHibernateNewIdGenerator = dbNewIdGenStr.toLowerCase().equals("true");

		// RAM
		cacheRAMFactory = prefNode.getProperty("cache.ram.factory", cacheRAMFactory);

		// raw values
		Object[] rasterNames = Arrays.stream(Raster.values()).map(r -> r.name()).toArray();
		// Raster.valueOf throws for a null or unknown name, so a missing key is an error here,
		// reported together with the list of accepted raster names.
		String rawValuesClusterSizeStr = prefNode.getProperty("rawvalues.cluster_size", null);
		try {
			this.rawValuesClusterSize = Raster.valueOf(rawValuesClusterSizeStr);
		} catch (Exception e) {
			throw new PreferenceDefinitionException(String.format(
					"Cannot parse raw values db cluster size definition for preference key = '%s'. Accepted values are: %s", //$NON-NLS-1$
					"rawvalues.cluster_size", Arrays.toString(rasterNames))); //$NON-NLS-1$
		}
		rawValuesWindowWidth = getLongProperty("rawvalues.window_width", DEFAULT_RAW_VALUES_WINDOW_WIDTH);

		// global view
		String lowResRasterStr = prefNode.getProperty("global.raster", null);
		try {
			this.globalViewRaster = Raster.valueOf(lowResRasterStr);
		} catch (Exception e) {
			throw new PreferenceDefinitionException(String.format(
					"Cannot parse global view raster for preference key = '%s'. Accepted values are: %s", "global.raster", //$NON-NLS-1$ //$NON-NLS-2$
					Arrays.toString(rasterNames)));
		}
		globalViewWindowWidth = getLongProperty("global.window_width", DEFAULT_GLOBAL_VIEW_WINDOW_WIDTH); //$NON-NLS-1$
		globalViewSyncInterval = getLongProperty("global.sync_interval"); //$NON-NLS-1$

		// realtime view
		String highResRasterStr = prefNode.getProperty("realtime.raster", null);
		try {
			this.realtimeViewRaster = Raster.valueOf(highResRasterStr);
		} catch (Exception e) {
			throw new PreferenceDefinitionException(String.format(
					"Cannot parse realtime view raster for preference key = '%s'. Accepted values are: %s", //$NON-NLS-1$
					"realtime.raster", Arrays.toString(rasterNames))); //$NON-NLS-1$
		}
		realtimeViewWindowWidth = getLongProperty("realtime.window_width", DEFAULT_REALTIME_VIEW_WINDOW_WIDTH); //$NON-NLS-1$
		// the realtime window width must be positive
		if (realtimeViewWindowWidth <= 0) {
			realtimeViewWindowWidth = DEFAULT_REALTIME_VIEW_WINDOW_WIDTH;
		}
		realtimeViewSyncInterval = getLongProperty("realtime.sync_interval"); //$NON-NLS-1$

		// Validate if global archive raster is smaller than realtime raster
		if (globalViewRaster.toMilli() < realtimeViewRaster.toMilli()) {
			throw new PreferenceDefinitionException("Global raster is smaller than Realtime raster"); //$NON-NLS-1$
		}

		// The default is the absolute path of a backup folder inside the workspace; the value is
		// kept as an OS string and turned into an IPath only in getBackupPath.
		backupPath = prefNode.getProperty("backup.values.path",
				Activator.getWorkspaceLocation().append("backup").makeAbsolute().toString());
		// The fallback when the key is absent is DEFAULT_BACKUP_SIZE. Values below 1 are
		// raised to 1, so at least one backup is always kept.
		backupSize = (int) getLongProperty("backup.values.size", DEFAULT_BACKUP_SIZE);
		if (backupSize < 1)
			backupSize = 1;

		// -1 acts as a marker default: any negative result, the absent key included, becomes
		// DEFAULT_LOG_POOL_SIZE.
		logPoolSize = getIntProperty("misc.log_pool_size", -1);
		if (logPoolSize < 0) {
			logPoolSize = DEFAULT_LOG_POOL_SIZE;
		}

		// Debug mode is enabled only when the text equals "true" ignoring case; any other value
		// leaves it off.
		String debugStr = prefNode.getProperty("misc.debug", "false");
		if (debugStr != null && debugStr.toLowerCase().equals("true")) {
			debug = true;
		}
	}

	/**
	 * Uses Server's entity manager factory, so that must be ready first. The entity manager is
	 * closed on every path, and a transaction is opened only on the path that writes.
	 */
	public void initDbProperties() {
		// initializes the virtual zone from the stored preference, or stores the default one if none exists
		EntityManager em = Server.getEntityManagerFactory().createEntityManager();
		try {
			Preference zoneDefinition = em.find(Preference.class, "virtual-zone");
			if (zoneDefinition == null) {
				// no zone definition saved -> create one
				em.getTransaction().begin();
				VirtualZone virtualZone = VirtualZone.INSTANCE;
				if (virtualZone.getZoneOffsets().isEmpty()) {
					// no transitions at all means that we don't have a first entry
					virtualZone.addZoneOffset(Instant.ofEpochMilli(0), ZoneId.systemDefault(), ZoneOffset.UTC);
				}
				// Stores the zone in its string form, the same text that VirtualZone.INSTANCE.init
				// reads back when the preference already exists.
				Preference virtualZonePreference = new Preference("virtual-zone", virtualZone.toString());
				em.persist(virtualZonePreference);
				em.getTransaction().commit();
			} else {
				VirtualZone.INSTANCE.init(zoneDefinition.getValue());
			}
		} finally {
			em.close();
		}
	}

	public String getLicenseFile() {
		return licenseFile;
	}

	/**
	 * The database getters are package-private and visible only inside the server package.
	 */
	String getDbHost() {
		return dbHost;
	}

	String getDbName() {
		return dbName;
	}

	String getDbLogin() {
		return dbLogin;
	}

	String getDbPassword() {
		return dbPassword;
	}

	public String getCacheRAMFactory() {
		return cacheRAMFactory;
	}

	public boolean isDbCompress() {
		return dbCompress;
	}

	public boolean isHibernateNewIdGenerator() {
		return dbHibernateNewIdGenerator;
	}

	public Raster getRawValuesClusterSize() {
		return rawValuesClusterSize;
	}

	public long getRawValuesWindowWidth() {
		return rawValuesWindowWidth;
	}

	public Raster getGlobalViewRaster() {
		return globalViewRaster;
	}

	public long getGlobalViewWindowWidth() {
		return globalViewWindowWidth;
	}

	/**
	 * May be null, since the sync interval has no default.
	 */
	public Long getGlobalViewSyncInterval() {
		return globalViewSyncInterval;
	}

	public Raster getRealtimeViewRaster() {
		return realtimeViewRaster;
	}

	public long getRealtimeViewWindowWidth() {
		return realtimeViewWindowWidth;
	}

	public Long getRealtimeViewSyncInterval() {
		return realtimeViewSyncInterval;
	}

	public int getLogPoolSize() {
		return logPoolSize;
	}

	/**
	 * @return Path to folder for backups of values
	 */
	public IPath getBackupPath() {
		// Builds a new IPath from the stored OS string on every call.
		return Path.fromOSString(backupPath);
	}

	/**
	 * @return the backupSize Number of backups to be kept.
	 */
	public int getBackupSize() {
		return backupSize;
	}

	/**
	 * @return is server running in debug mode
	 */
	public boolean isDebug() {
		return debug;
	}

}
