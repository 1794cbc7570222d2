/*
 * Serves CRUD for ReportProfile entities under report/profile by delegating to the generic helpers
 * of AbstractRestService, each call scoped by the trx path parameter. Saving does one more thing:
 * after a successful save it reloads the profile and brings the TableReportConfig rows of each of
 * its table reports into line with the profile's current structure selection.
 */
package de.selnenia.ewms.server.http.rest.report;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("report/profile")
public class ReportProfileRestService extends AbstractRestService<ReportProfile> {

  private static Logger logger = Activator.getLoggerFactory().createLogger(ReportProfileRestService.class.getName());

  public ReportProfileRestService() {
    // Passes the entity class and a zero-length typed array; the array serves as the toArray
    // template for typed array results.
    super(ReportProfile.class, new ReportProfile[0]);
  }

  @GET
  @Path("/get/trx={trx}&id={id}")
  @Produces(MediaType.APPLICATION_JSON)
  public ReportProfile get(
      @PathParam("trx") int trx,
      @PathParam("id") int id) {
    return getGeneric(trx, id);
  }

  @GET
  @Path("/get_all/trx={trx}")
  @Produces(MediaType.APPLICATION_JSON)
  public ReportProfile[] getAll(
      @PathParam("trx") int trx) {
    return getAllGeneric(trx);
  }

  @POST
  @Path("/save_or_update/trx={trx}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public OperationResult saveOrUpdate(
      @PathParam("trx") int trx,
      ReportProfile profile) {
    OperationResult result = saveOrUpdateGeneric(trx, profile);
    // Config syncing runs only on Success and reloads the profile by the id the save returned, so
    // it works from the stored state rather than from the request body.
    if (result.getType() == ResultType.Success) {
      try {
        ReportProfile reportProfile = getGeneric(trx, result.getObjectId());
        for (TableReport tableReport: reportProfile.getTableReports()) {
          // Uses the entity manager bound to this trx and user, so the created and removed configs
          // share the save's transaction.
          TableReportRestService.updateConfigs(
              EntityManagerPool.getEntityManager(trx, getUser()),
              tableReport);
        }
        return result;
      } 
      catch (Exception exc) {
        logger.error("Error updating configs", exc);
        return new OperationResult(ResultType.UnexprectedDbError, "Error updating configs");
      }
    }
    else {
      return result;
    }
  }

  @GET
  @Path("/delete/trx={trx}&id={id}")
  @Produces(MediaType.APPLICATION_JSON)
  public OperationResult delete(
      @PathParam("trx") int trx,
      @PathParam("id") int id) {
    return deleteGeneric(trx, id);
  }

  @Override
  protected Serializable getId(ReportProfile object) {
    return object.getId();
  }
}
