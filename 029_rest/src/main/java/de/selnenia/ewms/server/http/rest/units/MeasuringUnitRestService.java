/*
 * Serves measuring unit definitions over REST. Stored definitions are read and written inside a
 * client transaction given by id. Predefined definitions are built in memory from the PhysicalUnit
 * of a given key. Saving and deleting require an admin user, and only a successful write is
 * recorded in TransactionChangeset for that transaction. Generic get, save and delete come from
 * AbstractRestService, which learns an entity's id through getId.
 */
package de.selnenia.ewms.server.http.rest.units;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.units.MeasuringUnitDefinition;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.PhysicalUnitRegistry;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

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
@Path("units/measuring_unit")
public class MeasuringUnitRestService extends AbstractRestService<MeasuringUnitDefinition> {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(MeasuringUnitRestService.class.getName());

	public MeasuringUnitRestService() {
		super(MeasuringUnitDefinition.class, new MeasuringUnitDefinition[0]);
	}

	@GET
	@Path("/get_dynamic/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public MeasuringUnitDefinition getDynamic(
			final @PathParam("trx") int trx,
			final @PathParam("id") int id
			) {
		try {
			// Any failure is logged and answered with null instead of an error result.
			return getGeneric(trx, id);
		} catch (final Exception exc) {
			logger.error("Error at 'get physical unit definition'", exc);
			return null;
		}
	}

	@GET
	@Path("/get_all_dynamic/trx={trx}&pu_key={pu_key}")
	@Produces(MediaType.APPLICATION_JSON)
	public MeasuringUnitDefinition[] getAllDynamic(
			final @PathParam("trx") int trx,
			final @PathParam("pu_key") String puKey
			) {
		try {
			// The query returns every stored definition whose physicalUnitKey equals pu_key. No
			// match yields an empty array, while a failure, for example an unknown transaction id,
			// yields null.
			final EntityManager em = EntityManagerPool.getEntityManager(trx, this.getUser());
			final List<MeasuringUnitDefinition> defs = em
					.createQuery("SELECT o FROM MeasuringUnitDefinition o WHERE o.physicalUnitKey = :pu_key", MeasuringUnitDefinition.class)
					.setParameter("pu_key", puKey)
					.getResultList();
			return defs.toArray(new MeasuringUnitDefinition[0]);
		} catch (final Exception exc) {
			logger.error("Error at 'get_all_generic'", exc);
			return null;
		}
	}

	@GET
	@Path("/get_all_predefined/pu_key={pu_key}")
	@Produces(MediaType.APPLICATION_JSON)
	public MeasuringUnitDefinition[] getAllPredefined(
			final @PathParam("pu_key") String puKey
			) {
		final PhysicalUnit pu = PhysicalUnit.getPhysicalUnit(puKey);
		// An unknown key gives an empty array, not null, so callers do not need a null check here.
		if (pu == null)
			return new MeasuringUnitDefinition[0];

		// Each predefined measuring unit is converted with toDefinition; the stream's array
		// generator sizes the result to the unit count.
		return pu.getPredefinedMeasuringUnits()
		.stream()
		.map(mu -> mu.toDefinition())
		.toArray(i -> new MeasuringUnitDefinition[i]);
	}

	@POST()
	@Path("/save_or_update/trx={trx}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(
			final @PathParam("trx") int trx,
			final MeasuringUnitDefinition mu
			) {
		// The admin check comes before any database access, so a non-admin touches nothing.
		if (!this.getUser().isAdmin())
			return OperationResult.ACCESS_DENIED;

		// A definition whose key matches a predefined physical unit in the registry is refused
		// before anything is saved.
		if (PhysicalUnitRegistry.getPredefinedPhysicalUnit(mu.getKey()) != null)
			return new OperationResult(ResultType.UnexprectedError, "Cannot overwrite definition of predefined unit");

		final OperationResult result = this.saveOrUpdateGeneric(trx, mu);
		// Only a successful save enters the changeset, so a failed write leaves no trace for
		// commit processing.
		if (result.getType() == ResultType.Success)
			TransactionChangeset.changedOrNew(trx, mu);

		return result;
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(
			final @PathParam("trx") int trx,
			final @PathParam("id") int id
			) {
		if (!this.getUser().isAdmin())
			return OperationResult.ACCESS_DENIED;

		final OperationResult result = this.deleteGeneric(trx, id);
		if (result.getType() == ResultType.Success)
			TransactionChangeset.removed(trx, new MeasuringUnitDefinition(id));

		return result;
	}

	@Override
	protected Integer getId(final MeasuringUnitDefinition object) {
		// Supplies the id that the generic base methods use to identify the entity.
		return object.getId();
	}
}
