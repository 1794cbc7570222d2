/*
 * Iterable of IVarValuesCollectionCluster items built from one Raster cluster size and one
 * collection; each iterator() call creates a new IVarValuesCollectionSpliterator from these same
 * two fields.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ewms.core.time.Raster;

import java.util.Iterator;

public class IVarValuesCollectionClustered implements Iterable<IVarValuesCollectionCluster> {

    private final Raster clusterSize;
    private final IVarValuesCollection values;

    public IVarValuesCollectionClustered(Raster clusterSize, IVarValuesCollection values) {
        this.clusterSize = clusterSize;
        this.values = values;
    }

    @Override
    public Iterator<IVarValuesCollectionCluster> iterator() {
        return new IVarValuesCollectionSpliterator(clusterSize, values);
    }
}
