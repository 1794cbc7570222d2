/*
 * Serves TableReport entities under report/table and keeps their TableReportConfig rows in line
 * with the owning ReportProfile. updateConfigs works out which structure objects the report
 * applies to, persists a missing config for each object that fits the report's table, and removes
 * configs whose object has dropped out of the target set. Both saveOrUpdate here and
 * ReportProfileRestService.saveOrUpdate call updateConfigs after a successful save, within the
 * same trx-scoped entity manager. All endpoints take the trx path parameter to select that entity
 * manager.
 */
package de.selnenia.ewms.server.http.rest.report;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.core.report.TableReportConfig;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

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
@Path("report/table")
public class TableReportRestService extends AbstractRestService<TableReport> {

  private static Logger logger = Activator.getLoggerFactory().createLogger(TableReportRestService.class.getName());

  public TableReportRestService() {
    super(TableReport.class, new TableReport[0]);
  }

  @GET
  @Path("/get/trx={trx}&id={id}")
  @Produces(MediaType.APPLICATION_JSON)
  public TableReport get(
      @PathParam("trx") int trx, 
      @PathParam("id") int id) {
    return getGeneric(trx, id);
  }  

  @GET
  @Path("/get_by_profile/trx={trx}&profile_id={profile_id}")
  @Produces(MediaType.APPLICATION_JSON)
  public TableReport[] getAll(@PathParam("trx") int trx, @PathParam("profile_id") int profileId) {
    try {
      EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
      List<TableReport> values = em.createQuery(
          "SELECT o FROM TableReport o WHERE o.profile = :profile", 
          TableReport.class)
          .setParameter("profile", new ReportProfile(profileId))
          .getResultList();
      // Sorts by TableReport's natural ordering, so clients get a stable order rather than the
      // database's.
      Collections.sort(values);
      return values.toArray(emptyArray);
    }
    catch (Exception exc) {
      logger.error(String.format("Error at 'get by profile %s'", clazz.getSimpleName()), exc);
      // On any failure the error is logged and null is returned, not an empty array.
      return null;
    }
  }

  /**
   * Package-private and static so ReportProfileRestService can run the same sync with its own
   * entity manager; exceptions propagate to the caller, which turns them into an error result.
   */
  static void updateConfigs(EntityManager em, TableReport tableReport) throws Exception {
    // Reloads the profile, its structure class and later the table through em.find, so the code
    // works on managed entities instead of the partly filled references held by tableReport.
    ReportProfile profile = em.find(ReportProfile.class, tableReport.getProfile().getId());
    StructureClass structureClass = em.find(StructureClass.class, profile.getStructureClass().getId());

    /*
     * Determine the set of target structure objects
     */
    Set<StructureObject> objects = new TreeSet<>();
    // A profile pinned to one structure object targets just that object; otherwise every object
    // returned by getAllObjects of the profile's class becomes a target.
    if (profile.getStructureObject() != null) {
      objects.add(em.find(StructureObject.class, profile.getStructureObject().getId()));
    }
    else {
      objects.addAll(structureClass.getAllObjects());
    }

    Table table = em.find(Table.class, tableReport.getTable().getId());
    for (StructureObject object: objects) {
      // A config is created only when the object's class passes isSubclass against the table's
      // structure class and the COUNT query finds no existing config for this report and object.
      // This makes repeated calls idempotent.
      if (object.getStructureClass().isSubclass(table.getStructureClass()) &&
          em.createQuery("SELECT COUNT(o) FROM TableReportConfig o WHERE o.tableReport = :table_report AND o.structureObject = :object", Long.class)
          .setParameter("table_report", tableReport)
          .setParameter("object", object)
          .getSingleResult() <= 0L) {
        TableReportConfig tableReportConfig = new TableReportConfig();
        tableReportConfig.setTableReport(tableReport);
        tableReportConfig.setStructureObject(object);
        /*
         * Persistent, but relation is not repopulated
         */
        em.persist(tableReportConfig);
      }                             
    }

    // Only the configs already loaded on tableReport are checked, so those just persisted above
    // are never candidates for removal. Example: targets A, B, C with only A and B passing the
    // class test, plus an old config for C and one for D. New configs are added for A and B if
    // missing, D's config is removed, and C's is kept because C is still a target.
    for (TableReportConfig config: tableReport.getConfigs()) {
      if (!objects.contains(config.getStructureObject())) {
        em.remove(config);
      }
    }
  }

  @POST
  @Path("/save_or_update/trx={trx}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public OperationResult saveOrUpdate(
      @PathParam("trx") int trx, 
      TableReport tableReport) {
    OperationResult result = saveOrUpdateGeneric(trx, tableReport);
    if (result.getType() == ResultType.Success) {
      try {
        EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
        // Flushes the pending changes of the save before the reload and the COUNT queries in
        // updateConfigs run against them.
        em.flush();

        // Passes the report reloaded by the id from the save result, whose profile, table and
        // configs are then used by updateConfigs.
        updateConfigs(em, getGeneric(trx, result.getObjectId()));

        return result;
      }
      catch (Exception exc) {
        logger.error("Error updating configs", exc);
        // Sync failures are reported as UnexprectedDbError even though saveOrUpdateGeneric itself
        // had succeeded.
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
  protected Serializable getId(TableReport object) {
    return object.getId();
  }
}
