/*
 * Stores time-stamped values per entity and optional parameter as half-open intervals in a sorted
 * key-value store, one record per interval, keyed by the serialized entity and parameter followed
 * by the interval's end and then its start. A caller calls open() first, which prepares the
 * directory and creates the environment that every other method uses. Writes run inside a
 * transaction from beginTransaction(), while loadValues opens its own read transaction. Saving and
 * deleting split, trim or merge stored intervals so that records for one key never overlap.
 * readFromCursor signals that a record belongs to another key by throwing NoSuchElementException,
 * and the scans catch this to end.
 */
package de.selnenia.ewms.server.db.randomaccess;

import de.selnenia.ewms.core.time.TimeIntervalValue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class TimeIntervalDB<E, P, V> {
  public static final String VERSION_FILE = "version.txt";
  /**
   * Written only when version.txt does not exist yet; an existing file is never read or compared.
   */
  public static final String VERSION = "0|com.castortech.mdbxjni_0.11.0";

  private MDBXEnv env;
  private final String dbPath;
  /**
   * The entity and param serializers only build the key prefix; the value serializer only handles
   * record payloads.
   */
  protected final ByteArraySerializer<E> entitySerializer;
  protected final ByteArraySerializer<P> paramSerializer;
  protected final ByteArraySerializer<V> valueSerializer;

  public TimeIntervalDB(String dbPath, ByteArraySerializer<E> entitySerializer, ByteArraySerializer<P> paramSerializer,
      ByteArraySerializer<V> valueSerializer) {
    this.dbPath = dbPath;
    this.entitySerializer = entitySerializer;
    this.paramSerializer = paramSerializer;
    this.valueSerializer = valueSerializer;
  }

  /**
   * Creates the directory and the version marker only if they are missing, so repeated calls leave
   * existing data alone; an IOException is rethrown as IllegalStateException carrying only its
   * message.
   */
  public void init() {
    File f = new File(dbPath);
    if (!f.exists())
      f.mkdirs();
    File v = new File(f, VERSION_FILE);
    if (!v.exists()) {
      try (BufferedWriter w = new BufferedWriter(new FileWriter(v))) {
        w.write(VERSION);
      } catch (IOException e) {
        throw new IllegalStateException(e.getMessage());
      }
    }
  }

  /**
   * Must run before any other method, because env stays null until it does.
   */
  public boolean open() {
    init();
    File f = new File(dbPath);
    env = new MDBXEnv(f);
    return true;
  }

  public boolean close() {
    return false;
  }

  /**
   * The returned write transaction is the one the save and delete methods expect as their txn
   * argument.
   */
  public MDBXTxn beginTransaction() {
    return env.txnWrite();
  }

  public ArrayList<TimeIntervalValue<V>> loadValues(E entity, long fromTs, long toTs) {
    return loadValues(entity, null, fromTs, toTs);
  }

  /**
   * The end timestamp comes before the start in the key, so seeking to prefix plus fromTs lands on
   * the first interval whose end is at least fromTs, for non-negative timestamps in big-endian
   * byte order. Intervals that end exactly at fromTs are skipped. The scan stops at the first
   * interval that starts at or after toTs, and each match is added through in(fromTs, toTs).
   */
  public ArrayList<TimeIntervalValue<V>> loadValues(E entity, P param, long fromTs, long toTs) {
    ArrayList<TimeIntervalValue<V>> result = new ArrayList<>();
    TimeIntervalValue<V> prev = null;
    byte[] key = createKey(entity, param);
    ByteBuffer startKey = ByteBuffer.allocate(key.length + 8);
    startKey.put(key);
    startKey.putLong(fromTs);
    try (MDBXTxn txn = env.txnRead(); MDBXTxn.MDBXCursor cursor = txn.openCursor()) {
      boolean found = cursor.seekAtLeast(startKey.array());
      while (found) {
        TimeIntervalValue<V> current = readFromCursor(key, cursor);
        // Stored intervals for one key must not overlap; an overlap found during the scan aborts
        // the load.
        if (prev != null && prev.getToTs() > current.getFromTs())
          throw new IllegalStateException(String.format("Inkonsistent time data %s-%s", prev, current));
        if (current.getToTs() > fromTs) {
          if (current.getFromTs() >= toTs)
            break;
          result.add(current.in(fromTs, toTs));
        }
        found = cursor.seekNext();
        prev = current;
      }
    } catch (NoSuchElementException e) {
    }
    return result;
  }

  public void saveValues(MDBXTxn txn, E entity, Collection<TimeIntervalValue<V>> val) {
    saveValues(txn, entity, null, val);
  }

  /**
   * Takes intervals sorted by start, each non-empty and not overlapping the one before, and checks
   * this before touching storage. Overlapped parts of stored intervals are deleted and their
   * uncovered remainders are kept. Values that are null are not written, so they clear their
   * range. Example: stored [0,100)=A, save [20,30)=B: the head [0,20)=A is kept, B is added, the
   * tail becomes [30,100)=A, and three records are written.
   */
  public void saveValues(MDBXTxn txn, E entity, P param, Collection<TimeIntervalValue<V>> val) {
    if (val == null || val.isEmpty())
      return;
    Iterator<TimeIntervalValue<V>> check = val.iterator();
    TimeIntervalValue<V> first = check.next();
    long fromTs = first.getFromTs();
    long toTs = first.getToTs();
    if (fromTs >= toTs)
      throw new IllegalArgumentException("Inconsistent first value time range");
    while (check.hasNext()) {
      first = check.next();
      if (toTs > first.getFromTs())
        throw new IllegalArgumentException("Unsequentional values");
      if (first.getFromTs() >= first.getToTs())
        throw new IllegalArgumentException("Inconsistent value time range");
      toTs = first.getToTs();
    }
    byte[] entityKey = createKey(entity, param);

    ByteBuffer startKey = ByteBuffer.allocate(entityKey.length + 8);
    startKey.put(entityKey);
    startKey.putLong(fromTs);
    ArrayList<TimeIntervalValue<V>> reinsert = new ArrayList<>();
    TimeIntervalValue<V> stored = null;
    TimeIntervalValue<V> nextVal = null;
    boolean twoParted = false;
    try (MDBXTxn.MDBXCursor cursor = txn.openCursor()) {
      // Finds the first stored interval ending at or after the first new value's start;
      // NoSuchElementException means the key has no such record.
      boolean found = cursor.seekAtLeast(startKey.array());
      if (found) {
        try {
          stored = readFromCursor(entityKey, cursor);
        } catch (NoSuchElementException e) {
          stored = null;
        }
      }

      for (TimeIntervalValue<V> currentVal : val) {
        // A stored interval that ends before this value starts is queued unchanged; the final put
        // writes it under the same key again.
        if (stored != null && stored.getToTs() < currentVal.getFromTs())
          reinsert.add(stored);
        // The stored interval covers both ends of the new value, so its head up to the new start
        // is kept here and its tail is split off below.
        if (stored != null && stored.getFromTs() < currentVal.getFromTs()
            && currentVal.getToTs() < stored.getToTs()) {
          reinsert.add(new TimeIntervalValue<>(stored.getFromTs(), currentVal.getFromTs(), stored.getValue()));
        }
        // Consumes every stored interval that ends inside the new value, keeping only a head that
        // starts before it. twoParted means stored is a synthetic tail whose record was already
        // deleted, so the cursor record is not deleted again.
        while (stored != null && stored.getToTs() <= currentVal.getToTs()) {
          if (currentVal.getIntersectDuration(stored) > 0 || currentVal.continues(stored)) {
            if (stored.getFromTs() < currentVal.getFromTs()) {
              reinsert.add(new TimeIntervalValue<>(stored.getFromTs(), currentVal.getFromTs(), stored.getValue()));
            }
            if (!twoParted)
              cursor.delete();
          }
          if (cursor.seekNext()) {
            try {
              stored = readFromCursor(entityKey, cursor);
              twoParted = false;
            } catch (NoSuchElementException e) {
              stored = null;
            }
          } else
            stored = null;
        }
        if (currentVal.getValue() != null) {
          reinsert.add(currentVal);
        }
        // A stored interval that runs past the new value's end, or for which continues(currentVal)
        // holds, is cut down to its tail from the new end. Its record is deleted once, and
        // twoParted keeps later passes from deleting it a second time.
        if (stored != null) {
          if ((stored.getFromTs() < currentVal.getToTs() && currentVal.getToTs() < stored.getToTs())
              || stored.continues(currentVal)) {
            stored = new TimeIntervalValue<V>(currentVal.getToTs(), stored.getToTs(), stored.getValue());
            if (!twoParted)
              cursor.delete();
            twoParted = true;
          }
        }
        nextVal = currentVal;
      }
    }
    // A leftover tail is written back only if it starts exactly where the last new value ended.
    if (stored != null && twoParted) {
      if (nextVal.getToTs() == stored.getFromTs()) {
        reinsert.add(stored);
      }
    }
    // The queue must already be in time order, and any overlap is an error. Touching neighbours
    // with equal values are merged, so [0,20)=A followed by [20,30)=A becomes one record [0,30)=A.
    ArrayList<TimeIntervalValue<V>> sorted = new ArrayList<>();
    for (TimeIntervalValue<V> ins : reinsert) {
      if (sorted.size() == 0) {
        sorted.add(ins);
      } else {
        nextVal = sorted.get(sorted.size() - 1);
        if (nextVal.getToTs() > ins.getFromTs())
          throw new IllegalStateException();
        if (nextVal != null && nextVal.getToTs() == ins.getFromTs()) {
          if (nextVal.getValue().equals(ins.getValue())) {
            nextVal = new TimeIntervalValue<V>(nextVal.getFromTs(), ins.getToTs(), ins.getValue());
            sorted.set(sorted.size() - 1, nextVal);
            continue;
          }
        }
        sorted.add(ins);
      }
    }
    for (TimeIntervalValue<V> ins : sorted) {
      // Key is prefix, then end, then start, matching what readFromCursor decodes.
      ByteBuffer key = ByteBuffer.allocate(entityKey.length + 16);
      key.put(entityKey);
      key.putLong(ins.getToTs());
      key.putLong(ins.getFromTs());
      txn.put(key.array(), valueSerializer.serialize(ins.getValue()));
    }
  }

  public void deleteValues(MDBXTxn txn, E entity, long fromTs, long toTs) {
    deleteValues(txn, entity, null, fromTs, toTs);
  }

  /**
   * Removes the range [fromTs, toTs) from the stored intervals and keeps the parts outside it.
   * Example: stored [0,100), delete 20..30: [0,20) and [30,100) are queued and the original is
   * deleted. Since [30,100) has the same end, it is written again under the original key. The scan
   * stops before deleting the first interval that starts at or after toTs.
   */
  public void deleteValues(MDBXTxn txn, E entity, P param, long fromTs, long toTs) {
    byte[] entityKey = createKey(entity, param);

    ByteBuffer startKey = ByteBuffer.allocate(entityKey.length + 8);
    startKey.put(entityKey);
    startKey.putLong(fromTs);
    ArrayList<TimeIntervalValue<V>> reinsert = new ArrayList<>();
    try (MDBXTxn.MDBXCursor cursor = txn.openCursor()) {
      boolean found = cursor.seekAtLeast(startKey.array());
      while (found) {
        TimeIntervalValue<V> current = readFromCursor(entityKey, cursor);
        // An interval that ends exactly at fromTs only touches the range and is left in place.
        if (current.getToTs() > fromTs) {
          if (current.getFromTs() < fromTs && current.getToTs() > fromTs) {
            reinsert.add(new TimeIntervalValue<V>(current.getFromTs(), fromTs, current.getValue()));
          }
          if (current.getFromTs() < toTs && current.getToTs() > toTs) {
            reinsert.add(new TimeIntervalValue<V>(toTs, current.getToTs(), current.getValue()));
          }
          if (current.getFromTs() >= toTs) {
            break;
          }
          cursor.delete();
        }
        found = cursor.seekNext();
      }
    } catch (NoSuchElementException e) {
    }
    for (TimeIntervalValue<V> ins : reinsert) {
      ByteBuffer key = ByteBuffer.allocate(entityKey.length + 16);
      key.put(entityKey);
      key.putLong(ins.getToTs());
      key.putLong(ins.getFromTs());
      txn.put(key.array(), valueSerializer.serialize(ins.getValue()));
    }
  }

  public void deleteValues(MDBXTxn txn, E entity) {
    deleteValues(txn, entity, null);
  }

  /**
   * Deletes every record whose key starts with this prefix; readFromCursor is called only to throw
   * at the first record with a different prefix, which ends the loop.
   */
  public void deleteValues(MDBXTxn txn, E entity, P param) {
    byte[] entityKey = createKey(entity, param);
    try (MDBXTxn.MDBXCursor cursor = txn.openCursor()) {
      boolean found = cursor.seekAtLeast(entityKey);
      while (found) {
        readFromCursor(entityKey, cursor);
        cursor.delete();
        found = cursor.seekNext();
      }
    } catch (NoSuchElementException e) {
    }
  }

  /**
   * The overloads without a param pass null straight to paramSerializer.
   */
  private byte[] createKey(E entity, P param) {
    byte[] e = entitySerializer.serialize(entity);
    byte[] p = paramSerializer.serialize(param);
    byte[] res = Arrays.copyOf(e, e.length + p.length);
    System.arraycopy(p, 0, res, e.length, p.length);
    return res;
  }

  // Key layout: entity/param key, followed by toTs and fromTs
  private TimeIntervalValue<V> readFromCursor(byte[] entityKey, MDBXTxn.MDBXCursor cursor)
      throws NoSuchElementException {
    // A key that is too short or has another prefix yields NoSuchElementException, which the
    // callers treat as the end of this key's records.
    byte[] bytes = cursor.getKey();
    byte[] val = cursor.getVal();
    if (bytes.length >= entityKey.length + 16
        && Arrays.equals(entityKey, 0, entityKey.length, bytes, 0, entityKey.length)) {
      ByteBuffer buffer = ByteBuffer.wrap(cursor.getKey());
      buffer.position(entityKey.length);
      long toTs = buffer.getLong();
      long fromTs = buffer.getLong();
      return createTimeIntervalValue(fromTs, toTs, valueSerializer.deserialize(val));
    }
    throw new NoSuchElementException();
  }

  /**
   * Subclasses can override this hook to build their own TimeIntervalValue from each decoded
   * record.
   */
  protected TimeIntervalValue<V> createTimeIntervalValue(long fromTs, long toTs, V value) {
    return new TimeIntervalValue<>(fromTs, toTs, value);
  }

  public String getDbPath() {
    return dbPath;
  }
}
