/*
 * Serves 3D characteristics over JSON. Simple reads come from ORMCache, while the availability
 * search, instance creation and deletion work through the pooled entity manager of the transaction
 * named by trx. getAvailable matches characteristics of a class's parent classes by the physical
 * units of their X, Y, Z and optional W axes. createMissingInstances adds an instance for each
 * object of the characteristic's class that lacks one, and delete, open to admins only, removes
 * the instances and chart series that refer to the characteristic before the characteristic
 * itself. Successful writes are registered in TransactionChangeset.
 */
package de.selnenia.ewms.server.http.rest.characteristics;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.charts.Characteristic3DSeries;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("characteristic/3d")
public class Characteristic3DRestService extends AbstractRestService<Characteristic3D>
{

    /* -------------------------------------------------------------------------------------------------------------- */
    private static final Logger logger = Activator.getLoggerFactory().createLogger(Characteristic3DRestService.class.getName());
    /* -------------------------------------------------------------------------------------------------------------- */
    public static final Characteristic3DRestService INSTANCE = new Characteristic3DRestService();
    /* -------------------------------------------------------------------------------------------------------------- */

    public Characteristic3DRestService()
    {
        // Hands the entity class and an empty typed array to AbstractRestService, whose generic
        // get and save methods this service uses.
        super(Characteristic3D.class, new Characteristic3D[0]);
    }

    @GET
    @Path("/get/trx={trx}&id={id}")
    @Produces({"application/json"})
    public Characteristic3D get(@PathParam("trx") final int trx, @PathParam("id") final int id)
    {
        try
        {
            // Served from ORMCache by id; exceptions are logged and turned into null, the pattern
            // every read endpoint in this class follows.
            return ORMCache.getCharacteristic3D(id);
        }
        catch (Exception exc)
        {
            logger.error("Error at 'get_variable'", exc);
            return null;
        }
    }

    @GET
    @Path("/get_all/trx={trx}")
    @Produces({"application/json"})
    public Characteristic3D[] getAll(@PathParam("trx") final int trx)
    {
        try
        {
            // Returns the array ORMCache provides, unsorted, unlike getByClass and getAvailable.
            return ORMCache.getCharacteristics3D();
        }
        catch (Exception exc)
        {
            logger.error("Error at 'get_all_3dcharacteristics'", exc);
            return null;
        }
    }

    @GET
    @Path("/get_by_class/trx={trx}&class_id={class_id}")
    @Produces({"application/json"})
    public Characteristic3D[] getByClass(@PathParam("trx") final int trx, @PathParam("class_id") final int classId)
    {
        try
        {
            List<Characteristic3D> c3ds = new LinkedList<>();
            for (Characteristic3D c3d : ORMCache.getCharacteristics3D())
            {
                // Matches only characteristics whose own class has exactly this id;
                // characteristics defined on parent classes are left out, in contrast to
                // getAvailable.
                if (c3d.getStructureClass().getId().equals(classId))
                    c3ds.add(c3d);
            }
            // Sorted by Characteristic3D's natural ordering, which requires the type to implement
            // Comparable.
            Collections.sort(c3ds);
            return c3ds.toArray(new Characteristic3D[0]);
        }
        catch (Exception exc)
        {
            logger.error("Error at 'get_all_c3ds'", exc);
            return null;
        }
    }

    /**
     * The var_name template uses the regex .*, so the name may contain slashes and may be empty.
     */
    @GET
    @Path("/get_by_name/trx={trx}&var_name={var_name: .*}")
    @Produces({"application/json"})
    public Characteristic3D getByName(@PathParam("trx") final int trx, @PathParam("var_name") final String varName)
    {
        try
        {
            final Characteristic3D var = ORMCache.getCharacteristic3D(varName);
            return var;
        }
        catch (Exception exc)
        {
            logger.error("Error at 'get_variable_by_name'", exc);
            return null;
        }
    }

