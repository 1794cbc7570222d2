/*
 * Lets Hibernate move MeasuringUnit values in and out of a text column by delegating every
 * conversion to MeasuringUnit.CONVERTER. On write, unwrap produces the String to bind. On read,
 * wrap rebuilds the unit from the fetched String. Nulls bypass the converter both ways.
 */
package de.selnenia.ewms.server.hibernate.typedefs;

import de.selnenia.ewms.core.units.MeasuringUnit;

import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractTypeDescriptor;

public class MeasuringUnitTypeDescriptor extends AbstractTypeDescriptor<MeasuringUnit>
{

	private static final long serialVersionUID = -5074070123395666548L;
	/**
	 * This is the shared descriptor instance that MeasuringUnitType supplies to its superclass.
	 */
	public static final MeasuringUnitTypeDescriptor INSTANCE = new MeasuringUnitTypeDescriptor();

    public MeasuringUnitTypeDescriptor() {
        super( MeasuringUnit.class );
    }

    @Override
    public String toString(MeasuringUnit measuringUnit) {
        return MeasuringUnit.CONVERTER.toString(measuringUnit);
    }

    @Override
    public MeasuringUnit fromString(String string) {
        return MeasuringUnit.CONVERTER.fromString(string);
    }

    /**
     * If the requested type is MeasuringUnit or a supertype check passes, the value comes back
     * unchanged. For String.class it is converted to text. Any other class raises the exception
     * built by unknownUnwrap.
     */
    @Override
    public <X> X unwrap(final MeasuringUnit value, final Class<X> type, final WrapperOptions options) {
        if (value == null) {
            return null;
        } else if (MeasuringUnit.class.isAssignableFrom(type)) {
            return (X) value;
        } else if (String.class.isAssignableFrom(type)) {
            return (X) this.toString(value);
        } else {
            throw this.unknownUnwrap(type);
        }
    }

    /**
     * Values already of type MeasuringUnit are returned directly, and Strings are parsed. For
     * example, a Long from a result set would reach unknownWrap and throw.
     */
    @Override
    public <X> MeasuringUnit wrap(final X value, final WrapperOptions options) {
        if (value == null) {
            return null;
        } else if (MeasuringUnit.class.isInstance(value)) {
            return (MeasuringUnit) value;
        } else if (String.class.isInstance(value)) {
            return this.fromString((String) value);
        } else {
            throw this.unknownWrap(value.getClass());
        }
    }
}
