/*
 * Holds a collection of values together with the timestamp its cluster begins at and the Raster
 * given as its cluster size; all three are set once in the constructor and only read through
 * getters.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ewms.core.time.Raster;

public class IVarValuesCollectionCluster {

    private final long clusterBeginTs;
    private final Raster clusterSize;
    private final IVarValuesCollection clusterValues;

    public IVarValuesCollectionCluster(long clusterBeginTs, Raster clusterSize, IVarValuesCollection clusterValues) {
        this.clusterBeginTs = clusterBeginTs;
        this.clusterSize = clusterSize;
        this.clusterValues = clusterValues;
    }

    public long getClusterBeginTs() {
        return clusterBeginTs;
    }

    public Raster getClusterSize() {
        return clusterSize;
    }

    public IVarValuesCollection getClusterValues() {
        return clusterValues;
    }
}
