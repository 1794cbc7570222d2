package de.selnenia.ewms.server.db.randomaccess;

/**
 * 
 * class for defining and setting for an RADB custom configuration or parameters
 *
 */
public class RADBOptions {

	/**
	 * A null value means no sync interval is set. The setter returns this, so calls can be
	 * chained.
	 */
	private Long syncInterval = null;

	public Long getSyncInterval() {
		return syncInterval;
	}

	public RADBOptions setSyncInterval(Long syncInterval) {
		this.syncInterval = syncInterval;
		return this;
	}
	
	
	
}
