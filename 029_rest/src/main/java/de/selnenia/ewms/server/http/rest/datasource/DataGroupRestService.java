/*
 * Serves lookup, save and delete endpoints for DataGroup entities under
 * datasource/source/datasource/datagroup, each bound to a transaction id trx. Get, list, save and
 * delete go through the AbstractRestService helpers, while the custom queries take an
 * EntityManager from EntityManagerPool for that trx and the current user. Successful saves and
 * deletes are recorded in TransactionChangeset for the same trx. Delete first nulls the group on
 * Variables that use it as default PLC group and on PLC-type VariableInstances, then removes it.
 */
package de.selnenia.ewms.server.http.rest.datasource;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;
import java.util.List;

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
@Path("datasource/source/datasource/datagroup")
public class DataGroupRestService extends AbstractRestService<DataGroup> {

	private final Logger logger = Activator.getLoggerFactory()
			.createLogger(DataGroupRestService.class.getName());

	public DataGroupRestService() {
		super(DataGroup.class, new DataGroup[0]);
	}

	@Override
	protected Serializable getId(DataGroup object) {
		return object.getId();
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public DataGroup get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public DataGroup[] getAll(@PathParam("trx") int trx) {
		return getAllGeneric(trx);
	}

	/**
	 * Returns the groups of data source dsId in the order the query yields them; a source without
	 * groups gives an empty array, and only a failure gives null.
	 */
	@GET
	@Path("/get_by_datasource/trx={trx}&ds_id={ds_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public DataGroup[] getByDataSource(@PathParam("trx") int trx,
			@PathParam("ds_id") int dsId) {
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		try {
			// The parameter is a DataSource built from dsId alone, so the match is on that id
			// without loading the source first.
			List<DataGroup> list = em
					.createQuery("SELECT o FROM DataGroup o WHERE o.dataSource = :ds",
							DataGroup.class)
					.setParameter("ds", new DataSource(dsId)).getResultList();
			DataGroup[] result = new DataGroup[list.size()];
			int i = 0;
			for (DataGroup o : list) {
				result[i++] = o;
			}
			return result;
		} catch (Exception exc) {
			// Errors are logged and swallowed here, becoming a null response body.
			logger.error("Error loading datagroups", exc);
			return null;
		}
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx,
			DataGroup dataGroup) {
		OperationResult result = saveOrUpdateGeneric(trx, dataGroup);
		// Only a successful save is recorded.
		if (result.getType() == ResultType.Success) {
			TransactionChangeset.changedOrNew(trx, dataGroup);
		}
		return result;
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx,
			@PathParam("id") int id) {
		// The clearing queries below run outside any try/catch, so a failing query propagates out
		// of this method and deleteGeneric is never reached.
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());

		// clear all references to the DataGroup before deleting it
		List<Variable> readVars = em
				.createQuery(
						"SELECT o FROM Variable o WHERE o.plcDefaultDataGroup = :group",
						Variable.class)
				.setParameter("group", new DataGroup(id)).getResultList();
		// Each merge writes the nulled default group through the trx's EntityManager before the
		// delete runs.
		for (Variable var : readVars) {
			var.setPlcDefaultDataGroup(null);
			em.merge(var);
		}
		// Only PLC-type instances are searched, with the same query that getAllVarInstances runs.
		List<VariableInstance> readInstances = em
				.createQuery(
						"SELECT o FROM VariableInstance o WHERE o.type = :type AND o.plcDataGroup = :group",
						VariableInstance.class)
				.setParameter("type", VariableInstanceType.PLC)
				.setParameter("group", new DataGroup(id)).getResultList();
		for (VariableInstance instance : readInstances) {
			instance.setPlcDataGroup(null);
			em.merge(instance);
		}

		// References stay cleared even if this delete then fails, and in that case nothing is
		// recorded. On success the removal is recorded with a DataGroup rebuilt from the id, since
		// no entity was loaded.
		OperationResult result = deleteGeneric(trx, id);
		if (result.getType() == ResultType.Success) {
			TransactionChangeset.removed(trx, new DataGroup(id));
		}
		return result;
	}

	/**
	 * Lists the PLC-type variable instances assigned to group id; none found gives an empty array,
	 * and a failure gives null after logging.
	 */
	@GET
	@Path("/get_all_varinstances/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public VariableInstance[] getAllVarInstances(@PathParam("trx") int trx,
			@PathParam("id") int id) {
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		try {
			List<VariableInstance> readInstances = em
					.createQuery(
							"SELECT o FROM VariableInstance o WHERE o.type = :type AND o.plcDataGroup = :group",
							VariableInstance.class)
					.setParameter("type", VariableInstanceType.PLC)
					.setParameter("group", new DataGroup(id)).getResultList();
			return readInstances.toArray(new VariableInstance[0]);
		} catch (Exception exc) {
			logger.error(String.format(
					"Error searching vor Variable Instances for DataGroup with id %d",
					id), exc);
			return null;
		}

	}
}
