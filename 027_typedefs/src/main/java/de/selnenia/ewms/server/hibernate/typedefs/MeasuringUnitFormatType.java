/*
 * Binds MeasuringUnitFormat properties to one VARCHAR column. Values go through
 * MeasuringUnitFormatTypeDescriptor, which turns them into text on write and back into objects on
 * read.
 */
package de.selnenia.ewms.server.hibernate.typedefs;

import de.selnenia.ewms.core.units.MeasuringUnitFormat;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

public class MeasuringUnitFormatType extends AbstractSingleColumnStandardBasicType<MeasuringUnitFormat>{

	private static final long serialVersionUID = -4794597547383033223L;
	public static final MeasuringUnitFormatType INSTANCE = new MeasuringUnitFormatType();

	public MeasuringUnitFormatType() {
		super(VarcharTypeDescriptor.INSTANCE, MeasuringUnitFormatTypeDescriptor.INSTANCE);
	}

	/**
	 * Hibernate reports and looks up this mapping under this name, not under the Java class name.
	 */
	@Override
	public String getName() {
		return "text";
	}

}
