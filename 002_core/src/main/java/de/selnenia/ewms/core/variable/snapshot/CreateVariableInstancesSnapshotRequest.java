/*
 * Carries the parameters for creating a snapshot of variable instance values: a raw-values view
 * type and index, a raster, a name, a from/to time range, forecast and public flags, and the
 * instances to include. Every field is final and set once in the constructor, then only read
 * through getters.
 */
package de.selnenia.ewms.core.variable.snapshot;

import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

public class CreateVariableInstancesSnapshotRequest {

    private final RawValuesViewType viewType;
    /**
     * Uses Integer rather than int, so the view index may be null.
     */
    private final Integer           viewIndex;

    private final Raster               raster;
    private final String               name;
    private final Instant              from;
    private final Instant              to;
    private final boolean              forecast;
    private final boolean              isPublic;
    private final List<VariableInstance> instances;

    public CreateVariableInstancesSnapshotRequest(RawValuesViewType viewType,
                                                  Integer viewIndex,
                                                  Raster raster,
                                                  String name,
                                                  Instant from,
                                                  Instant to,
                                                  boolean forecast,
                                                  boolean isPublic,
                                                  VariableInstance[] instances) {
        this.viewType = viewType;
        this.viewIndex = viewIndex;
        this.raster = raster;
        this.name = name;
        this.from = from;
        this.to = to;
        this.forecast = forecast;
        this.isPublic = isPublic;
        // Arrays.asList wraps the given array without copying, so later writes to that array show
        // through this list, and the list cannot grow or shrink. A null array throws
        // NullPointerException.
        this.instances = Arrays.asList(instances);
    }

    public RawValuesViewType getViewType() {
        return this.viewType;
    }

    public Integer getViewIndex() {
        return this.viewIndex;
    }

    public Raster getRaster() {
        return raster;
    }

    public String getName() {
        return name;
    }

    public Instant getFrom() {
        return from;
    }

    public Instant getTo() {
        return to;
    }

    public boolean isForecast() {
        return forecast;
    }

    public boolean isPublic() {
        return isPublic;
    }

    /**
     * Returns the fixed-size list view: set works, but add and remove throw
     * UnsupportedOperationException.
     */
    public List<VariableInstance> getInstances() {
        return instances;
    }
}
