package de.selnenia.ewms.server.db.randomaccess;

/**
 * 
 * can be written to one dedicated metadata table within the columnfamily db
 * used to persist and read configuration for an IEntityDescriptor
 *
 */
public interface IMetadata {
	
	/**
	 * This array is what is written to the metadata table, and an IMetadataReader reads it back.
	 */
	byte[] toByteArray();

}
