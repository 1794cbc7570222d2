/*
 * Registers workers by id and sorts them into named groups, keeping three maps in step: groups in
 * creation order, an ordered member set per group, and a global id index. A default group exists
 * from construction and is used by the one-argument addWorker.
 */
package de.selnenia.ewms.core.worker;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class WorkersPool {

	private Map<String, BackgroundWorkerGroup> groups = new LinkedHashMap<>();

	private Map<String, Set<AbstractWorker>> groupWorkers = new HashMap<>();

	private Map<String, AbstractWorker> workers = new HashMap<>();

	public WorkersPool() {
		createGroup("default", "Default");
	}

	/**
	 * Reusing an id replaces the group and gives it a new, empty member set; its former workers
	 * can still be found through getWorker.
	 */
	public void createGroup(String id, String name) {
		BackgroundWorkerGroup group = new BackgroundWorkerGroup(id, name);

		this.groups.put(id, group);
		this.groupWorkers.put(id, new LinkedHashSet<>());
	}

	public Collection<BackgroundWorkerGroup> getGroups() {
		return groups.values();
	}

	public BackgroundWorkerGroup getGroup(String id) {
		return groups.get(id);
	}

	public Set<AbstractWorker> getGroupWorkers(String groupId) {
		// An unknown group id passes null to unmodifiableSet, which throws NullPointerException.
		return Collections.unmodifiableSet(groupWorkers.get(groupId));
	}

	public void addWorker(AbstractWorker worker) {
		addWorker("default", worker);
	}

	public void addWorker(String groupId, AbstractWorker worker) {
		BackgroundWorkerGroup group = getGroup(groupId);
		if (group == null) {
			throw new IllegalArgumentException(String.format("Group ID '%s'not found", groupId));
		}

		this.groupWorkers.get(groupId).add(worker);
		// A second worker with the same id replaces the first in the id index, while both stay in
		// their group sets.
		this.workers.put(worker.getId(), worker);
	}

	public void removeWorker(String groupId, AbstractWorker worker) {
		BackgroundWorkerGroup group = getGroup(groupId);
		if (group == null) {
			throw new IllegalArgumentException(String.format("Group ID '%s'not found", groupId));
		}

		this.groupWorkers.get(groupId).remove(worker);
		// The two-argument remove deletes the index entry only if it still maps to this exact
		// worker.
		this.workers.remove(worker.getId(), worker);
	}

	public AbstractWorker getWorker(String id) {
		return this.workers.get(id);
	}
}
