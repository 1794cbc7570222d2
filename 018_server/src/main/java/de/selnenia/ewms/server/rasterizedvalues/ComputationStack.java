/*
 * Tracks, per variable instance, the time ranges that still have to be recomputed, grouped into
 * ComputationLayer objects by the depth ORMCache assigns to each instance. addToComputationLayer
 * records a range, notifies invalidation listeners, passes it to a StateModel custom algorithm if
 * one is registered, and then recurses into every dependent instance with a range derived for that
 * dependent's type. expandComputationStackRange and addToComputationStack feed ranges for many
 * instances at once. Only isEmpty and intervals take this stack's read lock; the mutating methods
 * rely on callers holding the lock.
 */
package de.selnenia.ewms.server.rasterizedvalues;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.calculated.FormulaEvaluator;
import de.selnenia.ewms.server.custom.CustomAlgorithms;
import de.selnenia.ewms.server.model.IComputationBounds;
import de.selnenia.ewms.server.model.StateModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ComputationStack
{
  private final ReadWriteLock readWriteLock;
  private final Lock readLock;
  private final Lock writeLock;

  private final RasterizedValues rasterizedValues;
  private final Raster RASTER;
  /**
   * Keyed by depth; TreeMap iterates layers in ascending depth order.
   */
  private final TreeMap<Integer, ComputationLayer> LAYER_STACK = new TreeMap<>();

  ComputationStack(RasterizedValues rasterizedValues)
  {
    this.readWriteLock = new ReentrantReadWriteLock();
    this.readLock = readWriteLock.readLock();
    this.writeLock = readWriteLock.writeLock();

    this.rasterizedValues = rasterizedValues;
    this.RASTER = rasterizedValues.getRaster();
  }

  /**
   * Empties every layer but keeps the layer objects in the stack.
   */
  void clearComputationStack()
  {
    for (var layer : LAYER_STACK.values())
    {
      layer.clear();
    }
  }


  /**
   * Marks the range between the current end of the bounds and toTs as missing
   * for all instances that are calculated or have a supplement value strategy.
   *
   * @param toTs   new end of the computed range
   * @param bounds current computation bounds
   */
  void expandComputationStackRange(long toTs, IComputationBounds bounds)
  {
    if (bounds.getValuesEndTs() >= toTs)
      return;

    // Bounds with the old start but the new end, so clamping further down uses the extended range
    // rather than cutting at the old end.
    IComputationBounds newBounds = new IComputationBounds()
    {
      @Override
      public long getValuesStartTs()
      {
        return bounds.getValuesStartTs();
      }

      @Override
      public long getValuesEndTs()
      {
        return toTs;
      }
    };

    for (var instance : ORMCache.getVariableInstances())
    {
      // Instances of type None or PLC without a supplement strategy are skipped; any other
      // instance is marked.
      if (instance.getSupplementValueStrategy() == null && (instance.getType() == VariableInstanceType.None
          || instance.getType() == VariableInstanceType.PLC))
      {
        continue;
      }

      // Marks only the new part, from the old end to toTs.
      addToComputationLayer(instance, bounds.getValuesEndTs(), toTs, newBounds);
    }
  }

  void addToComputationStack(long fromTs, long toTs, IComputationBounds bounds)
  {
    if (toTs <= fromTs)
    {
      throw new IllegalArgumentException("Inconsistent computation stack interval");
    }

    for (var instance : ORMCache.getVariableInstances())
    {
      addToComputationLayer(instance, fromTs, toTs, bounds);
    }

  }

  void addToComputationLayer(VariableInstance instance, long fromTs, long toTs,
                             IComputationBounds bounds)
  {
    addToComputationLayer(instance, fromTs, toTs, bounds, false);
  }

  void addToComputationLayer(VariableInstance instance, long fromTs, long toTs,
                             IComputationBounds bounds, boolean skipCurrentInstance)
  {
    // A range starting before the bounds is clipped; if nothing remains it is dropped silently.
    // Example: start 1000, fromTs 500, toTs 800 gives fromTs 1000, then returns.
    if (fromTs < bounds.getValuesStartTs())
    {
      fromTs = bounds.getValuesStartTs();
      if (toTs <= fromTs)
      {
        return;
      }
    }

    // A range that is empty or reversed without clipping is rejected.
    if (toTs <= fromTs)
    {
      throw new IllegalArgumentException("Inconsistent computation stack interval");
    }

    var missingData = getMissingIntervalsOrDefault(instance);

    // A range already fully recorded stops here, which also ends the recursion through dependents
    // that were already marked.
    if (missingData.containsInterval(fromTs, toTs))
    {
      return;
    }

    // With skipCurrentInstance the instance's own range is neither recorded nor announced, but the
    // custom model and the dependents are still processed.
    if (!skipCurrentInstance)
    {
      missingData.addInterval(fromTs, toTs);

      // notify listeners that newly added intervals are now invalidated
      for(var invalidationListener : rasterizedValues.getOnVarValuesInvalidatedListeners())
        invalidationListener.valuesInvalidated(rasterizedValues, instance, fromTs, toTs);
    }

    // wenn custom variable, dann computation stack direkt in der model info speichern
    var customAlgorithm = CustomAlgorithms.getAlgorithm(instance.getResultCustomAlgorithmId(), rasterizedValues);
    if (customAlgorithm != null && customAlgorithm instanceof StateModel<?, ?> modelAlgorithm)
    {
      modelAlgorithm.addMissingInterval(instance, fromTs, toTs);
    }

    for (var dependent : ORMCache.getDependentInstances(instance))
    {
      if (dependent.getType() == VariableInstanceType.Calculated)
      {
        var interval = FormulaEvaluator.getDependentInterval(dependent, fromTs, toTs, bounds, RASTER);

        // Recursion uses the four-argument overload, so dependents are always recorded.
        addToComputationLayer(dependent, interval.getFromTs(), interval.getToTs(), bounds);
      }
      else if (dependent.getType() == VariableInstanceType.Custom)
      {
        var customAlgorithmFactory = CustomAlgorithms.getAlgorithmFactory(dependent.getResultCustomAlgorithmId());
        if (customAlgorithmFactory != null)
        {
          TsInterval interval = customAlgorithmFactory.getDependencyManager()
              .getDependentInterval(rasterizedValues, dependent, fromTs, toTs);

          //Test if the compuattionstack is part of the actual view or the global view
          long dependentTo = interval.getToTs();
          long dependentFrom = interval.getFromTs();
          // Views other than the global one clip a custom dependent's range to their own bounds;
          // the global view keeps the full range.
          if(this != Server.getRawValuesViews().getGlobalView().getComputationStack())
          {
            dependentTo = Math.min(dependentTo, bounds.getValuesEndTs());
            dependentFrom = Math.max(dependentFrom, bounds.getValuesStartTs());
          }

          addToComputationLayer(dependent, dependentFrom, dependentTo, bounds);
        }
      }
      else
      {
        // Other dependent types inherit the same range unchanged.
        addToComputationLayer(dependent, fromTs, toTs, bounds);
      }
    }
  }

  private TsIntervals getMissingIntervalsOrDefault(VariableInstance instance)
  {
    // Layers are created on first use for the instance's depth, then the instance's interval set
    // is created on first use as well.
    int depth = ORMCache.getInstanceLayer(instance);

    ComputationLayer computeLayer = LAYER_STACK.get(depth);

    if (computeLayer == null)
    {
      computeLayer = new ComputationLayer();
      LAYER_STACK.put(depth, computeLayer);
    }

    TsIntervals intervals = computeLayer.getMissingIntervals(instance);

    if(intervals == null)
    {
      intervals = computeLayer.createMissingIntervals(instance);
    }

    return intervals;
  }

  ComputationLayer getComutationLayer(VariableInstance instance)
  {
    // Returns null when no layer exists yet at the instance's depth.
    return LAYER_STACK.get(ORMCache.getInstanceLayer(instance));
  }

  Collection<ComputationLayer> getComputationLayers()
  {
    return LAYER_STACK.values();
  }

  /**
   * Builds a new map of the same TsIntervals objects, not copies; when the same instance appears
   * in several layers, a deeper layer's entry overwrites a shallower one.
   */
  Map<VariableInstance, TsIntervals> getAllMissingIntervals()
  {
    Map<VariableInstance, TsIntervals> missingData = new HashMap<>();

    for(var layer : LAYER_STACK.values())
    {
      for(var entry : layer.getAllMissingIntervals())
      {
        missingData.put(entry.getKey(), entry.getValue());
      }
    }

    return missingData;
  }

  /**
   * Holds the read lock while scanning, so it waits for any writer holding the write lock.
   */
  public boolean isEmpty()
  {
    try
    {
      readLock();

      for (var layer : getComputationLayers())
      {
        if (!layer.isEmpty())
          return false;
      }

      return true;
    }
    finally
    {
      readUnlock();
    }

  }

  public int intervals()
  {
    try
    {
      // Sums the per-layer entry counts, that is instances with an entry, not individual
      // intervals.
      int intervals = 0;
      readLock();
      for (var layer : getComputationLayers())
      {
        intervals += layer.intervals();
      }
      return intervals;
    }
    finally
    {
      readUnlock();
    }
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

  /**
   * Returns false at once instead of waiting when the lock is held elsewhere.
   */
  boolean tryWriteLock()
  {
    return this.writeLock.tryLock();
  }
}
