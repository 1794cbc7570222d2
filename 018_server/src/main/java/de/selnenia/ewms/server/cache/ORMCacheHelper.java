/*
 * Orders variable instances into numbered layers so that each instance sits in a higher layer than
 * every pending variable instance it relies on. buildDependencyTree sweeps the remaining instances
 * again and again. On the first visit to an instance, it gets that instance's dependencies from
 * getAndInitDependencies and caches them. It inserts an instance into the DependencyTree only once
 * none of its variable-instance dependencies is still pending. getAndInitDependencies collects
 * limit, link, explicit and custom-algorithm dependencies, and passes formula or
 * algorithm-parameter references to calculateDynamicDependencies, which resolves names through the
 * lookup maps and searches the object tree via findOverObjectTree. One search-cache table, created
 * per build, is shared by all these calls so that an identical object-tree search runs only once.
 */
package de.selnenia.ewms.server.cache;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DDescriptor;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.lang.ScriptParser;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyDescriptor;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.calculated.Characteristic2DInstanceReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic2DReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DExtremeLineInstanceReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DExtremeLineReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DInstanceReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DReference;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;
import de.selnenia.ewms.core.variable.calculated.FormulaNodeType;
import de.selnenia.ewms.core.variable.calculated.PropertyInstanceReference;
import de.selnenia.ewms.core.variable.calculated.PropertyReference;
import de.selnenia.ewms.core.variable.calculated.VariableInstanceReference;
import de.selnenia.ewms.core.variable.calculated.VariableReference;
import de.selnenia.ewms.core.variable.calculated.dependencies.Characteristic2DDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.Characteristic3DDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.CustomAlgorithmDependencies;
import de.selnenia.ewms.core.variable.calculated.dependencies.CustomAlgorithmDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.DependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.ExplicitDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.LinkDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.LowerLimitDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.ObjectCharacteristic2DDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.ObjectPropertyDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.PropertyReferenceDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.UpperLimitDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableReferenceDependencyKey;
import de.selnenia.ewms.core.variable.custom.AlgorithmDescriptor;
import de.selnenia.ewms.core.variable.custom.AlgorithmParameter;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.calculated.CalculationException;
import de.selnenia.ewms.server.calculated.CircleDependencyTreeException;
import de.selnenia.ewms.server.custom.CustomAlgorithms;
import de.selnenia.ewms.server.helpers.ObjectTreeHelper;
import de.selnenia.ewms.server.model.ICustomCalculationAlgorithmFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javafx.util.Pair;

import javax.persistence.EntityManager;

import org.eclipse.fx.core.log.Logger;

/**
 * Package-private and made only of static methods; the logger is the only state kept between
 * calls, and everything else, including the caches, arrives through parameters.
 */
class ORMCacheHelper
{
    /**
     * Reports instances whose dependencies could not be computed; such instances are given an
     * empty dependency set instead of ending the build.
     */
    private static Logger logger = Activator.getLoggerFactory().createLogger(ORMCacheHelper.class.getName());

