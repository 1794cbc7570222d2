/*
 * Serves physical unit definitions over REST: stored ones inside a transaction given by id, and
 * predefined ones taken from PhysicalUnitRegistry. Writes require an admin user and are recorded
 * in TransactionChangeset only on success. Delete does not use the generic base method. It loads
 * the unit and first removes every stored measuring unit definition whose physicalUnitKey matches
 * the unit's key, so that no dependent definition remains.
 */
package de.selnenia.ewms.server.http.rest.units;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.units.MeasuringUnitDefinition;
import de.selnenia.ewms.core.units.PhysicalUnitDefinition;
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

/**
 * REST service for operations upon physical units.
 */
@Secured
@Path("units/physical_unit")
public class PhysicalUnitRestService extends AbstractRestService<PhysicalUnitDefinition> {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(PhysicalUnitRestService.class.getName());

	public PhysicalUnitRestService() {
		super(PhysicalUnitDefinition.class, new PhysicalUnitDefinition[0]);
	}

	@GET
	@Path("/get_dynamic/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public PhysicalUnitDefinition getDynamic(
			final @PathParam("trx") int trx,
			final @PathParam("id") int id
			) {
		try {
			// Errors are logged and turned into a null response.
			return getGeneric(trx, id);
		} catch (final Exception exc) {
			logger.error("Error at 'get physical unit definition'", exc);
			return null;
		}
	}

	@GET
	@Path("/get_all_dynamic/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public PhysicalUnitDefinition[] getAllDynamic(
			final @PathParam("trx") int trx
			) {
		try {
			// Returns all stored definitions visible in the given transaction, or null if that
			// lookup throws.
			return getAllGeneric(trx);
		} catch (final Exception exc) {
			logger.error("Error at 'get_all_generic'", exc);
			return null;
		}
	}

	@GET
	@Path("/get_all_predefined")
	@Produces(MediaType.APPLICATION_JSON)
	public PhysicalUnitDefinition[] getAllPredefined() {
		// Built fresh from the registry on each call through toDefinition; no transaction id is
		// needed.
		return PhysicalUnitRegistry
				.getPredefinedPhysicalUnits()
				.stream()
				.map(pu -> pu.toDefinition())
				.toArray(i -> new PhysicalUnitDefinition[i]);
	}

	@POST()
	@Path("/save_or_update/trx={trx}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(
			final @PathParam("trx") int trx,
			final PhysicalUnitDefinition pu
			) {
		if (!this.getUser().isAdmin())
			return OperationResult.ACCESS_DENIED;

		// Stored definitions may not reuse the key of a predefined physical unit, so predefined
		// units cannot be replaced through this endpoint.
		if (PhysicalUnitRegistry.getPredefinedPhysicalUnit(pu.getKey()) != null)
			return new OperationResult(ResultType.UnexprectedError, "Cannot overwrite definition of predefined unit");

		final OperationResult result = this.saveOrUpdateGeneric(trx, pu);
		if (result.getType() == ResultType.Success)
			TransactionChangeset.changedOrNew(trx, pu);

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

		try {
			final EntityManager em = EntityManagerPool.getEntityManager(trx, this.getUser());
			final PhysicalUnitDefinition persistedObject = em.find(PhysicalUnitDefinition.class, id);
			// Deleting an id that does not exist counts as success and records nothing in the
			// changeset.
			if (persistedObject == null)
				return OperationResult.SUCCESS;

			// The dependent measuring units are found by the unit's key, not by its id, because
			// MeasuringUnitDefinition refers to its physical unit through physicalUnitKey.
			final List<MeasuringUnitDefinition> defs = em
					.createQuery("SELECT o FROM MeasuringUnitDefinition o WHERE o.physicalUnitKey = :pu_key", MeasuringUnitDefinition.class)
					.setParameter("pu_key", persistedObject.getKey())
					.getResultList();

			// Each dependent is removed and recorded before the physical unit itself. A unit with
			// two measuring units therefore adds three removals to the changeset, with the
			// dependents first.
			for (final MeasuringUnitDefinition mud : defs) {
				em.remove(mud);
				TransactionChangeset.removed(trx, mud);
			}

			em.remove(persistedObject);
			TransactionChangeset.removed(trx, persistedObject);
			// This result carries the id, unlike the bare SUCCESS returned for a missing unit.
			return new OperationResult(id, ResultType.Success);
		} catch (final Exception exc) {
			// This catch does not log, unlike the other error paths. The exception text reaches
			// the client only through exc.toString() in the result.
			return new OperationResult(id, ResultType.UnexprectedDbError, String.format("Cannot delete %s object with id=%d", clazz.getSimpleName(), id), exc.toString());
		}
	}

	@Override
	protected Integer getId(final PhysicalUnitDefinition object) {
		// Gives the generic base methods the id of a physical unit definition.
		return object.getId();
	}
}
