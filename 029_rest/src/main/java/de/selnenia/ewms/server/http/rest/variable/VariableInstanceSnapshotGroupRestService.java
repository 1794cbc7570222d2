/*
 * Exposes REST endpoints that capture the current values of chosen variable instances as persisted
 * snapshot groups, then list them, read them back and delete them. Creation reads values from a
 * rasterized values view under its read lock and clamps the requested time range to the view's
 * computed bounds. It then stores one group entity plus one serialized snapshot per instance in a
 * server-side transaction. List, instance and delete endpoints each come in two forms: one opens
 * and closes its own transaction, the other joins a transaction given by number in the path, and
 * both call a private method taking the user and entity manager.
 */
package de.selnenia.ewms.server.http.rest.variable;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.snapshot.CreateVariableInstancesSnapshotRequest;
import de.selnenia.ewms.core.variable.snapshot.GetVariableInstanceSnapshotGroupsRequest;
import de.selnenia.ewms.core.variable.snapshot.VariableInstanceSnapshot;
import de.selnenia.ewms.core.variable.snapshot.VariableInstanceSnapshotGroup;
import de.selnenia.ewms.core.variable.value.DValArray;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.eclipse.fx.core.log.Logger;

@Path("variable/instance/snapshot_group")
@Secured
public class VariableInstanceSnapshotGroupRestService extends AuthenticatedRestService
{
	/**
	 * Shared logger for errors caught in the create, read-values and delete endpoints.
	 */
	private static Logger logger = Activator.getLoggerFactory().createLogger(VariableInstancesRestService.class.getName());

	@POST
	@Path("/create")
	@Consumes("application/json")
	@Produces("application/json")
	public OperationResult createSnapshotGroup(CreateVariableInstancesSnapshotRequest request)
	{
		// Looks up the values view selected by view type and index; without it there is nothing to
		// read, so the request fails before any instance is resolved.
		RasterizedValues rasterizedValues = Server.getRawValuesViews().getValuesView(request.getViewType(), request.getViewIndex());
		if(rasterizedValues == null)
			return new OperationResult(ResultType.UnexprectedError, "RawValuesView not found");

		// An empty instance list is reported as an expected error instead of creating an empty
		// group.
		if(request.getInstances().size() == 0)
			return new OperationResult(ResultType.ExpectedError, "Nothing to do");

		VariableInstance[] instances;
		IVarValuesCollection[] instanceValues;
		Instant from;
		Instant to;
		Instant timestamp;

		// The view's raster is the default; a requested raster replaces it only when
		// isCompatibleAggregation accepts it against the view's raster, otherwise the request's
		// raster is ignored.
		Raster minRaster = rasterizedValues.getRaster();
		Raster raster = minRaster;
		if(request.getRaster() != null)
			if(request.getRaster().isCompatibleAggregation(minRaster))
				raster = request.getRaster();

		// The values arrays below are built from this same array, so index i pairs an instance
		// with its values when the snapshots are created.
		instances = ORMCache.getVariableInstances(request.getInstances().stream().mapToInt(instance -> instance.getId()).toArray());

		try
		{
			// Bounds, plc-now and the values are read under one read lock so they describe the
			// same state of the view; the finally block releases it on the empty-range return as
			// well.
			rasterizedValues.readLock();
			long minFromTs = rasterizedValues.getComputationBounds().getValuesStartTs();
			long maxToTs = rasterizedValues.getComputationBounds().getValuesEndTs();
			long plcNowTs = rasterizedValues.getPlcNow();

			// The effective range is the requested range clamped into the view's computed bounds,
			// and a missing end falls back to the bound. Example: bounds 1000..5000 and request
			// 0..3000 give 1000..3000.
			long fromTs = request.getFrom() != null? Math.max(minFromTs, request.getFrom().toEpochMilli()): minFromTs;
			long toTs = request.getTo() != null? Math.min(maxToTs, request.getTo().toEpochMilli()): maxToTs;
			// Forecast snapshots must not start before the view's plc-now, so with plcNow 2000 the
			// range 1000..3000 becomes 2000..3000.
			if(request.isForecast())
				fromTs = Math.max(fromTs, plcNowTs);

			from = Instant.ofEpochMilli(fromTs);
			to = Instant.ofEpochMilli(toTs);
			// An empty or inverted range, e.g. plcNow 4000 against a clamped end of 3000, is
			// rejected with both ends shown in the server's default time zone.
			if(fromTs >= toTs)
			{
				LocalDateTime fromLocal = LocalDateTime.ofInstant(from, ZoneId.systemDefault());
				LocalDateTime toLocal = LocalDateTime.ofInstant(to, ZoneId.systemDefault());
				return new OperationResult(ResultType.ExpectedError, String.format("Illegal effective time range: %s <-> %s", fromLocal, toLocal));
			}

			// With a raster other than the view's own, each instance is read separately through a
			// ComplexRaster of that raster; otherwise all instances are read in one call.
			if(raster != minRaster)
			{
				instanceValues = new IVarValuesCollection[instances.length];
				for(int i = 0; i < instances.length; i ++)
				{
					instanceValues[i] = rasterizedValues.getValues(instances[i], from, to, ComplexRaster.of(raster));
				}
			}
			else
				instanceValues = rasterizedValues.getValues(instances, from, to);

			// The snapshot time is taken while the lock is still held, right after the values were
			// read.
			timestamp = Instant.now();
		}
		finally
		{
			rasterizedValues.readUnlock();
		}

		// Persistence runs outside the read lock; any exception here, including from the commit,
		// is logged and returned with its message as an unexpected error.
		try(Transaction trx = EntityManagerPool.createServersideTransaction(getUser()))
		{
			EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
			VariableInstanceSnapshotGroup snapshotGroup = new VariableInstanceSnapshotGroup();
			snapshotGroup.setName(request.getName());
			snapshotGroup.setBaseRaster(raster);
			snapshotGroup.setValuesDataFrom(from);
			snapshotGroup.setValuesDataTo(to);
			snapshotGroup.setPublic(request.isPublic());
			snapshotGroup.setOwner(getUser());
			snapshotGroup.setTimestamp(timestamp);
			em.persist(snapshotGroup);

			ArrayList<VariableInstanceSnapshot> snapshots = new ArrayList<>();
			// Each instance's values are stored as bytes, and the group's data size adds up their
			// lengths; e.g. snapshots of 800 and 1200 bytes add 2000 to the group's starting size.
			for(int i = 0; i < instanceValues.length; i ++)
			{
				IVarValuesCollection vals = instanceValues[i];
				VariableInstance instance = instances[i];

				VariableInstanceSnapshot snapshot = new VariableInstanceSnapshot();
				snapshot.setSnapshotGroup(snapshotGroup);
				snapshot.setInstance(instance);
				snapshot.setValuesDataStream(vals.toByteArray());
				snapshotGroup.setSnapshotDataSize(snapshotGroup.getSnapshotDataSize() + snapshot.getValuesDataStream().length);
				snapshots.add(snapshot);
			}

			// The group, now carrying its summed size, is persisted before the snapshots that
			// reference it, and everything is committed together.
			em.persist(snapshotGroup);
			for(VariableInstanceSnapshot snapshot: snapshots)
			{
				em.persist(snapshot);
			}

			em.getTransaction().commit();

			// Success carries the generated id of the new group.
			return new OperationResult(snapshotGroup.getId(), ResultType.Success);
		}
		catch (Exception exc)
		{
			logger.error("Error creating snapshot group", exc);
			return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
		}
	}

