package de.selnenia.ewms.server.db.randomaccess;

/**
 * 
 * a class for reading a byte array a deserializing the values into an element of type M
 *
 * @param <M> the element that is deserialized
 */
public interface IMetadataReader<M extends IMetadata> {

	/**
	 * reads byte-array, according metadata, deserializes into object
	 * @param data
	 * @return
	 */	
	M read(byte[] data);

}
