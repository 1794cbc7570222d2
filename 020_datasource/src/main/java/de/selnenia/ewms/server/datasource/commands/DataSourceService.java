/*
 * REST resource under datasource/source that forwards requests to the DataClient that
 * DataSourceServer holds for an id: connection state, connect and disconnect, signal browsing,
 * signal definitions and current values. Most endpoints catch every exception, log it and answer
 * with a fallback (Disconnected, null or an error OperationResult) instead of failing the request.
 * importSignalIds is for admins only and works in two transactions. The first walks the client's
 * signal tree depth first and collects numeric or boolean variable signals that pass the regex
 * filters. The second creates one structure object per signal under the given parent, writes each
 * signal identifier into the chosen variable's instances for those objects, and commits.
 */
package de.selnenia.ewms.server.datasource.commands;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.IdentifierType;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.datasource.SignalType;
import de.selnenia.ewms.core.datasource.handlers.ImportSignalIdsRequest;
import de.selnenia.ewms.core.datasource.opcua.datatypes.SignalDataValue;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.datasource.DataClient;
import de.selnenia.ewms.server.datasource.bundle.Activator;
import de.selnenia.ewms.server.datasource.component.DataSourceServer;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.ewms.server.http.rest.structure.StructureObjectRestService;
import de.selnenia.ewms.server.http.rest.transaction.TransactionRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("datasource/source")
public class DataSourceService extends AuthenticatedRestService {
	private static final Logger logger = Activator.getLoggerFactory().createLogger(DataSourceService.class.getName());

	@GET
	@Path("/client/get_state/id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public DataClientState getClientState(@PathParam("id") int id) {
		try {
			// An unknown id makes getDataClient return null; the resulting exception is caught and
			// reported as Disconnected.
			return DataSourceServer.getDataClient(id).getState();
		} catch (Exception exc) {
			logger.error("Error at 'datasource -> get all clients'", exc);
			
			return DataClientState.Disconnected;
		}
	}
	
	@GET
	@Path("/client/connect/id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult clientConnect(@PathParam("id") int id) {
		try {
			DataClient<?> client = DataSourceServer.getDataClient(id);
			
			if (client == null) {
				String errorMsg = String.format("DataClient with id=%d not found", id);
				logger.error(errorMsg);
				return new OperationResult(ResultType.UnexprectedError, errorMsg);
			}
			
			return client.connect();
		} catch (Exception exc) {
			logger.error("Error at 'datasource -> connect client'", exc);
			
			return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
		}
	}

	@GET
	@Path("/client/disconnect/id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult clientDisconnect(@PathParam("id") int id) {
		try {
			DataClient<?> client = DataSourceServer.getDataClient(id);
			
			// Disconnecting an unknown id is not treated as an error and still returns SUCCESS.
			if (client != null) {
				client.disconnect();
			}
			
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			logger.error("Error at 'datasource -> diconnect client'", exc);
			
			return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
		}
	}
	
	@GET
	@Path("/client/root_signals/get/id={id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRootSignals(@PathParam("id") int id) {
		try {
			// A null parent asks the client for its top-level signals, as importSignalIds also
			// does when no search root is given.
			return Response.ok(DataSourceServer.getDataClient(id).getSignals(null)).build();
		} catch (Exception exc) {
			// Only a DAOOperationException wrapped as the cause passes its own OperationResult
			// through; anything else is logged and wrapped in a generic error. Both cases answer
			// with HTTP 500.
			if (exc.getCause() instanceof DAOOperationException) {
				return Response.serverError().entity(((DAOOperationException)exc.getCause()).getOperationResult()).build();
			} else {
				logger.error("Error at 'datasource -> get root signals'", exc);
				return Response.serverError().entity(new OperationResult(ResultType.UnexprectedError, exc.getMessage())).build();
			}
		}
	}
	
	@POST
	@Path("/client/child_signals/get/id={id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public SignalId[] getSignals(@PathParam("id") int id, SignalId parentSignalId) {
		try {
			SignalId[] signals = DataSourceServer.getDataClient(id).getSignals(parentSignalId);
			// A null array from the client becomes an empty one so the JSON answer is a list; on
			// an exception the caller still receives null.
			return signals != null ? signals : new SignalId[0];
		} catch (Exception exc) {
			logger.error("Error at 'datasource -> get signals'", exc);
			
			return null;
		}
	}

	@POST
	@Path("/client/load_signal_attributes/get/id={id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public SignalId getAttributes(@PathParam("id") int id, SignalId signalId) {
		try {
			// Asks the client to complete the definition of a signal whose id the caller already
			// has; errors yield null.
			return DataSourceServer.getDataClient(id).getFullSignalDefinition(signalId);
		} catch (Exception exc) {
			logger.error("Error at 'datasource -> get Attributes'", exc);
			
			return null;
		}
	}
	
