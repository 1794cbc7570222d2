/*
 * Writer for the realtime archive view that accepts no supplement edits: deleting reports success
 * without doing anything, and applying changes reports failure.
 */
package de.selnenia.ewms.server.valueswriter;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.storage.ArchiveStorages;

public class HighResValuesWriter extends AbstractValuesWriter
{
    public HighResValuesWriter(RasterizedValues values)
    {
        // Unlike the global writer, the window is always passed as raster length times window
        // width, even when the width is zero or negative.
        super("de.selnenia.ewms.server.valueswriter.realtime",
              "High Resolution Values Writer",
              ArchiveStorages.getRealtimeViewInstance(),
              values,
              Server.getConfig().getRealtimeViewRaster().toMilli() * Server.getConfig().getRealtimeViewWindowWidth());
    }

    @Override
    public boolean deleteSupplementValue(VariableInstance instance, Integer selector, long fromTs, long toTs, User user) { return true; }

    @Override
    public boolean applySupplementValuesChanges(SupplementValueChange[] changes, boolean overwriteLaterUnrasterizedValues, User user) { return false; }
}
