/*
 * Converts ComplexRaster values to and from the String kept in the column, sending both directions
 * through ComplexRaster.CONVERTER. Hibernate calls unwrap when it binds a value to a statement and
 * wrap when it reads one back, so the value survives a save and load only if the converter's
 * toString and fromString invert each other.
 */
package de.selnenia.ewms.server.hibernate.typedefs;

import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractTypeDescriptor;

public class ComplexRasterTypeDescriptor extends AbstractTypeDescriptor<ComplexRaster>
{

	private static final long serialVersionUID = -6105884098164297551L;
	/**
	 * This shared instance is what ComplexRasterType's constructor passes to its superclass.
	 */
	public static final ComplexRasterTypeDescriptor INSTANCE = new ComplexRasterTypeDescriptor();

    public ComplexRasterTypeDescriptor() {
        super( ComplexRaster.class );
    }

    @Override
    public String toString(ComplexRaster physicalUnit) {
        return ComplexRaster.CONVERTER.toString(physicalUnit);
    }

    @Override
    public ComplexRaster fromString(String string) {
        return ComplexRaster.CONVERTER.fromString(string);
    }

    /**
     * Null passes through unchanged. A request for ComplexRaster itself returns the same object.
     * String.class yields the converter text. Any other target, for example Integer.class, fails
     * both checks and throws.
     */
    @Override
    public <X> X unwrap(final ComplexRaster value, final Class<X> type, final WrapperOptions options) {
        if (value == null) {
            return null;
        } else if (ComplexRaster.class.isAssignableFrom(type)) {
            return (X) value;
        } else if (String.class.isAssignableFrom(type)) {
            return (X) this.toString(value);
        } else {
            throw this.unknownUnwrap(type);
        }
    }

    @Override
    public <X> ComplexRaster wrap(final X value, final WrapperOptions options) {
        if (value == null) {
            return null;
        } else if (ComplexRaster.class.isInstance(value)) {
            return (ComplexRaster) value;
        } else if (String.class.isInstance(value)) {
            return this.fromString((String) value);
        } else {
            throw this.unknownWrap(value.getClass());
        }
    }
}
