/*
 * Reads and stores the future time range of a raw values view, identified by its view type. get
 * asks the running server's raw values views for the matching RasterizedValues and returns its
 * range. set first changes that in-memory range, then writes the same object to the database in
 * its own transaction.
 */
package de.selnenia.ewms.server.http.rest.rawvalues;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.rawvalues.RawValuesViewFutureTimeRange;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.IFutureTimeRange;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Secured
@Path("rawvalues/future_time_range")
public class RawValuesViewFutureTimeRangeRestService extends AuthenticatedRestService {

	
	@GET
	@Path("/get/view_type={view_type}")
	@Produces(MediaType.APPLICATION_JSON)
	public RawValuesViewFutureTimeRange get(
			@PathParam("view_type") RawValuesViewType type)
	{
		
		// A view type with no view yields null.
		RasterizedValues rasterizedValues = Server.getRawValuesViews().getValuesView(type, null);
		if (rasterizedValues == null)
			return null;
		IFutureTimeRange future = rasterizedValues.getFutureTimeRange();
		// Range implementations other than RawValuesViewFutureTimeRange are also answered with
		// null, since only that type is returned.
		return (future instanceof RawValuesViewFutureTimeRange) ?
				(RawValuesViewFutureTimeRange) future : null;
	}
	
	@POST
	@Path("/set/")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult setViewFutureTimeRange(RawValuesViewFutureTimeRange future) {
		// Without a view for the type, nothing is stored and an ExpectedError result is returned.
		RasterizedValues rasterizedValues = Server.getRawValuesViews().getValuesView(future.getViewType(), null);
		if (rasterizedValues == null)
			return new OperationResult(ResultType.ExpectedError, "RasterizedView do not support Future values");
		// The live view is updated before the transaction, and the rollback below does not reset
		// it.
		rasterizedValues.setFutureTimeRange(future);
		// Each call opens its own EntityManager, and finally closes it on every path.
		EntityManager em = Server.getEntityManagerFactory().createEntityManager();
		try {
			em.getTransaction().begin();
			// update an existing entry for this view type, otherwise insert a new one
			if (em.find(RawValuesViewFutureTimeRange.class, future.getViewType()) != null)
				em.merge(future);
			else
				em.persist(future);
			em.getTransaction().commit();
			return OperationResult.SUCCESS;
		} catch (Exception e) {
			// The transaction is rolled back and the exception message is returned to the client
			// as an UnexprectedDbError result.
			em.getTransaction().rollback();
			return new OperationResult(ResultType.UnexprectedDbError, e.getMessage());
		} finally {
			em.close();
		}
	}

}
