package de.selnenia.ewms.core.statistics;

import de.selnenia.ewms.core.variable.VariableInstance;

import java.time.Duration;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * <p>
 * A {@link VariableInstancesStatistics} bean holds a variable instance together with a duration.
 * </p>
 */
public class VariableInstancesStatistics {

    /**
     * The instance.
     */
    private final ObjectProperty<VariableInstance> instance = new SimpleObjectProperty<>();

    /**
     * The duration associated with the instance.
     */
    private final ObjectProperty<Duration> duration = new SimpleObjectProperty<>();

    /**
     * Constructs a new default {@link VariableInstancesStatistics}
     */
    public VariableInstancesStatistics() {
        // no further implementation
    }

    /**
     * Constructs a new {@link VariableInstancesStatistics}
     *
     * @param instance
     *            the instance
     * @param duration
     *            the duration associated with the instance
     */
    public VariableInstancesStatistics(VariableInstance instance, Duration duration) {
        // Uses the final setters, so the values go through the properties and subclasses cannot
        // intercept them during construction.
        setInstance(instance);
        setDuration(duration);
    }

    /**
     * Property instance
     *
     * @return property
     */
    public final ObjectProperty<VariableInstance> instanceProperty() {
        // The property itself is returned so the UI can bind to it or listen for changes to the
        // instance.
        return this.instance;
    }

    /**
     * Returns the value of property instance.
     *
     * @return the value of property instance
     */
    public final VariableInstance getInstance() {
        // Null when the default constructor was used and no instance has been set since.
        return this.instanceProperty().get();
    }

    /**
     * Sets the value of property instance.
     *
     * @param instance
     *            the new value of property instance
     */
    public final void setInstance(final VariableInstance instance) {
        this.instanceProperty().set(instance);
    }

    /**
     * Property duration
     *
     * @return property
     */
    public final ObjectProperty<Duration> durationProperty() {
        // Exposed for binding in the same way as the instance property.
        return this.duration;
    }

    /**
     * Returns the value of property duration.
     *
     * @return the value of property duration
     */
    public final Duration getDuration() {
        // Null when no duration has been set, for example after the default constructor.
        return this.durationProperty().get();
    }

    /**
     * Sets the value of property duration.
     *
     * @param duration
     *            the new value of property duration
     */
    public final void setDuration(final Duration duration) {
        this.durationProperty().set(duration);
    }
}
