package de.selnenia.ewms.core.variable;

import de.selnenia.ewms.core.units.PhysicalUnit;

/**
 * Read-only description of a variable role, linking its ids and name to a PhysicalUnit.
 */
public interface IVariableRole {
    
	public String getId();

	public String getClassRoleId();
	
	public PhysicalUnit getPhysicalUnit();

	public String getName();
	
	public String getDescription();
}
