/*
 * Stores MeasuringUnit properties as text in one VARCHAR column, with MeasuringUnitTypeDescriptor
 * handling the conversion between object and string.
 */
package de.selnenia.ewms.server.hibernate.typedefs;

import de.selnenia.ewms.core.units.MeasuringUnit;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

public class MeasuringUnitType extends AbstractSingleColumnStandardBasicType<MeasuringUnit>{

	private static final long serialVersionUID = -4794597547383033223L;
	public static final MeasuringUnitType INSTANCE = new MeasuringUnitType();

	public MeasuringUnitType() {
		super(VarcharTypeDescriptor.INSTANCE, MeasuringUnitTypeDescriptor.INSTANCE);
	}

	/**
	 * This is the type name Hibernate reports, which is independent of the mapped class.
	 */
	@Override
	public String getName() {
		return "text";
	}

}
