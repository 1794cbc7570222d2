package de.selnenia.ewms.server.db.randomaccess;

/**
 *
 * A class for converting a custom element into a byte[]
 *for persisting it in the random access db.
 *
 */
public interface ByteArraySerializer<T> {

	/**
	 * The result must be something deserialize turns back into an equal object, since it is
	 * written to the db and read later.
	 */
	byte[] serialize(T obj);
	T deserialize(byte[] obj);

}
