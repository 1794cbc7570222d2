/*
 * Copies icons, read as streams from a callback registered through init, into a cache folder under
 * the workspace and hands out file URLs to them. getCachedIconPath checks an in-memory map under
 * the read lock; on a miss or an entry older than ten minutes it takes the write lock, rewrites
 * the plain and @2x files, and records the URL with the current time. Copy failures are only
 * logged, so a URL is returned even when its file was not written.
 */
package de.selnenia.ewms.core.resources;

import de.selnenia.ewms.core.bundle.Activator;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javafx.util.Pair;

import org.eclipse.core.runtime.IPath;
import org.eclipse.fx.core.log.Logger;

public class ResourceLoader {

	public interface ResourceLoaderCallback {
		
		InputStream getIconInputStream(String iconKey);
		
	}
	
	private static final Logger logger = Activator.createLogger(ResourceLoader.class);
	
	private static final IPath CACHE_FOLDER = Activator.getWorkspaceLocation().append("cache/icons/");
	
	/**
	 * Maps an icon key to its file URL and the time it was cached; a plain HashMap, so every
	 * access goes through the locks below.
	 */
	private static final Map<String, Pair<String, Instant>> CACHED_ICONS = new HashMap<>();
	
	private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private static Lock readLock = readWriteLock.readLock();
	private static Lock writeLock = readWriteLock.writeLock();
	
	private static ResourceLoaderCallback loaderCallback;
	
	public static void init(ResourceLoaderCallback loaderCallback) {
		ResourceLoader.loaderCallback = loaderCallback;
	}
	
	// Returns the file URL of the cached icon; cache entries are refreshed after ten minutes
	public static String getCachedIconPath(String iconKey) {
		if (iconKey == null)
			return null;
		
		readLock.lock();
		try {
			Pair<String, Instant> cachedPath = CACHED_ICONS.get(iconKey);
			if (cachedPath != null && cachedPath.getValue()
											.plusSeconds(10 * 60)
											.isAfter(Instant.now())) {
				return cachedPath.getKey();
			}
		} finally {
			readLock.unlock();
		}
		
		// The read lock is released first because a ReentrantReadWriteLock cannot be upgraded;
		// asking for the write lock while holding the read lock would block forever.
		writeLock.lock();
		try {
			cacheIcon(getScallingKey(1, iconKey)); // x1
			cacheIcon(getScallingKey(2, iconKey)); // x2
			
			// Only the plain key's file goes into the URL: "app.png" gives "file:" followed by the
			// cache folder path ending in "app.png".
			String path = "file:" + CACHE_FOLDER.append(iconKey).toString();
			CACHED_ICONS.put(iconKey, new Pair<>(path, Instant.now()));
			return path;
		} finally {
			writeLock.unlock();
		}
	}
	
	private static void cacheIcon(String iconKey) {
		try {
			File file = new File(CACHE_FOLDER.append(iconKey).toString());
			
			File dir = file.getParentFile();
			if (!dir.exists())
				dir.mkdirs();
			
			// Files.copy without options fails if the target exists, so the old file is removed
			// first.
			if (file.exists())
				file.delete();
			
			InputStream in = loaderCallback.getIconInputStream(iconKey);
			// With no stream the old file stays deleted and nothing is written.
			if (in == null)
				return;
			
			try {
				Files.copy(in, file.toPath());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logger.errorf("Error caching icon for %s", e, iconKey);
		}
	}
	
	private static String getScallingKey(int scalling, String key) {
		if (scalling == 1)
			return key;
		
		return key.replace(".", String.format("@%dx.", scalling));
	}
	
}
