package de.selnenia.ewms.core.structure;

/**
 * <p>
 * A property group descriptor identifies a property group by its key.
 * </p>
 */
public class PropertyGroupDescriptor {

    private final String key;

    private final String groupName;

    /**
     * Constructs a new {@link PropertyGroupDescriptor}.
     *
     * @param key
     *            the key uniquely identifying the group
     */
    public PropertyGroupDescriptor(String key) {
        this(key, null);
    }

    /**
     * Constructs a new {@link PropertyGroupDescriptor}.
     *
     * @param key
     *            the key uniquely identifying the group
     * @param name
     *            an optional readable name for the group
     */
    public PropertyGroupDescriptor(String key, String name) {
        // An empty key is rejected, because the key identifies the group.
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("group key cannot be null or empty");
        }
        this.key = key;
        this.groupName = name;
    }

    public String getKey() {
        return key;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public String toString() {
        // Prefers a non-empty group name and otherwise shows the key. For example, ("k", "") gives
        // "k".
        return (getGroupName() != null && !getGroupName().isEmpty()) ? getGroupName() : getKey();
    }
}
