package de.selnenia.ewms.server.db.rawmeasurements;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMapCluster;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMapClustered;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.cache.ORMCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.file.ResourceManagerException;
import org.apache.commons.transaction.file.ResourceManagerSystemException;
import org.eclipse.fx.core.log.Logger;

/**
 * Raw measurements storage, which stores raw values in multiple clusters in separate files
 * @see ValuesCluster
 *
 */
public class RawDB {


	/** file extension for measurement cluster files */
	private static final String MEASUREMENTS_FILE_EXT = "mvcl";
	/** format for storage folder names */
	private static final DateTimeFormatter FOLDER_NAME_FORMATER = DateTimeFormatter.ofPattern("yyyy.MM.dd");
	/** format for measurement cluster file names */
	private static final DateTimeFormatter CLUSTER_FILE_NAME_FORMATER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH_mm");

	/** logger instance */
	private static final Logger logger = Activator.getLoggerFactory().createLogger(RawDB.class.toString());

	/* DEBUG performance measures */
	static final boolean DEBUG = Server.getConfig() != null ? Server.getConfig().isDebug() : false;

	/** Read/Write lock */
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = this.readWriteLock.readLock();
	private final Lock writeLock = this.readWriteLock.writeLock();

	/** RawDB data directory */
	private final File dir;
	/** Apache Commons File Resource Manager - used for thread-safety, data consistency and transactionality */
	private final FileResourceManager frm;

	/** raw values clusterization raster */
	private final Raster clusterSize;
	/** number of clusters to keep, older clusters are removed (0 or less keeps all) */
	private final long windowWidth;

	/**
	 * Creates an instance of raw measurements storage, with given in parameters storage directory,
	 * raster and window width
	 * @param storageDir directory of the RawDB
	 * @param clusterSize raw values clusterization raster
	 * @param windowWidth number of clusters to keep
	 */
	public RawDB(File storageDir, Raster clusterSize, long windowWidth){
		this.dir = storageDir;
		this.clusterSize = clusterSize;
		this.windowWidth = windowWidth;
		// create FRM
		this.frm = new FileResourceManager(dir.getPath(),
				dir.getPath() + "/trx_tmp",
				false,
				new LoggerFXFacade(logger));
	}

	/**
	 * Initialize the RawDB
	 */
	public boolean start() {
		try {
			// removes the trx_tmp subfolder
			this.removeTrxTmpFolder();
			// startup file resource manager
			this.frm.start();
			return true;
		} catch (Exception exc) {
			// print error
			logger.error("Error occured", exc);
		}
		return false;
	}

	/**
	 * Shutdown the database
	 */
	public boolean stop() {
		try {
			this.frm.stop(1);
			return true;
		} catch (ResourceManagerSystemException exc) {
			// print error
			logger.error("Error occured", exc);
		}
		return false;
	}

	/**
	 * Tries to recover the file manager after system exception (like storage crash) occured.
	 * After performing internal recovery tries to kill it.
	 * If this steps are successful server will be restarted with rebuilded trx_tmp folder.
	 * @param txId
	 * @return <b>true</b> if file manager has restarted successfully, <br><b>false</b> otherwise.
	 */
	protected boolean tryRecovery(final String txId) {
		boolean result;
		// Tries to rollback the started transaction
		if (txId != null) {
			try {
				this.frm.rollbackTransaction(txId);
			} catch (Exception e) {
				logger.error("Error during rollback of transaction");
			}
		}

		// If operation failed it can leave file in a "dirty" state. To fix this we start auto recovery
		result = true;
		try {
			result = this.frm.recover();
		} catch (Exception recoveryException) {
			logger.error("Error during file manager autorecovery", recoveryException);
		}
		if (result == false) {
			logger.info("File manager recovery successfull");
		}

		// Recovery is finished, now delete trx file.
		logger.error("Restart database with deleted trx_tmp.");
		// Kills the filemanager
		result = false;
		try {
			result = this.frm.stop(2);
		} catch (ResourceManagerSystemException shutdownException) {
			logger.error("Error killing file manager.", shutdownException);
			return false;
		}
		if (result == false)  {
			logger.error("Could not kill file manager");
			return false;
		}
		// Restarting server
		return this.start();
	}

