/*
 * Groups the values of several variable instances into time clusters of a fixed raster size and
 * returns them one cluster start at a time, in ascending order of start. The constructor wraps
 * each non-empty collection in its own per-instance spliterator. Each call to next() keeps one
 * pending cluster per instance and returns those whose start equals the smallest pending start. It
 * then pulls the following cluster for each instance it used. An instance with no values in a time
 * span is simply left out of that span's result.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

public class VarInstanceValuesCollectionMapSpliterator implements Iterator<VarInstanceValuesCollectionMapCluster>{
	private final Raster clusterSize;
	/**
	 * Holds only instances whose collection was non-empty; next() looks spliterators up here by
	 * instance when it advances them.
	 */
	private final Map<VariableInstance, IVarValuesCollectionSpliterator> variableInstancesSpliterators = new HashMap<>();
	
	private boolean hasNext = false;
	/**
	 * Null until the first next() call; after that, the smallest start among the pending clusters,
	 * or Long.MAX_VALUE once none are left.
	 */
	private Long clusterBeginTs = null;
	/**
	 * One cluster per instance that has been read ahead but not yet returned; an instance is
	 * removed once its spliterator runs out.
	 */
	private final Map<VariableInstance, IVarValuesCollectionCluster> nextClusters = new HashMap<>();	

	public VarInstanceValuesCollectionMapSpliterator(Raster clusterSize, Map<VariableInstance, IVarValuesCollection> instanceValues) {
		this.clusterSize = clusterSize;
		for(Map.Entry<VariableInstance, IVarValuesCollection> entry: instanceValues.entrySet()) {
			if 	( entry.getValue().isEmpty() ) {
				continue;
			}
			IVarValuesCollectionSpliterator spliterator = new IVarValuesCollectionSpliterator( clusterSize, entry.getValue() );
			this.variableInstancesSpliterators.put( entry.getKey(), spliterator );
			// Starts true if at least one spliterator can deliver a cluster, so an empty or
			// all-empty input map gives an iterator that is exhausted from the start.
			this.hasNext |= spliterator.hasNext();
		}
	}
	
	@Override
	public boolean hasNext() {
		return this.hasNext;
	}

	@Override
	public VarInstanceValuesCollectionMapCluster next() {
		if ( !this.hasNext ) {
			throw new NoSuchElementException();
		}
		// Only the first call primes the read-ahead, taking one cluster from every spliterator and
		// keeping the earliest start.
		if ( this.clusterBeginTs == null ) {
			for(Map.Entry<VariableInstance, IVarValuesCollectionSpliterator> entry: this.variableInstancesSpliterators.entrySet()) {				
				VariableInstance instance = entry.getKey();
				IVarValuesCollectionSpliterator spliterator = entry.getValue();
				if (  !spliterator.hasNext() ) {
					continue;
				}
				IVarValuesCollectionCluster nextInstanceCluster = spliterator.next();
				if ( this.clusterBeginTs == null ) {
					this.clusterBeginTs = nextInstanceCluster.getClusterBeginTs();
				} else {
					this.clusterBeginTs = Math.min( this.clusterBeginTs, nextInstanceCluster.getClusterBeginTs() );
				}
				this.nextClusters.put( instance, nextInstanceCluster );
			}
		}
		
		Map<VariableInstance, IVarValuesCollection> clusterInstanceValues = new HashMap<>();
		for(Map.Entry<VariableInstance, IVarValuesCollectionCluster> entry: this.nextClusters.entrySet()) {				
			VariableInstance instance = entry.getKey();
			IVarValuesCollectionCluster valuesCluster = entry.getValue();
			// A cluster starting later stays in nextClusters for a later call. For example, with
			// pending starts A=0 and B=20, this call returns only A, and B waits.
			if (  valuesCluster.getClusterBeginTs() != this.clusterBeginTs ) {
				continue;
			}
			clusterInstanceValues.put( instance, valuesCluster.getClusterValues() );
		}
		
		// Only the instances just returned are advanced, so each cluster is handed out exactly
		// once.
		for(VariableInstance instance: clusterInstanceValues.keySet()) {
			IVarValuesCollectionSpliterator spliterator = this.variableInstancesSpliterators.get( instance );
			if ( spliterator.hasNext() ) {
				this.nextClusters.put( instance, spliterator.next() );
			} else {
				this.nextClusters.remove( instance );
			}
		}
		
		VarInstanceValuesCollectionMapCluster result = new VarInstanceValuesCollectionMapCluster( this.clusterBeginTs, this.clusterSize, clusterInstanceValues );
	
		// Recomputes the next start and hasNext from what is still pending; with nothing left,
		// hasNext becomes false and the start stays at Long.MAX_VALUE.
		this.clusterBeginTs = Long.MAX_VALUE;
		this.hasNext = false;	
		for(IVarValuesCollectionCluster valuesCluster: this.nextClusters.values()) {
			this.clusterBeginTs = Math.min( this.clusterBeginTs, valuesCluster.getClusterBeginTs() );
			this.hasNext = true; 
		}
		
		return  result;
	}

	@SneakyThrows
	public static void main(String[] args) {
		Map<VariableInstance, IVarValuesCollection> instanceValues = new HashMap<>();
		for(int j= 2; j < 6; j++) {
			VariableInstance instance = new VariableInstance(j);

			try (IVarValuesCollection testColl = new IVarValuesCollection()) {
				for(int i=0; i<10; i++) {
					// Skips every i that is a multiple of j, so each instance has different gaps;
					// for j=3 only i=1,2,4,5,7,8 are added.
					if ( (i % j) == 0 ) {
						continue;
					}
					testColl.add( new MeasuredValue(10*i, 10*(i+1), i+j, 1.0) );
				}
				instanceValues.put( instance, testColl);
			}
		}
		VarInstanceValuesCollectionMapClustered spliterator = new VarInstanceValuesCollectionMapClustered(Raster.Milli_20, instanceValues); 
		for(VarInstanceValuesCollectionMapCluster cluster: spliterator) {
			System.out.println( cluster.getClusterBeginTs() );
			for(Map.Entry<VariableInstance, IVarValuesCollection> entry: cluster.getInstanceValues().entrySet() ) {
				System.out.println( entry.getKey().getId() + ": " + entry.getValue().toString() );
			}
		}		
	}
	
}
