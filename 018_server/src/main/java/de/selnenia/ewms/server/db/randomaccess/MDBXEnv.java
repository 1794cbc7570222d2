package de.selnenia.ewms.server.db.randomaccess;

import com.castortech.mdbxjni.Database;
import com.castortech.mdbxjni.Env;
import com.castortech.mdbxjni.EnvConfig;
import com.castortech.mdbxjni.JNI;

import de.selnenia.ewms.server.bundle.Activator;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.fx.core.log.Logger;

/**
 * 
 * settings and root directory for an mdbx env. offers read and write transactions
 * read transactions are shared between multiple calles. A write transaction is always exclusive
 *
 */
public class MDBXEnv {

  private static Logger logger;

  static {
    if (Activator.getLoggerFactory() != null) {
      logger = Activator.getLoggerFactory().createLogger(MDBXEnv.class.getName());
    } else {
      logger = null;
    }
  }

  private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

  final Lock readLock = readWriteLock.readLock();
  final Lock writeLock = readWriteLock.writeLock();

  Env env;
  Database db;

  public MDBXEnv(File dir) {
    // accessing the JNI class makes sure the native part is initialized
    int i = JNI.MDBX_VERSION_MAJOR;
    if (logger != null) 
      logger.info("JNI MDBX INIT Successfull. MDBX Version " + Env.version());
    else
      System.out.println("JNI MDBX INIT Successfull. MDBX Version " + Env.version());

    dir.mkdirs();

    try {
      EnvConfig envConfig = new EnvConfig();
      env = new Env();

      long mbSize = 1024 * 1024;

      long sizeLower = 10 * mbSize;
      // Map sizes are in bytes: 1 MB is 1048576, and 1000 * 1 MB * 500 is roughly 500 GB. All of
      // this is long arithmetic, so it does not overflow.
      long sizeUpper = 1000 * mbSize * 500; // 500GB
      long growthStep = 100 * mbSize; // 100MB
      // The shrink threshold is 1.2 times the growth step, 120 MB, so the map does not shrink
      // right after a single growth step.
      long shrinkThreshold = (long) (growthStep * 1.2);
      envConfig.setMapLower(sizeLower);
      envConfig.setMapUpper(sizeUpper);
      envConfig.setMapGrowth(growthStep);
      envConfig.setMapShrink(shrinkThreshold);

      env.open(dir.getAbsolutePath(), envConfig);

      db = env.openDatabase();
    } catch (Exception exc) {
      // This frees an env or db that was partly opened before the exception is thrown again.
      // close() is null-safe, so it can run even if open never happened.
      close();
      throw exc;
    }
  }

  /**
   * new read transaction (shared).
   * 
   * @return
   */
  public MDBXTxn txnRead() {
    return MDBXTxn.txnRead(this);
  }

  /**
   * new write transaction (exclusive).
   * 
   * @return
   */
  public MDBXTxn txnWrite() {
    return MDBXTxn.txnWrite(this);
  }

  /**
   * free all resources.
   */
  public void close() {
    if (db != null) {
      db.close();
      db = null;
    }

    if (env != null) {
      env.close();
      env = null;
    }
  }
}
