/*
 * Exposes a map of instance value collections as a sequence of clusters under the given raster. It
 * does this by handing both fields to VarInstanceValuesCollectionMapSpliterator.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;

import java.util.Iterator;
import java.util.Map;

public class VarInstanceValuesCollectionMapClustered implements Iterable<VarInstanceValuesCollectionMapCluster> {

    private final Raster clusterSize;

    /**
     * Kept by reference, so the iteration sees the map's contents at the time iterator is called.
     */
    private final Map<VariableInstance, IVarValuesCollection> instanceValues;

    public VarInstanceValuesCollectionMapClustered(Raster clusterSize, Map<VariableInstance, IVarValuesCollection> instanceValues) {
        this.clusterSize = clusterSize;
        this.instanceValues = instanceValues;
    }

    public Iterator<VarInstanceValuesCollectionMapCluster> iterator() {
        // Each call returns a fresh iterator over the same map, so the clusters can be traversed
        // more than once.
        return new VarInstanceValuesCollectionMapSpliterator(clusterSize, instanceValues);
    }

}
