/*
 * Serves TableReportConfig entities under report/table_config, using the generic
 * AbstractRestService helpers for single get, save and delete. It adds one lookup that returns all
 * configs of a given table report through a JPQL query on the trx-scoped entity manager. These
 * config rows are mostly created and removed by TableReportRestService.updateConfigs; this service
 * lets clients read or edit them individually.
 */
package de.selnenia.ewms.server.http.rest.report;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.core.report.TableReportConfig;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;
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
@Path("report/table_config")
public class TableReportConfigRestService extends AbstractRestService<TableReportConfig> {

  private static Logger logger = Activator.getLoggerFactory().createLogger(TableReportConfigRestService.class.getName());

  public TableReportConfigRestService() {
    super(TableReportConfig.class, new TableReportConfig[0]);
  }

  @GET
  @Path("/get/trx={trx}&id={id}")
  @Produces(MediaType.APPLICATION_JSON)
  public TableReportConfig get(
      @PathParam("trx") int trx,
      @PathParam("id") int id) {
    return getGeneric(trx, id);
  }

  @GET
  @Path("/get_by_table_report/trx={trx}&table_report_id={table_report_id}")
  @Produces(MediaType.APPLICATION_JSON)
  public TableReportConfig[] getAll(
      @PathParam("trx") int trx,
      @PathParam("table_report_id") int tableReportId) {
    // Failures of the lookup are caught, logged under the entity's simple name, and answered with
    // null instead of an array.
    try {
      EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
      List<TableReportConfig> values = em.createQuery(
          "SELECT o FROM TableReportConfig o WHERE o.tableReport = :table_report", 
          TableReportConfig.class)
          .setParameter("table_report", new TableReport(tableReportId))
          .getResultList();
      // A table report without configs yields a zero-length array rather than null; null means
      // that the query failed.
      return values.toArray(emptyArray);
    }
    catch (Exception exc) {
      logger.error(String.format("Error at %s 'get by table report'", clazz.getSimpleName()), exc);
      return null;
    }    
  }

  @POST
  @Path("/save_or_update/trx={trx}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public OperationResult saveOrUpdate(
      @PathParam("trx") int trx,
      TableReportConfig tableReportConfig) {
    return saveOrUpdateGeneric(trx, tableReportConfig);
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
  protected Serializable getId(TableReportConfig object) {
    return object.getId();
  }  
}
