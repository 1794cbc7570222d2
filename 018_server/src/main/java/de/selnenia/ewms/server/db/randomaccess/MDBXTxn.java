package de.selnenia.ewms.server.db.randomaccess;

import com.castortech.mdbxjni.Cursor;
import com.castortech.mdbxjni.CursorOp;
import com.castortech.mdbxjni.Entry;
import com.castortech.mdbxjni.Transaction;

import java.util.concurrent.locks.Lock;

public class MDBXTxn implements AutoCloseable {

  private final Lock lock;

  private final MDBXEnv env;

  private final Transaction txn;

  private MDBXTxn(MDBXEnv env, boolean readOnly) {
    lock = readOnly ? env.readLock : env.writeLock;
    this.env = env;
    // The lock is taken before the native transaction is created. If createTransaction throws, the
    // lock is released here, because close() is never reached.
    lock.lock();
    try {
      txn = env.env.createTransaction(readOnly);
    } catch (RuntimeException | Error e) {
      lock.unlock();
      throw e;
    }
  }

  public static MDBXTxn txnRead(MDBXEnv env) {
    return new MDBXTxn(env, true);
  }

  public static MDBXTxn txnWrite(MDBXEnv env) {
    return new MDBXTxn(env, false);
  }

  /**
   * new cursor for this transaction
   * @return
   */
  public MDBXCursor openCursor() {
    return new MDBXCursor(this);
  }

  /**
   * get value for key.
   * @param key
   * @return
   */
  public byte[] get(byte[] key) {
    return env.db.get(this.txn, key);
  }

  /**
   * put key/value.
   * @param key
   * @param val
   */
  public void put(byte[] key, byte[] val) {
    env.db.put(this.txn, key, val);
  }

  /**
   * delete key.
   * @param key
   */
  public void del(byte[] key) {
    env.db.delete(this.txn, key);
  }

  /**
   * commit transaction.
   */
  public void commit() {
    txn.commit();
  }

  /**
   * rollback transaction.
   */
  public void abort() {
    // After abort or commit, close() must still be called to release the lock.
    txn.abort();
  }

  /**
   * if transaction was commited all changes will be persisted. else it will be
   * rolled back. Frees resources
   */
  @Override
  public void close() {
    // Closing the native transaction comes before unlocking, so no other writer can start while
    // this one is still open.
    txn.close();
    lock.unlock();
  }

  public static class MDBXCursor implements AutoCloseable {

    private final Cursor cursor;

    private Entry entry;

    private MDBXCursor(MDBXTxn txn) {
      cursor = txn.env.db.openCursor(txn.txn);
    }

    /**
     * goto first key.
     * @return
     */
    public boolean seakFirst() {
      // Until a seek succeeds, entry is null, and getKey and getVal would throw.
      entry = cursor.get(CursorOp.FIRST);
      if (entry != null) {
        return true;
      }
      return false;
    }

    /**
     * frees the resources.
     */
    public void close() {
      cursor.close();
    }

    /**
     * seek the first key greater than or equal to id.
     * @param id
     * @return
     */
    public boolean seekAtLeast(byte[] id) {
      entry = cursor.get(CursorOp.SET_RANGE, id);

      if (entry != null) {
        return true;
      }
      return false;
    }

    /**
     * get current key.
     * @return
     */
    public byte[] getKey() {
      return entry.getKey();
    }

    /**
     * goto next key/value.
     * @return
     */
    public boolean seekNext() {
      entry = cursor.get(CursorOp.NEXT);
      if (entry != null) {
        return true;
      }
      return false;
    }

    /**
     * delete key pos of cursor.
     */
    public void delete() {
      cursor.delete();
      // The entry is cleared after delete, so a seek is needed before reading the cursor again.
      entry = null;
    }

    /**
     * get value at key pos of cursor.
     * @return
     */
    public byte[] getVal() {
      return entry.getValue();
    }

  }

}
