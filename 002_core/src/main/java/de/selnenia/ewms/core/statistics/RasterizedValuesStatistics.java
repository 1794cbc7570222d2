package de.selnenia.ewms.core.statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A {@link RasterizedValuesStatistics} bean can be used to hold statistics about a number of
 * {@link VariableInstancesStatistics}.
 * </p>
 */
public class RasterizedValuesStatistics {

    /** DAO Name space. */
    public static final String DAO_NAMESPACE = "statistics";

    /**
     * A live list, not a copy. Callers add entries to it directly.
     */
    private final List<VariableInstancesStatistics> instanceStatistics = new ArrayList<>();

    /**
     * Returns the {@link List} with the statistics of the instances.
     *
     * @return the value of attribute instanceStatistics
     */
    public List<VariableInstancesStatistics> getInstanceStatistics() {
        // Returns the backing list itself, so changes made through it alter this bean.
        return instanceStatistics;
    }
}
