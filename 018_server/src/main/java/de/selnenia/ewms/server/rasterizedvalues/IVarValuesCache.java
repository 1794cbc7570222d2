package de.selnenia.ewms.server.rasterizedvalues;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;

import java.util.Collection;

/**
 * Describes a Cache for Values of Variable Instances
 */
public interface IVarValuesCache
{
  /**
   * Key used by the single-key overloads.
   */
  String DEFAULT_KEY = "#default key";
  String PLC_RAW_VALUES_KEY = "#PLC key";
  /**
   * Get the Raster used for the cached values
   * @return The Raster
   */
  Raster getRaster();

  /**
   * add IntValuesCollection to cache
   * @param instance The Variableinstance the values belong to
   * @param values the Cached IntValues
   */
  default void push(VariableInstance instance, IVarValuesCollection values)
  {
    push(instance, DEFAULT_KEY, values);
  }

  /**
   * Stores values under a separate key so one instance can hold several independent series.
   */
  void push(VariableInstance instance, String key, IVarValuesCollection values);
  /**
   * empties the cash from a certain timestamp and adds 1 value to it
   * @param instance The Variableinstance the values belong to
   * @param newEndTs  The timestamp to delete from
   */
  default void resetValues(VariableInstance instance, long newEndTs)
  {
    resetValues(instance, DEFAULT_KEY, newEndTs);
  }

  /**
   * Keyed variant of resetValues; entries from newEndTs on are removed for that key only.
   */
  void resetValues(VariableInstance instance, String key,  long newEndTs);

  /**
   * Returns Cached values
   * @param instance The Variableinstance the values belong to
   * @param fromTs The timestamp to get values from
   * @param toTs The end timestamp of values (inclusive)
   * @return The cached values
   */
  default IVarValuesCollection get(VariableInstance instance, long fromTs, long toTs)
  {
    return get(instance, DEFAULT_KEY, fromTs, toTs);
  }

  /**
   * Keyed variant of get; reads only values stored under that key.
   */
  IVarValuesCollection get(VariableInstance instance, String key, long fromTs, long toTs);

  long getLastValueTs();

  /**
   * Lists the keys under which values of the instance are stored.
   */
  Collection<String> getKeys(VariableInstance instance);

  /**
   * Empties the whole cache
   */
  void clearCache();
  void clearCacheForInstance(VariableInstance instance);
  /**
   * Removes cached values older than toTimestamp for all instances.
   */
  void clearCacheToTimestamp(long toTimestamp);
  /**
   * Removes cached values from fromTimestamp onwards for all instances.
   */
  void clearCacheFromTimestamp(long fromTimestamp);

  /**
   * returns the size of the cache inside the RAM
   * @return Size in Bytes
   */
  long getRAMSize();

  /**
   * returns the size of the cache inside the HDD
   * @return Size in Bytes
   */
  long getHDDSize();

  /**
   * shuts down the cache
   */
  default void destroy(){};
}
