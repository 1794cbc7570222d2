/*
 * Persists PhysicalUnit properties in one VARCHAR column, using PhysicalUnitTypeDescriptor to turn
 * units into strings and back.
 */
package de.selnenia.ewms.server.hibernate.typedefs;

import de.selnenia.ewms.core.units.PhysicalUnit;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

public class PhysicalUnitType extends AbstractSingleColumnStandardBasicType<PhysicalUnit> {

	private static final long serialVersionUID = -5147055259663082690L;
	public static final PhysicalUnitType INSTANCE = new PhysicalUnitType();

	public PhysicalUnitType() {
		super(VarcharTypeDescriptor.INSTANCE, PhysicalUnitTypeDescriptor.INSTANCE);
	}

	/**
	 * Hibernate identifies this type by this name rather than by the mapped class.
	 */
	@Override
	public String getName() {
		return "text";
	}

}