    /**
     * Build dependency tree
     *
     * @param em                           Entity manager
     * @param allInstances                 All variable instances to consider for dependency tree
     * @param variableNames                Collection of variables
     * @param structureObjectKeys          Collection of structure objects
     * @param objectProperties             Collection of properties
     * @param characteristic2DNames        Collection of {@link Characteristic2D}
     * @param characteristic2DKeys         Collection of {@link Characteristic2D}
     * @param characteristic3DNames        Collection of {@link Characteristic3D}
     * @param characteristic3DKeys         Collection of {@link Characteristic3D}
     * @return                             The dependency tree
     * @throws Exception                   Any exception
     */
    public static DependencyTree buildDependencyTree(EntityManager em, Collection<VariableInstance> allInstances, Map<String,
                                              Variable> variableNames, Map<String, StructureObject> structureObjectKeys,
                                              Map<Pair<String, String>, Property> objectProperties, Map<String, Characteristic2D> characteristic2DNames,
                                              Map<String, Characteristic2D> characteristic2DKeys, Map<String, Characteristic3D> characteristic3DNames,
                                              Map<String, Characteristic3D> characteristic3DKeys)
            throws Exception {
        // Search cache
        Table<StructureObject, Pair<SearchPolicy, StructureClass>, StructureObject[]> searchCache =
                HashBasedTable.create();

        // Holds the instances not yet placed in the tree. It is a copy, so removing placed
        // instances leaves the caller's collection untouched, and duplicates in allInstances
        // collapse by equals.
        Set<VariableInstance> pool = new HashSet<VariableInstance>(allInstances);
        // Collects the instances accepted during one sweep. They leave the pool only after the
        // sweep, so an instance whose dependency was accepted in the same sweep still waits for
        // the next one, which puts every dependency on a strictly lower layer.
        Set<VariableInstance> layer = new HashSet<VariableInstance>();
        DependencyTree dependencyTree = new DependencyTree();

        // Compute dependencies for all instances
        Map<VariableInstance, Multimap<DependencyKey<?>, Object>> dependenciesCache = new HashMap<>();

        // Counts sweeps; every instance accepted in a sweep gets that sweep's number as its layer.
        int layerLevel = 0;
        // Example: A depends on B, B on C, pool {A, B, C}. Sweep 0 places only C, sweep 1 places
        // B, sweep 2 places A, and the loop ends with layers 0, 1, 2. A chain of n instances needs
        // n sweeps, each revisiting every waiting instance.
        while (!pool.isEmpty()) {
            for (VariableInstance instance : pool) {
                // Waiting instances are revisited on every sweep, so their dependencies, whose
                // computation may run database queries, are worked out on the first visit only and
                // then read back from the cache.
                Multimap<DependencyKey<?>, Object> dependencies = dependenciesCache.get(instance);
                if (dependencies == null) {
                    try {
                        dependencies = getAndInitDependencies(variableNames, structureObjectKeys, objectProperties, characteristic2DNames,
                                characteristic2DKeys, characteristic3DNames, characteristic3DKeys, searchCache, em, instance);
                    } catch (CalculationException ex) {
                        // A CalculationException, such as an unknown name or a missing or
                        // ambiguous enclosing object, is logged as a warning without a stack
                        // trace. The instance then gets an empty dependency set, so it is placed
                        // in the current sweep with no edges.
                        logger.warning(ex.getLocalizedMessage());
                        dependencies = HashMultimap.create();
                    } catch (Exception ex) {
                        // Any other failure is logged with its stack trace and gets the same
                        // empty-set fallback.
                        logger.error(ex.getLocalizedMessage(), ex);
                        dependencies = HashMultimap.create();
                    }
                    // The empty fallback is cached as well, so a failing instance is not retried
                    // on later sweeps.
                    dependenciesCache.put(instance, dependencies);
                }

                // Check if all dependencies are inside dependency tree
                boolean canInsert = true;
                for (Object dependency : dependencies.values()) {
                    // Only VariableInstance values block insertion, and only while they are still
                    // in the pool. Dependencies outside allInstances, or already placed, never
                    // block. Property values, characteristic instances and other targets are
                    // recorded as edges only. An instance that lists itself can never be inserted.
                    if (dependency instanceof VariableInstance && pool.contains(dependency)) {
                        canInsert = false;
                        break;
                    }
                }
                if (canInsert) {
                    dependencyTree.addInstance(instance, layerLevel);
                    // Every key/target pair becomes an edge, so the tree knows which reference or
                    // parameter each target satisfies.
                    dependencies.entries().forEach(e -> dependencyTree.addDependency(instance, e.getKey(), e.getValue()));
                    layer.add(instance);
                }
            }
            // A sweep that accepts nothing means every remaining instance waits on another
            // remaining one. For example, if A needs B and B needs A, neither can ever be placed.
            // The exception carries the whole remaining pool, including instances that only wait
            // on such a cycle.
            if (layer.isEmpty()) {
                throw new CircleDependencyTreeException(pool);
            }
            // Removing accepted instances after the loop over the pool, not inside it, also avoids
            // changing the set while it is being iterated.
            pool.removeAll(layer);
            layer.clear();
            layerLevel ++;
        }
        return dependencyTree;
    }

