/*
 * Reads process values for one data group and hands them to MeasurementsPool. updateToolboxNodes
 * turns each variable instance's datasource key (a single key, or the text constants of a parsed
 * formula) into nodes through the client's process interface, checks them for presence, and files
 * them as available or unavailable while holding the shared write lock. canDoWork reports whether
 * any available node exists. The task from createWorkTask reads those nodes, checks the value
 * timestamps, converts units or evaluates formulas, and appends the results to the pool. The node
 * tables from getToolboxNodes are shared between these steps and guarded by their read and write
 * locks.
 */
package de.selnenia.ewms.server.datasource;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.lang.ScriptParser;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.PLCVariableInstanceType;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;
import de.selnenia.ewms.core.variable.calculated.FormulaNodeType;
import de.selnenia.ewms.core.variable.calculated.FormulaOperation;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.server.datasource.bundle.Activator;
import de.selnenia.ewms.server.valueswriter.MeasurementsPool;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.eclipse.fx.core.log.Logger;

/**
 * The Class DataReader.
 *
 * @param <N> the generic node type
 */
class DataReader<N> extends AbstractToolboxConnector<N> {
	

	/** The Constant logger. */
	private static final Logger logger = Activator.getLoggerFactory().createLogger(DataReader.class.getName());
	
	/** The Constant ID_PREFIX. */
	private static final String ID_PREFIX = "dataclient-";

	/**
	 * Instantiates a new data reader.
	 *
	 * @param client
	 *            the client
	 * @param group
	 *            the group
	 */
	public DataReader(DataClient<N> client, DataGroup group) {
		// ID_PREFIX is passed up to the base connector together with the client and the group this
		// reader serves.
		super(ID_PREFIX, client, group);
	}

