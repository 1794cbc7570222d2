/*
 * Collects the string keys under which settings are stored, grouped by dot-separated area:
 * database, cache, raw values, global and realtime views, HTTP and update repository, backup and
 * miscellaneous. The class holds only constants and has no logic.
 */
package de.selnenia.ewms.core.preferences;

public class Preferences {

    public static final String LICENSE_FILE = "license.file";

    /**
     * Keys are matched as exact strings, so changing a value here means settings stored under the
     * old string are no longer found through this constant.
     */
    public static final String DB_HOST = "db.host";
    public static final String DB_NAME = "db.name";
    public static final String DB_LOGIN = "db.login";
    public static final String DB_PASSWORD = "db.password";
    public static final String DB_COMPRESS = "db.compress";
    public static final String DB_HIBERNATE_NEW_ID_GEN = "db.new_id_generator";

    public static final String CACHE_RAM_FACTORY = "cache.ram.factory";

    public static final String RAW_VALUES_CLUSTER_SIZE = "rawvalues.cluster_size";
    public static final String RAW_VALUES_WINDOW_WIDTH = "rawvalues.window_width";

    public static final String GLOBAL_VIEW_RASTER = "global.raster";
    public static final String GLOBAL_VIEW_WINDOW_WIDTH = "global.window_width";
    public static final String GLOBAL_VIEW_SYNC_INTERVAL = "global.sync_interval";

    public static final String REALTIME_VIEW_RASTER = "realtime.raster";
    public static final String REALTIME_VIEW_WINDOW_WIDTH = "realtime.window_width";
    public static final String REALTIME_VIEW_SYNC_INTERVAL = "realtime.sync_interval";

    public static final String HTTP_ENABLE = "http.enable";
    public static final String HTTP_SECURE = "http.secure";
    public static final String HTTP_PORT = "http.port";
    public static final String HTTP_KEYSTORE_FILE = "http.keystore_file";
    public static final String HTTP_KEYSTORE_PWD = "http.keystore_password";
    /**
     * Ends in a dot, as UPDATE_REPO_PREFIX does, so it forms the start of a longer key rather than
     * being a full key by itself.
     */
    public static final String HTTP_FILE_PREFIX = "http.file.";
    /**
     * Starts with the "http." group, while UPDATE_REPO_PREFIX below starts with "update_repo." and
     * has no such group.
     */
    public static final String UPDATE_REPO_HTTP_ENABLE = "http.update_repo.enable";
    public static final String UPDATE_REPO_WEB_PATH = "http.update_repo.web_path";
    public static final String UPDATE_REPO_PREFIX = "update_repo.";

    public static final String BACKUP_PATH = "backup.values.path";
    public static final String BACKUP_SIZE = "backup.values.size";

    public static final String LOG_POOL_SIZE = "misc.log_pool_size";
    public static final String DEBUG = "misc.debug";

    /**
     * Uses a hyphen and no group prefix, unlike every other key here.
     */
    public static final String VIRTUAL_ZONE = "virtual-zone";

}