    /**
     * Returns the dependencies for a {@link VariableInstance} #instance and initializes them
     *
     * @param variableNames         Collection of {@link Variable}
     * @param structureObjectKeys   Collection of {@link StructureObject}
     * @param characteristic2DNames Collection of {@link Characteristic2D}
     * @param characteristic2DKeys  Collection of {@link Characteristic2D}
     * @param characteristic3DNames Collection of {@link Characteristic3D}
     * @param characteristic3DKeys  Collection of {@link Characteristic3D}
     * @param em                    The entity manager
     * @param instance              The variable instance
     * @return Map of dependencies
     */
    private static Multimap<DependencyKey<?>, Object> getAndInitDependencies(Map<String, Variable> variableNames,
                                                                             Map<String, StructureObject> structureObjectKeys, Map<Pair<String, String>, Property> objectProperties,
                                                                             Map<String, Characteristic2D> characteristic2DNames, Map<String, Characteristic2D> characteristic2DKeys,
                                                                             Map<String, Characteristic3D> characteristic3DNames, Map<String, Characteristic3D> characteristic3DKeys,
                                                                             Table<StructureObject, Pair<SearchPolicy, StructureClass>, StructureObject[]> searchCache,
                                                                             EntityManager em, VariableInstance instance) throws Exception {
        // A multimap lets one key, such as a single formula name, point to several targets; an
        // equal key/target pair is stored only once.
        Multimap<DependencyKey<?>, Object> dependencies = HashMultimap.create();

        // Limits
        if (instance.getLowerLimit() != null) {
            // Limits are recorded for every instance type whenever they are set, not only for
            // calculated ones.
            dependencies.put(new LowerLimitDependencyKey(), instance.getLowerLimit());
        }
        if (instance.getUpperLimit() != null) {
            dependencies.put(new UpperLimitDependencyKey(), instance.getUpperLimit());
        }

        // Link variable
        if (instance.getType() == VariableInstanceType.Link && instance.getLink() != null) {
            // A link target counts only for Link-type instances; a link set on any other type is
            // ignored here.
            dependencies.put(new LinkDependencyKey(), instance.getLink());
        }

        // Calculation
        if (instance.getType() == VariableInstanceType.Calculated || instance.getType() == VariableInstanceType.Custom) {
            // Maps each reference name to its reference object. Entries with the same name
            // overwrite each other, so a name used twice in a formula, or under two node types,
            // yields one entry: the last one written.
            Map<String, Object> dependencyMap = new HashMap<>();

            if (instance.getType() == VariableInstanceType.Calculated) {
                // A null formula gives no formula references, but the explicit dependencies below
                // are still added.
                FormulaNode formula = ScriptParser.parseFormula(instance.getResultCalculationFormula());
                if (formula != null) {
                    // variables
                    for (FormulaNode node : formula.findNodes(FormulaNodeType.VariableRef)) {
                        dependencyMap.put(node.getName(), node.getNodeObject());
                    }

                    // Characteristic 2D
                    for (FormulaNode node : formula.findNodes(FormulaNodeType.Characteristic2DRef)) {
                        dependencyMap.put(node.getName(), node.getNodeObject());
                    }

                    // Characteristic 3D
                    for (FormulaNode node : formula.findNodes(FormulaNodeType.Characteristic3DRef)) {
                        dependencyMap.put(node.getName(), node.getNodeObject());
                    }

                    // Characteristic3DExtremeLine
                    for (FormulaNode node : formula.findNodes(FormulaNodeType.Characteristic3DExtremeLineRef)) {
                        dependencyMap.put(node.getName(), node.getNodeObject());
                    }

                    // Properties
                    for (FormulaNode node : formula.findNodes(FormulaNodeType.PropertyRef)) {
                        dependencyMap.put(node.getName(), node.getNodeObject());
                    }
                }
            } else if (instance.getType() == VariableInstanceType.Custom) {
                // An unknown algorithm id (no factory) or a factory without a descriptor yields no
                // parameter dependencies.
                ICustomCalculationAlgorithmFactory algorithmFactory = CustomAlgorithms.getAlgorithmFactory(instance.getResultCustomAlgorithmId());
                if (algorithmFactory != null) {
                    AlgorithmDescriptor algDescriptor = algorithmFactory.getAlgorithmDescriptor();
                    if (algDescriptor != null) {
                        CustomAlgorithmDependencies varAlgDeps = instance.getVariable().getDefaultCustomAlgorithmDependencies();
                        CustomAlgorithmDependencies instanceAlgDeps = instance.getCustomAlgorithmDependencies();

                        // For each declared parameter, the variable's default dependency is used
                        // unless the instance supplies a non-null one for the same key. Example:
                        // default X and instance Y for a parameter yields Y, and no instance value
                        // yields X. Parameters with neither are skipped.
                        for (final AlgorithmParameter param : algDescriptor.getParameters()) {
                            Object dep = null;
                            if (varAlgDeps != null) {
                                dep = varAlgDeps.getDependency(param.getKey());
                            }
                            if (instanceAlgDeps != null && instanceAlgDeps.getDependency(param.getKey()) != null) {
                                dep = instanceAlgDeps.getDependency(param.getKey());
                            }
                            if (dep != null) {
                                dependencyMap.put(param.getKey(), dep);
                            }
                        }
                    }
                }
            }

            // Throws on the first reference it cannot resolve, which discards everything gathered
            // so far for this instance; the caller then falls back to an empty set.
            calculateDynamicDependencies(dependencyMap, dependencies, variableNames, structureObjectKeys, objectProperties, characteristic2DNames,
                    characteristic2DKeys, characteristic3DNames, characteristic3DKeys, searchCache, em, instance);

            // Add explicit referenced variable instances to current instance
            for (VariableInstanceExplicitDependency dependency : instance.getDependencies()) {
                dependencies.put(new ExplicitDependencyKey(dependency.getKey()), dependency.getDependentOn());
            }
        }

        // Calculation, created by an external algorithm
        if (instance.getType() == VariableInstanceType.Custom) {
            // Custom instances also get the dependencies reported by the algorithm's dependency
            // manager; the factory is looked up again by the same id.
            ICustomCalculationAlgorithmFactory algorithmFactory = CustomAlgorithms.getAlgorithmFactory(instance.getResultCustomAlgorithmId());
            if (algorithmFactory != null) {
                CustomAlgorithmDependencyKey algDependencyKey = new CustomAlgorithmDependencyKey(algorithmFactory.getAlgorithmDescriptor());
                // Every instance returned by the dependency manager shares one key built from the
                // algorithm descriptor.
                for (VariableInstance dependentOn : algorithmFactory.getDependencyManager().getDependentOn(instance)) {
                    dependencies.put(algDependencyKey, dependentOn);
                }

                for (Map.Entry<StructureObject, PropertyDescriptor> propertyDependency : algorithmFactory.getDependencyManager().getPropertyDependencies(instance).entries()) {
                    // The structure object is re-read by id through the entity manager, so the
                    // property value refers to an entity managed by this entity manager.
                    StructureObject object = em.find(StructureObject.class, propertyDependency.getKey().getId());
                    PropertyDescriptor propertyDescriptor = propertyDependency.getValue();
                    // Matches the property by its own key together with its group's key; the first
                    // match is used, and if there is none the dependency is skipped.
                    Property property = em.createQuery("SELECT p FROM Property p, PropertyGroup pg WHERE p.key = :p_key AND p.group = pg AND pg.key = :pg_key", Property.class)
                            .setParameter("p_key", propertyDescriptor.getKey())
                            .setParameter("pg_key", propertyDescriptor.getPropertyGroupDescriptor().getKey())
                            .getResultStream().findFirst().orElse(null);

                    if (property != null) {
                        ObjectPropertyDependencyKey dependencyKey = new ObjectPropertyDependencyKey(object);
                        dependencies.put(dependencyKey, new PropertyValue(object, property));
                    }
                }

                for (Map.Entry<StructureObject, Characteristic2DDescriptor> characteristic2DDependency : algorithmFactory.getDependencyManager().getCharacteristic2DDependencies(instance).entries()) {
                    StructureObject object = characteristic2DDependency.getKey();
                    Characteristic2DDescriptor descr = characteristic2DDependency.getValue();
                    // The characteristic is looked up by descriptor key in the key map, not the
                    // name map; unknown keys are skipped.
                    Characteristic2D c2d = characteristic2DKeys.get(descr.getKey());
                    if (c2d == null) {
                        continue;
                    }
                    // Uses the first characteristic instance on that object, if any; when there is
                    // none, nothing is added for this pair.
                    Characteristic2DInstance c2di = em.createQuery("SELECT c2di FROM Characteristic2DInstance c2di WHERE c2di.structureObject = :object AND c2di.characteristic = :c2d", Characteristic2DInstance.class)
                            .setParameter("object", object)
                            .setParameter("c2d", c2d)
                            .getResultStream().findFirst().orElse(null);
                    if (c2di != null) {
                        // The key combines the object and the descriptor key, so each
                        // object/characteristic pair stays a separate entry in the multimap.
                        ObjectCharacteristic2DDependencyKey dependencyKey = new ObjectCharacteristic2DDependencyKey(object, descr.getKey());
                        dependencies.put(dependencyKey, c2di);
                    }
                }
            }
        }

        return dependencies;
    }