	/* (non-Javadoc)
	 * @see de.selnenia.ewms.server.datasource.AbstractDatasourceConnector#updateToolboxNodes()
	 */
	@Override
	protected boolean updateToolboxNodes() {
		DataGroup dataGroup = getGroup();
		
		// The instance set is copied into a HashSet so that the contains checks below, used when
		// deciding which old instances to drop, are constant-time.
		Set<VariableInstance> newInstances = new HashSet<>(getClient().getInstances(dataGroup));
		try {
			// The write lock is held for the whole rebuild, so a work task never sees a
			// half-updated node table; the finally block releases it on every return path.
			getToolboxNodes().writeLock.lock();
			Table<VariableInstance, String, N> oldInstanceNodes = getToolboxNodes().getNodes();
			Set<VariableInstance> oldInstances = oldInstanceNodes.rowKeySet();
			// With no configured instances, every previously known instance is removed and the
			// group still counts as successfully updated.
			if (newInstances.isEmpty()) {
				getToolboxNodes().removeInstances(oldInstances);
				logger.warningf("Read group is empty. Nothing to read for %s", getName());
				return true;
			}

			// Old instances that are no longer configured are collected first; instances whose
			// node creation fails are added to this set further down.
			Set<VariableInstance> instancesToRemove = oldInstances.stream().filter(o -> !newInstances.contains(o)).collect(Collectors.toSet());
			Table<VariableInstance, String, N> newInstanceNodes = HashBasedTable.<VariableInstance, String, N>create();
			
			for (VariableInstance archiveInstance : newInstances) {
				
				String plcDatasourceKey = archiveInstance.getResultPlcDatasourceKey();
				// An instance without a datasource key is skipped. If it was known before, it is
				// not put into instancesToRemove, so it keeps its old nodes.
				if(plcDatasourceKey == null || plcDatasourceKey.trim().isEmpty()) {
					continue;
				}
				plcDatasourceKey = plcDatasourceKey.trim(); 
				FormulaNode oldFormula = getToolboxNodes().getInstanceFormulas().get(archiveInstance);
				FormulaNode newFormula = null;
				
				Map<String, N> newNodes;
				try {

					Set<String> dataSourceKeys = new HashSet<>();
					// A Direct instance reads exactly its key; a Calculated instance reads every
					// text constant of its formula, each trimmed so it matches the keys evaluate
					// looks up. Other types get an empty key set.
					switch (archiveInstance.getPLCInstanceType()) {
						case Direct:
							dataSourceKeys.add(plcDatasourceKey);
							break;
		
						case Calculated:
							newFormula = ScriptParser.parseFormula(plcDatasourceKey);
							for (String textConstant : newFormula.getAllTextConstants()) {
								dataSourceKeys.add(textConstant.trim());
							}
							break;
						default:
							break;
					}
					
					newNodes = getClient().getProcessInterface().createNodes(dataGroup, dataSourceKeys);
				} catch (Exception exc) {
					// Parse errors and node creation errors are both caught here, so one faulty
					// instance does not stop the others from being processed.
					logger.error(String.format("Error creating NodeId for archive instance [%s-%s]", archiveInstance.getVariable(), archiveInstance.getStructureObject()), exc);
					newNodes = null;
				}

				// A failed instance that was known before is scheduled for removal; a new one is
				// simply not added.
				if (newNodes == null) {
					if (oldInstances.contains(archiveInstance)) {
						instancesToRemove.add(archiveInstance);
					}
					continue;
				}

				Map<String, N> oldNodes = oldInstanceNodes.row(archiveInstance);
				boolean sameNodes = true;
				// The node set counts as unchanged only if the size matches, the formula object is
				// the same reference, and every new key is already present; otherwise the instance
				// is rebuilt.
				if (oldNodes == null || oldNodes.size() != newNodes.size()) {
					sameNodes = false;
				} else {
					if (oldFormula != newFormula) {
						sameNodes = false;
					} else {
						for (String key : newNodes.keySet()) {
							if (!oldNodes.keySet().contains(key)) {
								sameNodes = false;
								break;
							}
						}
					}
				}

				// This runs for every instance that received nodes, before the shortcut for
				// unchanged nodes, so unchanged instances are still passed to updateInstance.
				getToolboxNodes().updateInstance(archiveInstance);
				
				if (sameNodes) {
					continue;
				}
				
				// The old entries are removed before the new formula and nodes are added, so stale
				// keys from a changed formula do not remain.
				getToolboxNodes().removeInstances(Collections.singleton(archiveInstance));

				if (newFormula != null) {
					getToolboxNodes().addInstanceFormula(archiveInstance, newFormula);
				}
				

				for (Map.Entry<String, N> entry : newNodes.entrySet()) {
					String key = entry.getKey();
					N node = entry.getValue();

					// Entries with a blank key or a null node are dropped rather than stored.
					if (key == null || key.trim().isEmpty() || node == null) {
						continue;
					}

					newInstanceNodes.put(archiveInstance, key, node);
				}
			}
			
			// Duplicates are removed so that a node shared by several instances is checked only
			// once. The returned flags line up by index with allNodes.
			ArrayList<N> allNodes = new ArrayList<>(new HashSet<>(newInstanceNodes.values()));
			boolean[] availableNodesArray = checkNodeIsAvailable(allNodes);
			HashSet<N> availableNodes = new HashSet<>();
			for (int i = 0; i < availableNodesArray.length; i++) {
				if(availableNodesArray[i]) {
					availableNodes.add(allNodes.get(i));
				}
			}

			for (VariableInstance archiveInstance : newInstanceNodes.rowKeySet()) {
				for (Map.Entry<String, N> entry : newInstanceNodes.row(archiveInstance).entrySet()) {
					String key = entry.getKey();
					N node = entry.getValue();
					getToolboxNodes().addInstanceNode(archiveInstance, key, node);
					// A node already marked available stays available. A node that was never
					// marked unavailable becomes available if this check passed. A node already in
					// the unavailable set stays unavailable, even if the check now passes.
					if (getToolboxNodes().isInAvailableNodes(node)
							|| !getToolboxNodes().isInUnavailableNodes(node) && availableNodes.contains(node)) {
						getToolboxNodes().addAvailableToolboxNodeInstance(node, archiveInstance);
						logger.debug(String.format("Subscribing node %s for instance %s-%s", node, archiveInstance.getVariable(), archiveInstance.getStructureObject()));
					}
					else {
						getToolboxNodes().addUnavailableToolboxNodeInstance(node, archiveInstance);
						logger.error(String.format("Node %s for archive instance [%s-%s] is not available.", node, archiveInstance.getVariable(), archiveInstance.getStructureObject()));
					}
				}
			}
			
			// Removal happens after the new nodes are added, so instances that are no longer
			// wanted disappear in the same locked update.
			getToolboxNodes().removeInstances(instancesToRemove);
			
			Multimap<N, VariableInstance> availableNodeInstances = getToolboxNodes().getAvailableNodeInstances();
			// Returning false signals that nothing can be read, although the tables have still
			// been updated.
			if (availableNodeInstances.size() == 0) {
				logger.warningf("Could not initialize read all of %d nodes and have nothing to read for %s", newInstances.size(), getName());
				return false;
			}
			else {
				logger.infof("Total nodes subscribed: %s [%s]", availableNodeInstances.size(), getName());
			}
			return true;
		} finally {
			getToolboxNodes().writeLock.unlock();
		}
	}
	
