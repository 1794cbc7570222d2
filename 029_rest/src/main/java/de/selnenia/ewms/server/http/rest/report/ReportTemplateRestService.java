/*
 * Exposes plain get, get-all, save-or-update and delete endpoints for ReportTemplate under
 * report/template, each a direct call to the matching AbstractRestService helper within the trx
 * given in the path.
 */
package de.selnenia.ewms.server.http.rest.report;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.report.ReportTemplate;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Secured
@Path("report/template")
public class ReportTemplateRestService extends AbstractRestService<ReportTemplate> {

  public ReportTemplateRestService() {
    // Supplies the entity class and an empty typed array that AbstractRestService uses as its
    // array template.
    super(ReportTemplate.class, new ReportTemplate[0]);
  }

  @GET
  @Path("/get/trx={trx}&id={id}")
  @Produces(MediaType.APPLICATION_JSON)
  public ReportTemplate get(@PathParam("trx") int trx, @PathParam("id") int id) {
    return getGeneric(trx, id);
  }

  @GET
  @Path("/get_all/trx={trx}")
  @Produces(MediaType.APPLICATION_JSON)
  public ReportTemplate[] getAll(@PathParam("trx") int trx) {
    return getAllGeneric(trx);
  }

  @POST
  @Path("/save_or_update/trx={trx}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public OperationResult saveOrUpdate(@PathParam("trx") int trx, ReportTemplate profile) {
    // The parameter is called profile but carries the ReportTemplate from the JSON request body.
    return saveOrUpdateGeneric(trx, profile);
  }

  @GET
  @Path("/delete/trx={trx}&id={id}")
  @Produces(MediaType.APPLICATION_JSON)
  public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
    // Delete is reached through an HTTP GET with the id in the path, like the other report
    // services.
    return deleteGeneric(trx, id);
  }

  @Override
  protected Serializable getId(ReportTemplate object) {
    return object.getId();
  }
}