    /**
     * Search and configure dynamic dependencies for {@link VariableInstance} #instance and add them to #dependencies
     */
    @SuppressWarnings("unchecked")
    private static void calculateDynamicDependencies(Map<String, Object> dependencyMap,
                                                     Multimap<DependencyKey<?>, Object> dependencies,
                                                     Map<String, Variable> variableNames,
                                                     Map<String, StructureObject> structureObjectKeys,
                                                     Map<Pair<String, String>, Property> objectProperties,
                                                     Map<String, Characteristic2D> characteristic2DNames,
                                                     Map<String, Characteristic2D> characteristic2DKeys,
                                                     Map<String, Characteristic3D> characteristic3DNames,
                                                     Map<String, Characteristic3D> characteristic3DKeys,
                                                     Table<StructureObject, Pair<SearchPolicy, StructureClass>, StructureObject[]> searchCache,
                                                     EntityManager em, VariableInstance instance)
            throws CalculationException {
        // Process script references and other dynamic dependencies
        for (Map.Entry<String, Object> dependencyMapEntry : dependencyMap.entrySet()) {
            // The key is the formula name or parameter key. It becomes part of every dependency
            // key created below, which ties each resolved target back to the name that asked for
            // it.
            final String key = dependencyMapEntry.getKey();
            Object obj = dependencyMapEntry.getValue();

            // References to other qvgs + values
            if (obj instanceof VariableReference || obj instanceof VariableInstanceReference) {
                // Get variable reference
                Variable var = null;

                // Relevant structure objects
                Set<StructureObject> structureObjects = new HashSet<StructureObject>();

                // Variable reference to be calculated
                if (obj instanceof VariableReference ref) {
                    // An unknown variable name aborts the whole computation for this instance with
                    // a CalculationException.
                    var = variableNames.get(ref.getVariableName());
                    if (var == null) {
                        throw new CalculationException(
                                String.format("Cannot find variable with name %s for variable instance %s",
                                        ref.getVariableName(), instance.getFullName()));
                    }
                    // Get structure object
                    Collections.addAll(structureObjects, findOverObjectTree(searchCache, em, instance.getStructureObject(),
                            ref.getSearchPolicy(), var.getStructureClass()));
                }
                // Variable instance reference (for internal use only)
                else if (obj instanceof VariableInstanceReference) {
                    // An instance reference names its structure object directly by key, so it
                    // matches exactly one object, unlike the object-tree search above, which may
                    // match several.
                    VariableInstanceReference ref = (VariableInstanceReference) obj;
                    var = variableNames.get(ref.getVariableName());
                    if (var == null) {
                        throw new CalculationException(
                                String.format("Cannot find variable with name %s for variable instance %s",
                                        ref.getVariableName(), instance.getFullName()));
                    }
                    // Get structure object
                    StructureObject structureObject = structureObjectKeys.get(ref.getStructureObjectKey());
                    if (structureObject == null) {
                        throw new CalculationException(String.format("Cannot find structure object with key %s for variable instance %s",
                                ref.getStructureObjectKey(), instance.getFullName()));
                    }
                    structureObjects.add(structureObject);
                }

                // Add dependency for each matched variable instance
                VariableReferenceDependencyKey dependencyKey = new VariableReferenceDependencyKey(key);
                // Adds every instance of the variable whose structure object is among the matched
                // ones, all under the same key. If none match, the reference silently adds
                // nothing. var is non-null here because both branches throw otherwise.
                for (VariableInstance varInstance : var.getInstances()) {
                    if (structureObjects.contains(varInstance.getStructureObject())) {
                        dependencies.put(dependencyKey, varInstance);
                    }
                }
            }
            // Reference to a 2D-characteristic
            else if (obj instanceof Characteristic2DReference || obj instanceof Characteristic2DInstanceReference) {
                // Get characteristic2d instance relevant for current instances structureObject
                Characteristic2D c2d = null;
                // Unlike variable references, a characteristic reference must resolve to a single
                // structure object.
                StructureObject structureObject = null;
                if (obj instanceof Characteristic2DReference) {
                    Characteristic2DReference ref = (Characteristic2DReference) obj;
                    c2d = characteristic2DNames.get(ref.getCharacteristicName());
                    if (c2d == null) {
                        throw new CalculationException(String.format("Cannot find characteristic2d with name %s for variable instance %s",
                                ref.getCharacteristicName(), instance.getFullName()));
                    }

                    // Get enclosing characteristic2d instance
                    StructureObject[] objects = findOverObjectTree(searchCache, em, instance.getStructureObject(),
                            ref.getSearchPolicy(), c2d.getStructureClass());
                    // Zero or several enclosing objects of the characteristic's structure class
                    // are both treated as errors.
                    if (objects.length != 1) {
                        throw new CalculationException(String.format("No enclosing characteristic2d instance for instance %s found", instance));
                    }
                    structureObject = objects[0];
                } else {
                    // Get enclosing characteristic2d instance
                    Characteristic2DInstanceReference ref = (Characteristic2DInstanceReference) obj;
                    c2d = characteristic2DNames.get(ref.getCharacteristicName());
                    if (c2d == null) {
                        throw new CalculationException(String.format("Cannot find characteristic2d with name %s for variable instance %s",
                                ref.getCharacteristicName(), instance.getFullName()));
                    }

                    // Direct references skip the tree search and use the object registered under
                    // the given key.
                    structureObject = structureObjectKeys.get(ref.getStructureObjectKey());
                    if (structureObject == null) {
                        throw new CalculationException(String.format("Cannot find structure object with key %s for variable instance %s",
                                ref.getStructureObjectKey(), instance.getFullName()));
                    }
                }

                final StructureObject fStructureObject = structureObject;

                // Add dependency to characteristic2d instance
                Characteristic2DDependencyKey depKey = new Characteristic2DDependencyKey(key);
                // Only the first characteristic instance on the chosen object is added; if none
                // sits on it, the reference adds nothing.
                for (Characteristic2DInstance c2dInstance : c2d.getInstances()) {
                    if (fStructureObject.equals(c2dInstance.getStructureObject())) {
                        dependencies.put(depKey, c2dInstance);
                        break;
                    }
                }
            }
            // Reference to a 3D-characteristic
            else if (obj instanceof Characteristic3DReference
                    || obj instanceof Characteristic3DInstanceReference
                    || obj instanceof Characteristic3DExtremeLineReference
                    || obj instanceof Characteristic3DExtremeLineInstanceReference) {
                // Get characteristic3d instance relevant for current instances structureObject
                Characteristic3D c3d = null;
                StructureObject structureObject = null;
                // Structure object reference
                if (obj instanceof Characteristic3DReference || obj instanceof Characteristic3DExtremeLineReference) {
                    // Plain and extreme-line references are read the same way and end in the same
                    // key type and target, so that distinction is not kept in the dependency.
                    SearchPolicy searchPolicy;
                    String characteristicName;
                    if (obj instanceof Characteristic3DReference) {
                        searchPolicy = ((Characteristic3DReference) obj).getSearchPolicy();
                        characteristicName = ((Characteristic3DReference) obj).getCharacteristicName();
                    } else {
                        searchPolicy = ((Characteristic3DExtremeLineReference) obj).getSearchPolicy();
                        characteristicName = ((Characteristic3DExtremeLineReference) obj).getCharacteristicName();
                    }

                    c3d = characteristic3DNames.get(characteristicName);
                    if (c3d == null) {
                        throw new CalculationException(String.format("Cannot find characteristic3d with name %s for variable instance %s",
                                characteristicName, instance.getFullName()));
                    }

                    // Get enclosing characteristic3d instance
                    StructureObject[] objects = findOverObjectTree(searchCache, em, instance.getStructureObject(),
                            searchPolicy, c3d.getStructureClass());
                    // As for 2D characteristics, exactly one enclosing object must be found.
                    if (objects.length != 1) {
                        throw new CalculationException(String.format("No enclosing characteristic3d instance for instance %s found", instance));
                    }
                    structureObject = objects[0];
                }
                // Direct key reference
                else {
                    // Get enclosing characteristic3d instance
                    String objectKey;
                    String characteristicName;
                    if (obj instanceof Characteristic3DInstanceReference) {
                        objectKey = ((Characteristic3DInstanceReference) obj).getStructureObjectKey();
                        characteristicName = ((Characteristic3DInstanceReference) obj).getCharacteristicName();
                    } else {
                        objectKey = ((Characteristic3DExtremeLineInstanceReference) obj).getStructureObjectKey();
                        characteristicName = ((Characteristic3DExtremeLineInstanceReference) obj).getCharacteristicName();
                    }

                    // Instance references are also resolved by characteristic name, with the
                    // structure object taken directly from the key map.
                    c3d = characteristic3DNames.get(characteristicName);
                    if (c3d == null) {
                        throw new CalculationException(String.format("Cannot find characteristic3d with name %s for variable instance %s",
                                characteristicName, instance.getFullName()));
                    }
                    structureObject = structureObjectKeys.get(objectKey);
                    if (structureObject == null) {
                        throw new CalculationException(String.format("Cannot find structure object with key %s for variable instance %s",
                                objectKey, instance.getFullName()));
                    }
                }

                // Add dependency to characteristic3d instance
                Characteristic3DDependencyKey depKey = new Characteristic3DDependencyKey(key);
                // Adds only the first 3D instance attached to the resolved object; if none is
                // attached, nothing is added.
                for (Characteristic3DInstance c3dInstance : c3d.getInstances()) {
                    if (structureObject.equals(c3dInstance.getStructureObject())) {
                        dependencies.put(depKey, c3dInstance);
                        break;
                    }
                }
            }
            // Reference to a property
            else if (obj instanceof PropertyReference || obj instanceof PropertyInstanceReference) {
                Property property = null;

                // Relevant structure objects
                Set<StructureObject> structureObjects = new HashSet<>();

                // Property reference resolved over the object tree
                if (obj instanceof PropertyReference ref) {
                    // The property is resolved by the pair of group key and property key taken
                    // from the reference's property.
                    property = objectProperties.get(new Pair<>(ref.getProperty().getGroup().getKey(), ref.getProperty().getKey()));
                    if (property == null) {
                        throw new CalculationException(
                                String.format("Cannot find property for reference %s for variable instance %s",
                                        ref, instance.getFullName()));
                    }
                    // Searches for objects of the class that owns the property's group, starting
                    // from the instance's own structure object.
                    Collections.addAll(structureObjects, findOverObjectTree(searchCache, em, instance.getStructureObject(),
                            ref.getSearchPolicy(), property.getGroup().getStructureClass()));
                }
                // Property instance reference (for internal use only)
                else if (obj instanceof PropertyInstanceReference) {
                    PropertyInstanceReference ref = (PropertyInstanceReference) obj;
                    property = objectProperties.get(new Pair<>(ref.getProperty().getGroup().getKey(), ref.getProperty().getKey()));
                    if (property == null) {
                        throw new CalculationException(
                                String.format("Cannot find property for reference %s for variable instance %s",
                                        ref, instance.getFullName()));
                    }
                    // Get structure object
                    StructureObject structureObject = structureObjectKeys.get(ref.getStructureObjectKey());
                    if (structureObject == null) {
                        throw new CalculationException(String.format("Cannot find structure object with key %s for variable instance %s",
                                ref.getStructureObjectKey(), instance.getFullName()));
                    }
                    structureObjects.add(structureObject);
                }

                // Add dependency for each matched structure object
                PropertyReferenceDependencyKey dependencyKey = new PropertyReferenceDependencyKey(key);
                // One PropertyValue per matched object pairs that object with the property; an
                // empty search result adds nothing.
                for (StructureObject structureObject : structureObjects) {
                    dependencies.put(dependencyKey, new PropertyValue(structureObject, property));
                }
            } else {
                // Any other reference type aborts the whole computation for this instance.
                throw new CalculationException(String.format("Error computing dynamic dependency %s at instance %s",
                        key, instance.getFullName()));
            }
        }
    }

