package de.selnenia.ewms.server.db.randomaccess;

/**
 * 
 * for pure data tables we require a Metadata Implementation
 * which basically returns null in this case
 *
 */
public class EmptyMetadataReader implements IMetadataReader<IMetadata>{
	
	@Override
	public IMetadata read(byte[] data) {
		return null;
	}

}
