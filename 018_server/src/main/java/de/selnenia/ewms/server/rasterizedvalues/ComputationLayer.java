/*
 * Holds, for one dependency depth, a map from variable instance to the time intervals still
 * missing for it, plus a read/write lock pair. None of the map accessors take that lock
 * themselves, and the map is a plain HashMap, so any locking is done by callers through
 * readLock/writeLock and their unlock counterparts.
 */
package de.selnenia.ewms.server.rasterizedvalues;

import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.variable.VariableInstance;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class ComputationLayer
{
  private final ReadWriteLock readWriteLock;
  private final Lock readLock;
  private final Lock writeLock;

  private final Map<VariableInstance, TsIntervals> missingData = new HashMap<>();

  ComputationLayer()
  {
    this.readWriteLock = new ReentrantReadWriteLock();
    this.readLock = readWriteLock.readLock();
    this.writeLock = readWriteLock.writeLock();
  }

  TsIntervals getMissingIntervals(VariableInstance instance)
  {
    // Returns null when no intervals were ever created for this instance.
    return missingData.get(instance);
  }

  TsIntervals createMissingIntervals(VariableInstance instance)
  {
    var intervals = new TsIntervals();

    // Replaces any earlier TsIntervals for the same instance, discarding what it held.
    missingData.put(instance, intervals);

    return intervals;
  }

  public Collection<Map.Entry<VariableInstance, TsIntervals>> getAllMissingIntervals()
  {
    // Returns the live entry view, so later puts or clear() are visible to anyone iterating it.
    return missingData.entrySet();
  }

  /**
   * Counts instances that have an entry, including those whose intervals are empty, not the number
   * of intervals inside them.
   */
  int intervals()
  {
    return missingData.size();
  }

  /**
   * A layer whose entries all hold empty TsIntervals still counts as empty; only a non-empty
   * interval set makes this false.
   */
  boolean isEmpty()
  {
    for (var intervals : missingData.values())
    {
      if(!intervals.isEmpty())
        return false;
    }

    return true;
  }

  void clear()
  {
    missingData.clear();
  }

  void readLock()
  {
    this.readLock.lock();
  }

  void readUnlock()
  {
    this.readLock.unlock();
  }

  void writeLock()
  {
    this.writeLock.lock();
  }

  void writeUnlock()
  {
    this.writeLock.unlock();
  }

}