	/**
	 * Removes the trx_tmp folder.
	 * @throws IOException
	 */
	protected void removeTrxTmpFolder() throws IOException {
		FileUtils.deleteDirectory(new File(this.frm.getWorkDir()));
	}

	/**
	 * Appends external datasource values to raw measurements
	 * @param measurements external datasource values to store
	 */
	public void storeMeasurements(Map<VariableInstance, IVarValuesCollection> measurements) throws Exception {
		// step 1 - check whether map contains any values / remove empty value lists
		boolean hasValues = false;
		Map<VariableInstance, IVarValuesCollection> copy = null;
		for (Iterator<Entry<VariableInstance, IVarValuesCollection>> i = measurements.entrySet().iterator(); i.hasNext();) {
			Entry<VariableInstance, IVarValuesCollection> e = i.next();
			if (e.getValue().isEmpty()) {
				continue;
			}
			if (copy == null) {
				copy = new HashMap<>();
			}
			// Keys are looked up again by id in ORMCache, so the stored map is keyed by the cached
			// instances rather than by the caller's objects; the caller's map is never modified.
			copy.put(ORMCache.getVariableInstance(e.getKey().getId()), e.getValue());
			hasValues = true;
		}
		if (!hasValues) {
			return;
		} else {
			measurements = copy;
		}
		// step 2 - store new values in clusters
		long lastValuesEndTimestamp = Long.MIN_VALUE;
		// DEBUG
		long forRead = 0, forMerge = 0, forSerialize = 0, forStore = 0, forCheck = 0, forCommit = 0;
		long start = System.nanoTime();
		// prepare resource manager
		String txId = null;
		try {
			// The write lock is held for the whole read, merge and write of every touched cluster,
			// so no reader sees a cluster between its old and merged state.
			this.writeLock.lock();
			// ResourceManagers handle all transactions asynchronously in different threads, i.e.
			// multiple transactions can be active at a single point in time
			txId = this.frm.generatedUniqueTxId();
			this.frm.startTransaction(txId);
			// cluster values by time
			for (VarInstanceValuesCollectionMapCluster clusteredInstanceValues : new VarInstanceValuesCollectionMapClustered(this.clusterSize, measurements)) {
				// read cluster
				start = System.nanoTime();
				long clusterBeginTs = clusteredInstanceValues.getClusterBeginTs();
				lastValuesEndTimestamp = Math.max(lastValuesEndTimestamp, clusterBeginTs + this.clusterSize.toMilli());
				// A missing cluster file yields an empty cluster, so the first write to a slot
				// creates the file.
				ValuesCluster cluster = this.readCluster(txId, clusterBeginTs);
				// merge existing values from cluster with new ones
				Map<VariableInstance, IVarValuesCollection> clusterStoredValues = cluster.getClusterValues();
				forRead += System.nanoTime() - start;
				Thread.yield();
				start = System.nanoTime();
				for (Entry<VariableInstance, IVarValuesCollection> clusterMeasurements : clusteredInstanceValues.getInstanceValues().entrySet()) {
					VariableInstance instance = clusterMeasurements.getKey();
					IVarValuesCollection instanceMeasurementValues = clusterMeasurements.getValue();
					IVarValuesCollection instanceStoredValues = clusterStoredValues.get(instance);
					// New values are the master: where they overlap stored values, the stored ones
					// are dropped.
					instanceStoredValues = mergeValues(instanceMeasurementValues, instanceStoredValues);
					clusterStoredValues.put(instance, instanceStoredValues);
					
				}
				forMerge += System.nanoTime() - start;
				Thread.yield();
				// serialize cluster
				start = System.nanoTime();
				byte[] clusterData = cluster.serialize();
				forSerialize += System.nanoTime() - start;
				Thread.yield();
				// store merged cluster
				start = System.nanoTime();
				String clusterFileName = this.getClusterFile(clusterBeginTs);
				IOUtils.write(clusterData, this.frm.writeResource(txId, clusterFileName));
				forStore += System.nanoTime() - start;
				// In debug mode the cluster just written is read back in the same transaction and
				// compared value by value; a mismatch is only logged, not thrown.
				if (DEBUG) {
					// DEBUG: Compare values
					// Read cluster
					start = System.nanoTime();
					ValuesCluster writeCluster = this.readCluster(txId, clusterBeginTs);
					Map<VariableInstance, IVarValuesCollection> writeClusterStoredValues = writeCluster.getClusterValues();
					int i = 0;
					for (Entry<VariableInstance, IVarValuesCollection> clusterMeasurements : clusterStoredValues.entrySet()) {
						IVarValuesCollection expectedValues = clusterMeasurements.getValue();
						IVarValuesCollection actualValues = writeClusterStoredValues.get(clusterMeasurements.getKey());
						boolean errorFound = false;
						int errorIndex = 0;
						Iterator<IVarValue> eI = expectedValues.iterator();
						Iterator<IVarValue> aI = actualValues.iterator();
						MeasuredValue eV, aV;
						while (eI.hasNext() || aI.hasNext()) {
							if (eI.hasNext() && aI.hasNext()) {
								eV = (MeasuredValue) eI.next();
								aV = (MeasuredValue) aI.next();
								// Values are compared as float, so a difference below float
								// precision is not reported.
								if (eV.getStartTimestamp() != aV.getStartTimestamp() || eV.getEndTimestamp() != aV.getEndTimestamp() ||
										(float)eV.getValue() != (float)aV.getValue() || eV.getQuality() != aV.getQuality()) {
									errorFound = true;
									break;
								}
								errorIndex ++;
							} else {
								errorFound = true;
								break;
							}
						}
						if (errorFound) {
							i++;
							logger.error(i+" errorIndex\t: "+errorIndex);
						}
					}
					forCheck += System.nanoTime()-start;
				}
			}
			// Tries to commit the transaction
			start = System.nanoTime();
			// A prepare result of -1 means the transaction cannot be committed; the new values are
			// then discarded without an exception.
			int prepareResult = this.frm.prepareTransaction(txId);
			// -1: prepare failed, transaction must be rolled back
			if (prepareResult == -1) {
				this.frm.rollbackTransaction(txId);
			} else {
				// commit transaction
				this.frm.commitTransaction(txId);
				// commited!
			}
			forCommit += System.nanoTime()-start;
			if (DEBUG) {
				logger.info(String.format("Stats\r\n\tRead \t\t: %.3f\r\n\tMerge \t\t: %.3f\r\n\tSerialize \t: %.3f\r\n\tStore \t\t: %.3f\r\n\tCheck \t\t: %.3f\r\n\tCommit\t\t: %.3f",
						forRead/1e6,
						forMerge/1e6,
						forSerialize/1e6,
						forStore/1e6,
						forCheck/1e6,
						forCommit/1e6
				));
			}
		} catch (Exception exc) {
			// print error
			logger.error("Error occured during raw values storage", exc);
			// then throw it
			if (exc instanceof ResourceManagerException) {
				// Self recovery of file resource manager can be tried...
				logger.error("File manager failure. Trying to recover it ...");
				// Only resource manager failures trigger recovery; any other error just rolls back
				// the transaction. The exception is rethrown in both cases.
				boolean recoverySuccessfull = this.tryRecovery(txId);
				if (recoverySuccessfull == false) {
					logger.error("Recovery was unsuccessfull");
				} else {
					logger.info("Recovery was successfull");
				}
			} else {
				// Tries to rollback the started transaction
				if (txId != null) {
					try {
						this.frm.rollbackTransaction(txId);
					} catch (ResourceManagerException rollbackExc) {
						logger.error("Error during rollback of transaction", rollbackExc);
					}
				}
			}
			throw exc;
		} finally {
			// release lock
			this.writeLock.unlock();
		}
		// step 3 - remove old clusters
		if (this.windowWidth > 0 && lastValuesEndTimestamp != Long.MIN_VALUE) {
			try {
				// The cut-off lies windowWidth clusters before the end, e.g. windowWidth 24 with a
				// 1 hour raster removes clusters older than 24 hours before that timestamp.
				removeClusters(lastValuesEndTimestamp-(this.windowWidth*clusterSize.toMilli()));
			} catch (Exception exc) {
				logger.error("Error removing old clusters", exc);
			}
		}
	}

