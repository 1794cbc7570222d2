/*
 * Collects the parameters of a value query: the view type, an optional view index, optional from
 * and to bounds as epoch milliseconds, an optional raster, and the variable instances to fetch.
 * Each instance carries an optional aggregation. Callers construct the request and then add
 * instances; getInstances hands out the live list.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class GetValuesRequest {
    private final RawValuesViewType viewType;
    private final Integer viewIndex;
    private final Long from;
    private final Long to;
    private final ComplexRaster raster;
    private final List<VarValuesRequestInstance> instances = new ArrayList<>();

    public GetValuesRequest(RawValuesViewType viewType, Integer viewIndex, Instant from, Instant to, ComplexRaster raster) {
        // Instant bounds become epoch milliseconds, and a null bound stays null.
        this(viewType, viewIndex, from!=null ? from.toEpochMilli() : null, to!=null ? to.toEpochMilli() : null,  raster);
    }

    public GetValuesRequest(RawValuesViewType type, Integer viewIndex, Long from, Long to, ComplexRaster raster) {
        // The view type is the only required argument; every other one may be null.
        if(type==null) throw new IllegalArgumentException();

        this.viewType = type;
        this.viewIndex = viewIndex;
        this.from = from;
        this.to = to;
        this.raster = raster;
    }

    public RawValuesViewType getViewType() {
        return this.viewType;
    }

    public Integer getViewIndex() {
        return viewIndex;
    }

    public Long getFrom() {
        return from;
    }

    public Long getTo() {
        return to;
    }

    public ComplexRaster getRaster() {
        return raster;
    }

    public Collection<VarValuesRequestInstance> getInstances() {
        // Returns the internal list itself, so a caller's changes to it also change this request.
        return this.instances;
    }

    public void addInstance(int instanceId) {
        instances.add(new VarValuesRequestInstance(instanceId, null));
    }

    public void addInstance(int instanceId, Aggregation aggr) {
        instances.add(new VarValuesRequestInstance(instanceId, aggr));
    }

    public void addInstances(int[] instanceIds) {
        // Every id is added with a null aggregation.
        addInstances(instanceIds, null);
    }

    public void addInstances(VariableInstance[] instance) {
        // Only each instance's id is kept, with no aggregation.
        Arrays.stream(instance).forEach(i -> addInstance(i.getId()));

    }

    public void addInstances(int[] instanceIds, Aggregation[] aggrs) {
        // Aggregations are matched to ids by index, so the lengths must be equal unless aggrs is
        // null. Example: ids {4,7} with aggrs {a,b} add 4→a and 7→b.
        if(aggrs!=null && instanceIds.length!=aggrs.length) throw new IllegalArgumentException();

        for(int i=0; i<instanceIds.length; ++i) {
            int id = instanceIds[i];
            Aggregation aggr = aggrs!=null ? aggrs[i] : null;
            addInstance(id, aggr);
        }
    }

    public static final class VarValuesRequestInstance {
        private final int instanceId;
        private final Aggregation aggregation;

        public VarValuesRequestInstance(int id, Aggregation aggregation) {
            this.instanceId = id;
            this.aggregation = aggregation;
        }

        public int getId() {
            return instanceId;
        }

        public Aggregation getAggregation() {
            return aggregation;
        }
    }
}
