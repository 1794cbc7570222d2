/*
 * Serves SankeyNode entities as JSON over REST: one node by id, the nodes of a chart, the children
 * of a node, a chart's top-level nodes, plus save and delete. Single reads, saves and deletes go
 * to the generic methods inherited from AbstractRestService. The three list queries are written
 * here in JPQL. They run on an EntityManager that EntityManagerPool returns for the trx value and
 * the calling user. Each list is sorted by the nodes' natural order before it is returned as an
 * array, and any exception is logged and turned into a null result.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SankeyNode;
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
@Path("charts/sankey_node")
public class SankeyNodeRestService extends AbstractRestService<SankeyNode> {

	private static Logger logger = Activator.getLoggerFactory().createLogger(SankeyNodeRestService.class.getName());

	public SankeyNodeRestService() {
		super(SankeyNode.class, new SankeyNode[0]);
	}

	/**
	 * The values sit inside one path segment rather than a query string, so GET
	 * .../charts/sankey_node/get/trx=3&id=17 binds trx=3 and id=17.
	 */
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public SankeyNode get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}
	
	@GET
	@Path("/get_by_chart/trx={trx}&chart_id={chart_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public SankeyNode[] getAll(@PathParam("trx") int trx, @PathParam("chart_id") int chartId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Compares each node's chart reference with a SankeyChart built from chartId, and JPQL
			// compares entities by identity. A chart with no nodes gives an empty array; null
			// comes back only when something throws.
			List<SankeyNode> values = em.createQuery("SELECT o FROM SankeyNode o WHERE o.chart = :chart", SankeyNode.class)
					.setParameter("chart", new SankeyChart(chartId))
					.getResultList();
			// Collections.sort needs SankeyNode to be Comparable, so the order of the array is
			// whatever its compareTo defines.
			Collections.sort(values);
			return values.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error(String.format("Error at 'get by chart %s'", clazz.getSimpleName()), exc);
			return null;
		}
	}
	
	@GET
	@Path("/get_by_parent_node/trx={trx}&node_id={node_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public SankeyNode[] getChildNodes(@PathParam("trx") int trx, @PathParam("node_id") int nodeId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Filters on parentNode against a SankeyNode built from nodeId, so only direct
			// children are returned, not deeper descendants.
			List<SankeyNode> values = em.createQuery("SELECT o FROM SankeyNode o WHERE o.parentNode = :pn", SankeyNode.class)
					.setParameter("pn", new SankeyNode(nodeId))
					.getResultList();
			Collections.sort(values);
			return values.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error(String.format("Error at 'get by parentNode %s'", clazz.getSimpleName()), exc);
			return null;
		}
	}
	
	@GET
	@Path("/get_root_nodes/trx={trx}&chart_id={chart_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public SankeyNode[] getRootNodes(@PathParam("trx") int trx, @PathParam("chart_id") int chartId) {
		try {
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			// Adding parentNode IS NULL keeps only the chart's top-level nodes, which is the
			// parentless subset of what getAll returns.
			List<SankeyNode> values = em.createQuery("SELECT o FROM SankeyNode o WHERE o.chart = :chart AND o.parentNode IS NULL", SankeyNode.class)
					.setParameter("chart", new SankeyChart(chartId))
					.getResultList();
			Collections.sort(values);
			return values.toArray(emptyArray);
		} catch (Exception exc) {
			logger.error(String.format("Error at 'get by chart %s'", clazz.getSimpleName()), exc);
			return null;
		}
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, SankeyNode node) {
		return saveOrUpdateGeneric(trx, node);
	}
	
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		return deleteGeneric(trx, id);
	}

	@Override
	protected Serializable getId(SankeyNode object) {
		return object.getId();
	}
}
