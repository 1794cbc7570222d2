/*
 * Serves endpoints for DataSourceAlt entities under datasource/source_alt, each bound to a
 * transaction id trx. Get, list, save and delete use the AbstractRestService helpers. One list
 * variant instead loads a DataSource and returns its alternative data sources. Successful saves
 * record both the DataSourceAlt and its master in TransactionChangeset, and successful deletes
 * record the removal.
 */
package de.selnenia.ewms.server.http.rest.datasource;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.DataSourceAlt;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("datasource/source_alt")
public class DataSourceAltRestService extends AbstractRestService<DataSourceAlt> {

	private final Logger logger = Activator.getLoggerFactory()
			.createLogger(DataSourceAltRestService.class.getName());

	public DataSourceAltRestService() {
		super(DataSourceAlt.class, new DataSourceAlt[0]);
	}

	@Override
	protected Serializable getId(DataSourceAlt object) {
		return object.getId();
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public DataSourceAlt get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public DataSourceAlt[] getAll(@PathParam("trx") int trx) {
		return getAllGeneric(trx);
	}

	/**
	 * Shares the Java name getAll with the endpoint above; JAX-RS keeps the two apart by the extra
	 * datasource_id segment in the path.
	 */
	@GET
	@Path("/get_all/trx={trx}&datasource_id={datasource_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public DataSourceAlt[] getAll(@PathParam("trx") int trx,
			@PathParam("datasource_id") int dataSourceId) {
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		try {
			// find yields null for an unknown id, which is passed on as a null response.
			DataSource dataSource = em.find(DataSource.class, dataSourceId);
			if (dataSource == null)
				return null;
			// toArray(emptyArray) allocates a fresh array when there are alternatives and returns
			// the base class's shared empty array when there are none, so that shared array is
			// never written.
			return dataSource.getAlternativeDataSources().toArray(emptyArray);
		} catch (Exception exc) {
			logger.error("Error fetching alternative datasources", exc);
			return null;
		}
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx,
			DataSourceAlt dataSourceAlt) {
		OperationResult result = saveOrUpdateGeneric(trx, dataSourceAlt);
		if (result.getType() == ResultType.Success) {
			// The master is recorded as changed alongside the alternative, so the owning
			// DataSource appears in the changeset too.
			TransactionChangeset.changedOrNew(trx, dataSourceAlt);
			TransactionChangeset.changedOrNew(trx, dataSourceAlt.getMaster());
		}
		return result;
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx,
			@PathParam("id") int id) {
		OperationResult result = deleteGeneric(trx, id);
		if (result.getType() == ResultType.Success) {
			TransactionChangeset.removed(trx, new DataSourceAlt(id));
		}
		return result;
	}
}