    /**
     * Finds the structure objects of structure class #structureClass
     * according to search policy #searchPolicy for object #structureObject
     */
    private static StructureObject[] findOverObjectTree(
            Table<StructureObject, Pair<SearchPolicy, StructureClass>, StructureObject[]> searchCache,
            EntityManager em, StructureObject structureObject, SearchPolicy searchPolicy, StructureClass structureClass) {
        // The cache is keyed by the starting object and by the policy/class pair. An empty array
        // is cached as well, so a search that found nothing is not repeated.
        StructureObject[] objects = searchCache.get(structureObject, new Pair<>(searchPolicy, structureClass));
        if (objects != null) {
            return objects;
        }

        // if needed, search for similar structure class, which is contained within the current session
        structureClass = em.find(StructureClass.class, structureClass.getId());
        // and do the same for the structure object
        structureObject = em.find(StructureObject.class, structureObject.getId());

        // The class and the object are first re-read by id through the entity manager, so the tree
        // helper works on entities managed by it.
        SortedSet<StructureObject> sortedObjects = ObjectTreeHelper.findOverObjectTree(em, structureObject, structureClass, searchPolicy);
        // The array keeps the sorted set's order; callers that take objects[0] check first that
        // there is exactly one element.
        objects = sortedObjects.toArray(new StructureObject[] { });
        // Stored so that a later call with the same object, policy and class returns this array
        // without querying again.
        searchCache.put(structureObject, new Pair<>(searchPolicy, structureClass), objects);
        return objects;
    }
}
