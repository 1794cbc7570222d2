/*
 * Groups a time-ordered stream of values into consecutive clusters, where all values in one
 * cluster share the same raster begin under the given cluster raster. The iterator reads the
 * collection's own iterator one value ahead. The first value that falls into a new raster is kept
 * in a field and begins the next cluster. The cluster begin timestamp is also carried between
 * calls. Calls to next therefore build the clusters strictly in sequence and never revisit earlier
 * values.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ewms.core.time.Raster;

import java.util.Iterator;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

public class IVarValuesCollectionSpliterator implements Iterator<IVarValuesCollectionCluster> {

    /**
     * The raster that decides which cluster a value belongs to; it is also passed on to each
     * produced cluster.
     */
    private final Raster clusterSize;

    private final Iterator<IVarValue> valuesIterator;

    /**
     * Raster begin of the cluster the next call will build; it stays null until the first value
     * has been placed.
     */
    private Long clusterBeginTs = null;
    /**
     * Look-ahead value that has been read but not yet put into a cluster; null means nothing is
     * pending.
     */
    private IVarValue value = null;

    public IVarValuesCollectionSpliterator(Raster clusterSize, IVarValuesCollection values) {
        this.clusterSize = clusterSize;
        this.valuesIterator = values.iterator();
    }

    public boolean hasNext() {
        // More clusters exist while a look-ahead value is pending or the underlying iterator still
        // has values.
        if (value == null && !valuesIterator.hasNext())
            return false;
        return true;
    }

    @SneakyThrows
    public IVarValuesCollectionCluster next() {
        if (!hasNext())
            throw new NoSuchElementException();

        try (IVarValuesCollection clusterValues = new IVarValuesCollection()) {
            // Only the very first call, or a call after the pending value was used, has to pull a
            // fresh value here.
            if (value == null) {
                value = valuesIterator.next();
            }
            long valueClusterBeginTimestamp;
            while (true) {
                // Stored values are clustered by their start; other values use end minus one, so
                // an end exactly on a raster boundary is looked up one unit earlier.
                if (value instanceof IStoredVarValue) {
                    valueClusterBeginTimestamp = clusterSize.getRasterBegin(((IStoredVarValue) value).getStartTimestamp());
                } else {
                    valueClusterBeginTimestamp = clusterSize.getRasterBegin(value.getEndTimestamp() - 1);
                }
                if (clusterBeginTs == null) {
                    clusterBeginTs = valueClusterBeginTimestamp;
                }
                // A value from a different raster ends this cluster and stays in value as the
                // first element of the next one.
                if (clusterBeginTs != valueClusterBeginTimestamp)
                    break;

                clusterValues.add(value);
                // value = null if no next
                if (valuesIterator.hasNext()) {
                    value = valuesIterator.next();
                } else {
                    // Clearing value at the end of input is what makes hasNext return false after
                    // this cluster.
                    value = null;
                    break;
                }
            }
            IVarValuesCollectionCluster result = new IVarValuesCollectionCluster(clusterBeginTs, clusterSize, clusterValues);
            // Carries the raster begin of the pending value forward as the begin of the following
            // cluster.
            clusterBeginTs = valueClusterBeginTimestamp;
            return result;
        }
    }

    @SneakyThrows
    public static void main(String[] args) {
        IVarValuesCollection testColl;
        try (IVarValuesCollection newColl = new IVarValuesCollection()) {
            for (int i = 0; i < 100; i++) {
                newColl.add(new MeasuredValue(i * 10, ((i + 1) * 10), i, 1d));
            }
            testColl = newColl;
        }
        for (IVarValuesCollectionCluster cluster : new IVarValuesCollectionClustered(Raster.Milli_100, testColl)) {
            System.out.println(cluster.getClusterBeginTs());
            System.out.println(cluster.getClusterValues().toString());
        }
    }

}