	/* (non-Javadoc)
	 * @see de.selnenia.ewms.server.datasource.AbstractToolboxConnector#checkNodeIsAvailable(java.util.ArrayList)
	 */
	@Override
	public boolean[] checkNodeIsAvailable(ArrayList<N> nodes) {
		// The result is aligned by index with nodes. Entries stay false unless the node is
		// reported present.
		boolean[] availableNodes = new boolean[nodes.size()];
		boolean[] presentNodes = getClient().getProcessInterface().checkIsPresent(getGroup(), nodes);
		// A LinkedHashMap keeps the insertion order, so the canRead flags, which are returned for
		// the filtered list, can be matched back to their original indices by counting.
		Map<Integer, N> checkCanRead = new LinkedHashMap<>();
		for (int i = 0; i < nodes.size(); i++) {
			N node = nodes.get(i);
			if(!presentNodes[i]) {
				logger.errorf("Node %s is not present.", node);
			} else {
				checkCanRead.put(i, node);
			}
		}
		boolean[] canRead = getClient().getProcessInterface().checkCanRead(getGroup(), new ArrayList<N>(checkCanRead.values()));
		int index = 0;
		for(Map.Entry<Integer, N> entry : checkCanRead.entrySet()) {
			boolean readable = canRead[index++];
			// Every present node is marked available. Readability only decides whether a warning
			// is logged.
			availableNodes[entry.getKey()] = true;
			
			if(!readable) {
				logger.warningf("Node %s is present but currently not readable as a number.", entry.getValue());
			} 
		}
		return availableNodes;
	}


	/* (non-Javadoc)
	 * @see de.selnenia.ewms.server.datasource.AbstractDatasourceConnector#doStop()
	 */
	@Override
	protected void doStop() {
		try {
			// Disconnect failures are logged and swallowed, so stopping always completes.
			getClient().disconnect();
		} catch (Exception exc) {
			logger.error("Error during disconnect of client", exc);
		}
	}

	/* (non-Javadoc)
	 * @see de.selnenia.ewms.server.datasource.AbstractDatasourceConnector#canDoWork()
	 */
	@Override
	protected boolean canDoWork() {
		try {
			getToolboxNodes().readLock.lock();
			// Work is only scheduled while at least one node has a subscribed instance.
			return !getToolboxNodes().getAvailableNodeInstances().isEmpty();
		} finally {
			getToolboxNodes().readLock.unlock();
		}
	}

