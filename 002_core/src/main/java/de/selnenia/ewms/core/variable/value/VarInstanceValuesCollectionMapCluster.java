/*
 * Holds the values of several variable instances that fall into one cluster. The cluster is given
 * by its raster begin timestamp and the raster used to build it. All three parts are fixed at
 * construction.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;

import java.util.Map;

public class VarInstanceValuesCollectionMapCluster {

    private final long clusterBeginTs;
    private final Raster clusterSize;

    private final Map<VariableInstance, IVarValuesCollection> instanceValues;

    public VarInstanceValuesCollectionMapCluster(long clusterBeginTs, Raster clusterSize, Map<VariableInstance, IVarValuesCollection> clusterValeues) {
        this.clusterBeginTs = clusterBeginTs;
        this.clusterSize = clusterSize;
        // Keeps the given map reference, so later changes to that map are visible through
        // getInstanceValues.
        this.instanceValues = clusterValeues;
    }

    public long getClusterBeginTs() {
        return clusterBeginTs;
    }

    public Raster getClusterSize() {
        return clusterSize;
    }

    public Map<VariableInstance, IVarValuesCollection> getInstanceValues() {
        return instanceValues;
    }

}