    /**
     * output_w_pu also takes the regex .*, so it can be empty; an empty or blank value selects
     * characteristics that have no W output unit.
     */
    @GET
    @Path("/get_available/trx={trx}&root_class_id={root_class_id}&input_x_pu={input_x_pu}&input_y_pu={input_y_pu}&output_z_pu={output_z_pu}&output_w_pu={output_w_pu: .*}")
    @Produces({"application/json"})
    public Characteristic3D[] getAvailable(@PathParam("trx") final int trx, @PathParam("root_class_id") final int classId,
        @PathParam("input_x_pu") final String inputXPUKey, @PathParam("input_y_pu") final String inputYPUKey,
        @PathParam("output_z_pu") final String outputZPUKey, @PathParam("output_w_pu") final String outputWPUKey)
    {
        try
        {
            final EntityManager em = EntityManagerPool.getEntityManager(trx, this.getUser());
            // Candidates come from every class that rootClass.getAllParentClasses() returns, which
            // the query binds as the classes collection.
            final StructureClass rootClass = em.find(StructureClass.class, classId);
            final Collection<StructureClass> classes = rootClass.getAllParentClasses();
            // Each key is turned into a PhysicalUnit by PhysicalUnit.getPhysicalUnit; the X, Y and
            // Z keys are required segments of the path.
            final PhysicalUnit puX = PhysicalUnit.getPhysicalUnit(inputXPUKey);
            final PhysicalUnit puY = PhysicalUnit.getPhysicalUnit(inputYPUKey);
            final PhysicalUnit puZ = PhysicalUnit.getPhysicalUnit(outputZPUKey);
            // isBlank treats whitespace-only keys, such as a single space, like an empty one, so
            // both lead to the IS NULL query.
            final PhysicalUnit puW = (outputWPUKey != null && !outputWPUKey.isBlank()
                ? PhysicalUnit.getPhysicalUnit(outputWPUKey)
                : null);
            List<Characteristic3D> c3ds;
            // Two queries are needed because comparing a column with a null parameter via = never
            // matches NULL in SQL, so a missing W unit has to be tested with IS NULL.
            if (puW != null)
            {
                c3ds = em.createQuery(
                    "SELECT o FROM Characteristic3D o " +
                        "WHERE o.structureClass in :classes " +
                        "AND inputXAxisPhysicalUnit = :input_x_pu " +
                        "AND inputYAxisPhysicalUnit = :input_y_pu " +
                        "AND outputZAxisPhysicalUnit = :output_z_pu " +
                        "AND outputWAxisPhysicalUnit = :output_w_pu", Characteristic3D.class)
                    .setParameter("classes", classes)
                    .setParameter("input_x_pu", puX)
                    .setParameter("input_y_pu", puY)
                    .setParameter("output_z_pu", puZ)
                    .setParameter("output_w_pu", puW)
                    .getResultList();
            }
            else
            {
                // search for c3ds with output w = null
                c3ds = em.createQuery(
                    "SELECT o FROM Characteristic3D o " +
                        "WHERE o.structureClass in :classes " +
                        "AND inputXAxisPhysicalUnit = :input_x_pu " +
                        "AND inputYAxisPhysicalUnit = :input_y_pu " +
                        "AND outputZAxisPhysicalUnit = :output_z_pu " +
                        "AND outputWAxisPhysicalUnit IS NULL", Characteristic3D.class)
                    .setParameter("classes", classes)
                    .setParameter("input_x_pu", puX)
                    .setParameter("input_y_pu", puY)
                    .setParameter("output_z_pu", puZ)
                    .getResultList();
            }
            // Query results are sorted by natural ordering, as in getByClass, before being
            // returned as an array.
            Collections.sort(c3ds);
            return c3ds.toArray(new Characteristic3D[0]);
        }
        catch (Exception exc)
        {
            logger.error("Error at 'get_all_c3ds'", exc);
            return null;
        }
    }

