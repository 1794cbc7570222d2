/*
 * Keeps the process-interface nodes in step with the variable instances of a write data group. On
 * each scheduled run it pushes the last valid value of every instance's source onto that
 * instance's node. updateToolboxNodes rebuilds the shared ToolboxNodes under its write lock and
 * sorts each instance into the available or the unavailable nodes. canDoWork and the task from
 * createWorkTask read a copy of the available entries under the read lock. Values are converted
 * from the source unit to the PLC unit before writing. For WriteAndLog groups they are also
 * converted to the archive unit and handed to MeasurementsPool.
 */
package de.selnenia.ewms.server.datasource;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataGroupType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.datasource.bundle.Activator;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.valueswriter.MeasurementsPool;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.eclipse.fx.core.log.Logger;

class DataWriter<N> extends AbstractToolboxConnector<N> {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(DataWriter.class.getName());

	private static final String ID_PREFIX = "datawriter-";

	public DataWriter(DataClient<N> client, DataGroup group) {
		super(ID_PREFIX, client, group);
	}

	/**
	 * Initializes the nodes container with the write group's nodes.
	 *
	 * @return {@code true} if the containers nodes were initialized successfully.
	 */
	@Override
	protected boolean updateToolboxNodes() {
		
		DataGroup dataGroup = getGroup();
		
		Set<VariableInstance> newInstances = new HashSet<>(getClient().getInstances(dataGroup));

		try {
			// lock write lock for toolboxNodes
			getToolboxNodes().writeLock.lock();
			
			// getNodes returns a copy of the table, so oldInstances stays a fixed snapshot while
			// removeInstances changes the stored nodes below.
			Table<VariableInstance, String, N> oldInstanceNodes = getToolboxNodes().getNodes();
			Set<VariableInstance> oldInstances = oldInstanceNodes.rowKeySet();
			
			// An empty group clears every node and still counts as a successful update, unlike the
			// later case where instances exist but none end up available.
			if (newInstances.isEmpty()) {
				// If newVariables is empty we delete oldVariables
				getToolboxNodes().removeInstances(oldInstances);
				logger.warningf("Write group is empty. Nothing to write for %s", getName());
				return true;
			}

			// Instances that left the group since the last update are dropped here; instances
			// still in the group are rebuilt one by one in the loop.
			Set<VariableInstance> removedInstances = new HashSet<>(oldInstances);
			removedInstances.removeAll(newInstances);
			getToolboxNodes().removeInstances(removedInstances);

			for (VariableInstance archiveInstance : newInstances) {
				if (archiveInstance.getWriteValuesSource() == null) {
					logger.error(String.format("No Write Values Source for write archive instance [%s] specified",
							archiveInstance.getFullName()));
					continue;
				}
				
				// The conversions in the work task need the source and the archive instance to
				// share a physical unit, so a mismatch is logged and the instance is skipped.
				VariableInstance writeValuesSource = ORMCache.getVariableInstance(archiveInstance.getWriteValuesSource().getId());
				if (!writeValuesSource.getVariable().getPhysicalUnit().equals(archiveInstance.getVariable().getPhysicalUnit())) {
					logger.error(String.format("Write archive instance [%s] and their values source [%s] are of different physical units",
							archiveInstance.getFullName(), writeValuesSource.getFullName()));
					continue;
				}

				N node;
				String dataSourceKey = archiveInstance.getResultPlcDatasourceKey();
				try {
					// A missing or blank result key skips the instance without a log entry. The
					// key is trimmed first, so the same string is used to request the node and to
					// look it up in the returned map.
					if (dataSourceKey == null || dataSourceKey.trim().isEmpty())
						continue;
					dataSourceKey = dataSourceKey.trim();
					node = getClient().getProcessInterface().createNodes(dataGroup, Collections.singletonList(dataSourceKey)).get(dataSourceKey);
				} catch (Exception exc) {
					logger.error(String.format("Error creating NodeId for archive instance [%s-%s]",
							archiveInstance.getVariable(), archiveInstance), exc);
					continue;
				}
				
				ArrayList<N> singleNode = new ArrayList<>();
				singleNode.add(node);
				
				// Earlier entries of this instance are removed before it is re-added, so an
				// instance whose key changed does not keep its old node.
				getToolboxNodes().removeInstances(Collections.singleton(archiveInstance));
				getToolboxNodes().addInstanceNode(archiveInstance, dataSourceKey, node);

				// A node already marked available is accepted without asking the interface again.
				// Otherwise, a node already known to be unavailable, or one the presence check
				// rejects, is recorded as unavailable for this instance and the instance is
				// skipped. Instances sharing one node therefore trigger at most one presence
				// check.
				if (!getToolboxNodes().isInAvailableNodes(node)) {
					if (getToolboxNodes().isInUnavailableNodes(node)
							|| !checkNodeIsAvailable(singleNode)[0]) {
						getToolboxNodes().addUnavailableToolboxNodeInstance(node, archiveInstance);
						logger.error(String.format("Node %s for archive instance [%s-%s] is not available.",
								archiveInstance.getVariable(), archiveInstance, node));
						continue;
					}
				}
				getToolboxNodes().addAvailableToolboxNodeInstance(node, archiveInstance);
			}

			// getAvailableNodeInstances takes the read lock while this thread holds the write
			// lock, which a ReentrantReadWriteLock permits, and it returns a copy.
			Multimap<N, VariableInstance> availableNodeInstances = getToolboxNodes().getAvailableNodeInstances();
			// Returning false means nothing can be written, even though unavailable nodes may have
			// been recorded above.
			if (availableNodeInstances.size() == 0) {
				logger.warningf("Could not initialize all of %d read nodes and have nothing to write for %s", newInstances.size(), getName());
				return false;
			}
			for (Map.Entry<N, VariableInstance> entry : availableNodeInstances.entries()) {
				N node = entry.getKey();
				VariableInstance instance = entry.getValue();

				logger.debug(String.format("Subscribing node %s for instance %s-%s", node, instance.getVariable(),
						instance.getStructureObject()));
			}

			logger.infof("Total nodes subscribed: %s [%s]", availableNodeInstances.size(), getName());
			return true;
		} finally {
			// Unlock write lock
			getToolboxNodes().writeLock.unlock();
		}
	}

