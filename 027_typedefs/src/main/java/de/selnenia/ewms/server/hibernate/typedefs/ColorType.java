package de.selnenia.ewms.server.hibernate.typedefs;

import javafx.scene.paint.Color;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

/**
 * Hibernate type that stores a Color in a single VARCHAR column, using the text form produced by
 * ColorTypeDescriptor.
 */
public class ColorType extends AbstractSingleColumnStandardBasicType<Color> {

	private static final long serialVersionUID = 5043394436474370152L;
	public static final ColorType INSTANCE = new ColorType();

	public ColorType() {
		// The column is VARCHAR on the SQL side and Color on the Java side; the descriptor
		// converts each value to its toString text and back.
		super(VarcharTypeDescriptor.INSTANCE, ColorTypeDescriptor.INSTANCE);
	}

	@Override
	public String getName() {
		return "text";
	}

}
