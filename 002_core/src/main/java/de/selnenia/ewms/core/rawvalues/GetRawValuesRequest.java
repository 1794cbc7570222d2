/*
 * Carries a time span and the variable instances whose raw values are requested. The varargs are
 * copied into a list that the request owns.
 */
package de.selnenia.ewms.core.rawvalues;

import de.selnenia.ewms.core.variable.VariableInstance;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetRawValuesRequest {

    private final Instant from;
    private final Instant to;

    private final List<VariableInstance> instances = new ArrayList<>();

    public GetRawValuesRequest(Instant from, Instant to, VariableInstance... instances) {
        this.from = from;
        this.to = to;
        // Zero arguments give an empty list, but passing a null array makes Arrays.asList throw.
        this.instances.addAll(Arrays.asList(instances));
    }

    public Instant getFrom() {
        return from;
    }

    public Instant getTo() {
        return to;
    }

    public List<VariableInstance> getInstances() {
        // Returns the internal list itself, so callers can still add or remove instances.
        return instances;
    }

}