	@Override
	public boolean[] checkNodeIsAvailable(ArrayList<N> nodes) {
		// Yields one flag per node, in list order; updateToolboxNodes passes single-node lists and
		// reads index 0.
		boolean[] isPresent = getClient().getProcessInterface().checkIsPresent(getGroup(), nodes);
		
		return isPresent;
	}

	/**
	 * Disconnect this writer's client.
	 */
	@Override
	protected void doStop() {
		// Disconnect failures are logged and not rethrown, so stopping does not fail because of
		// the client.
		try {
			getClient().disconnect();
		} catch (Exception exc) {
			logger.error("Error during disconnect of client", exc);
		}
	}

	/**
	 * Creates the write task to execute repeatedly.
	 * 
	 * @return The callable task.
	 */
	protected Callable<Void> createWorkTask() {
		return () -> {
			long requestTs = getNextExecution();
			// With an execution interval of 1000 ms the timeout is 950 ms, which is shorter than
			// one interval.
			long timeoutMs = (long)(getExecutionInterval() * 0.95);
			Raster sampleRaster = getGroup().getSampleRaster();
			Multimap<N, VariableInstance> activeNodeInstances = LinkedHashMultimap.create();

			// The copy is taken under the read lock, so node updates made during this run do not
			// affect it.
			Multimap<N, VariableInstance> availableNodeInstances;
			try {
				getToolboxNodes().readLock.lock();
				availableNodeInstances = getToolboxNodes().getAvailableNodeInstances();
			} finally {
				getToolboxNodes().readLock.unlock();
			}
			
			Instant requestTimestamp = Instant.ofEpochMilli(requestTs);
			// Only instances whose structure object exists at the request time are written. The
			// others stay available but are skipped in this run.
			for (Map.Entry<N, VariableInstance> availableNodeInstance : availableNodeInstances.entries()) {
				if (availableNodeInstance.getValue().getStructureObject().isPresent(requestTimestamp)) {
					activeNodeInstances.put(availableNodeInstance.getKey(), availableNodeInstance.getValue());
				}
			}
			
			// Get the underlying values view of the write value source.
			RasterizedValues rasterizedValues = Server.getRawValuesViews().getValuesView(getGroup().getWriteValueSource(), null);
			// Without a values view or computed bounds there is nothing to read, so the run ends
			// without writing or raising an error.
			if (rasterizedValues == null || rasterizedValues.getComputationBounds() == null)
				return null;
			
			try {
				Table<N, VariableInstance, IVarValue> values = HashBasedTable.create();

				ArrayList<N> nodes = new ArrayList<>();
				ArrayList<VariableInstance> writeInstances = new ArrayList<>();
				// Both lists are filled in the same pass, so index i in nodes, writeInstances and
				// lastCoreValues refers to the same node-instance pair.
				activeNodeInstances.forEach((node, writeInstance) -> {
					nodes.add(node);
					writeInstances.add(writeInstance);
				});
				
				// The search span counts raster steps: a span of 4 on a 900000 ms raster gives
				// 3600000 ms. A negative span is clamped to 0.
				long writeValueMaxAge = Math.max(0, getGroup().getWriteValueLastValidValueSearchTimespan()) * rasterizedValues.getRaster().toMilli();
				// Yields one value per source instance, in the order of writeInstances.
				IVarValue[] lastCoreValues = rasterizedValues.getLastValidValueSync(writeInstances.stream().map(i -> i.getWriteValuesSource()).toArray(l -> new VariableInstance[l]), writeValueMaxAge);

				for (int i = 0; i < writeInstances.size(); i++) {
					IVarValue coreValue = lastCoreValues[i];
					
					VariableInstance writeInstance = writeInstances.get(i);
					VariableInstance sourceInstance = writeInstance.getWriteValuesSource();
					
					// Convert valid values from the source's measuring unit to the PLC's measuring unit
					if (coreValue.isValid()) {
						// Valid values are converted into the PLC unit of the result archive.
						// Invalid values go into the table unchanged.
						double plcValue = writeInstance.getResultArchiveMeasuringUnit().convert(coreValue.getValue(), sourceInstance.getVariable().getMeasuringUnit());
						coreValue = new VarValue(coreValue.getEndTimestamp(), plcValue, coreValue.getQuality(), coreValue.getValueSource());
					}
						
					values.put(nodes.get(i), writeInstances.get(i), coreValue);
				}

				// Step 2: In case of WriteAndLog:
				// Append values for archive
				if (getGroup().getType() == DataGroupType.WriteAndLog) {
					Map<VariableInstance,List<MeasuredValue>> writeValues = new HashMap<>();
					// The archived value spans one raster length ending at
					// getRasterEnd(requestTs); with a 900000 ms raster it starts 900000 ms before
					// that end.
					long valueEndTs = sampleRaster.getRasterEnd(requestTs);
					long valueStartTs = valueEndTs - sampleRaster.toMilli();
					
					// Assemble archive values in MeasuredValue map
					for (int i = 0; i < writeInstances.size(); i++) {
						// The unconverted source values are converted again here, this time to the
						// archive variable's own measuring unit, which can differ from the PLC
						// unit used above. Invalid values are not archived.
						IVarValue value = lastCoreValues[i];
						
						VariableInstance writeInstance = writeInstances.get(i);
						VariableInstance sourceInstance = writeInstance.getWriteValuesSource();
						
						if (value.isValid()) {
							// Convert to the archive variable's measuring unit
							double archivValue = writeInstance.getVariable().getMeasuringUnit().convert(value.getValue(), sourceInstance.getVariable().getMeasuringUnit());
							writeValues.put(writeInstance, Collections.singletonList(new MeasuredValue(valueStartTs, valueEndTs, archivValue, value.getQuality())));
						}
					}
					
					// Archive values are appended before the write, so they are stored even if the
					// write below fails or times out.
					if (!writeValues.isEmpty()) {
						MeasurementsPool.appendValues(writeValues);
					}
				}
				// Step 3: Write values
				if (values.isEmpty())
					return null;
				// Any entry reported as false is turned into an exception, which the catch below
				// logs and rethrows. The whole run then fails, even if other instances were
				// written.
				Map<VariableInstance,Boolean>result = getClient().getProcessInterface().writeValues(getGroup(), values, requestTs, getExecutionInterval(), timeoutMs);
				// If any instance that should have been written failed, throw the exception
				VariableInstance[] errorInstances = result.entrySet().stream()
						.filter(entry -> !entry.getValue())
						.map(entry -> entry.getKey())
						.toArray(l -> new VariableInstance[l]);
				if(errorInstances.length!=0)
					throw new Exception(String.format("Cannot write values for instances %s",Arrays.toString(errorInstances)));
			} catch (TimeoutException exc) {
				logger.error(String.format("Timeout of %d ms reached reading %d values (%s)", timeoutMs, activeNodeInstances.size(), getName()));
				throw exc;
			} catch(Exception exc) {
				logger.error(String.format("Exception writing %d nodes", activeNodeInstances.size()), exc);
				throw exc;
			}

			Instant now = Instant.now();
			// A run that succeeds but ends more than timeoutMs after requestTs only logs a
			// warning.
			if (now.toEpochMilli() - requestTs > timeoutMs) {
				logger.warning(String.format("Timeout reached on datagroup %s. Execution time %d ms", getGroup(), now.toEpochMilli()-requestTs));
			}
			return null;
		};
	}

	/**
	 * Work is possible only while at least one node instance is available; unavailable entries do
	 * not count.
	 */
	protected boolean canDoWork() {
		try {
			getToolboxNodes().readLock.lock();
			return !getToolboxNodes().getAvailableNodeInstances().isEmpty();
		} finally {
			getToolboxNodes().readLock.unlock();
		}
	}

}
