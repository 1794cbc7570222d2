package de.selnenia.ewms.core.events;

/**
 * <code>EventActionJobDescriptor</code> is basically just a descriptor holding information about jobs that can be
 * executed by an <code>EventAction</code> (in an <code>Event</code>'s context).
 */
public class EventActionJobDescriptor {

    /**
     * Identifies the job; EventAction stores the same value in its job id column.
     */
    private final String jobId;

    private final String name;

    private final String description;

    public EventActionJobDescriptor(String jobId, String name, String description) {
        this.jobId = jobId;
        this.name = name;
        this.description = description;
    }

    public final String getJobId() {
        return jobId;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * The display name is shown wherever the descriptor is listed directly, for example in choice
     * lists.
     */
    @Override
    public String toString() {
        return this.getName();
    }
}
