package de.selnenia.ewms.server.db.randomaccess;

import de.selnenia.ewms.core.variable.value.IStoredVarValue;

import java.nio.ByteBuffer;

/**
 * 
 * A Strategy for converting a single element T of IStoredVarValue<?> into a byte[] and back from byte[] to IStoredVarValue<?>
 * As storage method a ByteBuffer is used.
 * Thus an element needs to know how many bytes a serialized element of T will have.
 * This allows to persistent all IStoredVarValue<?> with the same configuration and structure
 *
 * @param <T>
 */
public interface IValuePersister<T extends IStoredVarValue> {

	/**
	 * number of bytes required to store a single element
	 * @return
	 */
	int getElementSize();

	/**
	 * serialize a single value from IStoredVarValue<?> to a ByteBuffer
	 * @param bf
	 * @param value
	 */
	void serialize(ByteBuffer bf, long timestamp, T value);

	/**
	 * deserialize a single value from a ByteBuffer to IStoredVarValue<?>
	 * @param bf buffer in which serialize value must be stored
	 * @param timestamp needs to be passed if the value itself does not store the timestamp. 
	 * @return
	 */
	T deserialize(ByteBuffer bf, long timestamp);
	
	/**
	 * method for creating an array of T of length size
	 * @param size
	 * @return an array of T of length size
	 */
	T[] createArray(int size);

}
