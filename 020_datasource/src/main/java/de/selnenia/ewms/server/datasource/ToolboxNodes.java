package de.selnenia.ewms.server.datasource;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * ToolboxNodes is a class which manages AvailableNodeInstances(Nodes being currently used by alive DataGroup), UnavailableNodeInstances(Nodes which have a problem),
 * InstanceNodes(table instance, datasource key, node) and FormulaNodes.
 * 
 * @param <N>
 *            The type of nodes in the underlying process interface.
 */
public class ToolboxNodes<N> {

	/**
	 * Reentrant, so DataWriter can hold the write lock and still call getAvailableNodeInstances,
	 * which takes the read lock. A read lock cannot be upgraded to the write lock this way.
	 */
	private final ReadWriteLock readWriteLock;
	final Lock readLock;
	final Lock writeLock;
	private final DataGroup group;
	private final Multimap<N, VariableInstance> availableNodeInstances;
	private final Multimap<N, VariableInstance> unavailableNodeInstances;
	/**
	 * Maps instance and datasource key to a node. The same node may appear in both the available
	 * and the unavailable multimap at once, each time under a different instance.
	 */
	private final Table<VariableInstance, String, N> instanceNodes;
	private final Map<VariableInstance, FormulaNode> instanceFormulas;

	public ToolboxNodes(DataGroup group) {
		this.readWriteLock = new ReentrantReadWriteLock();
		this.readLock = readWriteLock.readLock();
		this.writeLock = readWriteLock.writeLock();
		this.group = group;
		this.availableNodeInstances =  LinkedHashMultimap.create();
		this.unavailableNodeInstances =  LinkedHashMultimap.create();
		this.instanceNodes = HashBasedTable.create();
		this.instanceFormulas = new HashMap<>();
	}

	void clear() {
		try {
			writeLock.lock();
			availableNodeInstances.clear();
			unavailableNodeInstances.clear();
			instanceNodes.clear();
			instanceFormulas.clear();
		} finally {
			writeLock.unlock();
		}

	}

	/**
	 * The package-private mutators take no lock themselves; callers must hold writeLock.
	 */
	void addInstanceNode(VariableInstance instance, String dataSourceKey, N node) {
		instanceNodes.put(instance, dataSourceKey, node);
	}

	void addAvailableToolboxNodeInstance(N node, VariableInstance instance) {
		availableNodeInstances.put(node, instance);
	}

	void addUnavailableToolboxNodeInstance(N node, VariableInstance instance) {
		unavailableNodeInstances.put(node, instance);
	}

	boolean isInAvailableNodes(N node) {
		return availableNodeInstances.containsKey(node);
	}

	boolean isInUnavailableNodes(N node) {
		return unavailableNodeInstances.containsKey(node);
	}

	Table<VariableInstance, String, N> getNodes() {
		// Returns a copy, so its row key set stays valid after removeInstances changes the live
		// table.
		return HashBasedTable.create(instanceNodes);
	}

	void addInstanceFormula(VariableInstance instance, FormulaNode formula) {
		instanceFormulas.put(instance, formula);
	}

	Map<VariableInstance, FormulaNode> getInstanceFormulas() {
		return Collections.unmodifiableMap(instanceFormulas);
	}

	void removeInstances(Collection<VariableInstance> instances) {
		for (VariableInstance instance : instances) {
			// The row is a live view; the node and key removal loops below change it, so other
			// code changing the table must not run while they do.
			Map<String, N> nodes = instanceNodes.row(instance);
			for (N n : nodes.values()) {
				availableNodeInstances.remove(n, instance);
				unavailableNodeInstances.remove(n, instance);
			}
			instanceFormulas.remove(instance);
			// The row's keys are copied first, since removing from the row while iterating its
			// key set can fail with a concurrent modification error when a row has several keys.
			for (String key : new ArrayList<>(nodes.keySet())) {
				instanceNodes.remove(instance, key);
			}
		}
	}

	/**
	 * Removes and puts each instance back so the stored key object is replaced by the given one,
	 * which may equal the old key but hold newer data.
	 */
	void updateInstance(VariableInstance instance) {
		Map<String, N> nodes = instanceNodes.row(instance);
		for (Map.Entry<String, N> entry : new HashMap<>(nodes).entrySet()) {
			String key = entry.getKey();
			N n = entry.getValue();
			instanceNodes.remove(instance, key);
			instanceNodes.put(instance, key, n);
			if(availableNodeInstances.containsEntry(n, instance)) {
				// re-insert the instance to replace the stored one
				availableNodeInstances.remove(n, instance);
				availableNodeInstances.put(n, instance);
			}
			if(unavailableNodeInstances.containsEntry(n, instance)) {
				// re-insert the instance to replace the stored one
				unavailableNodeInstances.remove(n, instance);
				unavailableNodeInstances.put(n, instance);
			}
		}
		FormulaNode formulaNode = instanceFormulas.remove(instance);
		if(formulaNode != null)
			instanceFormulas.put(instance, formulaNode);
	}

	/**
	 * @return a copy of the available node instances
	 */
	public Multimap<N, VariableInstance> getAvailableNodeInstances() {
		try {
			readLock.lock();
			return LinkedHashMultimap.create(availableNodeInstances);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * @return the unmodifiable set of unavailable nodes
	 */
	public Collection<N> getUnavailableNodes() {
		try {
			readLock.lock();
			// The set is a copy of the key set, so later changes do not show through it after the
			// lock is released.
			return Collections.unmodifiableSet(new LinkedHashSet<>(unavailableNodeInstances.keySet()));
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Removes the nodes from the unavailable list and adds them to the available list.
	 * 
	 * @param nodes
	 *            The nodes to activate.
	 */
	public void activateNodes(Collection<N> nodes) {
		try {
			writeLock.lock();
			for (N node : nodes) {
				// A node with no unavailable instances is ignored. All of a node's instances move
				// to the available set together.
				Collection<VariableInstance> instances = unavailableNodeInstances.removeAll(node);
				if (!instances.isEmpty())
					availableNodeInstances.putAll(node, instances);
			}
		} finally {
			writeLock.unlock();
		}
	}

}