    @POST
    @Path("/save_or_update/trx={trx}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public OperationResult saveOrUpdate(@PathParam("trx") final int trx, final Characteristic3D c3d)
    {
        // A failed save leaves the changeset untouched; on success c3d is marked as changed or new
        // for this transaction.
        final OperationResult result = saveOrUpdateGeneric(trx, c3d);
        if (result.getType() == ResultType.Success)
            TransactionChangeset.changedOrNew(trx, c3d);
        return result;
    }

    @GET
    @Path("/create_missing_instances/trx={trx}&id={id}")
    @Produces({"application/json"})
    public OperationResult createMissingInstances(@PathParam("trx") final int trx, @PathParam("id") final int id)
    {
        try
        {
            final EntityManager em = EntityManagerPool.getEntityManager(trx, this.getUser());
            // load c3d
            final Characteristic3D c3d = this.getGeneric(trx, id);
            // create instances for objects that don't have one; the existing ones are read from the
            // database, as after a merge in this transaction c3d holds the instance set the client sent
            final List<Characteristic3DInstance> existingInstances = em
                .createQuery("SELECT i FROM Characteristic3DInstance i WHERE i.characteristic = :c3d",
                    Characteristic3DInstance.class)
                .setParameter("c3d", c3d)
                .getResultList();
            // The class is fetched through this transaction's entity manager, by the id of the
            // characteristic's class, before its objects are listed.
            final StructureClass structureClass = em
                .find(StructureClass.class, c3d.getStructureClass().getId());
            // Each object is compared with every existing instance via equals, so 100 objects and
            // 80 instances take up to 8000 checks and, when the 80 cover distinct objects, create
            // 20 new instances.
            for (final StructureObject object : structureClass.getAllObjects())
            {
                boolean exists = false;
                for (final Characteristic3DInstance existingInstance : existingInstances)
                {
                    if (existingInstance.getStructureObject().equals(object))
                    {
                        exists = true;
                        break;
                    }
                }
                if (!exists)
                {
                    // A new instance only gets its characteristic and object; it is persisted in
                    // the same transaction and recorded in the changeset one by one.
                    final Characteristic3DInstance newInstance = new Characteristic3DInstance();
                    newInstance.setCharacteristic(c3d);
                    newInstance.setStructureObject(object);
                    em.persist(newInstance);
                    TransactionChangeset.changedOrNew(trx, newInstance);
                }
            }

            // Success is returned even when every object already had an instance and nothing was
            // created.
            return OperationResult.SUCCESS;
        }
        catch (Exception exc)
        {
            // Any failure returns UnexprectedDbError carrying the id, a message naming the entity
            // class and the exception's toString.
            return new OperationResult(id, ResultType.UnexprectedDbError,
                String.format("Cannot create missing instances for %s object with id=%s", this.clazz.getSimpleName(), id),
                exc.toString());
        }
    }

    @GET
    @Path("/delete/trx={trx}&id={id}")
    @Produces({"application/json"})
    public OperationResult delete(@PathParam("trx") final int trx, @PathParam("id") final int id)
    {
        // check for admin
        if (!this.getUser().isAdmin())
            return OperationResult.ACCESS_DENIED;

        try
        {
            // Non-admin callers are turned away before an entity manager is obtained, so nothing
            // is read or changed for them.
            final EntityManager em = EntityManagerPool.getEntityManager(trx, this.getUser());
            final Characteristic3D c3d = em.find(Characteristic3D.class, id);

            // Remove characteristic's instances
            for (final Characteristic3DInstance c3di : c3d.getInstances())
            {
                // Instances are removed first, then the series, then the characteristic itself,
                // all through the same transaction's entity manager.
                em.remove(c3di);
            }

            // Remove associated 3D series
            for (final Characteristic3DSeries c3ds : em
                .createQuery("SELECT o FROM Characteristic3DSeries o WHERE o.characteristic = :c3d",
                    Characteristic3DSeries.class)
                .setParameter("c3d", c3d)
                .getResultList())
            {
                // The chart's reference to the series is cleared and the chart merged before the
                // series is removed, so the chart is not left pointing at a deleted series.
                c3ds.getChart().setCharacteristic3DSeries(null);
                em.merge(c3ds.getChart());
                em.remove(c3ds);
            }

            em.remove(c3d);
            // Only the characteristic's removal is recorded in the changeset; the removed
            // instances and series get no entries of their own.
            TransactionChangeset.removed(trx, c3d);

            // Success carries the deleted id; failures are logged with the id and returned as
            // UnexprectedDbError with the exception text.
            return new OperationResult(id, ResultType.Success);
        }
        catch (final Exception exc)
        {
            logger.error(String.format("Error deleting characteristic3d with id %d", id), exc);
            return new OperationResult(id, ResultType.UnexprectedDbError,
                String.format("Cannot delete %s object with id=%s", this.clazz.getSimpleName(), id), exc.toString());
        }
    }

    @Override
    protected Integer getId(final Characteristic3D object)
    {
        // Supplies the entity id to the generic base class.
        return object.getId();
    }

}
