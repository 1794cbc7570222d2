package de.selnenia.ewms.server.db.randomaccess;

/**
 *
 * For identifying the Entity within the random access DB
 *
 */
public interface EntityId {

	/**
	 * The bytes returned here are what is stored in the db, so the same entity must always give
	 * the same bytes.
	 */
	byte[] getId();

}
