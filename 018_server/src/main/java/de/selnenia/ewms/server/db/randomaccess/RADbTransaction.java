/*
 * Pairs an untyped database transaction handle with its metadata, and returns the handle cast to
 * the caller's type.
 */
package de.selnenia.ewms.server.db.randomaccess;

public class RADbTransaction<M extends IMetadata>{
	
	private final Object dbTrx;
	private final M metadata;

	public RADbTransaction(Object dbTrx, M metadata) {
		super();
		this.dbTrx = dbTrx;
		this.metadata = metadata;
	}
	
	/**
	 * The cast is unchecked, so a wrong type argument only fails with ClassCastException where the
	 * caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	<T> T getDbTxn() {
		return (T) dbTrx;
	}
	
	public M getMetadata() {
		return metadata;
	}

}
