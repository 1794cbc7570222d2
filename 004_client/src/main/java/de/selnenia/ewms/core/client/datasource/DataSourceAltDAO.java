/*
 * Reads and writes DataSourceAlt records over REST under datasource/source_alt through Client's
 * web target. Records can be fetched by id, all at once, or filtered by a data source's id; the
 * filtered form uses the same get_all path with an extra datasource_id value. Saving posts JSON
 * and deleting issues a GET, and both are checked through the returned OperationResult and
 * reported as DAOOperationException on failure.
 */
package de.selnenia.ewms.core.client.datasource;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.client.bundle.Activator;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.DataSourceAlt;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.eclipse.fx.core.log.Logger;

public class DataSourceAltDAO {
	@SuppressWarnings("unused")
	private static final Logger logger = Activator.getLoggerFactory().createLogger(DataSourceAltDAO.class.getName());

	private static final String PREFIX = "datasource/source_alt";

	public static DataSourceAlt get(Transaction trx, int id) {
		DataSourceAlt ret = Client.getWebTarget()
				.path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id))
				.request().get(DataSourceAlt.class);
		return ret;
	}

	public static DataSourceAlt[] getAll(Transaction trx) {
		DataSourceAlt[] ret = Client.getWebTarget()
				.path(String.format(PREFIX + "/get_all/trx=%s", trx))
				.request().get(DataSourceAlt[].class);

		return ret;
	}

	/**
	 * Shares the get_all endpoint with the unfiltered overload and adds the data source's id, so
	 * dataSource must not be null.
	 */
	public static DataSourceAlt[] getAll(Transaction trx, DataSource dataSource) {
		DataSourceAlt[] ret = Client.getWebTarget()
				.path(String.format(PREFIX + "/get_all/trx=%s&datasource_id=%d", trx, dataSource.getId()))
				.request().get(DataSourceAlt[].class);

		return ret;
	}

	/**
	 * Any result type other than Success is thrown; otherwise the object id from the result is
	 * returned as an int.
	 */
	public static int saveOrUpdate(Transaction trx, DataSourceAlt dataSourceAlt) throws DAOOperationException {
		String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(dataSourceAlt));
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
}
