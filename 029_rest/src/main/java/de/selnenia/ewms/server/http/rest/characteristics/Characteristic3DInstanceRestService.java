/*
 * Serves characteristic 3D instances over JSON. Reads come from ORMCache, while writes go through
 * AbstractRestService's saveOrUpdateGeneric on the transaction named by trx. applyCurveChanges
 * edits an instance's function map, keyed by begin value, from a batch of change records before
 * saving it. A save that reports Success is then registered in TransactionChangeset, either as the
 * instance itself or as the instance paired with the changes applied to it. Read failures are
 * logged and become null, while applyCurveChanges turns failures into an error result.
 */
package de.selnenia.ewms.server.http.rest.characteristics;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.characteristic.Characteristic3DFunctionChange;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.model.Characteristic3DInstanceFunctionChanges;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.util.ArrayList;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("characteristic/3d_instance")
public class Characteristic3DInstanceRestService extends AbstractRestService<Characteristic3DInstance>
{

    /* -------------------------------------------------------------------------------------------------------------- */
    private static final Logger logger = Activator.getLoggerFactory().createLogger(Characteristic3DInstanceRestService.class.getName());
    /* -------------------------------------------------------------------------------------------------------------- */
    public static final Characteristic3DInstanceRestService INSTANCE = new Characteristic3DInstanceRestService();
    /* -------------------------------------------------------------------------------------------------------------- */

    public Characteristic3DInstanceRestService()
    {
        // Hands the entity class and an empty typed array to AbstractRestService, whose
        // saveOrUpdateGeneric and emptyArray this service uses.
        super(Characteristic3DInstance.class, new Characteristic3DInstance[0]);
    }

    @GET
    @Path("/get/trx={trx}&id={id}")
    @Produces({"application/json"})
    public Characteristic3DInstance get(@PathParam("trx") final int trx, @PathParam("id") final int id)
    {
        try
        {
            // Served from ORMCache by id, without any entity manager.
            return ORMCache.getCharacteristic3DInstance(id);
        }
        catch (Exception exc)
        {
            logger.error("Error at 'get_c3d_instance'", exc);
            return null;
        }
    }

    @GET
    @Path("/get_all/trx={trx}&c3d_id={c3d_id}")
    @Produces({"application/json"})
    public Characteristic3DInstance[] getAll(@PathParam("trx") final int trx, @PathParam("c3d_id") final int c3dId)
    {
        try
        {
            ArrayList<Characteristic3DInstance> instances = new ArrayList<>();
            // The characteristic's instance collection only supplies ids; each instance is then
            // fetched again from ORMCache by that id, so every returned element is what the cache
            // yields for it.
            for (Characteristic3DInstance inst : ORMCache.getCharacteristic3D(c3dId).getInstances())
            {
                instances.add(ORMCache.getCharacteristic3DInstance(inst.getId().intValue()));
            }
            // An empty instance set yields an empty array, not null; null comes back only when an
            // exception is caught.
            return instances.toArray(emptyArray);
        }
        catch (Exception exc)
        {
            logger.error("Error at 'get_all_3dcharacteristics_instances'", exc);
            return null;
        }
    }

    @GET
    @Path("/get/trx={trx}&c3d_id={c3d_id}&object_id={object_id}")
    @Produces({"application/json"})
    public Characteristic3DInstance get(@PathParam("trx") final int trx, @PathParam("c3d_id") final int c3dId,
        @PathParam("object_id") final int objectId)
    {
        try
        {
            // Scans the instances linearly and returns the first whose structure object has the
            // given id, again fetched from ORMCache by id; no match gives null.
            for (Characteristic3DInstance inst : ORMCache.getCharacteristic3D(c3dId).getInstances())
            {
                if (inst.getStructureObject().getId().equals(objectId))
                    return ORMCache.getCharacteristic3DInstance(inst.getId());
            }
            return null;
        }
        catch (Exception exc)
        {
            logger.error("Error at 'get_all_3dcharacteristics_instances'", exc);
            return null;
        }
    }

    @POST
    @Path("/save_or_update/trx={trx}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public OperationResult saveOrUpdate(@PathParam("trx") final int trx, final Characteristic3DInstance c3di)
    {
        // saveOrUpdateGeneric from AbstractRestService persists the instance for this transaction
        // and reports the outcome as an OperationResult.
        final OperationResult result = saveOrUpdateGeneric(trx, c3di);
        // Only a successful save is recorded.
        if (result.getType() == ResultType.Success)
            TransactionChangeset.changedOrNew(trx, c3di);
        return result;
    }

    @POST
    @Path("/apply_curve_changes/trx={trx}&id={id}")
    @Produces({"application/json"})
    public OperationResult applyCurveChanges(final Characteristic3DFunctionChange[] changes,
        @PathParam("trx") final int trx, @PathParam("id") final int id)
    {
        try
        {
            // The instance is loaded through the transaction's entity manager, so the function
            // edits below modify the managed entity that is then saved.
            final EntityManager em = EntityManagerPool.getEntityManager(trx, this.getUser());
            final Characteristic3DInstance c3di = em.find(Characteristic3DInstance.class, id);
            // Changes are applied in array order, so a later change sees the keys left by earlier
            // ones: moving begin 10 to 20 and then adding at 10 leaves functions at both 10 and
            // 20.
            for (final Characteristic3DFunctionChange change : changes)
            {
                // A missing function is enough to delete, even when a new begin is present; the
                // deletion always uses the old begin as the key.
                if (change.getFunction() == null || change.getNewBegin() == null)
                {
                    // remove function
                    c3di.removeFunction(change.getOldBegin());
                }
                else
                {
                    // put function
                    if (change.getOldBegin() == null)
                    {
                        // adding function
                        c3di.putFunction(change.getNewBegin(), change.getFunction());
                    }
                    else
                    {
                        // updating function -> if old key changes, remove old function
                        if (!change.getOldBegin().equals(change.getNewBegin()))
                        {
                            // For old begin 5 and new begin 8 the entry at 5 is dropped before the
                            // put, so the curve does not keep both; with equal begins the put
                            // alone replaces the stored function.
                            c3di.removeFunction(change.getOldBegin());
                        }
                        c3di.putFunction(change.getNewBegin(), change.getFunction());
                    }
                }
            }
            // The edited instance goes through the same generic save as saveOrUpdate, but the
            // changeset entry wraps the instance together with the change array rather than the
            // instance alone.
            final OperationResult result = this.saveOrUpdateGeneric(trx, c3di);
            // As in saveOrUpdate, only a successful save is recorded in the changeset.
            if (result.getType() == ResultType.Success)
                TransactionChangeset
                    .changedOrNew(trx, new Characteristic3DInstanceFunctionChanges(c3di, changes));
            return result;
        }
        catch (Exception exc)
        {
            logger.error("Error at 'applyCurveChanges'", exc);
            // Any failure, including one during the edits, returns UnexprectedError with the
            // exception message instead of throwing.
            return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
        }
    }

    @Override
    protected Integer getId(final Characteristic3DInstance object)
    {
        // Supplies the entity id to the generic base class.
        return object.getId();
    }

}
