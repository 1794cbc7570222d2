package de.selnenia.ewms.core.structure;

/**
 * <p>
 * A property descriptor identifies a specific property by its group descriptor and its key.
 * </p>
 */
public class PropertyDescriptor {

    private final PropertyGroupDescriptor propertyGroupDescriptor;

    private final String key;

    private final String propertyName;

    /**
     * Constructs a new {@link PropertyDescriptor}.
     *
     * @param propertyGroupDescriptor
     *            the descriptor of the property group to which the property is assigned
     * @param key
     *            the key uniquely identifying the property within the group
     */
    public PropertyDescriptor(PropertyGroupDescriptor propertyGroupDescriptor, String key) {
        this(propertyGroupDescriptor, key, null);
    }

    /**
     * Constructs a new {@link PropertyDescriptor}.
     *
     * @param propertyGroupDescriptor
     *            the descriptor of the property group to which the property is assigned
     * @param key
     *            the key uniquely identifying the property within the group
     * @param name
     *            an optional readable name for the property
     */
    public PropertyDescriptor(PropertyGroupDescriptor propertyGroupDescriptor, String key, String name) {
        // The group descriptor is required and the key may not be empty, because the pair
        // identifies the property.
        if (propertyGroupDescriptor == null) {
            throw new IllegalArgumentException("property group descriptor cannot be null");
        } else if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("key cannot be null or empty");
        }
        this.propertyGroupDescriptor = propertyGroupDescriptor;
        this.key = key;
        // Name is optional and may be null. toString falls back to the key.
        this.propertyName = name;
    }

    public PropertyGroupDescriptor getPropertyGroupDescriptor() {
        return propertyGroupDescriptor;
    }

    public String getKey() {
        return key;
    }

    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public String toString() {
        // Renders "group//property". For example, group "g" with key "k" and no name gives "g//k".
        return getPropertyGroupDescriptor().toString() + "//"
                + ((getPropertyName() != null && !getPropertyName().isEmpty()) ? getPropertyName()
                        : getKey());
    }
}