	@POST
	@Path("/get")
	@Consumes("application/json")
	@Produces("application/json")
	public VariableInstanceSnapshotGroup[] getSnapshotGroups(GetVariableInstanceSnapshotGroupsRequest request) throws Exception
	{
		User user = getUser();
		try(Transaction trx = EntityManagerPool.createServersideTransaction(user))
		{
			EntityManager em = EntityManagerPool.getEntityManager(trx, user);
			VariableInstanceSnapshotGroup[] result = getSnapshotGroups(user, em, request);
			// Touching each group's snapshot collection loads it while the transaction is still
			// open, so it is available after the transaction closes and the result is serialized.
			Arrays.stream(result).forEach(sg -> sg.getSnapshots().size()); // load all lazy snapshots
			return result;
		}
	}

	/**
	 * Runs the same query in the caller's transaction; unlike the variant above, it does not
	 * force-load the snapshot collections.
	 */
	@POST
	@Path("/get/trx={trx}")
	@Consumes("application/json")
	@Produces("application/json")
	public VariableInstanceSnapshotGroup[] getSnapshotGroups(@PathParam("trx") int trx,  GetVariableInstanceSnapshotGroupsRequest request)
	{
		User user = getUser();
		EntityManager em = EntityManagerPool.getEntityManager(trx, user);
		return getSnapshotGroups(user, em, request);
	}
	
