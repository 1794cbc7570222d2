/*
 * Reads raw measurements from MeasurementsStorage for a time window and a set of variable
 * instances, and returns them keyed by instance. The two endpoints do the same read and differ
 * only in the response shape: one returns the value collections as they are, the other converts
 * each collection to a MeasuredValue array. In both, any exception is logged and turned into a
 * null response, which JAX-RS sends as 204 No Content.
 */
package de.selnenia.ewms.server.http.rest.rawvalues;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.rawvalues.GetRawValuesRequest;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMap;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.storage.MeasurementsStorage;

import java.util.LinkedHashSet;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("rawvalues/db")
public class RawValuesDBRestService extends AuthenticatedRestService {

	private final Logger logger = Activator.getLoggerFactory().createLogger(RawValuesViewRestService.class.getName());
	
	@POST
	@Path("/varvalues/get")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces(MediaType.APPLICATION_JSON)
	public VarInstanceValuesCollectionMap getRawVarValues(GetRawValuesRequest request) {
		try {
			// Instants become epoch milliseconds, e.g. 1970-01-01T00:00:01Z gives 1000. A missing
			// bound is passed on as null rather than replaced by a default.
			final Long fromTs = (request.getFrom() != null) ?  Long.valueOf(request.getFrom().toEpochMilli()) : null;
			final Long toTs = (request.getTo() != null) ?  Long.valueOf(request.getTo().toEpochMilli()) : null;
			// The LinkedHashSet drops duplicate instances while keeping request order. A null
			// instance list throws here and ends in the catch.
			final Map<VariableInstance, IVarValuesCollection> values = MeasurementsStorage.getInstance().readMeasurements(fromTs, toTs, 
					new LinkedHashSet<>(request.getInstances()));
			
			final VarInstanceValuesCollectionMap result = new VarInstanceValuesCollectionMap();
			
			// Each entry is copied into the response map type unchanged.
			for (final Map.Entry<VariableInstance, IVarValuesCollection> entry : values.entrySet())
				result.put(entry.getKey(), entry.getValue());
			
			return result;
		} catch (Exception e) {
			// Failures are only visible in the log; the client just gets no body.
			logger.error("Error reading raw measurmenets", e);
			return null;
		}
	}
	
	@POST
	@Path("/measured_values/get")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces(MediaType.APPLICATION_JSON)
	public VarInstanceMeasuredValuesMap getRawMeasuredValues(GetRawValuesRequest request) {
		try {
			final Long fromTs = (request.getFrom() != null) ?  Long.valueOf(request.getFrom().toEpochMilli()) : null;
			final Long toTs = (request.getTo() != null) ?  Long.valueOf(request.getTo().toEpochMilli()) : null;
			final Map<VariableInstance, IVarValuesCollection> values = MeasurementsStorage.getInstance().readMeasurements(fromTs, toTs, 
					new LinkedHashSet<>(request.getInstances()));
			
			final VarInstanceMeasuredValuesMap result = new VarInstanceMeasuredValuesMap();
			
			for (final Map.Entry<VariableInstance, IVarValuesCollection> entry : values.entrySet()) {
				final VariableInstance instance = entry.getKey();
				final IVarValuesCollection varValues = entry.getValue();
				// The generator receives the collection size, so the array is sized exactly to the
				// values it holds.
				final MeasuredValue[] measuredValues = varValues
						.toArray(l -> new MeasuredValue[l]);
				result.put(instance, measuredValues);
			}
			
			return result;
		} catch (Exception e) {
			logger.error("Error reading raw measurmenets", e);
			return null;
		}
		
	}
	
}
