/*
 * Exposes get, list, save-or-update and delete endpoints for DataSource entities under
 * datasource/source, each bound to a transaction id trx and delegating to the generic
 * AbstractRestService helpers. Successful saves and deletes are also recorded in
 * TransactionChangeset for that trx, so the changeset lists only operations that reported
 * ResultType.Success.
 */
package de.selnenia.ewms.server.http.rest.datasource;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Secured
@Path("datasource/source")
public class DataSourceRestService extends AbstractRestService<DataSource> {

	public DataSourceRestService() {
		// The empty DataSource array goes to the base class, which uses it when building array
		// results.
		super(DataSource.class, new DataSource[0]);
	}

	@Override
	protected Serializable getId(DataSource object) {
		return object.getId();
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public DataSource get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public DataSource[] getAll(@PathParam("trx") int trx) {
		return getAllGeneric(trx);
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, DataSource dataSource) {
		OperationResult result = saveOrUpdateGeneric(trx, dataSource);
		// Only a successful save is recorded.
		if (result.getType() == ResultType.Success) {
			TransactionChangeset.changedOrNew(trx, dataSource);
		}
		return result;
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx,
			@PathParam("id") int id) {
		// Delete needs only the id, and on success the changeset gets a DataSource rebuilt from
		// it. No referencing rows are cleared here before deleteGeneric runs.
		OperationResult result = deleteGeneric(trx, id);
		if (result.getType() == ResultType.Success) {
			TransactionChangeset.removed(trx, new DataSource(id));
		}
		return result;
	}
}