	/* (non-Javadoc)
	 * @see de.selnenia.ewms.server.datasource.AbstractDatasourceConnector#createWorkTask()
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Callable<Void> createWorkTask() {
		
		return () -> {
			long requestTs = getNextExecution();
			// Both limits scale with the execution interval. For example, a 60000 ms interval
			// gives a read timeout of 57000 ms and a maximum value age of 30000 ms.
			long timeoutMs = (long) (getExecutionInterval() * 0.95);
			long maxAgeMs = (long) (getExecutionInterval() * 0.5);
			
			Multimap<N, VariableInstance> activeNodeInstances = LinkedHashMultimap.create();
			Multimap<N, VariableInstance> availableNodeInstances;
			Table<VariableInstance, String, N> instanceNodes;
			Map<VariableInstance, FormulaNode> instanceFormulas;
			try {
				// Only the table references are taken under the read lock; they are iterated after
				// the lock is released.
				getToolboxNodes().readLock.lock();
				availableNodeInstances = getToolboxNodes().getAvailableNodeInstances();
				instanceNodes = getToolboxNodes().getNodes();
				instanceFormulas = getToolboxNodes().getInstanceFormulas();
			}
			finally {
				getToolboxNodes().readLock.unlock();
			}
			Instant requestTimestamp = Instant.ofEpochMilli(requestTs);
			for(Map.Entry<N, VariableInstance> availableNodeInstance : availableNodeInstances.entries()) {
				// Instances whose structure object is not present at the requested timestamp are
				// left out of this read cycle.
				if(availableNodeInstance.getValue().getStructureObject().isPresent(requestTimestamp)) {
					activeNodeInstances.put(availableNodeInstance.getKey(), availableNodeInstance.getValue());
				}
			}
			
			// Without active instances, no read is issued.
			if(activeNodeInstances.isEmpty()) {
				return null;
			}
				
			try {
				// Each active node is read once, even if several instances share it, because
				// keySet deduplicates the nodes.
				Map<N, List<MeasuredValue>> values = getClient().getProcessInterface().readValues(getGroup(), activeNodeInstances.keySet(), requestTs, getExecutionInterval(), timeoutMs, maxAgeMs);
				if(values == null || values.isEmpty()) {
					return null;
				}
				
				Map<VariableInstance, List<MeasuredValue>> instanceValues = new HashMap<>();
				for(VariableInstance instance : activeNodeInstances.values()) {
					
					Map<String, N> nodes = instanceNodes.row(instance);
					
					// Accepted values must lie within the pool window that ends at the request
					// time, for example [requestTs - POOL_WIDTH, requestTs].
					long acceptedFromTs = requestTs - MeasurementsPool.POOL_WIDTH;
					long acceptedToTs = requestTs;
					
					switch (instance.getPLCInstanceType()) {
						case Direct: {
							// A Direct instance is only handled if it has exactly one node;
							// otherwise it produces no values in this cycle.
							if(nodes.size() == 1) {
								N node = nodes.values().iterator().next();
								List<MeasuredValue> nodeValues = values.get(node);
								if(nodeValues != null && !nodeValues.isEmpty()) {
									// If any value falls outside the window or overlaps another,
									// the whole list is rejected and the instance gets no entry
									// for this cycle.
									boolean checkResult = checkValues(acceptedFromTs, acceptedToTs, nodeValues);
		                    		if(!checkResult) {
		                    			LocalDateTime ldtFrom = LocalDateTime.ofInstant(Instant.ofEpochMilli(acceptedFromTs), ZoneId.systemDefault());
		                    			LocalDateTime ldtTo = LocalDateTime.ofInstant(Instant.ofEpochMilli(acceptedToTs), ZoneId.systemDefault());
		                    			logger.error(String.format("Measured Values for Variable Instance %s are not in expexted measurement interval [%s - %s] or inconsistent: %s", instance.getFullName(), ldtFrom, ldtTo, nodeValues));
		    							continue;
		                    		}
		                    		
	    							List<MeasuredValue> measuredInstanceValues = new ArrayList<>();
	    							instanceValues.put(instance, measuredInstanceValues);

	                    			for(MeasuredValue value : nodeValues) {

	        							double dVal;
	        							// Finite values are converted from the result archive unit
	        							// to the variable's unit. NaN and infinities are stored as
	        							// NaN, and copy keeps the value's other fields.
	        							if(Double.isFinite(value.getValue())) {
	    	    							MeasuringUnit datasourceUnit = instance.getResultArchiveMeasuringUnit();
	    	    							MeasuringUnit variableUnit = instance.getVariable().getMeasuringUnit();
	    	    							dVal = variableUnit.convert(value.getValue(), datasourceUnit);
	        							} else {
	    	    							dVal = Double.NaN;
	        							}
	    								
	    								measuredInstanceValues.add(value.copy(dVal));
	                    			}
	    						}
							}
							break;
						}
	
						case Calculated: {
	
							FormulaNode formula = instanceFormulas.get(instance);
							
	                    	// nodeId => MeasuredValue
	                    	Map<N, MeasuredValue> aggregatedValues = new HashMap<>();
	                    	
	                    	List<MeasuredValue> nodeValues = null;
	                    	boolean checkResult = true;
	                    	// Each node's values are aggregated into one MeasuredValue. A node
	                    	// without values ends the loop early; its key then has no aggregated
	                    	// value, evaluate returns null, and the instance is stored as NaN with
	                    	// index 0.
	                    	for(N node : nodes.values()) {
	
	                    		nodeValues = values.get(node);
	            				if(nodeValues == null || nodeValues.isEmpty()) {
	            					break;
	            				}
	
	    						// checkResult accumulates with &=, so after the first failed node
	    						// no further nodes are aggregated and the instance is skipped
	    						// below.
	    						checkResult &= checkValues(acceptedFromTs, acceptedToTs, nodeValues);
	                    		if(checkResult) {
	                            	// aggregated value per PLC source
	                    			aggregatedValues.put(node, aggregate(instance.getResultPlcRawValueAggregation(), nodeValues));
	                    		}
	                    	}
	            			if(!checkResult) {
	                			LocalDateTime ldtFrom = LocalDateTime.ofInstant(Instant.ofEpochMilli(acceptedFromTs), ZoneId.systemDefault());
	                			LocalDateTime ldtTo = LocalDateTime.ofInstant(Instant.ofEpochMilli(acceptedToTs), ZoneId.systemDefault());
	                			logger.error(String.format("Measured Values for Variable Instance %s are not in expexted measurement interval [%s - %s] or inconsistent: %s", instance.getFullName(), ldtFrom, ldtTo, nodeValues));
								continue;
	                		}
	                    	Double dVal = evaluate(formula, aggregatedValues, nodes);
	
							if(dVal != null && Double.isFinite(dVal)) {
								MeasuringUnit datasourceUnit = instance.getResultArchiveMeasuringUnit();
								MeasuringUnit variableUnit = instance.getVariable().getMeasuringUnit();
								dVal = variableUnit.convert(dVal, datasourceUnit);
							} else {
								dVal = Double.NaN;
							}
	
							if(Double.isFinite(dVal)) {
								// A calculated instance always yields one value that spans the
								// whole pool window. The fourth argument is 1 for a finite result
								// and 0 for NaN.
								instanceValues.put(instance, Collections.singletonList(new MeasuredValue(requestTs - MeasurementsPool.POOL_WIDTH, requestTs, dVal, 1.)));
							} else {
								instanceValues.put(instance, Collections.singletonList(new MeasuredValue(requestTs - MeasurementsPool.POOL_WIDTH, requestTs, Double.NaN, 0.)));
							}
							break;
						}
	
						default:
							break;
					}
				}
				// All instance values of this cycle are appended together and then applied in one
				// call.
				MeasurementsPool.appendValues(instanceValues);
				MeasurementsPool.applyChanges(false);
			}
			catch(TimeoutException exc) {
				logger.error(String.format("Timeout of %d ms reached reading %d values (%s)", timeoutMs, activeNodeInstances.size(), getName()));
				// Exceptions are rethrown after logging, so the executor of the task sees the
				// failure.
				throw exc;
			} 
			catch(Exception exc) {
				logger.error(String.format("Exception reading %d nodes", activeNodeInstances.size()), exc);
				throw exc;
			} 
			Instant now = Instant.now();
			// Only a successful read reaches this point; it warns if the total run time exceeded
			// the read timeout.
			if((now.toEpochMilli() - requestTs) > timeoutMs) {
				logger.warning(String.format("Timeout reached on datagroup %s. Execution time %d ms", getGroup(), (now.toEpochMilli() - requestTs)));
			}
			return null;
		};
	}

	/**
	 * Check values.
	 *
	 * @param fromTs the from ts
	 * @param toTs the to ts
	 * @param values the values
	 * @return true, if successful
	 */
	private static boolean checkValues(long fromTs, long toTs, List<MeasuredValue> values) {
		// The list must not be empty, because next is called without a check; both callers test
		// for emptiness first.
		Iterator<MeasuredValue> iterator = values.iterator();
		MeasuredValue prevValue = iterator.next();
		MeasuredValue value = prevValue;
		// Only the first value is checked against fromTs and only the last against toTs. Each
		// value must have a positive length and must not start before the previous one ends. For
		// example, with a window of [100, 200], the values [100,150] and [150,200] pass, while
		// [100,160] followed by [150,200] fails.
		if(value.getStartTimestamp() < fromTs || value.getEndTimestamp() <= value.getStartTimestamp()) {
			return false;
		}
		while(iterator.hasNext()) {
			value = iterator.next();
			
			//timestamps should be strikly monoton increasing
			if(value.getEndTimestamp() <= value.getStartTimestamp()) {
				return false;
			}
			
			if(value.getStartTimestamp() < prevValue.getEndTimestamp()) {
				return false;
			}
			prevValue = value;
		}
		if(value.getEndTimestamp() > toTs) {
			return false;
		}
		return true;
	}
	
