/*
 * Serves endpoints for ViewPerspective entities under dataview/perspective, each bound to a
 * transaction id trx. Get, list, save and delete delegate to the AbstractRestService helpers and
 * record nothing in TransactionChangeset. Two query endpoints use an EntityManager from
 * EntityManagerPool for the trx and user. One finds perspectives by target part stack id, the
 * other finds ViewNodes by perspective, and both return their results sorted.
 */
package de.selnenia.ewms.server.http.rest.dataview;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;
import java.util.Collections;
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
@Path("dataview/perspective")
public class ViewPerspectiveRestService
		extends AbstractRestService<ViewPerspective> {

	private final Logger logger = Activator.getLoggerFactory()
			.createLogger(ViewPerspectiveRestService.class.getName());

	public ViewPerspectiveRestService() {
		super(ViewPerspective.class, new ViewPerspective[0]);
	}

	@Override
	protected Serializable getId(ViewPerspective object) {
		return object.getId();
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ViewPerspective get(@PathParam("trx") int trx,
			@PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public ViewPerspective[] getAll(@PathParam("trx") int trx) {
		return getAllGeneric(trx);
	}

	/**
	 * Returns the perspectives whose targetPartStackId equals the String target_id, sorted by
	 * their natural order; no match gives an empty array.
	 */
	@GET
	@Path("/get_by_target/trx={trx}&target_id={target_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ViewPerspective[] getAllFixed(@PathParam("trx") int trx,
			@PathParam("target_id") String targetPartStackId) {
		// This method has no try/catch, so query or sort errors propagate to the caller instead of
		// becoming null as they do in getRootNodes.
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		List<ViewPerspective> fixedPerspectives = em
				.createQuery(
						"SELECT o FROM ViewPerspective o WHERE o.targetPartStackId = :stack_id",
						ViewPerspective.class)
				.setParameter("stack_id", targetPartStackId).getResultList();
		Collections.sort(fixedPerspectives);
		return fixedPerspectives.toArray(new ViewPerspective[0]);
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx,
			ViewPerspective dataGroup) {
		return saveOrUpdateGeneric(trx, dataGroup);
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx,
			@PathParam("id") int id) {
		return deleteGeneric(trx, id);
	}

	/**
	 * Returns every ViewNode whose perspective is id, sorted by natural order; the perspective is
	 * passed as a ViewPerspective built from that id.
	 */
	@GET
	@Path("/get_root_nodes/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ViewNode[] getRootNodes(@PathParam("trx") int trx,
			@PathParam("id") int id) {
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		try {
			List<ViewNode> nodes = em
					.createQuery(
							"SELECT o FROM ViewNode o WHERE o.perspective = :perspective",
							ViewNode.class)
					.setParameter("perspective", new ViewPerspective(id))
					.getResultList();
			Collections.sort(nodes);
			return nodes.toArray(new ViewNode[0]);
		} catch (Exception exc) {
			logger.error(String.format(
					"Error searching vor ViewNodes for ViewPerspective with id %d",
					id), exc);
			// Failures are logged and answered with null, while a perspective without nodes gives
			// an empty array.
			return null;
		}
	}
}
