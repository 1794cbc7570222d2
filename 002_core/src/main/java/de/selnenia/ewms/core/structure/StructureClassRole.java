package de.selnenia.ewms.core.structure;

import java.util.Objects;

/**
 * A plain copy of a structure class role, the form in which roles travel to the client. Roles are
 * equal when their ids are.
 */
public class StructureClassRole implements IStructureClassRole {

	private String id;
	private String name;
	private String description;

	/**
	 * Leaves every field null; such a role equals any other role with a null id.
	 */
	public StructureClassRole() {
	}

	public StructureClassRole(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	/** A copy of the role; null for null. */
	public static StructureClassRole of(IStructureClassRole role) {
		if (role == null) {
			return null;
		}
		return new StructureClassRole(role.getId(), role.getName(), role.getDescription());
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the id counts, and only objects of this class match, not other IStructureClassRole
		// implementations.
		return obj instanceof StructureClassRole && Objects.equals(((StructureClassRole) obj).id, id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		// Null when no name is set.
		return name;
	}
}
