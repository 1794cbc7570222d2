package de.selnenia.ewms.server.rasterizedvalues;

import de.selnenia.ewms.core.time.Raster;

/**
 * Describes a way for a class to create a IVarValuesCache
 */
public interface IVarValuesCacheFactory<T extends IVarValuesCache>
{
  /**
   * Get the ID of the factory used to get a factory from the factory registry
   * @return The id of this factory
   */
  String getId();

  /**
   * Builds a cache whose values are aligned to the given raster.
   */
  T create(Raster raster);
}
