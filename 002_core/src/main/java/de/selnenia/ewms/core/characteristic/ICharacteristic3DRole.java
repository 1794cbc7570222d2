/*
 * Read-only view of a three-dimensional characteristic role with input axes X and Y and output
 * axes Z and W; Characteristic3DRole.of turns any implementation into a concrete role.
 */
package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.units.PhysicalUnit;

public interface ICharacteristic3DRole {

    String getId();

    String getClassRoleId();

    PhysicalUnit getInputXAxisPhysicalUnit();

    PhysicalUnit getInputYAxisPhysicalUnit();

    PhysicalUnit getOutputZAxisPhysicalUnit();

    PhysicalUnit getOutputWAxisPhysicalUnit();

    String getName();

	String getDescription();
}
