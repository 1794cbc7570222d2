/*
 * Records, for each variable instance, the objects it depends on, grouped by dependency key, plus
 * a reverse index from each object to the instances depending on it. Each instance also gets a
 * layer number. addDependency writes both directions together, so lookups by key and reverse
 * lookups stay consistent. getAllDependentInstances walks the reverse index transitively, treating
 * each found instance as a dependency in turn. Layers are filled only by addInstance and are kept
 * apart from the dependency data.
 */
package de.selnenia.ewms.server.cache;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.dependencies.DependencyKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DependencyTree {

  /**
   * Row is the instance, column the key, and the cell is the set of dependency objects.
   */
  private Table<VariableInstance, DependencyKey<?>, Set<Object>> instanceDependencies = HashBasedTable.create();
  /**
   * HashMultimap ignores a repeated pair, so adding the same dependency twice leaves one entry.
   */
  private Multimap<Object, VariableInstance> dependentInstances = HashMultimap.create();

  private Map<VariableInstance, Integer> instanceLayer = new HashMap<>();
  private Multimap<Integer, VariableInstance> layerInstances = HashMultimap.create();

  @SuppressWarnings("unchecked")
  public void addInstance(final VariableInstance instance, final int layer) {
    instanceLayer.put(instance, layer);
    layerInstances.put(layer, instance);
  }

  @SuppressWarnings("unchecked")
  public void addDependency(final VariableInstance instance, final DependencyKey<?> key, final Object dependencyObject) {
    // Table.get gives null for an empty cell, so the set is created on first use.
    Set<Object> dep = instanceDependencies.get(instance, key);
    if (dep == null) {
      dep = new HashSet<>();
      instanceDependencies.put(instance, key, dep);
    }
    dep.add(dependencyObject);

    dependentInstances.put(dependencyObject, instance);
  }

  public Collection<VariableInstance> getDependendInstances(final Object dependency) {
    // Multimap.get returns a live, possibly empty collection, never null.
    return dependentInstances.get(dependency);
  }

  public Integer getVariableInstanceLayerLavel(final VariableInstance instance) {
    return instanceLayer.get(instance);
  }

  /**
   * Example: A depends on x, and B depends on A. getAllDependentInstances(x) returns {A, B}.
   */
  public Collection<VariableInstance> getAllDependentInstances(final Object dependency) {
    Set<VariableInstance> dependendInstances = new HashSet<>();
    fillAllDependendInstancesCollection(dependendInstances, dependency);
    return dependendInstances;
  }

  private void fillAllDependendInstancesCollection(final Set<VariableInstance> dependendInstances, final Object dependency) {
    for (VariableInstance vi : getDependendInstances(dependency)) {
      // The visited check stops cycles and repeated descents into the same instance.
      if (dependendInstances.contains(vi)) {
        continue;
      }
      dependendInstances.add(vi);
      fillAllDependendInstancesCollection(dependendInstances, vi);
    }
  }

  @SuppressWarnings("unchecked")
  public Collection<Object> getInstanceDependencies(final VariableInstance instance, final DependencyKey<?> key) {
    // Returns null when nothing was recorded for this instance and key pair.
    return instanceDependencies.get(instance, key);
  }

  public Collection<Object> getInstanceDependencies(final VariableInstance instance) {
    // @formatter:off
    Set<Object> dependencies = new HashSet<>();
    // Adds the contents of each per-key Set, so the result holds the individual
    // dependency objects.
    instanceDependencies.row(instance).values().forEach((d) -> dependencies.addAll(d));
    // @formatter:on
    return dependencies;
  }

  public Collection<DependencyKey<?>> getInstanceDependenciesKeys(final VariableInstance instance) {
    // Live key set of the instance's row, empty when none were recorded.
    return instanceDependencies.row(instance).keySet();
  }

  public Table<VariableInstance, DependencyKey<?>, Set<Object>> getDependencies() {
    // Returns the internal table itself, so changes made through it change this tree.
    return instanceDependencies;
  }

}
