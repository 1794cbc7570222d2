package de.selnenia.ewms.core.schedules;

/**
 * <p>
 * A {@link JobDescriptor} describes an execution that can be scheduled within the scheduler.
 * </p>
 */
public class JobDescriptor {

    /**
     * Identifies the job this descriptor stands for; Schedule.getJobId holds the same kind of
     * string.
     */
    private final String jobId;

    private final String name;

    private final String defaultOptions;

    private final String description;

    /**
     * Constructs a new {@link JobDescriptor}.
     *
     * @param jobId
     *            internal id used to identify the associated job
     * @param name
     *            display name of the job
     * @param defaultOptions
     *            the default options for scheduled job executions.
     * @param description
     *            a user readable description
     */
    public JobDescriptor(String jobId, String name, String defaultOptions, String description) {
        this.jobId = jobId;
        this.name = name;
        this.defaultOptions = defaultOptions;
        this.description = description;
    }

    public final String getJobId() {
        return jobId;
    }

    public final String getName() {
        return name;
    }

    /**
     * Not final, unlike the other getters, so subclasses may compute their default options.
     */
    public String getDefaultOptions() {
        return defaultOptions;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Returns the name of the job descriptor.
     * @return the name
     */
    @Override
    public String toString() {
        // Yields null when the descriptor was built with a null name.
        return getName();
    }
}