	/**
	 * Reads the measurements between the given timestamps from the raw measurements storage
	 * @param from read from timestamp, null -> begin of first cluster
	 * @param to read to timestamp, null -> end of last cluster
	 * @return measurements collected from external sources inside specified interval
	 */
	public Map<VariableInstance, IVarValuesCollection> readMeasurements(Long from, Long to) throws Exception {
		return this.readMeasurements(from, to, null);
	}

	/**
	 * Reads the measurements between the given timestamps from the raw measurements storage
	 * @param from read from timestamp, null -> begin of first cluster
	 * @param to read to timestamp, null -> end of last cluster
	 * @param instances variable instances which values will be read, null -> all
	 * @return measurements collected from external sources inside specified interval
	 */
	public Map<VariableInstance, IVarValuesCollection> readMeasurements(Long from, Long to, Set<VariableInstance> instances) throws Exception {
		Map<VariableInstance, IVarValuesCollection> measurements = new HashMap<>();
		// Open bounds are taken from the cluster files on disk; with no cluster files at all an
		// empty map is returned.
		if (from == null) {
			from = this.getFirstClusterBegin();
		}
		if (to == null) {
			to = this.getLastClusterEnd();
		}
		if (from == null || to == null) {
			return measurements;
		}
		// An empty or reversed interval is rejected; from must be strictly below to.
		if (to <= from) {
			throw new IllegalArgumentException();
		}
		// prepare resource manager
		String txId = null;
		try {
			// read all new measurements
			this.readLock.lock();
			txId = this.frm.generatedUniqueTxId();
			this.frm.startTransaction(txId);
			// Starts at the raster slot containing from, so a value beginning in an earlier part
			// of that cluster is still seen and then filtered.
			for (long clusterBegin = this.clusterSize.getRasterBegin(from); clusterBegin < to; clusterBegin += this.clusterSize.toMilli()) {
				ValuesCluster cluster = this.readCluster(txId, clusterBegin, instances);
				for (Entry<VariableInstance, IVarValuesCollection> entry : cluster.getClusterValues().entrySet()) {
					VariableInstance instance = entry.getKey();
					IVarValuesCollection clusterInstanceValues = entry.getValue();
					IVarValuesCollection instanceValues = measurements.get(instance);
					if (instanceValues == null) {
						instanceValues = new IVarValuesCollection();
						measurements.put(instance, instanceValues);
					}
					// filter cluster values and add them to instance values
					for (IVarValue vv : clusterInstanceValues) {
						MeasuredValue mv = (MeasuredValue)vv;
						// Half-open overlap test: a value ending exactly at from or starting
						// exactly at to is excluded.
						if (from < mv.getEndTimestamp() && mv.getStartTimestamp() < to) {
							instanceValues.add(mv);
						}
					}
				}
			}
		} catch (Exception exc) {
			// print error
			logger.error("Error occured during raw values read", exc);
			// then throw it
			throw exc;
		} finally {
			// commit the transaction
			if (txId != null) {
				try {
					// Reads also run in a transaction, which is committed rather than rolled back
					// when done; a failure here is ignored so it cannot hide the read result or an
					// earlier exception.
					this.frm.commitTransaction(txId);
				} catch (Exception e) {}
			}
			// Each result collection is closed before it is handed back to the caller.
			measurements.values().forEach((v) -> v.close());
			this.readLock.unlock();
		}
		return measurements;
	}

