/*
 * Converts IdObjects to their full id strings and back through IdObject.getObjectByFullId. Arrays
 * become a bracketed list of the element strings separated by ", ", and deserialize splits such a
 * list back into elements. Any other type raises IllegalArgumentException in both directions.
 */
package de.selnenia.ewms.gui.components;

import de.selnenia.ui.model.IdObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.fx.core.ObjectSerializer;
import org.osgi.service.component.annotations.Component;

/** Serializer for IdObjects. */
@Component
public class IdObjectSerializer implements ObjectSerializer {

	@Override
	public String getId() {
		return "fx.idobject_serializer";
	}

	@Override
	public String serialize(Object object) {
		if( object instanceof IdObject ) {
			return ((IdObject) object).getFullId();
		}
		else if( object instanceof IdObject[] ) {
			IdObject[] array= (IdObject[]) object;
			StringBuilder value= new StringBuilder("[");
			// For two elements with ids A and B this builds "[A, B]".
			for( int i= 0; i < array.length; i++ ) {
				if( 0< i)
					value.append(", ");
				value.append(serialize(array[i]));
			}
			value.append(']');
			return value.toString();
		}

		throw new IllegalArgumentException(String.format("Object of class '%s' do not implements IdObject interface",object.getClass().getName()));
	}

	@Override
	public <O> O deserialize(Class<O> clazz, String value) {

		if( IdObject.class.isAssignableFrom(clazz) ) {
			return (O) IdObject.getObjectByFullId(clazz.getClassLoader(), value);
		}
		else if( clazz.isArray() && IdObject[].class.isAssignableFrom(clazz)) {
			
			// remove spaces from string
			value= value.replace( " ", "");
			// All spaces are removed first, including any inside ids, before the brackets are
			// checked.
			if( !value.startsWith("[") || !value.endsWith("]") ) {
				throw new IllegalArgumentException();
			}
			
			value= value.substring(1,value.length()-1);

			List<String> parts= new ArrayList<>();
			
			// split value JSON formated array to the single IdObject items.
			while( value.contains("},{")) {

				String part= value.substring( 0, value.indexOf("},{")+1);
				parts.add(part);
				value= value.substring(part.length()+1);
			}
			
			// last item
			if( !value.isEmpty()) {
				parts.add(value);
			}
			
			// deserialize value items
			IdObject[] array= (IdObject[]) Array.newInstance(clazz.getComponentType(),parts.size());
			int i= 0;
			for( String part : parts) {
				array[i++]= IdObject.getObjectByFullId(clazz.getClassLoader(), part);
			}
			
			return (O) array;
		}
		
		throw new IllegalArgumentException();
	}


}
