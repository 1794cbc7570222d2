/*
 * Tells Hibernate how to turn a JavaFX Color into text and back. toString and fromString do the
 * conversion; unwrap and wrap pass a Color through unchanged, convert to or from String, reject
 * any other type, and map null to null.
 */
package de.selnenia.ewms.server.hibernate.typedefs;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractTypeDescriptor;

/**
 * Converts between Color and its string form as the JSON type adapter does: Color.toString()
 * (e.g. "0xff0000ff"), read back with Paint.valueOf.
 */
public class ColorTypeDescriptor extends AbstractTypeDescriptor<Color>
{

	private static final long serialVersionUID = -2300512817232707436L;
	public static final ColorTypeDescriptor INSTANCE = new ColorTypeDescriptor();

    public ColorTypeDescriptor() {
        super( Color.class );
    }

    @Override
    public String toString(Color color) {
        // Color.toString gives eight hex digits after 0x, red, green, blue and then opacity, so
        // opaque red is 0xff0000ff.
        return color.toString();
    }

    @Override
    public Color fromString(String string) {
        // Paint.valueOf also parses gradient strings, which return a Paint that is not a Color,
        // and those fail this cast with a ClassCastException.
        return (Color) Paint.valueOf(string);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <X> X unwrap(final Color value, final Class<X> type, final WrapperOptions options) {
        // Null maps to null in both directions, so a null property is stored as SQL NULL.
        if (value == null) {
            return null;
        } else if (Color.class.isAssignableFrom(type)) {
            return (X) value;
        } else if (String.class.isAssignableFrom(type)) {
            return (X) this.toString(value);
        } else {
            // Any other target type, such as Integer, ends in the exception built by
            // unknownUnwrap.
            throw this.unknownUnwrap(type);
        }
    }

    @Override
    public <X> Color wrap(final X value, final WrapperOptions options) {
        if (value == null) {
            return null;
        } else if (Color.class.isInstance(value)) {
            return (Color) value;
        } else if (String.class.isInstance(value)) {
            return this.fromString((String) value);
        } else {
            throw this.unknownWrap(value.getClass());
        }
    }
}
