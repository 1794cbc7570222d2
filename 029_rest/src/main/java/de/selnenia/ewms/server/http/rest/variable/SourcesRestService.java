/*
 * Serves Source entities as JSON REST routes under "source", each call bound to a transaction
 * number given in the path. Lookups and deletion use the inherited generic helpers. Saving merges
 * or persists the Source, then finds every Variable whose source is this one and adds it to the
 * transaction changeset.
 */
package de.selnenia.ewms.server.http.rest.variable;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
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

@Secured
@Path("source")
public class SourcesRestService extends AbstractRestService<Source> {

	public SourcesRestService() {
		super(Source.class, new Source[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces("application/json")
	public Source get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@GET
	@Path("/get_all/trx={trx}")
	@Produces("application/json")
	public Source[] getAll(@PathParam("trx") int trx) {
		return getAllGeneric(trx);
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes("application/json")
	@Produces("application/json")
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, Source source) {
		try {
			// Fetched by transaction number and user, this manager carries both the write and the
			// follow-up query.
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// A Source without an id is persisted as new; one with an id is merged.
			if (source.getId() != null)
				em.merge(source);
			else
				em.persist(source);

			// mark related variables as changed in the transaction
			List<Variable> variables = em.createQuery("SELECT o FROM Variable o WHERE o.source = :source", Variable.class).setParameter("source", source).getResultList();
			// The Variables found are reported to the changeset one by one, so they show up as
			// changed along with the Source; no matches means no reports.
			for (Variable var : variables)
				TransactionChangeset.changedOrNew(trx, var);

			return new OperationResult(source.getId(), ResultType.Success);
		} catch (Exception exc) {
			return new OperationResult(ResultType.UnexprectedDbError, String.format("Cannot save %s object %s", clazz.getSimpleName(), source, exc.toString()));
		}
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces("application/json")
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		return deleteGeneric(trx, id);
	}

	@Override
	protected Serializable getId(Source object) {
		// Gives the base class the Source's id as its Serializable key.
		return object.getId();
	}
}
