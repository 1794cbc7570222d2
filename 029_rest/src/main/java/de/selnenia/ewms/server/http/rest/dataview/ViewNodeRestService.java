/*
 * Serves endpoints for ViewNode entries under dataview/node, each bound to a transaction id trx.
 * Get, list, save and delete pass straight to the AbstractRestService helpers and record nothing
 * in TransactionChangeset. The get_children endpoint queries the nodes whose parent is the given
 * id and returns them sorted.
 */
package de.selnenia.ewms.server.http.rest.dataview;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.dataview.ViewNode;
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
@Path("dataview/node")
public class ViewNodeRestService extends AbstractRestService<ViewNode> {

	private final Logger logger = Activator.getLoggerFactory()
			.createLogger(ViewNodeRestService.class.getName());

	public ViewNodeRestService() {
		super(ViewNode.class, new ViewNode[0]);
	}

	@Override
	protected Serializable getId(ViewNode object) {
		return object.getId();
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ViewNode get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public ViewNode[] getAll(@PathParam("trx") int trx) {
		return getAllGeneric(trx);
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx,
			ViewNode node) {
		return saveOrUpdateGeneric(trx, node);
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx,
			@PathParam("id") int id) {
		return deleteGeneric(trx, id);
	}

	/**
	 * Despite the Java name, this serves get_children: it returns the direct children of node id,
	 * found by matching parent against a ViewNode built from that id.
	 */
	@GET
	@Path("/get_children/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ViewNode[] getRootNodes(@PathParam("trx") int trx,
			@PathParam("id") int id) {
		EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
		try {
			List<ViewNode> nodes = em
					.createQuery(
							"SELECT o FROM ViewNode o WHERE o.parent = :parent",
							ViewNode.class)
					.setParameter("parent", new ViewNode(id)).getResultList();
			// Sorting uses ViewNode's natural ordering, so ViewNode has to be Comparable; a node
			// without children gives an empty array.
			Collections.sort(nodes);
			return nodes.toArray(new ViewNode[0]);
		} catch (Exception exc) {
			logger.error(String.format(
					"Error searching for children for ViewNode with id %d", id),
					exc);
			// Query or sort failures are logged and answered with null.
			return null;
		}
	}
}
