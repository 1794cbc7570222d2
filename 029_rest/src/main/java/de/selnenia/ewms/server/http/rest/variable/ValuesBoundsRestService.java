package de.selnenia.ewms.server.http.rest.variable;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.variable.ValuesBounds;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Secured
@Path("valuesbounds")
public class ValuesBoundsRestService extends AbstractRestService<ValuesBounds> {

	public ValuesBoundsRestService() {
		// The empty array gives the generic base class the runtime element type for the arrays it
		// returns.
		super(ValuesBounds.class, new ValuesBounds[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces("application/json")
	public ValuesBounds get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@GET
	@Path("/get_all/trx={trx}")
	@Produces("application/json")
	public ValuesBounds[] getAll(@PathParam("trx") int trx) {
		return getAllGeneric(trx);
	}

	/**
	 * Returns all values bounds for given physical unit.
	 * 
	 * @param trx
	 *            transaction id
	 * @param physicalUnitId
	 *            physical unit id
	 * @return array of values bounds whose measuring unit belongs to the physical unit
	 */
	@GET
	@Path("/get_all/trx={trx}&pu_id={pu_id}")
	@Produces("application/json")
	public ValuesBounds[] getAll(@PathParam("trx") int trx, @PathParam("pu_id") String physicalUnitId) {
		// collect bounds of the given physical unit
		List<ValuesBounds> pBounds = new LinkedList<>();
		// Filters in memory over every bounds object in the transaction, so cost grows with the
		// total count, not the match count.
		for (ValuesBounds bounds : getAllGeneric(trx)) {
			// Compares the physical unit key by string equality; a bounds without measuring unit
			// or physical unit would throw here. No match yields an empty array.
			if (bounds.getMeasuringUnit().getPhysicalUnit().getKey().equals(physicalUnitId))
				pBounds.add(bounds);
		}

		return pBounds.toArray(new ValuesBounds[0]);
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes("application/json")
	@Produces("application/json")
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, ValuesBounds object) {
		// Save goes through the generic helper, which returns a result instead of throwing on
		// database errors.
		OperationResult result = saveOrUpdateGeneric(trx, object);

		// on error don't need to inform client of any related instances and variables
		// they are not changed
		if (result.getType() != ResultType.Success)
			return result;

		// inform client of ALL instances and variables related to this range (we
		// can't
		// determine if it actually changed or not)
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		// Both variables and instances can reference a bounds object, so both are queried and
		// marked; missing either would leave clients with stale ranges.
		for (Variable variable : em.createQuery("SELECT o FROM Variable o WHERE o.valuesBounds = :values_bounds", Variable.class).setParameter("values_bounds", object).getResultList())
			TransactionChangeset.changedOrNew(trx, variable);
		for (VariableInstance variableInstance : em.createQuery("SELECT o FROM VariableInstance o WHERE o.valuesBounds = :values_bounds", VariableInstance.class).setParameter("values_bounds", object)
				.getResultList())
			TransactionChangeset.changedOrNew(trx, variableInstance);

		// The original save result is returned, so the client gets the generic helper's id and
		// status.
		return result;
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces("application/json")
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		return deleteGeneric(trx, id);
	}

	@Override
	protected Serializable getId(ValuesBounds object) {
		return object.getId();
	}
}
