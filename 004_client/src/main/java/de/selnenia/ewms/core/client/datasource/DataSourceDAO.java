/*
 * Reaches data sources on a remote REST server through the shared web target from Client, with
 * every call building a path under PREFIX that carries its arguments, such as transaction and id,
 * inside the path rather than as query parameters. Entity reads (get, getAll) add a live
 * connection state fetched by a second request per data source. Writes and commands report through
 * an OperationResult, and non-Success results are turned into DAOOperationException. The
 * signal-browsing calls (child signals, attributes, current value) log failures and return null
 * instead of throwing, so callers must check for null.
 */
package de.selnenia.ewms.core.client.datasource;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.client.bundle.Activator;
import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.datasource.handlers.ImportSignalIdsRequest;
import de.selnenia.ewms.core.datasource.opcua.datatypes.SignalDataValue;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.eclipse.fx.core.log.Logger;

public class DataSourceDAO {
	private static final Logger logger = Activator.getLoggerFactory().createLogger(DataSourceDAO.class.getName());
	
	/**
	 * Root of every path here; the server must recognise "datasource/source" plus the action
	 * segment.
	 */
	private final static String PREFIX = "datasource/source";
	
	/**
	 * The transaction is inserted through its string form, so the server has to parse whatever
	 * Transaction.toString yields. A non-null result costs a second request to fill in the
	 * connection state.
	 */
	public static DataSource get(Transaction trx, int id) {
		DataSource ret = Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(DataSource.class);
		if (ret == null) {
			return null;
		}
		else {
			// getClientState never throws; on any failure it logs and returns null, so the data
			// source is then marked with a null state rather than failing the whole get.
			ret.setConnected(getClientState(id));
			return ret;
		}
	}
	
	public static DataSource[] getAll(Transaction trx) {
		DataSource[] ret = Client.getWebTarget()
				.path(String.format("%s/get_all/trx=%s", PREFIX, trx))
				.request()
				.get(DataSource[].class);
		if (ret == null) {
			return null;
		}
		else {
			// One state request per element, so a list of n data sources costs n+1 round trips; an
			// empty array returns with no further requests.
			for (DataSource ds : ret) {
				ds.setConnected(getClientState(ds.getId()));				
			}
			return ret;
		}
	}
	
	/**
	 * The body is read as an OperationResult whatever the HTTP status. On Success the server's
	 * object id is returned cast to int, which is how a newly created data source learns its id.
	 */
	public static int saveOrUpdate(Transaction trx, DataSource dataSource) throws DAOOperationException {
		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget()
			.path(url)
			.request()
			.post(Entity.json(dataSource));
		
		OperationResult result = response.readEntity(OperationResult.class);		
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}
	
	/**
	 * Deletion is sent as a GET; any non-Success result is thrown, so a normal return means the
	 * server reported success.
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		OperationResult result =
				Client.getWebTarget()
				.path(String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id))
				.request()
				.get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}
	
	/**
	 * Returns null on any exception, including network or parsing errors, after logging it;
	 * callers use null as "state unknown".
	 */
	public static DataClientState getClientState(int dataSourceId) {
		try {
			String url = String.format("%s/client/get_state/id=%d", PREFIX, dataSourceId);
			DataClientState ret = Client.getWebTarget()
					.path(url)
					.request()
					.get(DataClientState.class);			
			return ret;
		}
		catch(Exception exc) {
			logger.error("Error reading client state", exc);
			return null;
		}
	}	

	/**
	 * Unlike the other signal calls this one throws: a non-OK status is read as an OperationResult
	 * body, and any other failure is wrapped as an UnexprectedError result with the exception
	 * message.
	 */
	public static SignalId[] getRootSignals(int dataSourceId) throws DAOOperationException {
		String url = String.format("%s/client/root_signals/get/id=%d", PREFIX, dataSourceId);
		Response response = Client.getWebTarget()
				.path(url)
				.request()
				.get();
		try {			
			if (response.getStatus() != Response.Status.OK.getStatusCode()) {
				OperationResult result = response.readEntity(OperationResult.class);
				throw new DAOOperationException(result);
			}
			SignalId[] ret = response.readEntity(SignalId[].class);
			return ret;			
		}
		catch (DAOOperationException daoExc) {
			throw daoExc;
		}
		catch (Exception exc) {
			throw new DAOOperationException(new OperationResult(ResultType.UnexprectedError, exc.getMessage()));
		}
	}
	
