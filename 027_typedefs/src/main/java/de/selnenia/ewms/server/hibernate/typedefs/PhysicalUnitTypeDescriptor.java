/*
 * Bridges PhysicalUnit objects and the text stored for them, relying on PhysicalUnit.CONVERTER for
 * both conversions. Hibernate calls unwrap to obtain a bindable String and wrap to rebuild a unit
 * from a fetched one. Null is returned for null without touching the converter.
 */
package de.selnenia.ewms.server.hibernate.typedefs;

import de.selnenia.ewms.core.units.PhysicalUnit;

import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractTypeDescriptor;

public class PhysicalUnitTypeDescriptor extends AbstractTypeDescriptor<PhysicalUnit>
{

	private static final long serialVersionUID = -5074070123395666548L;
	/**
	 * PhysicalUnitType passes this instance to its superclass as the Java descriptor.
	 */
	public static final PhysicalUnitTypeDescriptor INSTANCE = new PhysicalUnitTypeDescriptor();

    public PhysicalUnitTypeDescriptor() {
        super( PhysicalUnit.class );
    }

    @Override
    public String toString(PhysicalUnit physicalUnit) {
        return PhysicalUnit.CONVERTER.toString(physicalUnit);
    }

    @Override
    public PhysicalUnit fromString(String string) {
        return PhysicalUnit.CONVERTER.fromString(string);
    }

    /**
     * Asking for PhysicalUnit returns the value itself, and asking for String returns the
     * converter's text. Other targets, for example byte[].class, match neither check and throw.
     */
    @Override
    public <X> X unwrap(final PhysicalUnit value, final Class<X> type, final WrapperOptions options) {
        if (value == null) {
            return null;
        } else if (PhysicalUnit.class.isAssignableFrom(type)) {
            return (X) value;
        } else if (String.class.isAssignableFrom(type)) {
            return (X) this.toString(value);
        } else {
            throw this.unknownUnwrap(type);
        }
    }

    /**
     * Incoming Strings are parsed through fromString and PhysicalUnit instances pass straight
     * through. Any other runtime class is rejected by unknownWrap.
     */
    @Override
    public <X> PhysicalUnit wrap(final X value, final WrapperOptions options) {
        if (value == null) {
            return null;
        } else if (PhysicalUnit.class.isInstance(value)) {
            return (PhysicalUnit) value;
        } else if (String.class.isInstance(value)) {
            return this.fromString((String) value);
        } else {
            throw this.unknownWrap(value.getClass());
        }
    }
}