	/**
	 * Acts on a list of {@link MeasuredValue}s. After aggregation the acceptability index
	 * is calculated (accumulated length of values / full length of given values)
	 *
	 * @param aggregation aggregation operation
	 * @param values      values which will be combined
	 * @return the resulting {@link MeasuredValue}
	 */
	private static MeasuredValue aggregate(Aggregation aggregation, List<MeasuredValue> values) {
		if (values.isEmpty()) {
			return null;
		}
		// A single value is returned as it is, with its own index.
		if (values.size() == 1) {
			return values.get(0);
		}
		long startTs = 0;
		long endTs = 0;
		double[] dVals = new double[values.size()];
		int i = 0;
		long missingInterval = 0;

		MeasuredValue prevValue = null;
		for (MeasuredValue value : values) {
			if (i == 0) {
				startTs = value.getStartTimestamp();
			}
			if(prevValue != null) {
				// Gaps between consecutive values are summed; overlaps count as zero. Example:
				// [0,10] and [12,20] give tsLength 20 and missingInterval 2, so the index is 18/20
				// = 0.9.
				missingInterval += Math.max(0, (value.getStartTimestamp() - prevValue.getEndTimestamp()));
			}
			
			dVals[i++] = value.getValue();
			if (i == values.size()) {
				endTs = value.getEndTimestamp();
			}
			prevValue = value;
		}
		long tsLength = endTs - startTs;
		// Callers pass lists that checkValues accepted, so endTs is greater than startTs and
		// tsLength is not zero.
		return new MeasuredValue(startTs, endTs, aggregation.aggregate(dVals), (double) (tsLength - missingInterval) / tsLength);
	}

