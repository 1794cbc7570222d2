/*
 * Archive writer for the realtime view storage. It never deletes supplement values, reporting such
 * a call as successful, and it rejects every batch of supplement value changes.
 */
package de.selnenia.ewms.server.valueswriter;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.storage.ArchiveStorages;

/**
 * RealtimeValuesWriter
 * 
 *         Сервис - Realtime архив
 */
public class RealtimeValuesWriter extends AbstractValuesWriter{
	
	
	public RealtimeValuesWriter(RasterizedValues values){
		// The execution interval is the realtime raster in milliseconds times the window width,
		// for example 1000 × 60 = 60000 ms.
		super("de.selnenia.ewms.server.valueswriter.realtime", "Realtime Values Writer", 
				ArchiveStorages.getRealtimeViewInstance(), values, 
				Server.getConfig().getRealtimeViewRaster().toMilli() * Server.getConfig().getRealtimeViewWindowWidth());
	}
	
	
	/**
	 * Нельзя удалять supplement value !!!
	 */
	@Override
	public boolean deleteSupplementValue(VariableInstance instance, 
			Integer selector, long fromTs, long toTs, User user) {
		// Returns success without deleting anything.
		return true;
	}

	@Override
	public boolean applySupplementValuesChanges(SupplementValueChange[] changes,
			boolean overwriteLaterUnrasterizedValues, User user) {
		// Every change request is refused here, whatever its content.
		return false;
	}

}
