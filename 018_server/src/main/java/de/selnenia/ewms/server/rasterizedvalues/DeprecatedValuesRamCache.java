package de.selnenia.ewms.server.rasterizedvalues;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.Plausibility;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Values are stored per instance and key in fixed slots of byte clusters, 1000 raster steps per
 * cluster, keyed by the cluster start timestamp.
 */
public class DeprecatedValuesRamCache
{
  private static final int CLUSTER_SIZE = 1000;
  /**
   * Slot size is the largest serialized value: Supplement needs 1+8+8+8+1+8+4 = 38 bytes, Archive
   * 1+8+8+8+8+1 = 34, the rest 1+8+8+8+1 = 26.
   */
  private static final int VALUE_BYTES = Math
      .max(38, Math.max(34, 26));// max value variablelength DBs value possible with byte size

  private final String DEFAULT_KEY = "default cache key";

  private final Raster RASTER;

  //Build the database cache
  private final Table<VariableInstance, String, Map<Long, byte[]>> CACHE = HashBasedTable.create();
  private long lastValuesTs = Long.MIN_VALUE;

  public DeprecatedValuesRamCache(Raster raster)
  {
    RASTER = raster;
  }

  public void push(VariableInstance instance, IVarValue[] values)
  {
    push(instance, DEFAULT_KEY, values);
  }

  public void push(VariableInstance instance, String key, IVarValue[] values)
  {
    if (values.length == 0)
    {
      return;
    }
    // Get existing cache or create new one if necessary
    Map<Long, byte[]> clusters = getClusters(instance, key);

    //Get start timestamp of first cluster
    long firstElementEndTs = RASTER.getRasterEnd(values[0].getEndTimestamp());

    synchronized(clusters)
    {
      long clusterId = getClusterId(firstElementEndTs);

      // Slot index of the first value; e.g. raster 60000 ms and end 120000 in a cluster starting
      // at 0 gives slot 2.
      int j = (int) ((firstElementEndTs - clusterId) / RASTER.toMilli()); //Index of element in cluster

      // Values are written into consecutive slots, continuing into following clusters; the array
      // is assumed gapless in raster steps.
      for (int i = 0; i < values.length; )
      {

        byte[] cluster = clusters.get(clusterId);

        //Check if new cluster needs to be created
        boolean newCluster;
        // New clusters are only stored if they hold a non-NaN value, so all-NaN data costs no
        // memory.
        if (newCluster = (cluster == null))
        {
          cluster = new byte[CLUSTER_SIZE * VALUE_BYTES];
        }

        ByteBuffer byteBuffer = ByteBuffer
            .wrap(cluster, j * VALUE_BYTES, cluster.length - j * VALUE_BYTES);

        //Set position to first position of cluster
        boolean hasNonEmptyValues = false;
        // Only a run starting at slot 0 and reaching slot 1000 can cover the whole cluster.
        boolean wholeClusterWriten = j == 0;
        //Write remaining values in current cluster
        while (j < CLUSTER_SIZE && i < values.length)
        {
          byteBuffer.position(j++ * VALUE_BYTES);
          IVarValue value = values[i++];
          writeValue(byteBuffer, value);
          if (value.getValueSource() != ValueSource.NaN)
          {
            hasNonEmptyValues = true;
          }
        }

        //Check if whole cluster is written
        if (j != CLUSTER_SIZE && wholeClusterWriten)
        {
          wholeClusterWriten = false;
        }

        if (newCluster && hasNonEmptyValues)
        {
          clusters.put(clusterId, cluster);
        }
        else if (!newCluster && wholeClusterWriten && !hasNonEmptyValues)
        {
          clusters.remove(clusterId);
        }
        j = 0;
        clusterId += CLUSTER_SIZE * RASTER.toMilli();
      }
    }
    // lastValuesTs is guarded by CACHE's monitor.
    synchronized (CACHE)
    {
      lastValuesTs = Math.max(lastValuesTs,
                              RASTER.getRasterEnd(values[values.length - 1].getEndTimestamp()));
    }
  }

  public void pushEmpty(VariableInstance instance, long toTs)
  {
    pushEmpty(instance, DEFAULT_KEY, toTs);
  }

