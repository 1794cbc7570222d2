/*
 * Read-only view of a two-dimensional characteristic role: id, class role id, name, description,
 * one input and one output physical unit.
 */
package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.units.PhysicalUnit;

public interface ICharacteristic2DRole {

	String getId();

	String getClassRoleId();

	PhysicalUnit getInputPhysicalUnit();

	PhysicalUnit getOutputPhysicalUnit();

	String getName();

	String getDescription();
}