	/**
	 * Run a formula on a map of datasource keys and calculate the result.
	 *
	 * @param node the node
	 * @param nodeValues map of "node"-"measured value"
	 * @param nodeNames map of "datasource key"-"node"
	 * @return null if any invalid {@link MeasuredValue} or any error occurred, otherwise the evaluated result
	 */
	private Double evaluate(FormulaNode node, Map<N, MeasuredValue> nodeValues, Map<String, N> nodeNames) {
		// The formula tree is evaluated recursively. Any unknown or invalid input yields null, and
		// null propagates up to the root.
		switch (node.getType()) {

		case Constant:
			return (Double) node.getNodeObject();

		case Text: {
			String dataSourceKey = node.getName();
			
			// The text constant is looked up as a datasource key, then its node, then that node's
			// aggregated value; a missing or invalid value gives null.
			N nodeId = nodeNames.get(dataSourceKey);
			MeasuredValue value = nodeValues.get(nodeId);
			return (value != null && value.isValid()) ? value.getValue() : null;
		}

		case Operation:
			FormulaOperation operation = (FormulaOperation)node.getNodeObject();
			
			if(operation == FormulaOperation.Map) {
				// first argument is switch value, then pairs condition-return value
				int size = node.getParameters().size();
				// Map needs the switch value plus at least one condition and return-value pair,
				// which is at least three parameters. If a condition has no return value left to
				// pair with it, the result is null.
				if(size < 3) {
					return null;
				}
				// Example: for Map(x, 1, 10, 2, 20) with x = 2, the first pair fails, the second
				// matches, and the result is 20. With Map(x, 1, 10, 2), the unpaired 2 gives null.
				Object arg = evaluate(node.getParameters().get(0), nodeValues, nodeNames);
				if(arg == null)
					return null;
				
				for(int i = 1; i < node.getParameters().size(); i += 2) {
					if(size <= i + 1) {
						return null;
					}
					Object testValue = evaluate(node.getParameters().get(i), nodeValues, nodeNames);
					if(arg instanceof Double && testValue instanceof Double) {
						if(Double.compare((double)arg, (double)testValue) == 0) {
							return evaluate(node.getParameters().get(i+1), nodeValues, nodeNames);
						}
					}
					else if(arg instanceof String && testValue instanceof String) {
						if(((String)arg).equals(testValue)) {
							return evaluate(node.getParameters().get(i+1), nodeValues, nodeNames);
						}
					}
				}
				return null;
			}
			else {
				// Every parameter is evaluated eagerly, so If evaluates both of its branches, and
				// any null parameter makes the whole operation null.
				Double[] params = new Double[node.getParameters().size()];
				for (int i = 0; i < params.length; i++) {
					Double valObj = evaluate(node.getParameters().get(i), nodeValues, nodeNames);
					if (valObj == null) {
						return null;
					}
					params[i] = valObj;
				}

				double result = 0;
				switch (operation) {
					case Abs:
						if (params.length == 1 && params[0] instanceof Double)
							return Math.abs(params[0]);
						return null;
		
					case Diff:
						// The first parameter minus all the others, for example Diff(10, 3, 2) =
						// 5. With no parameters the result is 0.
						for (int i = 0; i < params.length; i++) {
							if (!(params[i] instanceof Double)) {
								return null;
							}
							if (i == 0) {
								result = params[i];
							} else {
								result -= params[i];
							}
						}
						return result;
		
					case Div:
						if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double)
							return params[0] / params[1];
						return null;
		
					case Eq: {
						boolean eq = true;
						Object prevValue = params[0];
						for(int i = 1; i < params.length; i++) {
							Object nextValue = params[i];
							if(prevValue instanceof Double && nextValue instanceof Double) {
								eq &= Double.compare((double)prevValue, (double)nextValue) == 0;
							}
							else if(prevValue instanceof String && nextValue instanceof String) {
								eq &= ((String)prevValue).equals(nextValue);
							}
							else {
								return null;
							}
						}
						// The comparison result is encoded as 1.0 or 0.0, as it is for Gt, Ge, Le
						// and Lt.
						return eq ? 1. : 0.;
					}
		
					case Gt:
						if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double)
							return (params[0] > params[1]) ? 1. : 0.;
						return null;
		
					case Ge:
						if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double)
							return (params[0] >= params[1]) ? 1. : 0.;
						return null;
		
					case If:
						if (params.length == 3 && params[0] instanceof Double)
							return (params[0] != 0) ? params[1] : params[2];
						return null;
		
					case Le:
						if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double)
							return (params[0] <= params[1]) ? 1. : 0.;
						return null;
		