  public void pushEmpty(VariableInstance instance, String key, long toTs)
  {
    Map<Long, byte[]> clusters = getClusters(instance, key);
    synchronized(clusters)
    {
      clusters.clear();
    }
    // Updated without the CACHE lock, unlike push.
    lastValuesTs = Math.max(lastValuesTs, RASTER.getRasterEnd(toTs));
  }

  public long getLastValuesTs()
  {
    synchronized(CACHE)
    {
      return lastValuesTs;
    }
  }

  /**
   * Each value is represented by one byte for value source followed by
   * the bytes depending on the value source:
   * <ul>
   *   <li>
   *     For SupplementValue start and end timestamp as long, value as double,
   *     plausibility as one byte, timestamp of record time as long
   *     and user id as integer value.
   *   </li>
   *   <li>
   *     For ArchiveValue start and end timestamp as long, value and quality
   *     as double and plausibility as byte value.
   *   </li>
   *   <li>
   *     For NaN, calculated, model and mixed values the end timestamp as long,
   *     value and quality as double and plausibility as byte value.
   *   </li>
   *   <li>
   *     None and measured values are rejected.
   *   </li>
   * </ul>
   *
   * @param buffer service bytebuffer wrapping preallocated chunk
   *               of bytes for single cluster.
   * @param value  value to write, its source defines the written format
   */
  private static void writeValue(ByteBuffer buffer, IVarValue value)
  {
    final ValueSource source = value.getValueSource();
    switch (source)
    {
      case None ->
          throw new IllegalArgumentException("Trying to write None Value to ORM Cache");
      // These sources keep only the end timestamp; the start is not restored on read.
      case NaN, Calculated, Model, Mixed ->
      {
        buffer.put((byte) value.getValueSource().ordinal());
        buffer.putLong(value.getEndTimestamp());
        buffer.putDouble(value.getValue());
        buffer.putDouble(value.getQuality());
        buffer.put((byte) value.getPlausibility().ordinal());
      }
      case Archive ->
      {
        var av = ((ArchiveValue) value);
        buffer.put((byte) ValueSource.Archive.ordinal());
        buffer.putLong(av.getStartTimestamp());
        buffer.putLong(av.getEndTimestamp());
        buffer.putDouble(av.getValue());
        buffer.putDouble(av.getQuality());
        buffer.put((byte) av.getPlausibility().ordinal());
      }
      case Measured -> throw new IllegalArgumentException(
          "Trying to write Measured Value to ORM Cache");
      case Supplement ->
      {
        var sv = ((SupplementValue) value);
        buffer.put((byte) ValueSource.Supplement.ordinal());
        buffer.putLong(sv.getStartTimestamp());
        buffer.putLong(sv.getEndTimestamp());
        buffer.putDouble(sv.getValue());
        buffer.put((byte) sv.getPlausibility().ordinal());
        buffer.putLong(sv.getRecordedTimestamp());
        buffer.putInt(sv.getUserId());
      }
    }
  }

  public IVarValue[] get(VariableInstance instance, long fromTs, long toTs)
  {
    return get(instance, DEFAULT_KEY, fromTs, toTs);
  }

  public IVarValue[] get(VariableInstance instance, String key, long fromTs, long toTs)
  {
    // Both bounds must lie on the raster; values cover ends from fromTs+step to toTs.
    if (fromTs % RASTER.toMilli() != 0 || toTs % RASTER.toMilli() != 0)
    {
      throw new IllegalArgumentException("Illegal interval bounds");
    }
    // Get existing cache or create new one if necessary
    Map<Long, byte[]> clusters = getClusters(instance, key);

    // Collect values and return them
    int size = (int) ((toTs - fromTs) / RASTER.toMilli());
    IVarValue[] result = new IVarValue[size];

    //Get start timestamp of first cluster
    long firstElementEndTs = fromTs + RASTER.toMilli();

    long clusterId = getClusterId(firstElementEndTs);

    int j = (int) ((firstElementEndTs - clusterId) / RASTER.toMilli()); //Index of element in cluster

    synchronized(clusters)
    {
      for (int i = 0; i < size; )
      {
        byte[] cluster = clusters.get(clusterId);
        if (cluster == null)
        {
          // A missing cluster reads as NaN values for each remaining slot in it.
          while (j++ < CLUSTER_SIZE && i < size)
          {
            result[i] = VarValue.nan(fromTs + RASTER.toMilli() * (i + 1));
            i++;
          }
        }
        else
        {
          ByteBuffer
              byteBuffer =
              ByteBuffer.wrap(cluster, j * VALUE_BYTES, cluster.length - j * VALUE_BYTES);

          //Set position to first position of cluster
          while (j < CLUSTER_SIZE && i < size)
          {
            //Read next cluster
            byteBuffer.position(j++ * VALUE_BYTES);
            result[i] = readValue(byteBuffer);
            // An unknown source byte, including never written slots of an existing cluster, reads
            // back as NaN.
            if (result[i] == null)
            {
              result[i] = VarValue.nan(fromTs + (i + 1) * RASTER.toMilli());
            }
            i++;
          }
        }

        j = 0;
        clusterId += CLUSTER_SIZE * RASTER.toMilli();
      }
    }
    return result;
  }

