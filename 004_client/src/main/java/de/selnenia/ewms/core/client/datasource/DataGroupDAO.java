/*
 * Client-side REST access to data groups below datasource/source/datasource/datagroup, going
 * through the shared web target from Client. Reads return deserialized objects or arrays: one
 * group by id, the groups of a data source, all groups, and the variable instances of a group.
 * Saving and deleting read an OperationResult and raise DAOOperationException unless it reports
 * Success. A separate call asks the server to restart a group's background worker.
 */
package de.selnenia.ewms.core.client.datasource;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.VariableInstance;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class DataGroupDAO {

	private static final String PREFIX = "datasource/source/datasource/datagroup";

	public static DataGroup get(Transaction trx, int id) {
		DataGroup ret = Client.getWebTarget()
				.path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id))
				.request().get(DataGroup.class);

		return ret;
	}

	/**
	 * Only the data source's id goes into the path, so ds must be non-null.
	 */
	public static DataGroup[] getByDataSource(Transaction trx, DataSource ds) {
		DataGroup[] ret = Client.getWebTarget()
				.path(String.format(PREFIX + "/get_by_datasource/trx=%s&ds_id=%d", trx, ds.getId()))
				.request().get(DataGroup[].class);

		return ret;
	}

	public static DataGroup[] getAll(Transaction trx) {
		DataGroup[] ret = Client.getWebTarget()
				.path(String.format(PREFIX + "/get_all/trx=%s", trx))
				.request().get(DataGroup[].class);
		return ret;
	}

	public static int saveOrUpdate(Transaction trx, DataGroup dataGroup) throws DAOOperationException {
		String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
		// The group is posted as JSON; on Success the id held by the result is narrowed to int and
		// returned.
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(dataGroup));
		OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		return (int) result.getObjectId();
	}

	public static void delete(Transaction trx, int id) throws DAOOperationException {
		OperationResult result = Client.getWebTarget()
				.path(String.format(PREFIX + "/delete/trx=%s&id=%d", trx, id))
				.request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	public static VariableInstance[] getAllVarInstances(Transaction trx, int id) {
		VariableInstance[] varInsts = Client.getWebTarget()
				.path(String.format(PREFIX + "/get_all_varinstances/trx=%s&id=%s", trx, id))
				.request().get(VariableInstance[].class);
		return varInsts;
	}

	/**
	 * The response is requested without reading a body or checking a result, and no transaction is
	 * part of the path.
	 */
	public static void restartBackgroundWorker(int dataGroupId) {
		Client.getWebTarget()
				.path(String.format(PREFIX + "/background_worker/restart/data_group_id=%d", dataGroupId))
				.request().get();
	}

}
