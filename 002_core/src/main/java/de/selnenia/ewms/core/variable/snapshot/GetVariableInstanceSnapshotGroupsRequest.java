/*
 * Parameters for querying snapshot groups: a from/to time range and the variable instances of
 * interest.
 */
package de.selnenia.ewms.core.variable.snapshot;

import de.selnenia.ewms.core.variable.VariableInstance;

import java.time.Instant;

public class GetVariableInstanceSnapshotGroupsRequest {

    private final Instant from;
    private final Instant to;
    private final VariableInstance[] instances;

    public GetVariableInstanceSnapshotGroupsRequest(Instant from, Instant to, VariableInstance[] instances) {
        this.from = from;
        this.to = to;
        // The array is stored as given, not copied, so changes made by the caller or through
        // getInstances are shared.
        this.instances = instances;
    }

    public Instant getFrom() {
        return this.from;
    }

    public Instant getTo() {
        return this.to;
    }

    public VariableInstance[] getInstances() {
        return this.instances;
    }

}