	private VariableInstanceSnapshotGroup[] getSnapshotGroups(User user, EntityManager em, GetVariableInstanceSnapshotGroupsRequest request)
	{
		// The query is built from optional conditions joined by AND; each condition has a matching
		// setParameter below under the same test, so the two blocks must change together.
		String query = "SELECT sg FROM VariableInstanceSnapshotGroup sg";

		String filter = "";
		// Non-admins see only groups they own or that are public; admins get no visibility
		// condition.
		if(!user.isAdmin())
			filter += "(sg.owner = :user OR sg.isPublic = TRUE)";
		// Overlap test: a group matches when its values end after from and start before to, so a
		// group that only touches the window at an endpoint is excluded.
		if(request.getFrom() != null)
		{
			if(!filter.isEmpty())
				filter += " AND";
			filter += " sg.valuesDataTo > :from";
		}
		if(request.getTo() != null)
		{
			if(!filter.isEmpty())
				filter += " AND";
			filter += " sg.valuesDataFrom < :to";
		}
		if(request.getInstances() != null)
		{
			if(!filter.isEmpty())
				filter += " AND";
			// A group qualifies when at least one of its snapshots belongs to any of the given
			// instances.
			filter += " EXISTS (SELECT s.instance FROM VariableInstanceSnapshot s WHERE s.snapshotGroup = sg AND s.instance IN :instances)";
		}

		// Newest groups come first.
		query += (!filter.isEmpty()? " WHERE" + filter: "") + " ORDER BY sg.timestamp DESC";

		TypedQuery<VariableInstanceSnapshotGroup> typedQuery = em.createQuery(query, VariableInstanceSnapshotGroup.class);
		if(!user.isAdmin())
			typedQuery.setParameter("user", user);
		if(request.getFrom() != null)
			typedQuery.setParameter("from", request.getFrom());
		if(request.getTo() != null)
			typedQuery.setParameter("to", request.getTo());
		if(request.getInstances() != null)
			typedQuery.setParameter("instances", Arrays.asList(request.getInstances()));

		List<VariableInstanceSnapshotGroup> result = typedQuery.getResultList();
		return result.toArray(l -> new VariableInstanceSnapshotGroup[l]);
	}
	
	@GET
	@Path("/get_variable_instances/id={group_id}")
	@Produces("application/json")
	public VariableInstance[] getVariableInstances(@PathParam("group_id") int snapshotGroupId) throws Exception
	{
		User user = getUser();
		try(Transaction trx = EntityManagerPool.createServersideTransaction(user))
		{
			EntityManager em = EntityManagerPool.getEntityManager(trx, user);
			return getVariableInstances(user, em, snapshotGroupId);
		}
	}
	
	@GET
	@Path("/get_variable_instances/trx={trx}&id={group_id}")
	@Produces("application/json")
	public VariableInstance[] getVariableInstances(@PathParam("trx") int trx, @PathParam("group_id") int snapshotGroupId)
	{
		User user = getUser();
		EntityManager em = EntityManagerPool.getEntityManager(trx, user);
		return getVariableInstances(user, em, snapshotGroupId);
	}
	
	private VariableInstance[] getVariableInstances(User user, EntityManager em, int snapshotGroupId)
	{
		// Returns null both for an unknown id and for a group the user may not see, so callers
		// cannot tell the two apart.
		VariableInstanceSnapshotGroup sg = em.find(VariableInstanceSnapshotGroup.class, snapshotGroupId);
		if(sg == null)
			return null;
		if(!user.isAdmin() && !sg.getOwner().equals(user) && !sg.isPublic())
			return null;
		
		// Ids are selected by JPQL and then resolved through the ORM cache, so the returned
		// instances come from that cache, not from this entity manager.
		List<Integer> ids = em.createQuery("SELECT i.id FROM VariableInstance i, VariableInstanceSnapshot s WHERE s.snapshotGroup = :sg AND s.instance = i", Integer.class).setParameter("sg", sg).getResultList();
		return ORMCache.getVariableInstances(ids.stream().mapToInt(i -> i).toArray());
	}

	@GET
	@Path("/get/var_values/trx={trx}&group_id={group_id}&instance_id={instance_id}")
	@Produces("application/json")
	public IVarValuesCollection getSnapshotVarValues(@PathParam("trx") int trx, @PathParam("group_id") int snapshotGroupId, @PathParam("instance_id") int instanceId)
	{
		User user = getUser();
		EntityManager em = EntityManagerPool.getEntityManager(trx, user);
		try
		{
			// Group and instance are passed as new objects holding only their ids. A group the
			// user may not access yields null, and any exception, for example getSingleResult
			// finding no row, is logged and also yields null.
			VariableInstanceSnapshot snapshot = em.createQuery("FROM VariableInstanceSnapshot s WHERE s.snapshotGroup = :sg AND s.instance = :instance", VariableInstanceSnapshot.class)
					.setParameter("sg", new VariableInstanceSnapshotGroup(snapshotGroupId))
							.setParameter("instance", new VariableInstance(instanceId))
									.getSingleResult();

			if(snapshot != null && isAccessible(user, snapshot.getSnapshotGroup()))
				return IVarValuesCollection.create(snapshot.getValuesDataStream());
			else
				return null;
		}
		catch (Exception exc)
		{
			logger.error("Error loading snapshot data", exc);
			return null;
		}
	}