	/**
	 * The parent signal goes as a JSON POST body because a SignalId is an object and cannot be
	 * carried in the path. No status check is made; any read or transport failure is logged and
	 * yields null.
	 */
	public static SignalId[] getChildSignals(int dataSourceId, SignalId parentSignalId) {
		try {
			String url = String.format("%s/client/child_signals/get/id=%d", PREFIX, dataSourceId);
			Response response =  Client.getWebTarget()
					.path(url)
					.request()
					.post(Entity.json(parentSignalId));
			SignalId[] ret = response.readEntity(SignalId[].class);			
			return ret;
		} 
		catch(Exception exc) {
			logger.error(String.format("Error reading client leaf signals from Node %s", parentSignalId.toString()), exc);
			return null;
		}
	}
	
	/**
	 * Posts the signal and gets back a SignalId with its attributes filled in, or null after
	 * logging if anything fails.
	 */
	public static SignalId loadSignalAttributes(int dataSourceId, SignalId parentSignalId) {
		try {
			String url = String.format("%s/client/load_signal_attributes/get/id=%d", PREFIX, dataSourceId);
			Response response =  Client.getWebTarget()
					.path(url)
					.request()
					.post(Entity.json(parentSignalId));
			SignalId ret = response.readEntity(SignalId.class);			
			return ret;
		} 
		catch(Exception exc) {
			logger.error(String.format("Error reading Attributes from Node %s", parentSignalId.toString()), exc);
			return null;
		}
	}
	
	/**
	 * Reads the signal's present value from the connected client; failures give null rather than
	 * an exception.
	 */
	public static SignalDataValue getCurrentValue(int dataSourceId, SignalId signalId) {
		try {
			String url = String.format("%s/client/value/get/id=%d", PREFIX, dataSourceId);
			Response response =  Client.getWebTarget()
					.path(url)
					.request()
					.post(Entity.json(signalId));
			SignalDataValue dv = response.readEntity(SignalDataValue.class);
			return dv;
		} 
		catch(Exception exc) {
			logger.error(String.format("Error reading client leaf signals from Node %s", signalId), exc);
			return null;
		}
	}
	
	/**
	 * The OperationResult is returned without checking its type, so the caller decides what a
	 * non-Success connect means, unlike disconnect below.
	 */
	public static OperationResult connect(int dataSourceId) throws DAOOperationException {
		String url = String.format("%s/client/connect/id=%d", PREFIX, dataSourceId);
		OperationResult result =
				Client.getWebTarget()
				.path(url)
				.request()
				.get(OperationResult.class);
			return result;
	}
	
	/**
	 * Any non-Success result becomes a DAOOperationException; a normal return means the server
	 * confirmed the disconnect.
	 */
	public static void disconnect(int dataSourceId) throws DAOOperationException {
		String url = String.format("%s/client/disconnect/id=%d", PREFIX, dataSourceId);
		OperationResult result =
				Client.getWebTarget()
				.path(url)
				.request()
				.get(OperationResult.class);
			if (result.getType() != ResultType.Success) {
				throw new DAOOperationException(result);
			}
	}
	
	/**
	 * The request object carries all its parameters in the POST body, so the path has no id; the
	 * result is read straight off the response and non-Success is thrown.
	 */
	public static void importSignalIds(ImportSignalIdsRequest request) throws DAOOperationException {
		String url = String.format("%s/client/import_signal_ids", PREFIX);
		OperationResult result = Client.getWebTarget()				
				.path(url)
				.request()
				.post(Entity.json(request))
				.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}				
	}	
}