	/**
	 * Read measurements from database from given set, between from and to timestamps
	 * and returns only missing time intervals from given timestamps
	 * @param from read from timestamp
	 * @param to read to timestamp
	 * @return for each variable instance (from set) returns list of intervals which must be read from external datasource
	 * @throws Exception error opening cluster file or reading values
	 */
	public Map<VariableInstance, TsIntervals> getMissingIntervals(Set<VariableInstance> instances, long from, long to) throws Exception {
		Map<VariableInstance, TsIntervals> missingIntervals = new HashMap<>();
		Map<VariableInstance, Long> lastTimestamps = new HashMap<>();
		for (VariableInstance instance : instances) {
			missingIntervals.put(instance, new TsIntervals());
			// Each instance starts with from as the end of its covered time, so an instance with
			// no stored values gets the whole interval from..to as missing.
			lastTimestamps.put(instance, from);
		}
		// This check comes after the maps are filled, but an invalid interval still throws before
		// any file is read.
		if (to <= from) {
			throw new IllegalArgumentException();
		}
		// prepare resource manager
		String txId = null;
		try {
			// read all new measurements
			this.readLock.lock();
			txId = this.frm.generatedUniqueTxId();
			this.frm.startTransaction(txId);
			for (long clusterBegin = this.clusterSize.getRasterBegin(from); clusterBegin < to; clusterBegin += this.clusterSize.toMilli()) {
				ValuesCluster cluster = this.readCluster(txId, clusterBegin, instances);
				for (Entry<VariableInstance, IVarValuesCollection> entry : cluster.getClusterValues().entrySet()) {
					VariableInstance instance = entry.getKey();
					if (!instances.contains(instance)) {
						continue;
					}
					IVarValuesCollection clusterInstanceValues = entry.getValue();
					TsIntervals instanceMissingIntervals = missingIntervals.get(instance);
					Long lastTs = lastTimestamps.get(instance);
					// filter cluster values and add them to instance values
					for (IVarValue vv : clusterInstanceValues) {
						MeasuredValue mv = (MeasuredValue)vv;
						if (from < mv.getEndTimestamp() && mv.getStartTimestamp() < to) {
							// A gap exists when a value starts after the previous covered end; an
							// invalid value is itself treated as missing up to its end. Example:
							// lastTs 100, a valid value [150,200) adds the gap [100,150); an
							// invalid value [200,260) adds [200,260).
							if (lastTs < mv.getStartTimestamp() || !mv.isValid()) {
								long missingIntervalEndTs = mv.isValid() ? mv.getStartTimestamp() : mv.getEndTimestamp();
								instanceMissingIntervals.addInterval(lastTs, missingIntervalEndTs);
							}
							// The covered end moves to each overlapping value's end, carried
							// across clusters in lastTimestamps.
							lastTs = mv.getEndTimestamp();
						}
					}
					lastTimestamps.put(instance, lastTs);
				}
			}
			for (VariableInstance instance : lastTimestamps.keySet()) {
				long lastTs = lastTimestamps.get(instance);
				// Anything after the last stored value up to to is missing as well.
				if (lastTs < to) {
					TsIntervals instanceMissingIntervals = missingIntervals.get(instance);
					instanceMissingIntervals.addInterval(lastTs, to);
				}
			}
			return missingIntervals;
		} catch (Exception exc) {
			// print error
			logger.error("Error occured during raw values read", exc);
			// then throw it
			throw exc;
		} finally {
			// commit the transaction
			if (txId != null) {
				try {
					this.frm.commitTransaction(txId);
				} catch (Exception e) {}
			}
			this.readLock.unlock();
		}
	}

