/*
 * Reads and maintains locale definitions on the remote service over REST under
 * locale/localedefinition, and turns the visible ones into UI LocaleDescriptor objects. Every call
 * goes through the shared Client web target and puts the transaction text into the path. Saves and
 * deletes raise DAOOperationException when the returned OperationResult is not a success.
 */
package de.selnenia.ewms.core.client.locale;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.locale.LocaleDefinition;
import de.selnenia.ui.text.LocaleDescriptor;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class LocaleDefinitionDAO {
	private final static String PREFIX = "locale/localedefinition";

	public static LocaleDefinition get(Transaction trx, int id) {		
		return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d",trx,id)).request().get(LocaleDefinition.class);
	}
	
	public static LocaleDefinition[] getAll(Transaction trx) {
		return Client.getWebTarget().path(String.format(PREFIX + "/get_all/trx=%s",trx)).request().get(LocaleDefinition[].class);
	}
	
	/**
	 * Uses its own get_fallback_locales path, so the server decides which definitions count as
	 * fallbacks.
	 */
	public static LocaleDefinition[] getFallbackLocales(Transaction trx) {
		return Client.getWebTarget().path(String.format(PREFIX + "/get_fallback_locales/trx=%s",trx)).request().get(LocaleDefinition[].class);
	}
	
	/**
	 * Fetches from get_all_visible rather than get_all, then converts each definition with
	 * toDescriptor into an array of the same length and order; three definitions give three
	 * descriptors, and an empty reply gives an empty array.
	 */
	public static LocaleDescriptor[] getDescriptors(Transaction trx) {
		LocaleDefinition[] lds = Client.getWebTarget().path(String.format(PREFIX + "/get_all_visible/trx=%s",trx)).request().get(LocaleDefinition[].class);
		LocaleDescriptor[] descriptors = new LocaleDescriptor[lds.length];
		
		for (int i=0; i<lds.length; i++)
			descriptors[i] = lds[i].toDescriptor();
		
		return descriptors;
	}
	
	public static int saveOrUpdate(Transaction trx, LocaleDefinition vp) throws DAOOperationException {
    	final String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
    	
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(vp));		
		OperationResult result = response.readEntity(OperationResult.class);		
		
		if (result.getType() == ResultType.Success)
			return (int) result.getObjectId();
		else
			throw new DAOOperationException(result);		
    }
	
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		OperationResult result = Client.getWebTarget().path(String.format(PREFIX + "/delete/trx=%s&id=%d",trx,id)).request().get(OperationResult.class);
		
		if (result.getType() != ResultType.Success) 
			throw new DAOOperationException(result);
	}
}
