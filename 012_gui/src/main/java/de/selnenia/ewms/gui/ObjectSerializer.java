/*
 * Declares one string key constant, shared by every class that uses this interface.
 */
package de.selnenia.ewms.gui;

public interface ObjectSerializer {

	public static final String IDOBJECT_SERIALIZER = "fx.idobject_serializer";
}