	/**
	 * Reads the measurements between the given timestamps from the raw measurements storage
	 * and sequntially passes read values to the given callback
	 * @param from read from timestamp
	 * @param to read to timestamp
	 * @param readCallback receives the values of each read cluster together with the progress
	 */
	public void readMeasurements(final long from, final long to, SequentialReadCallback readCallback) throws Exception {
		if (to <= from) {
			throw new IllegalArgumentException();
		}
		// prepare resource manager
		String txId = null;
		try {
			// read all new measurements
			this.readLock.lock();
			txId = this.frm.generatedUniqueTxId();
			this.frm.startTransaction(txId);
			// Number of raster slots between from and to, used only for the progress fraction;
			// e.g. a 1 hour raster with from 00:30 and to 03:10 gives 4 slots, and progress runs
			// 0.25, 0.5, 0.75, 1.0.
			int clusters = (int)((this.clusterSize.getRasterEnd(to) - this.clusterSize.getRasterBegin(from))/this.clusterSize.toMilli());
			int clusterIndex = 0;
			for (long clusterBegin = this.clusterSize.getRasterBegin(from); clusterBegin < to; clusterBegin += this.clusterSize.toMilli()) {
				ValuesCluster cluster = this.readCluster(txId, clusterBegin);
				for (Entry<VariableInstance, IVarValuesCollection> entry : cluster.getClusterValues().entrySet()) {
					IVarValuesCollection clusterInstanceValues = entry.getValue();
					// Only clusters cut by from or to are filtered; clusters fully inside the
					// interval are passed on unchanged.
					if (clusterBegin < from || clusterBegin + this.clusterSize.toMilli() > to) {
						// check boundaries of interval
						try (IVarValuesCollection filteredValues = new IVarValuesCollection()) {
							for (IVarValue val : clusterInstanceValues) {
								MeasuredValue mv = (MeasuredValue) val;
								// Unlike the other reads, a value must lie entirely inside
								// from..to to be passed on here.
								if (mv.getStartTimestamp() >= from && mv.getEndTimestamp() <= to) {
									filteredValues.add(val);
								}
							}
							entry.setValue(filteredValues);
						}
					}
				}
				// notify about progress
				readCallback.read(((double)++clusterIndex)/clusters, cluster.getClusterValues());
			}
		} catch (Exception exc) {
			// print error
			logger.error("Error occured during raw values read", exc);
			// then throw it
			throw exc;
		} finally {
			// commit the transaction
			if (txId != null) {
				try {
					this.frm.commitTransaction(txId);
				} catch (Exception e) {}
			}
			this.readLock.unlock();
		}
	}

