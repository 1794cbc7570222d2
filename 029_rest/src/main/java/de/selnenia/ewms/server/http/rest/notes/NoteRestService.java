/*
 * JAX-RS resource for notes, mounted under `notes/note` and secured at class level. Get, save and
 * delete are thin wrappers over the generic methods of the base class, using `Note.getId()` as the
 * key. `findByObject` selects notes attached to a structure object and, depending on a search
 * policy, to its parents and children. The search is limited to a time window that is clipped to
 * the computation range of a values view, and results are returned newest first.
 */
package de.selnenia.ewms.server.http.rest.notes;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.notes.NoteType;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
@Path("notes/note")
public class NoteRestService extends AbstractRestService<Note> {

    private static Logger logger = Activator.getLoggerFactory().createLogger(NoteRestService.class.getName());

    public NoteRestService() {
        super(Note.class, new Note[0]);
    }

    /**
     * `id` arrives as an `int` and is boxed to `Integer` when passed as the `Serializable` key.
     */
    @GET
    @Path("/get/trx={trx}&id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Note get(@PathParam("trx") int trx,
            @PathParam("id") int id) {
        return getGeneric(trx, id);
    }

    @GET
    @Path("/find_by_object/trx={trx}&view_type={view_type}&view_index={view_index: [^/]*}&object_id={object_id}&from_ts={from_ts: [^/]*}&to_ts={to_ts: [^/]*}&search_policy={search_policy}&filter={filter: [^/]*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Note[] findByObject(@PathParam("trx") int trx,
            @PathParam("view_type") RawValuesViewType viewType,
            @PathParam("view_index") Integer viewIndex,
            @PathParam("object_id") int structureObjectId,
            @PathParam("from_ts") Long fromTs,
            @PathParam("to_ts") Long toTs,
            @PathParam("search_policy") String searchPolicyName,
            @PathParam("filter") String filterName) {
        try {
            EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
            // An empty or missing policy or filter name becomes null. A name that does not match
            // an enum constant makes `valueOf` throw, which the catch turns into a logged error
            // and a null result.
            SearchPolicy searchPolicy = searchPolicyName == null || searchPolicyName.isEmpty() ? null : SearchPolicy.valueOf(searchPolicyName);
            NoteType filter = filterName == null || filterName.isEmpty() ? null : NoteType.valueOf(filterName);
            // With no search policy there are no objects to search, so an empty array is returned
            // rather than null.
            if (searchPolicy == null) {
                return new Note[0];
            }
            RasterizedValues view = Server.getRawValuesViews().getValuesView(viewType, viewIndex);
            TimeRange timeRange = view.getComputationTimeRange();
            // Clips the requested window to the view's computation range, replacing any missing
            // bound. For example, with a range of 1000..5000 ms, a null `fromTs` becomes 1000 and
            // a `toTs` of 9000 becomes 5000.
            if (fromTs == null || fromTs < timeRange.getFrom().toEpochMilli()) {
                fromTs = timeRange.getFrom().toEpochMilli();
            }
            if (toTs == null || toTs > timeRange.getTo().toEpochMilli()) {
                toTs = timeRange.getTo().toEpochMilli();
            }
            StructureObject structureObject = em.find(StructureObject.class, structureObjectId);
            // A `LinkedHashSet` keeps each structure object only once, even when several policy
            // branches add the same object, and it keeps insertion order.
            Collection<StructureObject> objects = new LinkedHashSet<>();
            if (searchPolicy.canSearchAtSameLevel()) {
                objects.add(structureObject);
            }
            if (searchPolicy.canSearchAtParentLevel()) {
                Set<StructureObject> allParents = structureObject.getAllParents();
                // Removing the start object keeps the parent branch from adding it, so the object
                // is included only when same-level search is allowed.
                allParents.remove(structureObject);
                objects.addAll(allParents);
            }
            if (searchPolicy.canSearchAtSubLevel()) {
                Set<StructureObject> allChildren = structureObject.getAllChildren();
                allChildren.remove(structureObject);
                objects.addAll(allChildren);
            }
            // `DirectChildren` adds only the immediate children returned by `getChildren()`, in
            // addition to whatever the capability checks above already added.
            if (searchPolicy == SearchPolicy.DirectChildren) {
                Set<StructureObject> allChildren = structureObject.getChildren();
                objects.addAll(allChildren);
            }
            // Selects notes whose interval overlaps the window: they start at or before `to_ts`
            // and are either open-ended or end after `from_ts`. Only types at or above the filter
            // are kept, with `NoteType.Internal` used when no filter is given.
            List<Note> values = em.createQuery(
                    "SELECT o " +
                            "FROM Note o " +
                            "WHERE o.structureObject IN :objects " +
                            "AND o.from <= :to_ts " +
                            "AND ( o.to IS NULL OR o.to > :from_ts ) " +
                            "AND o.type >= :type", Note.class)
                    .setParameter("objects", objects)
                    .setParameter("from_ts", Instant.ofEpochMilli(fromTs))
                    .setParameter("to_ts", Instant.ofEpochMilli(toTs))
                    .setParameter("type", filter != null ? filter : NoteType.Internal)
                    .getResultList();

            // Sorts by `from` in descending order, so the newest note comes first.
            Collections.sort(values, (n1, n2) -> {
                return n2.getFrom().compareTo(n1.getFrom());
            });

            return values.toArray(emptyArray);
        } catch (Exception exc) {
            logger.error(String.format("Error at 'find by object %s'", clazz.getSimpleName()), exc);
            return null;
        }
    }

    @POST
    @Path("/save_or_update/trx={trx}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult saveOrUpdate(@PathParam("trx") int trx,
            Note note) {
        return saveOrUpdateGeneric(trx, note);
    }

    @GET
    @Path("/delete/trx={trx}&id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult delete(@PathParam("trx") int trx,
            @PathParam("id") int id) {
        return deleteGeneric(trx, id);
    }

    @Override
    protected Serializable getId(Note object) {
        return object.getId();
    }
}
