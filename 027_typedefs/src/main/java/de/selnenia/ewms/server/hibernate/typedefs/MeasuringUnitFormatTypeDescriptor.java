/*
 * Translates between MeasuringUnitFormat objects and their stored text, using
 * MeasuringUnitFormat.CONVERTER in both directions. unwrap serves the write path and wrap the read
 * path. Both return null for null, so a NULL column becomes a null property without reaching the
 * converter.
 */
package de.selnenia.ewms.server.hibernate.typedefs;

import de.selnenia.ewms.core.units.MeasuringUnitFormat;

import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractTypeDescriptor;

public class MeasuringUnitFormatTypeDescriptor extends AbstractTypeDescriptor<MeasuringUnitFormat>
{

	private static final long serialVersionUID = -5074070123395666548L;
	/**
	 * This singleton is handed to MeasuringUnitFormatType as its Java-side descriptor.
	 */
	public static final MeasuringUnitFormatTypeDescriptor INSTANCE = new MeasuringUnitFormatTypeDescriptor();

    public MeasuringUnitFormatTypeDescriptor() {
        super( MeasuringUnitFormat.class );
    }

    @Override
    public String toString(MeasuringUnitFormat measuringUnitFormat) {
        return MeasuringUnitFormat.CONVERTER.toString(measuringUnitFormat);
    }

    @Override
    public MeasuringUnitFormat fromString(String string) {
        return MeasuringUnitFormat.CONVERTER.fromString(string);
    }

    /**
     * The checks run in order. Null comes first, then the class itself, so asking for
     * MeasuringUnitFormat.class returns the same object. String.class gives the converter text,
     * and any other target throws from unknownUnwrap.
     */
    @Override
    public <X> X unwrap(final MeasuringUnitFormat value, final Class<X> type, final WrapperOptions options) {
        if (value == null) {
            return null;
        } else if (MeasuringUnitFormat.class.isAssignableFrom(type)) {
            return (X) value;
        } else if (String.class.isAssignableFrom(type)) {
            return (X) this.toString(value);
        } else {
            throw this.unknownUnwrap(type);
        }
    }

    /**
     * A String read from the column is parsed by fromString, an existing object is returned as is,
     * and anything else, such as an Integer, throws.
     */
    @Override
    public <X> MeasuringUnitFormat wrap(final X value, final WrapperOptions options) {
        if (value == null) {
            return null;
        } else if (MeasuringUnitFormat.class.isInstance(value)) {
            return (MeasuringUnitFormat) value;
        } else if (String.class.isInstance(value)) {
            return this.fromString((String) value);
        } else {
            throw this.unknownWrap(value.getClass());
        }
    }
}