	@POST
	@Path("/client/value/get/id={id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public SignalDataValue getCurrentValue(@PathParam("id") int id, SignalId signalId) {
		try {
			SignalDataValue value = DataSourceServer.getDataClient(id).getCurrentValue(signalId);
			if (value == null) {
				System.out.println("So was darfst du nicht zur\u00fcck geben");
			}
			return value;
		} catch (Exception exc) {
			logger.error("Error at 'datasource -> get curren value'", exc);
			
			return null;
		}
	}
	
	@POST
	@Path("/client/import_signal_ids")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult importSignalIds(ImportSignalIdsRequest request) {
		// The admin check comes before any transaction is opened.
		if (!this.getUser().isAdmin()) {
			return OperationResult.ACCESS_DENIED;
		}
		
		LinkedList<SignalId> matchingSignals = new LinkedList<>();
		Variable insertVariable;
		StructureObject parent;
		StructureClass structureClass;
		
		try (Transaction trx = EntityManagerPool.createServersideTransaction(this.getUser())) {
			EntityManager em = EntityManagerPool.getEntityManager(trx, this.getUser());
			
			Set<String> existingIds = new HashSet<>();
						
			// The request carries only ids; each entity is reloaded through this transaction's
			// EntityManager. An unknown variable id makes em.find return null, and
			// getStructureClass then throws into the generic error result.
			insertVariable = em.find(Variable.class, request.getInsertVariable().getId());
			parent = em.find(StructureObject.class, request.getParentObject().getId());
			DataSource dataSource = em.find(DataSource.class, request.getDataSource().getId());
			structureClass = insertVariable.getStructureClass();
			
			//collect the keys of signals that are already in use
			if (request.isOnlyUnusedSignals()) {
				// Only PLC instances carry a datasource key. With onlyUnusedSignals false the set
				// stays empty and no signal is excluded as used.
				for (VariableInstance instance : ORMCache.getVariableInstances()) {
					if (instance.getType() == VariableInstanceType.PLC) {
						existingIds.add(instance.getResultPlcDatasourceKey());
					}
				}
			}
			
			//search for matching signals
			DataClient<?> dataClient = DataSourceServer.getDataClient(dataSource.getId());
			
			// The client is connected on demand; a failed connect returns its result unchanged,
			// and nothing is imported.
			if (dataClient.getState() != DataClientState.Connected) {
				OperationResult result = dataClient.connect();
				
				if (result.getType() != ResultType.Success) {
					return result;
				}
			}
			
			SignalId searchRootId;
			// A search root is used only when both namespace and identifier are non-empty, and its
			// identifier is always treated as a String identifier.
			if (request.getSearchRootNamespace() == null || request.getSearchRootNamespace().isEmpty() || request.getSearchRootIdentifier() == null || request.getSearchRootIdentifier().isEmpty()) {
				searchRootId = null;
			} else {
				searchRootId = new SignalId(request.getSearchRootNamespace(), request.getSearchRootIdentifier(), IdentifierType.String);
			}
			
			// Work list for the walk: taking from the front and pushing children onto the front
			// keeps the search depth first.
			LinkedList<SignalId> searchIdPool = new LinkedList<>(Arrays.asList(dataClient.getSignals(searchRootId)));
			// Holds expanded folders so that a folder already expanded is not queued again as a
			// child.
			HashSet<SignalId> visitedFolders = new HashSet<>();
			
			// A null or empty regex means no filter. Because matches() is used, a pattern must
			// cover the whole identifier: Temp.* accepts Temp_01, but Temp does not.
			Pattern signalIdPattern = request.getSignalIdRegex() == null || request.getSignalIdRegex().isEmpty() ? null : Pattern.compile(request.getSignalIdRegex());
			Pattern searchFolderPattern = request.getSearchFolderRegex() == null || request.getSearchFolderRegex().isEmpty() ? null : Pattern.compile(request.getSearchFolderRegex());
						
			while (!searchIdPool.isEmpty()) {
				SignalId signal = searchIdPool.removeFirst();
				
				if (signal.getType() == SignalType.Folder) {
					// A folder that fails the folder regex is skipped together with everything
					// below it.
					boolean matching = searchFolderPattern == null || searchFolderPattern.matcher(signal.getIdentifier()).matches();
					
					if (!matching) {
						continue;
					}
					
					visitedFolders.add(signal);
					
					// Pushing each child with addFirst reverses their order: children a, b, c end
					// up as c, b, a at the front, so c is searched first.
					List<SignalId> unvisitedChildren = Arrays.stream(dataClient.getSignals(signal)).filter(s -> !visitedFolders.contains(s)).toList();
					
					for (SignalId child : unvisitedChildren) { //depth first: children are searched next
						searchIdPool.addFirst(child);
					}
				} else {
					boolean matching = signalIdPattern == null || signalIdPattern.matcher(signal.getIdentifier()).matches();
					matching = matching && !existingIds.contains(signal.getIdentifier()); //signal should not be used already
					matching = matching && signal.getType() == SignalType.Variable; //should be a variable					
					
					//check if signal id describes a variable with numeric value (first check the actual value type, second get value to check if it can be interpreted as a double)
					if (matching) {
						// Each candidate that passes the id checks costs one current-value read on
						// the client.
						SignalDataValue currentValue = dataClient.getCurrentValue(signal);
						Object signalValue = currentValue.getValue();
						matching = signalValue instanceof Number || signalValue instanceof Boolean; //only numbers and booleans, ignore strings
						
						if (matching) { 						
							try { //signals whose value can't be read as a number are skipped
								Number n = currentValue.getNummericValue(); 
								
								if (n != null && Double.isFinite(n.doubleValue())) { //exclude NaN and infinite values
									matchingSignals.add(signal);
									logger.info("Found signal " + signal.toString());
								}
							} catch (Exception numberException) {

							}
						}						
					}				
				}				
			}
		} catch (Exception exc) {
			logger.error("Error importing Signal Ids", exc);
			
			return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
		}		
					
		// With no matches the second transaction is never opened, and the call still reports
		// success.
		if (matchingSignals.isEmpty()) {
			logger.info("Not matching Signals found");
			return OperationResult.SUCCESS;
		}
			
		//now create the structure objects
		Map<Integer, SignalId> signalIdObjects = new HashMap<>();		
		
		try (Transaction trx = EntityManagerPool.createServersideTransaction(this.getUser())) {
			for (SignalId signal : matchingSignals) {
				String identifier = signal.getIdentifier();
				
				// The prefix regex needs at least two groups, and group 2 becomes the name:
				// (PLC_)(.*) on PLC_Pump1 gives Pump1. find() is used, so the match need not span
				// the identifier. A signal the pattern misses gets no object.
				if (request.getRemoveNamingPrefixRegex() != null && !request.getRemoveNamingPrefixRegex().isEmpty()) {
					Pattern p = Pattern.compile(request.getRemoveNamingPrefixRegex());
					Matcher m = p.matcher(identifier);
					
					if (!m.find()) {
						logger.warning(String.format("Prefix pattern '%s' does not match identifier '%s'", request.getRemoveNamingPrefixRegex(), identifier));				
						continue;
					} else {
						identifier = m.group(2);
					}				
				}
				
				// Runs on the name left by the prefix step, and group 1 is kept: (.*)(_Value) on
				// Pump1_Value gives Pump1.
				if (request.getRemoveNamingSuffixRegex() != null && !request.getRemoveNamingSuffixRegex().isEmpty()) {
					Pattern p = Pattern.compile(request.getRemoveNamingSuffixRegex());
					Matcher m = p.matcher(identifier);
					
					if (!m.find()) {
						logger.warning(String.format("Suffix pattern '%s' does not match identifier '%s'", request.getRemoveNamingSuffixRegex(), identifier));				
						continue;
					} else {
						identifier = m.group(1);
					}				
				}
								
				// The new object has the request's parent as its only parent and the insert
				// variable's structure class.
				StructureObject object = new StructureObject();			
				object.getParents().add(parent);
				object.setName(identifier);
				object.setStructureClass(structureClass);
				
				// Saved through the structure object service within this transaction; the returned
				// object id is cast to Integer.
				int structureObjectId = (Integer) StructureObjectRestService.saveStructureObject(trx.getId(), this.getUser(), object).getObjectId();
				
				signalIdObjects.put(structureObjectId, signal);
			}
			
			//assign variable instances to signal ids
			EntityManager em = EntityManagerPool.getEntityManager(trx, this.getUser());
			// Reloaded through the second transaction's EntityManager. Its instances are matched
			// to the new objects by structure object id, and instances of other objects are
			// skipped.
			Variable variable = em.find(Variable.class, insertVariable.getId());						
			
			for (VariableInstance instance : variable.getInstances()) {
				SignalId signalId = signalIdObjects.get(instance.getStructureObject().getId());
				
				if (signalId == null) {
					continue;
				}
				
				// The key is the raw signal identifier, not the shortened object name.
				instance.setPlcDatasourceKey(signalId.getIdentifier());
				em.merge(instance);
				
				// Records the merged instance in the transaction's changeset before commit.
				TransactionChangeset.changedOrNew(trx.getId(), instance);
			}
			
			// Commits only after every object and instance is in place; any exception before this
			// returns UnexprectedDbError.
			TransactionRestService.commitTransactionSync(trx.getId(), this.getUser());
			// The count covers only created objects; signals skipped by the prefix or suffix
			// patterns are excluded.
			logger.debugf("Import Signals: %d objects created", signalIdObjects.size());
		} catch (Exception exc) {
			logger.error("Error creating structure objects", exc);			
			return new OperationResult(ResultType.UnexprectedDbError, exc.getMessage());
		}		

		return OperationResult.SUCCESS;
	}
	
}