	/**
	 * Removes all clusters prior to given timestamp
	 * @param upToTs timestamp to remove to
	 * @throws Exception error removing folder or/and cluster
	 */
	public void removeClusters(long upToTs) throws Exception {
		// Folder and file names are in UTC, so the cut-off is converted in UTC too.
		LocalDateTime upToDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(upToTs), ZoneOffset.UTC);
		LocalDate upToDate = upToDateTime.toLocalDate();
		try {
			this.writeLock.lock();
			for (File subDir : this.dir.listFiles(File::isDirectory)) {
				try {
					LocalDate subDirDate = LocalDate.parse(subDir.getName(), FOLDER_NAME_FORMATER);
					// A whole day folder before the cut-off day is deleted; on the cut-off day
					// itself only files whose cluster begin lies before the cut-off time are
					// deleted.
					if (subDirDate.isBefore(upToDate)) {
						// remove cluster / empty directories before upToDate date
						FileUtils.deleteDirectory(subDir);
					} else if (subDirDate.isEqual(upToDate)) {
						// remove all cluster files before upToDateTime date/time
						for (File f : subDir.listFiles(File::isFile)) {
							String fileName = f.getName();
							if (fileName.endsWith("."+MEASUREMENTS_FILE_EXT)) {
								try {
									LocalDateTime fileDateTime = LocalDateTime.parse(
											fileName.substring(0, fileName.length() - (MEASUREMENTS_FILE_EXT.length()+1)),
											CLUSTER_FILE_NAME_FORMATER);
									if (fileDateTime.isBefore(upToDateTime)) {
										// delete cluster file
										f.delete();
									}
								} catch (Exception dtparseexc) {}
							}
						}
					}
				} catch (Exception dateParseException) {}
			}
		} finally {
			// release lock
			this.writeLock.unlock();
		}
	}

	/**
	 * Searches for first cluster created
	 * @return begin timestamp of first cluster or null if no cluster found
	 */
	private Long getFirstClusterBegin() {
		File storeDir = new File(this.frm.getStoreDir());
		// Takes the first cluster file that parses, in name order of the directory listing;
		// folders and files with other names are skipped.
		for (File subDir : sortByName(storeDir.listFiles(file -> file.isDirectory()))) {
			try {
				LocalDate.parse(subDir.getName(), FOLDER_NAME_FORMATER);
				for (File subFile : sortByName(subDir.listFiles(file -> file.isFile()))) {
					String fileName = subFile.getName();
					if (fileName.endsWith("."+MEASUREMENTS_FILE_EXT)) {
						fileName = fileName.substring(0, fileName.length() - (MEASUREMENTS_FILE_EXT.length()+1));
						try {
							LocalDateTime ldt = LocalDateTime.parse(fileName, CLUSTER_FILE_NAME_FORMATER);
							Instant ts = ldt.atOffset(ZoneOffset.UTC).toInstant();
							return ts.toEpochMilli();
						} catch (DateTimeParseException parseExc) {};
					}
				}
			} catch (DateTimeParseException parseExc) {};
		}
		return null;
	}

	/**
	 * Searches for last cluster created
	 * @return end timestamp of last cluster or null if no cluster found
	 */
	private Long getLastClusterEnd() {
		File storeDir = new File(this.frm.getStoreDir());
		File[] subDirs = sortByName(storeDir.listFiles(file -> file.isDirectory()));
		// Walks the listing backwards and returns the end of the first cluster file that parses,
		// i.e. its begin plus one raster slot.
		for (int j = subDirs.length - 1; j >= 0; j--) {
			File subDir = subDirs[j];
			try {
				LocalDate.parse(subDir.getName(), FOLDER_NAME_FORMATER);
				File[] subFiles = sortByName(subDir.listFiles(file -> file.isFile()));
				for (int i = subFiles.length - 1; i >= 0; i--) {
					File subFile = subFiles[i];
					String fileName = subFile.getName();
					if (fileName.endsWith("."+MEASUREMENTS_FILE_EXT)) {
						fileName = fileName.substring(0, fileName.length() - (MEASUREMENTS_FILE_EXT.length()+1));
						try {
							LocalDateTime ldt = LocalDateTime.parse(fileName, CLUSTER_FILE_NAME_FORMATER);
							Instant ts = ldt.atOffset(ZoneOffset.UTC).toInstant();
							return ts.toEpochMilli() + this.clusterSize.toMilli();
						} catch (DateTimeParseException parseExc) {};
					}
				}
			} catch (DateTimeParseException parseExc) {};
		}
		return null;
	}

	/**
	 * Sorts the given files by name and returns the same array
	 */
	private static File[] sortByName(File[] files) {
		Arrays.sort(files);
		return files;
	}

	/**
	 * Gets the file path string of cluster storage file relative to storage directory
	 * @param clusterBegin begin timestamp of cluster
	 * @return the file path string of cluster storage file relative to storage directory
	 */
	private String getClusterFile(long clusterBegin) {
		// The path is built in UTC; e.g. clusterBegin 0 gives "1970.01.01/1970.01.01 00_00.mvcl"
		// relative to the storage directory.
		LocalDateTime clusterTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(clusterBegin), ZoneOffset.UTC);
		String folderName = FOLDER_NAME_FORMATER.format(clusterTime);
		String fileName = folderName + "/" + CLUSTER_FILE_NAME_FORMATER.format(clusterTime) + "." + MEASUREMENTS_FILE_EXT;
		return fileName;
	}

	/**
	 * Reads all values from cluster
	 * @param clusterBegin starting timestamp of cluster
	 * @return valuesCluster with starting timestamp clusterBegin
	 * @throws ResourceManagerException if error occurs during frm handling read
	 * @throws IOException error reading values from cluster file
	 * @see ValuesCluster
	 */
	private ValuesCluster readCluster(Object txId, long clusterBegin) throws ResourceManagerException, IOException {
		return readCluster(txId, clusterBegin, null);
	}

	/**
	 * Reads all values from cluster
	 * @param clusterBegin starting timestamp of cluster
	 * @param instances variable instances which values will be read
	 * null -> read all values in cluster
	 * @return valuesCluster with starting timestamp clusterBegin
	 * @throws ResourceManagerException if error occurs during frm handling read
	 * @throws IOException error reading values from cluster file
	 * @see ValuesCluster
	 */
	private ValuesCluster readCluster(Object txId, long clusterBegin, Set<VariableInstance> instances) throws ResourceManagerException, IOException {
		ValuesCluster cluster;
		String clusterFileName = this.getClusterFile(clusterBegin);
		// read existing values from cluster file
		if (this.frm.resourceExists(txId, clusterFileName)) {
			InputStream is = this.frm.readResource(txId, clusterFileName);
			byte[] data;
			try {
				data = IOUtils.toByteArray(is);
			} finally {
				is.close();
			}
			// decode data
			ByteBuffer buffer = ByteBuffer.wrap(data);
			try {
				cluster = ValuesCluster.deserialize(buffer, instances);
			} catch (Exception exc) {
				// Any decoding error is turned into an IOException naming the file.
				throw new IOException(String.format("Error deserializing file %s: %s", clusterFileName, exc.getMessage()));
			}
			// The begin stored inside the file must match the slot the file name was derived from.
			if (cluster.getClusterBegin() != clusterBegin) {
				throw new IOException("wrong cluster begin!");
			}
		} else {
			cluster = new ValuesCluster(clusterBegin);
		}
		return cluster;
	}

	/**
	 * Merges new values (master) into stored values (slave). Both are expected in time order; the
	 * result is in time order and no two results overlap, since a value is only added when it
	 * starts at or after the end of the previously added one (prevValue). Example: stored [0,10)
	 * [10,20) [20,30), new [10,20) gives stored [0,10), new [10,20), stored [20,30).
	 */
	private static IVarValuesCollection mergeValues(IVarValuesCollection master, IVarValuesCollection slave) {
		try (IVarValuesCollection merged = new IVarValuesCollection()) {
			if (master == null || master.isEmpty()) {
				// nothing to cut
				merged.addAll(slave);
			} else if (slave == null || slave.isEmpty()) {
				// master exists, but new values enpty -> add all master
				merged.addAll(master);
			} else {
				Iterator<IVarValue> masterIterator = master.iterator();
				Iterator<IVarValue> slaveIterator = slave.iterator();
				MeasuredValue masterValue = (MeasuredValue) masterIterator.next();
				MeasuredValue slaveValue = (MeasuredValue) slaveIterator.next();
				MeasuredValue prevValue = null;
				while (masterValue != null && slaveValue != null) {
					// new values -> cut "out of range" ones
					if (slaveValue.getEndTimestamp() <= masterValue.getStartTimestamp()) {
						if (prevValue == null || prevValue.getEndTimestamp() <= slaveValue.getStartTimestamp()) {
							merged.add(slaveValue);
							prevValue = slaveValue;
						}
						// go to next value
						if (slaveIterator.hasNext()) {
							slaveValue = (MeasuredValue) slaveIterator.next();
						} else {
							slaveValue = null;
						}
						continue; // skip rest
					}
					// new values -> check whether old value is to be removed
					while (slaveValue != null && slaveValue.getStartTimestamp() < masterValue.getEndTimestamp()) {
						if (slaveIterator.hasNext()) {
							slaveValue = (MeasuredValue) slaveIterator.next();
						} else {
							slaveValue = null;
						}
					}
					// old value found, that shall not be cut and shall remain in result
					if (prevValue == null || prevValue.getEndTimestamp() <= masterValue.getStartTimestamp()) {
						merged.add(masterValue);
						prevValue = masterValue;
					}
					// go to next value
					if (masterIterator.hasNext()) {
						masterValue = (MeasuredValue) masterIterator.next();
					} else {
						masterValue = null;
					}
				}
				// just finish what the algorithm above might left ...
				while (masterValue != null) {
					if (prevValue.getEndTimestamp() <= masterValue.getStartTimestamp()) {
						merged.add(masterValue);
						prevValue = masterValue;
					}
					// go to next value
					if (masterIterator.hasNext()) {
						masterValue = (MeasuredValue) masterIterator.next();
					} else {
						masterValue = null;
					}
				}
				while (slaveValue != null) {
					if (prevValue.getEndTimestamp() <= slaveValue.getStartTimestamp()) {
						merged.add(slaveValue);
						prevValue = slaveValue;
					}
					// go to next value
					if (slaveIterator.hasNext()) {
						slaveValue = (MeasuredValue) slaveIterator.next();
					} else {
						slaveValue = null;
					}
				}
			}
			return merged;
		}
	}

	/**
	 * Callback for sequentially read clusters
	 *
	 */
	public static interface SequentialReadCallback {
		/**
		 * Called once per raster slot in time order, also for slots without a file, with progress
		 * in 0..1 and that cluster's values.
		 */
		void read(double progress, Map<VariableInstance, IVarValuesCollection> clusterValues);
	}
}
