package de.selnenia.ewms.core.structure;

/**
 * <p>
 * A structure class role represents a specific role which can be assigned to elements.
 * </p>
 */
public interface IStructureClassRole {

    /**
     * Returns the identifier of the role.
     *
     * @return an identifier for the role
     */
    public String getId();

    /**
     * Returns the name of the role used for showing it to the user.
     *
     * @return the user visible name of the role
     */
    public String getName();

    /**
     * Returns a description for the role which might be used as additional information during
     * selection of a role.
     *
     * @return a description of the role
     */
    public String getDescription();
}
