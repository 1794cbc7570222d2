/*
 * Owns the global view, the realtime view, any custom views keyed by integer index, and a generic
 * text database under the workspace's data/generic folder. A read-write lock guards the custom
 * view map: createCustomView and removeCustomView take the write lock, while lookups and bulk
 * operations take the read lock. The constructor only builds the two fixed views; initViews must
 * follow to initialize them, load the stored custom views and open the database. getSortedViews
 * fixes the order realtime, custom, global, which the all-view locking relies on.
 */
package de.selnenia.ewms.server;

import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.db.randomaccess.TimeIntervaTextDB;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.storage.ArchiveStorage;
import de.selnenia.ewms.server.storage.ArchiveStorages;
import de.selnenia.ewms.server.storage.RawValuesCustomViewStorages;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

public class RawValuesViews {
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();

	private final RasterizedValues globalView;

	private final RasterizedValues realtimeView;

	/**
	 * A HashMap, so custom views come out in no defined order within the realtime, custom, global
	 * sequence.
	 */
	private final Map<Integer, RasterizedValues> customViews = new HashMap<>();

	private final TimeIntervaTextDB genericDB;

	/**
	 * The storage for each of the two fixed views comes from ArchiveStorages, built from the same
	 * configuration.
	 */
	RawValuesViews(Configuration config) {
		this.globalView = new RasterizedValues(RawValuesViewType.GlobalView, null, config.getGlobalViewRaster(),
				ArchiveStorages.initGlobalViewInstance(config));
		this.realtimeView = new RasterizedValues(RawValuesViewType.RealtimeView, null, config.getRealtimeViewRaster(),
				ArchiveStorages.initRealtimeViewInstance(config));
		this.genericDB = new TimeIntervaTextDB(Activator.getWorkspaceLocation().append("data/generic").toString());
	}

	public void initViews() {
		readLock.lock();
		try {

			globalView.init();
			realtimeView.init();

			// Custom views are rebuilt from the stored indexes, each using its storage's base
			// raster, and are initialized only after all of them are in the map.
			RawValuesCustomViewStorages.init();
			RawValuesCustomViewStorages.getStorageIndexes().stream().forEach(index -> {
				ArchiveStorage storage = RawValuesCustomViewStorages.getStorage(index);
				RasterizedValues valuesView = new RasterizedValues(RawValuesViewType.CustomView, index,
						storage.getBaseRaster(), storage);
				customViews.put(index, valuesView);
			});
			for (RasterizedValues customView : customViews.values()) {
				customView.init();
			}

			genericDB.open();
		} finally {
			readLock.unlock();
		}
	}