	@GET
	@Path("/get/dvals/trx={trx}&group_id={group_id}&instance_id={instance_id}")
	@Produces("application/json")
	public DValArray getSnapshotDVals(@PathParam("trx") int trx, @PathParam("group_id") int snapshotGroupId, @PathParam("instance_id") int instanceId)
	{
		User user = getUser();
		EntityManager em = EntityManagerPool.getEntityManager(trx, user);
		try
		{
			VariableInstanceSnapshot snapshot = em.createQuery("FROM VariableInstanceSnapshot s WHERE s.snapshotGroup = :sg AND s.instance = :instance", VariableInstanceSnapshot.class)
					.setParameter("sg", new VariableInstanceSnapshotGroup(snapshotGroupId))
					.setParameter("instance", new VariableInstance(instanceId))
					.getSingleResult();

			if(snapshot != null && isAccessible(user, snapshot.getSnapshotGroup()))
			{
				// Decodes the stored bytes and copies each value into a double array in collection
				// order, sending the group's range in epoch millis along. Example: 3 values over
				// 1000..4000 give DValArray(1000, 4000, [v0, v1, v2]).
				IVarValuesCollection varValuesColl = IVarValuesCollection.create(snapshot.getValuesDataStream());
				double[] dVals = new double[varValuesColl.size()];
				int j = 0;
				for(IVarValue val: varValuesColl)
					dVals[j ++] = val.getValue();
				return new DValArray(snapshot.getSnapshotGroup().getValuesDataFrom().toEpochMilli(), snapshot.getSnapshotGroup().getValuesDataTo().toEpochMilli(), dVals);
			}
			else
				return null;
		}
		catch (Exception exc)
		{
			logger.error("Error loading snapshot data", exc);
			return null;
		}
	}
	
	/**
	 * Same visibility rule as the list query: admins, the owner, or anyone for a public group; a
	 * null group is not accessible.
	 */
	private boolean isAccessible(User user, VariableInstanceSnapshotGroup sg)
	{
		return sg != null && (user.isAdmin() || sg.getOwner().equals(user) || sg.isPublic());
	}

	@POST
	@Path("/delete")
	@Consumes("application/json")
	@Produces("application/json")
	public OperationResult delete(int[] ids)
	{
		User user = getUser();
		try(Transaction trx = EntityManagerPool.createServersideTransaction(user))
		{
			EntityManager em = EntityManagerPool.getEntityManager(trx, user);
			OperationResult result = delete(user, em, ids);
			// This variant owns its transaction and commits it; the trx variant leaves committing
			// to whoever holds that transaction.
			em.getTransaction().commit();
			return result;
		}
		catch(Exception exc)
		{
			logger.error("Error deleting snapshot groups", exc);
			return new OperationResult(ResultType.UnexprectedDbError, exc.getMessage());
		}
	}
	
	@POST
	@Path("/delete/trx={trx}")
	@Consumes("application/json")
	@Produces("application/json")
	public OperationResult delete(@PathParam("trx") int trx, int[] ids)
	{
		User user = getUser();
		try
		{
			EntityManager em = EntityManagerPool.getEntityManager(trx, user);
			return delete(user, em, ids);
		}
		catch(Exception exc)
		{
			logger.error("Error deleting snapshot groups", exc);
			return new OperationResult(ResultType.UnexprectedDbError, exc.getMessage());
		}
	}
	
	private OperationResult delete(User user, EntityManager em, int[] ids)
	{
		// Groups are loaded first so ownership can be checked; ids without a matching group are
		// simply ignored.
		List<Integer> idsList = Arrays.stream(ids).mapToObj(i -> i).collect(Collectors.toList());
		List<VariableInstanceSnapshotGroup> groups = em
				.createQuery("FROM VariableInstanceSnapshotGroup sg WHERE sg.id IN :ids", VariableInstanceSnapshotGroup.class)
				.setParameter("ids", idsList)
				.getResultList();

		// For a non-admin, a single group owned by someone else denies the whole request before
		// anything is deleted.
		if(!getUser().isAdmin())
		{
			for(VariableInstanceSnapshotGroup sg: groups)
				if(!sg.getOwner().equals(user))
					return OperationResult.ACCESS_DENIED;
		}

		// Snapshots are bulk-deleted before the groups they reference, then the groups are deleted
		// by id.
		em.createQuery("DELETE FROM VariableInstanceSnapshot s WHERE s.snapshotGroup IN :sgs")
				.setParameter("sgs", groups)
				.executeUpdate();
		em.createQuery("DELETE FROM VariableInstanceSnapshotGroup sg WHERE sg.id IN :ids")
				.setParameter("ids", idsList)
				.executeUpdate();
		return OperationResult.SUCCESS;
	}
}
