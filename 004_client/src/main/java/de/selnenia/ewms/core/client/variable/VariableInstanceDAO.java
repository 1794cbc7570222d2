/*
 * Client-side access to variable instances and their values, done through HTTP requests to a
 * remote REST service whose paths all start with "variable/instance". Most methods build a path
 * with String.format, take the shared web target from Client, and either GET it or POST a JSON
 * body, then read the typed response. Parameters are not sent as a real query string: they are
 * written as key=value pairs joined by & inside the path itself, and a null optional argument
 * becomes an empty value. The many value-reading overloads funnel into a few central calls, mainly
 * the POST of a GetValuesRequest and the single-value GET. Write operations read an
 * OperationResult and turn any non-Success outcome into a DAOOperationException; the class keeps
 * no state besides the path prefix.
 */
package de.selnenia.ewms.core.client.variable;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeIntervalStringValueCollection;
import de.selnenia.ewms.core.time.VariableInstanceTimeIntervalStringValues;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.calculated.VariableReference;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.DValArray;
import de.selnenia.ewms.core.variable.value.GetValuesRequest;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMap;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class VariableInstanceDAO {

	/**
	 * Root segment prepended to every request path; each method appends an operation name and its
	 * key=value parameters to it.
	 */
	private static final String PREFIX = "variable/instance";


	/**
	 * The Transaction is formatted with %s, so its toString() form is what the server receives as
	 * the trx parameter.
	 */
	public static VariableInstance get(Transaction trx, int id) {

		return Client.getWebTarget()
				.path(String.format(VariableInstanceDAO.PREFIX + "/get/trx=%s&id=%d", trx, id))
				.request().get(VariableInstance.class);
	}

	/**
	 * Looks up the single instance that joins a variable and a structure object; both arguments
	 * must be non-null because their ids are read directly.
	 */
	public static VariableInstance get(Transaction trx, Variable var, StructureObject obj) {

		return Client.getWebTarget()
				.path(String.format(VariableInstanceDAO.PREFIX + "/get/trx=%s&var_id=%d&obj_id=%d", trx, var.getId(), obj.getId()))
				.request().get(VariableInstance.class);
	}

	public static VariableInstance[] getAll(Transaction trx) {

		return Client.getWebTarget()
				.path(String.format(VariableInstanceDAO.PREFIX + "/get_all/trx=%s", trx))
				.request().get(VariableInstance[].class);
	}

	/**
	 * Delegates with loadObjects set to false, so the structure objects stay exactly as the server
	 * sent them and the order is the server's.
	 */
	public static VariableInstance[] getAll(Transaction trx, Variable var) {

		return VariableInstanceDAO.getAll(trx, var, false);
	}

	public static VariableInstance[] getAll(Transaction trx, Variable var, boolean loadObjects) {

		VariableInstance[] instances = Client.getWebTarget()
				.path(String.format(VariableInstanceDAO.PREFIX + "/get_all/trx=%s&var_id=%d", trx, var.getId()))
				.request().get(VariableInstance[].class);

		// Replacing the structure objects in one batch call comes before sorting, so the sort can
		// use the fully loaded objects; without loadObjects no sort happens at all.
		if (loadObjects) {
			VariableInstanceDAO.loadStructureObjects(trx, instances);
			// Sorts in place by VariableInstance's natural ordering.
			Arrays.sort(instances);
		}

		return instances;
	}

	public static VariableInstance[] getAll(Transaction trx, StructureObject obj) {

		return Client.getWebTarget()
				.path(String.format(VariableInstanceDAO.PREFIX + "/get_all/trx=%s&object_id=%d", trx, obj.getId()))
				.request().get(VariableInstance[].class);
	}

	/**
	 * The object ids go in a POSTed JSON int array rather than the path, so lists of any length
	 * fit; for objects with ids 7 and 9 the body is [7,9] and the variable id stays in the path.
	 */
	public static VariableInstance[] getAll(Transaction trx, Variable var, StructureObject[] objects) {

		int[] newObjIds = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			newObjIds[i] = objects[i].getId();
		}

		String url = String.format(VariableInstanceDAO.PREFIX + "/get_all/trx=%s&var_id=%d", trx, var.getId());
		Response result = Client.getWebTarget().path(url).request().post(Entity.json(newObjIds));
		return result.readEntity(VariableInstance[].class);
	}


	/**
	 * Fills each instance with a full StructureObject using one batch request. Every instance must
	 * already carry a structure object that has an id, since that id is read here. The result is
	 * assigned by position (objects[i] goes to instances[i]), so the batch call must return one
	 * object per id in the same order. An empty array leads to an empty id array.
	 */
	public static void loadStructureObjects(Transaction trx, VariableInstance[] instances) {

		int[] objIds = Arrays.stream(instances).mapToInt(inst -> inst.getStructureObject().getId()).toArray();
		StructureObject[] objects = StructureObjectDAO.get(trx, objIds);

		for (int i=0; i<instances.length; i++) {
			instances[i].setStructureObject(objects[i]);
		}
	}

	/**
	 * Resolves a VariableReference relative to an object: the search policy's enum name and the
	 * variable name are written into the path unchanged.
	 */
	public static VariableInstance[] find(Transaction trx, StructureObject obj, VariableReference reference) {

		return Client.getWebTarget()
				.path(String.format(VariableInstanceDAO.PREFIX + "/find_by_var_reference/" +
						"trx=%s&object_id=%d&search_policy=%s&var_name=%s",
						trx, obj.getId(), reference.getSearchPolicy().name(), reference.getVariableName()))
				.request().get(VariableInstance[].class);
	}

	/**
	 * POSTs the whole instance as JSON; on Success the server's object id is returned, which for a
	 * new instance is the id it was given.
	 */
	public static int saveOrUpdate(Transaction trx, VariableInstance varInstance) throws DAOOperationException {

		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(varInstance));
		OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
		// The object id arrives as a generic object and is cast, so a result that does not hold an
		// Integer fails here with ClassCastException.
		return (Integer)result.getObjectId();
	}

	/**
	 * State-changing call sent as a GET; the datasource key is formatted into the path as given.
	 */
	public static void setDatasource(Transaction trx, int id, int dataGroupId, String datasourceKey)
			throws DAOOperationException {

		String url = String.format("%s/set_datasource/trx=%s&id=%d&data_group_id=%d&datasource_key=%s",
				PREFIX, trx, id, dataGroupId, datasourceKey);
		OperationResult result = Client.getWebTarget().path(url).request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	public static void changeInstanceType(Transaction trx, VariableInstanceType newType,
					Collection<VariableInstance> instances) throws DAOOperationException {

		// Ids are collected in a HashSet, so duplicates collapse and the order sent is the set's
		// iteration order. Example: instances with ids 4, 4 and 5 yield a body holding 4 and 5
		// once each.
		Set<Integer> ids = new HashSet<>();
		for (VariableInstance instance : instances) {
			ids.add(instance.getId());
		}

		String url = String.format("%s/change_type/trx=%s&type=%s", PREFIX, trx, newType.name());
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(ids.toArray(new Integer[0])));
		OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	public static void changeInstanceSupplementValuesStrategy(Transaction trx, SupplementValueStrategy strategy,
					Collection<VariableInstance> instances) throws DAOOperationException {

		Set<Integer> ids = new HashSet<>();
		for (VariableInstance instance : instances) {
			ids.add(instance.getId());
		}

		// A null strategy is sent as an empty value ("strategy="), so the server receives the
		// request with no strategy name.
		String url = String.format("%s/change_supplement_strategy/trx=%s&strategy=%s", PREFIX, trx,
				strategy != null ? strategy.name() : "");
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(ids.toArray(new Integer[0])));
		OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	/**
	 * Runs outside any transaction and hands the OperationResult back to the caller instead of
	 * throwing. The physical unit key is taken from the source unit only.
	 */
	public static OperationResult convertPLCValues(VariableInstance[] instances, MeasuringUnit fromMU, MeasuringUnit toMU) {

		int[] ids = new int[instances.length];
		for (int i = 0; i < instances.length; i++) {
			ids[i] = instances[i].getId();
		}

		String url = String.format(PREFIX + "/convert_plc_values/pu_key=%s&from_mu_key=%s&to_mu_key=%s",
				fromMU.getPhysicalUnit().getKey(), fromMU.getKey(), toMU.getKey());
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(ids));
		return response.readEntity(OperationResult.class);
	}


	/**
	 * Optional arguments become empty path values: a null viewIndex yields "view_index=", and a
	 * null bound leaves from or to empty. Bounds are epoch milliseconds, so 1970-01-01T00:00:01Z
	 * becomes "from=1000".
	 */
	public static ArchiveValue[] getArchiveValues(RawValuesViewType viewType, Integer viewIndex, int id,
				Instant from, Instant to) {

		String url = String.format(PREFIX + "/archivevalues/get/view_type=%s&view_index=%s&id=%d&from=%s&to=%s",
				viewType.name(), viewIndex != null ? viewIndex : "", id,
				from != null ? Long.toString(from.toEpochMilli()) : "",
				to != null ? Long.toString(to.toEpochMilli()) : "");
		return Client.getWebTarget().path(url).request().get(ArchiveValue[].class);
	}

	/**
	 * POSTs the values as a JSON array to the import path for the given view and id; nothing is
	 * returned to the caller.
	 */
	public static void importArchiveValues(RawValuesViewType viewType, Integer viewIndex, int id, ArchiveValue[] values) {

		String url = String.format(PREFIX + "/archivevalues/import/view_type=%s&view_index=%s&id=%d",
				viewType.name(), viewIndex != null ? viewIndex : "", id);

		Client.getWebTarget().path(url).request().post(Entity.json(values));
	}

	/**
	 * Batch form: the ids are POSTed and the reply maps each instance to its value collection. The
	 * last value of each collection is taken, so an instance whose collection holds three values
	 * yields the third. The result array follows the order of instances.
	 */
	public static IVarValue[] getVarValue(RawValuesViewType viewType, Integer viewIndex,
				VariableInstance[] instances, Instant to) {

		int[] ids = new int[instances.length];
		for (int i = 0; i < instances.length; i++) {
			ids[i] = instances[i].getId();
		}

		String url = String.format(PREFIX + "/varvalue/get/view_type=%s&view_index=%s&to=%s",
				viewType.name(), viewIndex != null ? viewIndex : "", to != null ? to.toEpochMilli() : "");
		VarInstanceValuesCollectionMap collectionMap = Client.getWebTarget().path(url).request().post(Entity.json(ids)).readEntity(VarInstanceValuesCollectionMap.class);

		IVarValue[] result = new IVarValue[instances.length];
		for (int i = 0; i < instances.length; i++) {
			VariableInstance inst = instances[i];
			// Looks the collection up by the instance object itself, so the instances passed in
			// must match those keys in the returned map.
			IVarValue value = collectionMap.getValues(inst).getLast();
			result[i] = value;
		}
		return result;
	}

	public static IVarValue getVarValue(RawValuesViewType viewType, Integer viewIndex,
				VariableInstance instance, Instant to) {

		return getVarValue(viewType, viewIndex, instance.getId(), to);
	}

	/**
	 * Single-instance form: the server returns a collection and its first element is the answer. A
	 * null "to" is sent as an empty value.
	 */
	public static IVarValue getVarValue(RawValuesViewType viewType, Integer viewIndex,
				int id, Instant to) {

		String url = String.format(PREFIX + "/varvalue/get/view_type=%s&view_index=%s&id=%d&to=%s",
				viewType.name(), viewIndex != null ? viewIndex : "", id, to != null ? to.toEpochMilli() : "");
		return Client.getWebTarget().path(url).request().get(IVarValuesCollection.class).getFirst();
	}

	/**
	 * With no virtual raster, the call still passes through the overload chain down to the
	 * seven-argument form.
	 */
	public static IVarValuesCollection getVarValues(RawValuesViewType viewType, Integer viewIndex,
				int id) {

		return getVarValues(viewType, viewIndex, id, (ComplexRaster)null);
	}

	/**
	 * from, to and aggregation are passed as null, so the server receives an unbounded,
	 * unaggregated request for this raster.
	 */
	public static IVarValuesCollection getVarValues(RawValuesViewType viewType, Integer viewIndex,
				int id, ComplexRaster virtualRaster) {

		return getVarValues(viewType, viewIndex, id, null, null, virtualRaster, null);
	}

	public static IVarValuesCollection getVarValues(RawValuesViewType viewType, Integer viewIndex,
				VariableInstance instance, Instant from, Instant to) {

		return getVarValues(viewType, viewIndex, instance.getId(), from, to);
	}

	public static IVarValuesCollection getVarValues(RawValuesViewType viewType, Integer viewIndex,
				int id, Instant from, Instant to) {

		return getVarValues(viewType, viewIndex, id, from, to, (ComplexRaster)null);
	}

	public static IVarValuesCollection getVarValues(RawValuesViewType viewType, Integer viewIndex,
				VariableInstance instance, Instant from, Instant to, ComplexRaster virtualRaster) {

		return getVarValues(viewType, viewIndex, instance, from, to, virtualRaster, null);
	}

	public static IVarValuesCollection getVarValues(RawValuesViewType viewType, Integer viewIndex,
			VariableInstance instance, Instant from, Instant to, ComplexRaster virtualRaster, Aggregation aggregation) {

		return getVarValues(viewType, viewIndex, instance.getId(), from, to, virtualRaster, aggregation);
	}

	public static IVarValuesCollection getVarValues(RawValuesViewType viewType, Integer viewIndex,
				int id, Instant from, Instant to, ComplexRaster virtualRaster) {

		return VariableInstanceDAO.getVarValues(viewType, viewIndex, id, from, to, virtualRaster, null);
	}

	/**
	 * Central single-instance path: one GetValuesRequest carries the view, range and raster, the
	 * instance is added with its optional aggregation, and element 0 of the batch reply is
	 * returned.
	 */
	public static IVarValuesCollection getVarValues(RawValuesViewType viewType, Integer viewIndex,
			int id, Instant from, Instant to, ComplexRaster virtualRaster, Aggregation aggregation) {

		GetValuesRequest getValuesRequest =
				new GetValuesRequest(viewType, viewIndex, from, to, virtualRaster);
		getValuesRequest.addInstance(id, aggregation);
		return getVarValues(getValuesRequest)[0];
	}

	/**
	 * Two-step form: the first aggregation is attached to the instance inside the request, while
	 * the second raster and aggregation travel in the path of the batch call.
	 */
	public static IVarValuesCollection getVarValuesWithTwoStepAggregation(RawValuesViewType viewType, Integer viewIndex,
			int id, Instant from, Instant to, ComplexRaster virtualRaster, Aggregation aggr1, Raster raster2, Aggregation aggr2) {

		GetValuesRequest getValuesRequest =
				new GetValuesRequest(viewType, viewIndex, from, to, virtualRaster);
		getValuesRequest.addInstance(id, aggr1);
		return VariableInstanceDAO.getVarValuesWithTwoStepAggregation(getValuesRequest, raster2, aggr2)[0];
	}

	/**
	 * Same as the raster overload below but with a null virtual raster; one collection per
	 * instance is returned.
	 */
	public static IVarValuesCollection[] getVarValues(RawValuesViewType viewType, Integer viewIndex,
				VariableInstance[] instances, Instant from, Instant to) {

		GetValuesRequest getValuesRequest =
				new GetValuesRequest(viewType, viewIndex, from, to, null);
		getValuesRequest.addInstances(instances);
		return getVarValues(getValuesRequest);
	}

	public static IVarValuesCollection[] getVarValues(RawValuesViewType viewType, Integer viewIndex,
				VariableInstance[] instances, Instant from, Instant to, ComplexRaster virtualRaster) {

		GetValuesRequest getValuesRequest =
				new GetValuesRequest(viewType, viewIndex, from, to, virtualRaster);
		getValuesRequest.addInstances(instances);
		return getVarValues(getValuesRequest);
	}

	/**
	 * Central batch call: every value overload that builds a GetValuesRequest ends here, and the
	 * reply is an array of collections.
	 */
	public static IVarValuesCollection[] getVarValues(GetValuesRequest getValuesRequest) {

		String url = PREFIX + "/varvalues/get";
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(getValuesRequest));
		return response.readEntity(IVarValuesCollection[].class);
	}

	public static IVarValuesCollection[] getVarValuesWithTwoStepAggregation(
			GetValuesRequest getValuesRequest, Raster raster2, Aggregation aggr2) {

		// raster2 and aggr2 are written by their enum names, so both must be non-null.
		String url = PREFIX + String.format("/varvalues/get/raster2=%s&aggr2=%s", raster2.name(), aggr2.name());
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(getValuesRequest));
		return response.readEntity(IVarValuesCollection[].class);
	}

	/**
	 * Same request body as the value batch call, but the reply is read as DValArray objects.
	 */
	public static DValArray[] getDVals(GetValuesRequest getValuesRequest) {

		String url = PREFIX + "/dvals/get";
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(getValuesRequest));
		return response.readEntity(DValArray[].class);
	}

	public static DValArray[] getDValsWithTwoStepAggregation(GetValuesRequest getValuesRequest,
			Raster raster2, Aggregation aggr2) {

		// Mirrors the two-step value call, using the dvals path.
		String url = PREFIX + String.format("/dvals/get/raster2=%s&aggr2=%s", raster2.name(), aggr2.name());
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(getValuesRequest));
		return response.readEntity(DValArray[].class);
	}

	/**
	 * Chooses the view from the filter type. RealtimeView ignores the filter's range and index.
	 * Both GlobalView types use its from and to, and CustomView also passes its custom view index.
	 * Any other type returns null.
	 */
	public static IVarValuesCollection getVarValues(VariableInstance instance, ITimeRangeFilter interval,
				ComplexRaster raster) {

		switch (interval.getType()) {
			case RealtimeView:
				return VariableInstanceDAO.getVarValues(RawValuesViewType.RealtimeView, null, instance.getId(), raster);
			case GlobalView_Date:
			case GlobalView_Timeline:
				return VariableInstanceDAO.getVarValues(RawValuesViewType.GlobalView, null, instance,
						interval.getFrom(), interval.getTo(), raster);
			case CustomView:
				return VariableInstanceDAO.getVarValues(RawValuesViewType.CustomView, interval.getCustomViewIndex(), instance,
						interval.getFrom(), interval.getTo(), raster);
		}
		return null;
	}

	/**
	 * Shortcut for the global view with no view index.
	 */
	public static IVarValue getGlobalViewVarValue(VariableInstance instance, Instant to) {

		return VariableInstanceDAO.getVarValue(RawValuesViewType.GlobalView, null, instance, to);
	}

	/**
	 * Global-view series without a virtual raster.
	 */
	public static IVarValuesCollection getGlobalViewVarValues(VariableInstance instance,
				Instant from, Instant to) {

		return VariableInstanceDAO.getVarValues(RawValuesViewType.GlobalView, null, instance, from, to);
	}

	public static IVarValuesCollection getGlobalViewVarValues(VariableInstance instance,
				Instant from, Instant to, ComplexRaster virtualRaster) {

		return VariableInstanceDAO.getVarValues(RawValuesViewType.GlobalView, null, instance, from, to, virtualRaster);
	}

	public static SupplementValue getLastOriginalSupplementValue(VariableInstance instance, Integer forwardCopyDownSelector) {

		return VariableInstanceDAO.getLastOriginalSupplementValue(instance.getId(), forwardCopyDownSelector);
	}

	/**
	 * A null selector is sent as an empty value. Otherwise its decimal string is sent, so 3
	 * becomes "selector=3".
	 */
	public static SupplementValue getLastOriginalSupplementValue(int id, Integer forwardCopyDownSelector) {

		String url = String.format(PREFIX + "/lastsupplementvalue/get_original/id=%d&selector=%s",
				id, forwardCopyDownSelector != null ? forwardCopyDownSelector.toString() : "");
		return Client.getWebTarget().path(url).request().get(SupplementValue.class);
	}

	/**
	 * Batch form: ids are POSTed, the selector stays in the path, and the reply is one array of
	 * supplement values.
	 */
	public static SupplementValue[] getLastOriginalSupplementValues(
					VariableInstance[] instances, Integer forwardCopyDownSelector) {

		int[] ids = new int[instances.length];
		for (int i = 0; i < instances.length; i++) {
			ids[i] = instances[i].getId();
		}

		String url = String.format(PREFIX + "/lastsupplementvalue/get_original/selector=%s",
					forwardCopyDownSelector != null ? forwardCopyDownSelector.toString() : "");
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(ids));
		return response.readEntity(SupplementValue[].class);
	}

	/**
	 * Fetches every original supplement value of the instance, with no range or selector.
	 */
	public static SupplementValue[] getOriginalSupplementValues(int varInstanceId) {

		String url = String.format(PREFIX + "/supplementvalues/get_original/id=%d", varInstanceId);
		return Client.getWebTarget().path(url).request().get(SupplementValue[].class);
	}

	/**
	 * Unlike the archive-value call, from and to must be non-null here, since toEpochMilli() is
	 * called on them directly.
	 */
	public static SupplementValue[] getOriginalSupplementValues(int varInstanceId,
				Integer forwardCopyDownSelector, Instant from, Instant to) {

		String url = String.format(PREFIX + "/supplementvalues/get_original/id=%d&from=%d&to=%d&selector=%s",
				varInstanceId, from.toEpochMilli(), to.toEpochMilli(),
				forwardCopyDownSelector != null ? forwardCopyDownSelector.toString() : "");
		return Client.getWebTarget().path(url).request().get(SupplementValue[].class);
	}

	/**
	 * Reads the original supplement values of many instances at one timestamp; ts must be
	 * non-null.
	 */
	public static SupplementValue[] getOriginalSupplementValues(VariableInstance[] instances,
					Integer forwardCopyDownSelector, Instant ts) {

		int[] ids = new int[instances.length];
		for (int i = 0; i < instances.length; i++) {
			ids[i] = instances[i].getId();
		}

		String url = String.format(PREFIX + "/supplementvalue/get_original/ts=%d&selector=%s",
						ts.toEpochMilli(), forwardCopyDownSelector != null ? forwardCopyDownSelector.toString() : "");
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(ids));
		return response.readEntity(SupplementValue[].class);
	}

	/**
	 * POSTs the values as a JSON array for one instance; nothing is returned to the caller.
	 */
	public static void importSupplementValues(int varInstanceId, SupplementValue[] supplementValues) {

		String url = String.format(PREFIX + "/supplementvalues/import/id=%d", varInstanceId);
		Client.getWebTarget().path(url).request().post(Entity.json(supplementValues));
	}

	/**
	 * Deletion is sent as a GET with the range in epoch milliseconds; from and to must be
	 * non-null.
	 */
	public static void deleteSupplementValues(int varInstanceId, Integer forwardCopyDownSelector,
					Instant from, Instant to) {

		String url = String.format(PREFIX + "/supplementvalues/delete/id=%d&from=%d&to=%d&selector=%s",
				varInstanceId, from.toEpochMilli(), to.toEpochMilli(),
				forwardCopyDownSelector != null ? forwardCopyDownSelector.toString() : "");
		Client.getWebTarget().path(url).request().get(OperationResult.class);
	}

	/**
	 * The boolean flag is written as "true" or "false" into the path, and every change is POSTed
	 * in one request, so a non-Success result refers to the whole batch.
	 */
	public static void applySupplementValuesChanges(SupplementValueChange[] supplementChanges,
			boolean overwriteLaterUnrasterizedValues) throws DAOOperationException {

		String url = String.format(PREFIX + "/supplementvalues/apply_changes/overwrite_later_unrasterized_values=%s",
				Boolean.toString(overwriteLaterUnrasterizedValues));
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(supplementChanges));
		OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	/**
	 * The format string has no placeholders, so the path is used unchanged; all changes go in one
	 * POST.
	 */
	public static void applyTimeIntervalValuesChanges(
			VariableInstanceTimeIntervalStringValues[] changes) throws DAOOperationException {

		String url = String.format(PREFIX + "/time_interval_string_value/apply_changes");
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(changes));
		OperationResult result = response.readEntity(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	public static IVarValue getCurrentValue(VariableInstance instance) {

		return getCurrentValue(instance.getId());
	}

	/**
	 * The current value arrives as a collection, and its first element is returned.
	 */
	public static IVarValue getCurrentValue(int id) {

		String url = String.format(PREFIX + "/currentvalue/get/id=%d", id);
		return Client.getWebTarget().path(url).request().get(IVarValuesCollection.class).getFirst();
	}

	/**
	 * Accepts varargs, so calling it with no instances POSTs an empty array []. The reply is a
	 * single collection turned into an array.
	 */
	public static IVarValue[] getCurrentValues(VariableInstance ... instances) {

		int[] ids = new int[instances.length];
		for (int i = 0; i < instances.length; i++) {
			ids[i] = instances[i].getId();
		}
		String url = String.format(PREFIX + "/currentvalues/get/");
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(ids));
		return response.readEntity(IVarValuesCollection.class).toArray();
	}

	/**
	 * Same as the form above, but for a chosen raw-values view; a null viewIndex is sent empty.
	 */
	public static IVarValue[] getCurrentValues(RawValuesViewType viewType, Integer viewIndex,
			VariableInstance ... instances) {

		int[] ids = new int[instances.length];
		for (int i = 0; i < instances.length; i++) {
			ids[i] = instances[i].getId();
		}
		String url = String.format(PREFIX + "/currentvalues/get/view_type=%s&view_index=%s",
				viewType.name(), viewIndex != null ? viewIndex : "");
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(ids));
		return response.readEntity(IVarValuesCollection.class).toArray();
	}

	public static VarValue getCurrentVarValue(VariableInstance instance) {

		return getCurrentVarValue(instance.getId());
	}

	/**
	 * Unlike getCurrentValue, this reads a concrete VarValue directly rather than the first
	 * element of a collection.
	 */
	public static VarValue getCurrentVarValue(int id) {

		String url = String.format(PREFIX + "/current_varvalue/get/id=%d", id);
		return Client.getWebTarget().path(url).request().get(VarValue.class);
	}

	/**
	 * maxAgeMillis is sent as a plain decimal number, so 60000 becomes "max_age=60000".
	 */
	public static VarValue[] getLastValidVarValues(RawValuesViewType viewType, Integer viewIndex,
			VariableInstance[] instances, long maxAgeMillis) {

		int[] ids = new int[instances.length];
		for (int i = 0; i < instances.length; i++) {
			ids[i] = instances[i].getId();
		}
		String url = String.format(PREFIX + "/last_valid_varvalues/get/" +
				"view_type=%s&view_index=%s&max_age=%d",
				viewType.name(), viewIndex != null ? viewIndex : "",
				maxAgeMillis);
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(ids));
		return response.readEntity(VarValue[].class);
	}

	/**
	 * Batch form of getCurrentVarValue: ids are POSTed and one VarValue array is read back.
	 */
	public static VarValue[] getCurrentVarValues(VariableInstance[] instances) {

		int[] ids = new int[instances.length];
		for (int i = 0; i < instances.length; i++) {
			ids[i] = instances[i].getId();
		}
		String url = String.format(PREFIX + "/current_varvalues/get/");
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(ids));
		return response.readEntity(VarValue[].class);
	}


	/**
	 * Null bounds are sent as empty values; the reply is an array of
	 * TimeIntervalStringValueCollection objects.
	 */
	public static TimeIntervalStringValueCollection[] getTimeIntervalStringValues(
			Instant from, Instant to, VariableInstance ... instances) {

		int[] ids = new int[instances.length];
		for (int i = 0; i < instances.length; i++) {
			ids[i] = instances[i].getId();
		}

		String url = String.format(PREFIX + "/time_interval_string_value/get/from=%s&to=%s",
				from != null ? from.toEpochMilli() : "",
				to != null ? to.toEpochMilli() : "");
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(ids));
		return response.readEntity(TimeIntervalStringValueCollection[].class);
	}
}