					case Lt:
						if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double)
							return (params[0] < params[1]) ? 1. : 0.;
						return null;
		
					case Min: {
						int count = 0;
						result = Double.POSITIVE_INFINITY;
						for (Object paramObj : params) {
							if (!(paramObj instanceof Double))
								return null;
							count++;
							result = Math.min(result, (Double) paramObj);
						}
						// With no parameters, Min, Avg and Max return null; Sum returns 0 and Mult
						// returns 1.
						return count > 0 ? result : null;
					}
		
					case Avg:
					case Average: {
						int count = 0;
						result = 0.;
						for (Object paramObj : params) {
							if (!(paramObj instanceof Double))
								return null;
							count++;
							result += (Double) paramObj;
						}
						return count > 0 ? result / count : null;
					}
		
					case Max: {
						int count = 0;
						result = Double.NEGATIVE_INFINITY;
						for (Object paramObj : params) {
							if (!(paramObj instanceof Double))
								return null;
							count++;
							result = Math.max(result, (Double) paramObj);
						}
						return count > 0 ? result : null;
					}
		
					case Mult: {
						result = 1;
						for (Object paramObj : params) {
							if (!(paramObj instanceof Double))
								return null;
							result *= (Double) paramObj;
						}
						return result;
					}
		
					case Power:
						if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double)
							return Math.pow(params[0], params[1]);
						return null;
		
					case Sum: {
						result = 0.;
						for (Object paramObj : params) {
							if (!(paramObj instanceof Double))
								return null;
							result += (Double) paramObj;
						}
						return result;
					}
		
					default:
						return null;
				}
			}

		// Node types other than Constant, Text and Operation evaluate to null.
		default:
			return null;
		}
	}

}
