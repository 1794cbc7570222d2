/*
 * Reads and maintains export data profiles on the remote service and starts exports, all through
 * REST paths under export/data_profile on the shared Client web target. Profile lookups, saves and
 * deletes take a transaction that is written into the path, while the writer list and the export
 * call carry none. Saves and exports post JSON and read back an OperationResult, raising
 * DAOOperationException unless its type is Success.
 */
package de.selnenia.ewms.core.client.export;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.core.export.ExportDataRequest;
import de.selnenia.ewms.core.export.ExportDataWriterDescriptor;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class ExportDataProfileDAO {
	private final static String PREFIX = "export/data_profile";
	
	public static ExportDataProfile get(Transaction trx, int id) {		
		return Client.getWebTarget().path(String.format(PREFIX + "/get/trx=%s&id=%d",trx,id)).request().get(ExportDataProfile.class);
	}
	
	public static ExportDataProfile[] getAll(Transaction trx) {
		return Client.getWebTarget().path(String.format(PREFIX + "/get_all/trx=%s",trx)).request().get(ExportDataProfile[].class);
	}
	
	/**
	 * Takes no transaction, so the path is just the prefix plus get_available_data_writers.
	 */
	public static ExportDataWriterDescriptor[] getAvailableExportDataWriters() {
		return Client.getWebTarget().path(String.format(PREFIX + "/get_available_data_writers")).request().get(ExportDataWriterDescriptor[].class);
	}
	
	/**
	 * Posts the whole request as JSON and waits for the server's OperationResult; nothing comes
	 * back on success, so a caller learns of a failure only through the thrown
	 * DAOOperationException.
	 */
	public static void exportData(ExportDataRequest request) throws DAOOperationException {
		final String url = String.format(PREFIX + "/export_data");
    	
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(request));		
		OperationResult result = response.readEntity(OperationResult.class);		
		
		if (result.getType() != ResultType.Success)
			throw new DAOOperationException(result);				
    }
	
	/**
	 * Returns the profile's id from the result: a success carrying object id 7 yields 7.
	 */
	public static int saveOrUpdate(Transaction trx, ExportDataProfile profile) throws DAOOperationException {
    	final String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
    	
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(profile));		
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
