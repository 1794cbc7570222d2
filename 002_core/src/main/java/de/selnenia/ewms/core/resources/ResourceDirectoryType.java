package de.selnenia.ewms.core.resources;

/**
 * List of all different types of resource directories.
 */
public enum ResourceDirectoryType {

	/** Local file system. */
	LOCAL_FS,
	
	/** Server file system. */
	SERVER_FS,
	
	/** FTP using TLS security layer. */
	FTPS,
	
	/** SSH secured FTP. */
	SFTP
	
}