	public void clearCache() {
		readLock.lock();
		try {

			globalView.clearCache();
			realtimeView.clearCache();

			for (RasterizedValues customView : customViews.values()) {
				customView.clearCache();
			}
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * All views are shut down before any computation worker is terminated, and the generic
	 * database is closed last.
	 */
	public void shutdown() {
		readLock.lock();
		try {
			if (globalView != null) {
				globalView.shutdown();
			}
			if (realtimeView != null) {
				realtimeView.shutdown();
			}

			for (RasterizedValues customView : customViews.values()) {
				customView.shutdown();
			}

			if (globalView != null) {
				globalView.getComputationWorker().terminate();
			}
			if (realtimeView != null) {
				realtimeView.getComputationWorker().terminate();
			}

			for (RasterizedValues customView : customViews.values()) {
				customView.getComputationWorker().terminate();
			}
			this.genericDB.close();
		} finally {
			readLock.unlock();
		}

	}

	/**
	 * The view is built before the duplicate check; on a duplicate index the existing view stays
	 * and the new one is dropped. The new view is not initialized here.
	 */
	public void createCustomView(int index, Raster raster, ArchiveStorage storage) {
		writeLock.lock();
		try {
			RasterizedValues valuesView = new RasterizedValues(RawValuesViewType.CustomView, index, raster, storage);
			RasterizedValues prevValue = customViews.putIfAbsent(index, valuesView);
			if (prevValue != null) {
				throw new IllegalArgumentException("Custom View with this index already present."); //$NON-NLS-1$
			}
		} finally {
			writeLock.unlock();
		}

	}

	/**
	 * The view is taken out of the map before it is destroyed, both steps under the write lock.
	 */
	public void removeCustomView(int index) {
		writeLock.lock();
		try {
			RasterizedValues rasterizedValues = customViews.remove(index);
			rasterizedValues.destroy();
		} finally {
			writeLock.unlock();
		}
	}

	public RasterizedValues getGlobalView() {
		return getValuesView(RawValuesViewType.GlobalView, null);
	}

	public RasterizedValues getRealtimeView() {
		return getValuesView(RawValuesViewType.RealtimeView, null);
	}

	public TimeIntervaTextDB getGenericDB() {
		return genericDB;
	}

	/**
	 * For CustomView a null index throws, while an unknown index returns null from the map lookup.
	 */
	public RasterizedValues getValuesView(RawValuesViewType type, Integer index) {
		readLock.lock();
		try {
			switch (type) {
			case RealtimeView:
				return realtimeView;
			case GlobalView:
				return globalView;
			case CustomView:
				if (index == null) {
					throw new IllegalArgumentException("Index of custom view must be not null"); //$NON-NLS-1$
				}
				return customViews.get(index);
			default:
				return null;
			}
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * The CustomView result wraps the live map values, so it reflects later additions and removals
	 * even after the lock is released.
	 */
	public Collection<RasterizedValues> getValuesViews(RawValuesViewType type) {
		readLock.lock();
		try {
			switch (type) {
			case RealtimeView:
				return Collections.singleton(realtimeView);
			case GlobalView:
				return Collections.singleton(globalView);
			case CustomView:
				return Collections.unmodifiableCollection(customViews.values());
			default:
				return null;
			}
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Takes no lock of its own. The order realtime, custom, global is the order writeLockAllViews
	 * locks in, and writeUnlockAllViews walks it backwards.
	 */
	private LinkedList<RasterizedValues> getSortedViews() {
		LinkedList<RasterizedValues> views = new LinkedList<>();
		views.add(realtimeView);
		views.addAll(customViews.values());
		views.add(globalView);
		return views;
	}

	public List<RasterizedValues> getViews() {
		readLock.lock();
		try {
			return Collections.unmodifiableList(getSortedViews());
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Either every view ends up write-locked or none is. On the first failed tryWriteLock, the
	 * locks taken in that round are released newest first, the thread sleeps 100 ms and starts
	 * over, so it never blocks while holding only some of them. An interrupt is printed and the
	 * retrying continues. On return every view stays locked until writeUnlockAllViews is called.
	 */
	public void writeLockAllViews() {
		readLock.lock();
		try {
			LinkedList<RasterizedValues> views = getSortedViews();
			LinkedList<RasterizedValues> lockedViews = new LinkedList<>();
			while (true) {
				boolean allViewsLocked = true;
				for (RasterizedValues view : views) {
					boolean locked = view.tryWriteLock();
					allViewsLocked &= locked;
					if (!locked) {
						break;
					}
					// addFirst keeps the newest lock at the head, so remove() below releases the
					// locks in reverse order.
					lockedViews.addFirst(view);
				}
				if (allViewsLocked) {
					return;
				}
				// release the locks taken so far and retry later
				while (!lockedViews.isEmpty()) {
					lockedViews.remove().writeUnlock();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Releases the global view first and the realtime view last, the reverse of the locking order;
	 * it assumes the same set of views as when they were locked.
	 */
	public void writeUnlockAllViews() {
		readLock.lock();
		try {
			LinkedList<RasterizedValues> views = getSortedViews();
			while (!views.isEmpty()) {
				views.removeLast().writeUnlock();
			}
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Marks the range in every view, not only the global one; to is passed on unchanged, null
	 * included.
	 */
	public void markGlobalViewValuesInvalid(VariableInstance instance, long from, Long to) {
		globalView.markValuesInvalid(instance, from, to);
		realtimeView.markValuesInvalid(instance, from, to);
		for (RasterizedValues customView : customViews.values()) {
			customView.markValuesInvalid(instance, from, to);
		}
	}

	public void markViewValuesInvalid(VariableInstance instance) {
		getSortedViews().forEach(view -> view.markValuesInvalid(instance));
	}

	/**
	 * The consumer runs under the read lock, so it must not call createCustomView or
	 * removeCustomView: a ReentrantReadWriteLock read lock cannot be upgraded to the write lock,
	 * and the thread would wait forever.
	 */
	public void forAllViews(Consumer<RasterizedValues> consumer) {
		readLock.lock();
		try {
			getSortedViews().forEach(consumer);
		} finally {
			readLock.unlock();
		}
	}
}