  /**
   * Drops whole clusters starting before the cluster containing toTimestamp, so values up to one
   * cluster older may remain.
   */
  public void deleteValues(long toTimestamp)
  {
    long newFirstClusterTs = getClusterId(toTimestamp);
    synchronized (CACHE)
    {
      for (Map<Long, byte[]> values : CACHE.values())
      {
        synchronized (values)
        {
          List<Long> clustersToRemove = new LinkedList<>();
          var itr = values.keySet().iterator();
          while (itr.hasNext())
          {
            Long clusterId = itr.next();
            if (clusterId < newFirstClusterTs)
            {
              clustersToRemove.add(clusterId);
            }
          }
          //Remove clusters
          for (Long id : clustersToRemove)
          {
            values.remove(id);
          }
        }
      }
    }
  }

  public void deleteValues()
  {
    synchronized (CACHE)
    {
      CACHE.clear();
    }
  }

  public Collection<String> getCacheKeys(VariableInstance instance)
  {
    synchronized(CACHE)
    {
      var row = CACHE.row(instance);
      if (row != null)
      {
        return row.keySet();
      }
      return Collections.emptySet();
    }
  }

  /**
   * First of all it reads first byte of buffer and get this way type of value
   * which is saved earlier by {@link #writeValue} method.
   *
   * @param buffer buffer wrapping byte array chunk handled as single cluster
   * @return constructed value based on bytes representing it or null if the value source is not stored
   */
  private static IVarValue readValue(ByteBuffer buffer)
  {
    // The first byte is the ValueSource ordinal, so reordering that enum breaks stored clusters.
    final ValueSource source = ValueSource.values()[buffer.get()];
    switch (source)
    {
      case NaN, Calculated, Model, Mixed ->
          //Read VarValue
          //Order is very important
          {
            // Reads must follow the exact field order used in writeValue.
            return new VarValue(buffer.getLong(), buffer.getDouble(), buffer.getDouble(),
                                Plausibility.values()[buffer.get()], source);
          }
      case Archive ->
          //Read ArchiveValue
          //Order is very important
          {
            return new ArchiveValue(buffer.getLong(), buffer.getLong(), buffer.getDouble(),
                                    buffer.getDouble(),
                                    Plausibility.values()[buffer.get()]);
          }
      case Supplement ->
          //Read SupplementValue
          //Order is very important
          {
            return new SupplementValue(buffer.getLong(), buffer.getLong(), buffer.getDouble(),
                                       Plausibility.values()[buffer.get()], buffer.getLong(),
                                       buffer.getInt());
          }
      default -> {return null;}

    }
  }

  private Map<Long, byte[]> getClusters(VariableInstance instance, String key)
  {
    synchronized (CACHE)
    {
      Map<Long, byte[]> cachedValues = CACHE.get(instance, key);
      if (cachedValues == null)
      {
        cachedValues = new HashMap<>();
        CACHE.put(instance, key, cachedValues);
      }
      return cachedValues;
    }
  }

  /**
   * Start of the cluster containing timestamp; e.g. step 1000 ms and timestamp 2500000 gives
   * 2000000.
   */
  private long getClusterId(long timestamp)
  {
    long offset = timestamp % (CLUSTER_SIZE * RASTER.toMilli());
    return timestamp - offset;
  }
}
