/*
 * Forwards each supplement-value write to two IValuesWriter targets, the low-resolution writer
 * first and then the high-resolution one, and returns only the low-resolution result. Both receive
 * the same arguments unchanged, so the two caches see identical deletions and changes.
 */
package de.selnenia.ewms.server.rasterizedvalues;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.ewms.server.model.IValuesWriter;

/**
 * Compound values writer write to two different caches:
 * low resolution Valuescache which is the actual valuescache of the rastrized view
 * and high resolution Valuescache which contains raw values
 */
public class CompoundValuesWriter implements IValuesWriter
{
  private final IValuesWriter lowResWriter;
  private final IValuesWriter highResWriter;

  public CompoundValuesWriter(IValuesWriter lowResWriter, IValuesWriter highResWriter)
  {
    this.lowResWriter = lowResWriter;
    this.highResWriter = highResWriter;
  }

  @Override
  public boolean deleteSupplementValue(
      VariableInstance variableInstance, Integer oldValueCacheHintIndex, long fromTs, long toTs, User user)
  {
    // The low-resolution call runs first; if it throws, the high-resolution writer is never called
    // for this deletion.
    boolean lowResResult
        = lowResWriter.deleteSupplementValue(variableInstance, oldValueCacheHintIndex, fromTs, toTs, user);
    // The high-resolution result is discarded, so a false from this writer does not change what
    // the caller sees.
    highResWriter.deleteSupplementValue(variableInstance, oldValueCacheHintIndex, fromTs, toTs, user);
    return lowResResult;
  }

  @Override
  public boolean applySupplementValuesChanges(SupplementValueChange[] changes, boolean overwriteLaterUnrasterizedValues, User user)
  {
    // Same order as the deletion: low resolution decides the return value, and an exception here
    // skips the high-resolution write.
    boolean lowResResult = lowResWriter.applySupplementValuesChanges(changes, overwriteLaterUnrasterizedValues, user);
    highResWriter.applySupplementValuesChanges(changes, overwriteLaterUnrasterizedValues, user);
    return lowResResult;
  }
}
