/*
 * Exposes GraphChart records as JSON over REST under graphs/graph, with endpoints to read one,
 * read all, save or update, and delete. Every endpoint takes a trx path parameter and passes its
 * arguments straight to the generic methods inherited from AbstractRestService, which does the
 * actual work. The constructor gives the base class the entity type, and getId tells it how to
 * read a chart's identifier.
 */
package de.selnenia.ewms.server.http.rest.graph;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Defines the REST service endpoint for Graph datapool handling.
 */
@Secured
@Path("graphs/graph")
public class GraphChartRestService extends AbstractRestService<GraphChart> {

    public GraphChartRestService() {
        super(GraphChart.class, new GraphChart[0]);
    }

    @GET
    @Path("/get/trx={trx}&id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public GraphChart get(@PathParam("trx") int trx, @PathParam("id") int id) {
        return getGeneric(trx, id);
    }

    @GET
    @Path("/get_all/trx={trx}")
    @Produces(MediaType.APPLICATION_JSON)
    public GraphChart[] getAll(@PathParam("trx") int trx) {
        return getAllGeneric(trx);
    }

    @POST
    @Path("/save_or_update/trx={trx}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult saveOrUpdate(@PathParam("trx") int trx, GraphChart node) {
        // The JSON request body is bound to node, while trx comes from the path.
        return saveOrUpdateGeneric(trx, node);
    }

    @GET
    @Path("/delete/trx={trx}&id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
        // Deletion is mapped to GET like the reads, with trx and id taken from the path.
        return deleteGeneric(trx, id);
    }

    @Override
    protected Serializable getId(GraphChart object) {
        // Hands the base class each chart's identifier as a Serializable.
        return object.getId();
    }

}
