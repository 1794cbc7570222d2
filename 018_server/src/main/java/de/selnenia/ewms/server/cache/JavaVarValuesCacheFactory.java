/*
 * Registers the in-memory, cluster-based value cache under a fixed factory id and creates one
 * cache per raster.
 */
package de.selnenia.ewms.server.cache;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.server.rasterizedvalues.IVarValuesCacheFactory;

public class JavaVarValuesCacheFactory implements IVarValuesCacheFactory<JavaVarValuesCache> {

	public final static String ID = "com.eos.server.cache.java.factory";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public JavaVarValuesCache create(Raster raster) {
		return new JavaVarValuesCache(raster);
	}

}
