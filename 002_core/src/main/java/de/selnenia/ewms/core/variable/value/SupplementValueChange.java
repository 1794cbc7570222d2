/*
 * Describes a pending change to a supplement value for a variable instance: the time range, an
 * integer selector and the new value. Only the time range can change after construction. It can do
 * so only while the change is unrasterized, and then it stays unrasterized.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ewms.core.variable.VariableInstance;

import java.time.Instant;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class SupplementValueChange {

    /**
     * The instance is held in a JavaFX property, but only its plain value is exposed through
     * getInstance.
     */
    private final ObjectProperty<VariableInstance> instance = new SimpleObjectProperty<>();
    private Instant from;
    private Instant to;
    private final Integer selector;
    private final double value;

    public SupplementValueChange(VariableInstance instance, Instant from, Instant to, Integer selector, double value) {
        this.instance.set(instance);
        this.from = from;
        this.to = to;
        this.selector = selector;
        this.value = value;
    }

    public VariableInstance getInstance() {
        return instance.get();
    }

    public Instant getFrom() {
        return from;
    }

    public Instant getTo() {
        return to;
    }

    public void setUnrasterizedTs(Instant from) {
        // Only a change whose from and to are both null or equal may be moved; an interval such as
        // t1 to t2 with t1 different from t2 throws here.
        if (!isUnrasterizedValue())
            throw new UnsupportedOperationException();
        // Setting both ends to the same instant keeps the change unrasterized for later calls.
        this.to = from;
        this.from = from;
    }

    public Integer getSelector() {
        return selector;
    }

    public double getValue() {
        return value;
    }

    public boolean isUnrasterizedValue() {
        // Both null counts as unrasterized, as do two equal instants. A single null end, for
        // example from = t and to = null, counts as rasterized.
        if (from == null && to == null || (from != null && to != null && from.equals(to)))
            return true;
        return false;
    }

}
