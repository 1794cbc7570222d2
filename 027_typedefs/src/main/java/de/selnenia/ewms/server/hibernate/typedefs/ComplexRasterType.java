/*
 * Maps ComplexRaster values onto a single VARCHAR column by pairing Hibernate's VARCHAR SQL
 * descriptor with the Java descriptor that converts them to and from text.
 */
package de.selnenia.ewms.server.hibernate.typedefs;

import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

public class ComplexRasterType extends AbstractSingleColumnStandardBasicType<ComplexRaster> {

	private static final long serialVersionUID = -5147055259663082690L;
	public static final ComplexRasterType INSTANCE = new ComplexRasterType();

	public ComplexRasterType() {
		super(VarcharTypeDescriptor.INSTANCE, ComplexRasterTypeDescriptor.INSTANCE);
	}

	/**
	 * This is the name Hibernate knows this type by, whatever Java class it maps.
	 */
	@Override
	public String getName() {
		return "text";
	}

}
