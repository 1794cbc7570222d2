package de.selnenia.ewms.server.cache;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DDescriptor;
import de.selnenia.ewms.core.characteristic.Characteristic2DFunctionChange;
import de.selnenia.ewms.core.characteristic.Characteristic2DFunctions;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DDescriptor;
import de.selnenia.ewms.core.characteristic.Characteristic3DFunctionChange;
import de.selnenia.ewms.core.characteristic.Characteristic3DFunctions;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.units.DynamicMeasuringUnit;
import de.selnenia.ewms.core.units.DynamicPhysicalUnit;
import de.selnenia.ewms.core.units.MeasuringUnitDefinition;
import de.selnenia.ewms.core.units.MeasuringUnitValue;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.PhysicalUnitDefinition;
import de.selnenia.ewms.core.units.PhysicalUnitRegistry;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.dependencies.Characteristic2DDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.Characteristic3DDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.DependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.ObjectCharacteristic2DDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.ObjectCharacteristic3DDependencyKey;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.auth.AuthenticationDatabase;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.model.Characteristic2DInstanceCurveChanges;
import de.selnenia.ewms.server.model.Characteristic3DInstanceFunctionChanges;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.transactions.Modification;
import de.selnenia.ewms.server.transactions.TransactionChangeset;
import de.selnenia.ewms.server.transactions.TransactionProperty;
import de.selnenia.ewms.server.valueswriter.MeasurementsPool;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javafx.util.Pair;

import javax.persistence.EntityManager;

import org.eclipse.fx.core.log.Logger;

/**
 * This class serves as a sort of "Cache-Middleware" between
 * the Database-Layer and the Server-Logic Layer.
 * @see de.selnenia.ewms.server.Server
 */
public class ORMCache {
    
    /**
     * The Loger for the ORMCache.
     */  
    private static Logger logger = Activator.getLoggerFactory().createLogger(ORMCache.class.getName());

    /**
     * The internal ORMCache Lock object.
     * @see java.util.concurrent.locks.ReadWriteLock
     */  
	private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	
	/**
     * The ReadLock instance, used to query certain internal data structures.
     * @see java.util.concurrent.locks.ReadWriteLock
     * @see #readWriteLock
     */  
 	static final Lock readLock = readWriteLock.readLock();
 	
 	/**
     * The WriteLock instance, used to write data into certain internal data structures.
     * @see java.util.concurrent.locks.ReadWriteLock
     * @see #readWriteLock
     */
 	static final Lock writeLock = readWriteLock.writeLock();
 	
 	private static final BiMap<String, StructureObject> STRUCTURE_OBJECT_KEYS = HashBiMap.create();
 	
 	/**
     * Internal Bi-Directional HashMap of the cached {@link de.selnenia.ewms.core.variable.Variable}s as keys
 	 * and their names (obtained by their {@code toString()} method) as values.
 	 * {@link #readLock} should be obtained before querying and {@link #writeLock} before writing to it.
	 * @see de.selnenia.ewms.core.variable.Variable
     */  
 	private static final BiMap<Variable, String> VARIABLE_NAMES = HashBiMap.create();
 	
 	/**
     * Internal HashMap of existing {@link de.selnenia.ewms.core.variable.Variable}s.<br>
 	 * Cached Variables as values and their IDs (obtained by their {@code getId()} method) as keys.
 	 * {@link #readLock} should be obtained before querying and {@link #writeLock} before writing to it.
	 * @see de.selnenia.ewms.core.variable.Variable
     */  
 	private static final Map<Integer, Variable> VARIABLES = new HashMap<>();
 	
 	/**
     * Internal HashMap of existing {@link de.selnenia.ewms.core.variable.VariableInstance}s.<br>
 	 * Cached VariableInstances as values and their IDs (obtained by their {@code getId()} method) as keys.
 	 * {@link #readLock} should be obtained before querying and {@link #writeLock} before writing to it.
	 * @see de.selnenia.ewms.core.variable.VariableInstance
     */  
 	private static final Map<Integer, VariableInstance> VARIABLE_INSTANCES = new HashMap<>();
 	
 	/**
     * Internal HashMap of existing {@link de.selnenia.ewms.core.characteristic.Characteristic2D}s.<br>
 	 * Cached Characteristics2D as values
 	 * and their IDs (obtained by their {@code getId()} method) as keys.
 	 * {@link #readLock} should be obtained before querying and {@link #writeLock} before writing to it.
	 * @see de.selnenia.ewms.core.characteristic.Characteristic2D
	 * @see de.selnenia.ewms.core.characteristic.Characteristic2DInstance
     */  
 	private static final Map<Integer, Characteristic2D> CHARACTERISTICS2D = new HashMap<>();
 	
 	private static final BiMap<Characteristic2D, String> CHARACTERISTICS2D_NAMES = HashBiMap.create();
 	private static final BiMap<Characteristic2D, String> CHARACTERISTICS2D_KEYS = HashBiMap.create();
 	
 	/**
     * Internal HashMap of existing {@link de.selnenia.ewms.core.characteristic.Characteristic2DInstance}s.<br>
 	 * Cached Characteristics2D Instances as values
 	 * and their IDs (obtained by their {@code getId()} method) as keys.
 	 * {@link #readLock} should be obtained before querying and {@link #writeLock} before writing to it.
	 * @see de.selnenia.ewms.core.characteristic.Characteristic2D
	 * @see de.selnenia.ewms.core.characteristic.Characteristic2DInstance
     */  
 	private static final Map<Integer, Characteristic2DInstance> CHARACTERISTIC2D_INSTANCES = new HashMap<>();
 	
 	private static final Map<Characteristic2DInstance, Characteristic2DFunctions> CHARACTERISTICS2D_CURVE_POINTS = new HashMap<>();
 	
 	/**
     * Internal HashMap of existing {@link de.selnenia.ewms.core.characteristic.Characteristic3D}s.<br>
 	 * Cached Characteristics3D as values
 	 * and their IDs (obtained by their {@code getId()} method) as keys.
 	 * {@link #readLock} should be obtained before querying and {@link #writeLock} before writing to it.
	 * @see de.selnenia.ewms.core.characteristic.Characteristic3D
	 * @see de.selnenia.ewms.core.characteristic.Characteristic3DInstance
     */  
 	private static final Map<Integer, Characteristic3D> CHARACTERISTICS3D = new HashMap<>();
 	
 	private static final BiMap<Characteristic3D, String> CHARACTERISTICS3D_NAMES = HashBiMap.create();
 	private static final BiMap<Characteristic3D, String> CHARACTERISTICS3D_KEYS = HashBiMap.create();
 	
 	/**
     * Internal HashMap of existing {@link de.selnenia.ewms.core.characteristic.Characteristic3DInstance}s.<br>
 	 * Cached Characteristics3D Instances as values
 	 * and their IDs (obtained by their {@code getId()} method) as keys.
 	 * {@link #readLock} should be obtained before querying and {@link #writeLock} before writing to it.
	 * @see de.selnenia.ewms.core.characteristic.Characteristic3D
	 * @see de.selnenia.ewms.core.characteristic.Characteristic3DInstance
     */  
 	private static final Map<Integer, Characteristic3DInstance> CHARACTERISTIC3D_INSTANCES = new HashMap<>();
 	
 	private static final Map<Characteristic3DInstance, Characteristic3DFunctions> CHARACTERISTICS3D_FUNCTIONS = new HashMap<>();
 	
 	private static final Map<Pair<String, String>, Property> STRUCTURE_OBJECT_PROPERTIES = new HashMap<>();
 	
 	private static final Map<String, User> USERS = new HashMap<>();
 	
 	private static final Table<StructureObject, Pair<String, String>, PropertyValue> OBSERVED_PROPERTY_VALUES = HashBasedTable.create();
 	
 	/**
     * Instance of the internal dependency tree.
     */
    private static DependencyTree DEPENDENCY_TREE;
    
    static {
    	// Handlers are registered for Object.class, so every transaction's changes pass through
    	// this cache.
    	TransactionChangeset.addPreCommitEventHandler(Object.class, ORMCache::prepareCommit);
    	TransactionChangeset.addPostCommitEventHandler(Object.class, ORMCache::handlePostCommit);
    }
    
    /**
     * Clears the ORMCache and (re)loads the physical and measuring units, users,
     * {@link de.selnenia.ewms.core.variable.VariableInstance}s,
     * {@link de.selnenia.ewms.core.variable.Variable}s,&nbsp;
     * {@link de.selnenia.ewms.core.characteristic.Characteristic2D}s,
     * {@link de.selnenia.ewms.core.characteristic.Characteristic2DInstance}s,&nbsp;
     * {@link de.selnenia.ewms.core.characteristic.Characteristic3D}s,
     * {@link de.selnenia.ewms.core.characteristic.Characteristic3DInstance}s,&nbsp;
     * object properties and measuring unit property values into it.
     * A new internal dependency tree is generated from the loaded objects.
     * @param em {@link javax.persistence.EntityManager} that will be used to fetch the data from the database.
     * @see de.selnenia.ewms.core.variable.Variable
     * @see de.selnenia.ewms.core.variable.VariableInstance
     * @see de.selnenia.ewms.core.characteristic.Characteristic2D
     * @see de.selnenia.ewms.core.characteristic.Characteristic2DInstance
     * @see de.selnenia.ewms.core.characteristic.Characteristic3D
     * @see de.selnenia.ewms.core.characteristic.Characteristic3DInstance
     * @see javax.persistence.EntityManager
     */
    public static void reloadConfig(EntityManager em) {
    	CallableTask<Void> task = new CallableTask<Void>() {
    		private static final int TOTAL_STEPS = 12;
    		private int progress = 0;
    		{
    			updateTitle("Loadind EWMS ORM Cache");
    			updateProgress(progress, TOTAL_STEPS);
    		}
    		@Override
    		public Void call() throws Exception {
    			// The write lock is held for the whole reload, so readers block until the cache is
    			// consistent again.
    			writeLock.lock();
    			try {
    				updateMessage("Clear cache");
    				STRUCTURE_OBJECT_KEYS.clear();
    				// The dynamic unit definitions are cleared together with the maps so that
    				// units are rebuilt from the database.
    				PhysicalUnitRegistry.cleadDynamicDefinitions();
    				VARIABLE_NAMES.clear();
    				VARIABLES.clear();
    				VARIABLE_INSTANCES.clear();
    				CHARACTERISTICS2D.clear();
    				CHARACTERISTICS2D_NAMES.clear();
    				CHARACTERISTICS2D_KEYS.clear();
    				CHARACTERISTIC2D_INSTANCES.clear();
    				CHARACTERISTICS2D_CURVE_POINTS.clear();
    				CHARACTERISTICS3D.clear();
    				CHARACTERISTICS3D_NAMES.clear();
    				CHARACTERISTICS3D_KEYS.clear();
    				CHARACTERISTIC3D_INSTANCES.clear();
    				CHARACTERISTICS3D_FUNCTIONS.clear();
    				STRUCTURE_OBJECT_PROPERTIES.clear();
    				USERS.clear();
    				OBSERVED_PROPERTY_VALUES.clear();
    				updateProgress(++progress, TOTAL_STEPS);
    				
    				// The query already excludes null keys. Empty keys are filtered here as well,
    				// because the BiMap rejects duplicate values.
    				for (StructureObject structureObject : em.createQuery("SELECT o FROM StructureObject o WHERE o.key IS NOT NULL", StructureObject.class).getResultList()) {
    					if (structureObject.getKey() != null && !structureObject.getKey().isEmpty())
    						STRUCTURE_OBJECT_KEYS.inverse().put(structureObject, structureObject.getKey());
    				}
    				
    				updateMessage("Loading Physical Units");
    				// Physical units load before measuring units, because each measuring unit
    				// looks up its physical unit.
    				loadPhysicalUnits(em);
    				updateMessage("Loading Measuring Units");
    				loadMeasuringUnits(em);
    				updateProgress(++progress, TOTAL_STEPS);
    				updateMessage("Loading Users");
    				for (User user : em.createQuery("SELECT u FROM User u", User.class).getResultList())
    					USERS.put(user.getLoginPhrase(), user);
    				updateProgress(++progress, TOTAL_STEPS);
    				updateMessage("Loading Variable Instances");
    				// Instances load before variables, and both load before the dependency tree is
    				// built from the filled maps.
    				for (VariableInstance variableInstance : em.createQuery("SELECT vi FROM VariableInstance vi", VariableInstance.class).getResultList())
    					loadVariableInstance(variableInstance);
    				updateProgress(++progress, TOTAL_STEPS);
    				
    				updateMessage("Loading Variables");
    				for (Variable variable : em.createQuery("SELECT v FROM Variable v", Variable.class).getResultList())
    					loadVariable(variable);
    				updateProgress(++progress, TOTAL_STEPS);
    				
    				updateMessage("Loading Characteristics 2D");
    				for (Characteristic2D c2d : em.createQuery("SELECT c2d FROM Characteristic2D c2d", Characteristic2D.class).getResultList()) {
    					loadCharacteristic2D(c2d);
    					for (Characteristic2DInstance instance : c2d.getInstances())
    						loadCharacteristic2DInstance(instance);
    				}
    				updateProgress(++progress, TOTAL_STEPS);

    				updateMessage("Loading Characteristics 3D");
    				for (Characteristic3D c3d : em.createQuery("SELECT c3d FROM Characteristic3D c3d", Characteristic3D.class).getResultList()) {
    					loadCharacteristic3D(c3d);
    					for (Characteristic3DInstance instance : c3d.getInstances())
    						loadCharacteristic3DInstance(instance);
    				}
    				updateProgress(++progress, TOTAL_STEPS);

    				updateMessage("Loading Object Properties");
    				for (Property property : em.createQuery("SELECT p FROM Property p", Property.class).getResultList())
    					loadProperty(property);
    				updateProgress(++progress, TOTAL_STEPS);

    				updateMessage("Build dependency tree");
    				// The tree is built only after every map it reads has been filled.
    				DEPENDENCY_TREE = ORMCacheHelper.buildDependencyTree(em, VARIABLE_INSTANCES.values(), 
							VARIABLE_NAMES.inverse(), STRUCTURE_OBJECT_KEYS, STRUCTURE_OBJECT_PROPERTIES,
							CHARACTERISTICS2D_NAMES.inverse(), CHARACTERISTICS2D_KEYS.inverse(),
							CHARACTERISTICS3D_NAMES.inverse(), CHARACTERISTICS3D_KEYS.inverse());
    				updateProgress(++progress, TOTAL_STEPS);
    				
    				updateMessage("Cache Object Property Values");
    				for (PropertyValue pv : em.createQuery("SELECT p FROM PropertyValue p", PropertyValue.class).getResultList()) {
    					if (pv.getTypeValue() instanceof MeasuringUnitValue) {
    						Pair<String, String> propertyKeys = new Pair<>(pv.getProperty().getGroup().getKey(), pv.getProperty().getKey());
    						OBSERVED_PROPERTY_VALUES.put(pv.getStructureObject(), propertyKeys, pv);
    					}
    				}
    				updateProgress(++progress, TOTAL_STEPS);
    			} catch (Exception exc) {
    				logger.error("Error ocured during cache reload", exc);
    			} finally {
    				writeLock.unlock();
    			}
    			return null;
    		};
    	};
    	
    	// The call blocks until the task finishes, so callers see the reloaded cache.
    	Future<Void> future = TaskUtils.executeUITask(task).consumeResult((state, result) -> TaskUtils.removeTaskFromView(task));
    	
    	try {
			future.get();
		} catch (Exception exc) {
			logger.error("Error waiting for result", exc);
		}
    }
    
    private static void loadPhysicalUnits(EntityManager em) {
		for (PhysicalUnitDefinition pud : em.createQuery("SELECT pud FROM PhysicalUnitDefinition pud", PhysicalUnitDefinition.class).getResultList()) {
			// A definition whose key matches a predefined physical unit is skipped, so predefined
			// units are never overridden.
			if (PhysicalUnitRegistry.getPredefinedPhysicalUnit(pud.getKey()) != null) {
				logger.warning(String.format("Cannot override predefined Physical Unit with key %s", pud.getKey()));
				continue;
			}
			DynamicPhysicalUnit pu = new DynamicPhysicalUnit(pud);
			pu.init();
		}
    }

    private static void loadMeasuringUnits(EntityManager em) {
		for (MeasuringUnitDefinition mud : em.createQuery("SELECT mud FROM MeasuringUnitDefinition mud", MeasuringUnitDefinition.class).getResultList()) {
			// A measuring unit is skipped when its physical unit is unknown or when it would
			// override a predefined measuring unit.
			if (PhysicalUnit.getPhysicalUnit(mud.getPhysicalUnitKey()) == null) {
				logger.warning(String.format("Physical Unit for Dynamic Measuring Unit with key %s not found", mud.getKey()));
				continue;
			}
			if (PhysicalUnit.getPhysicalUnit(mud.getPhysicalUnitKey()).getPredefinedMeasuringUnit(mud.getKey()) != null) {
				logger.warning(String.format("Cannot override predefined Measuring Unit with key %s", mud.getKey()));
				continue;
			}
			DynamicMeasuringUnit mu = new DynamicMeasuringUnit(mud);
			mu.init();
		}
    }
    
    /**
     * Returns the collection of cached VariableInstances
     * @return the collection of cached VariableInstances
     * @see de.selnenia.ewms.core.variable.VariableInstance
     */
    public static Collection<VariableInstance> getVariableInstances() {
    	readLock.lock();
		try {
			// This returns the live values view. After the lock is released it is not protected,
			// and later cache updates are visible through it.
			return VARIABLE_INSTANCES.values();
		} finally {
			readLock.unlock();
		}
    }	

    /**
     * Returns the VariableInstance with the given ins instanceId or {@code null}
     * on instance not found.
     * @param instanceId of the loked VariableInstance
     * @return the VariableInstance with the given ins instanceId or {@code null}
     * @see de.selnenia.ewms.core.variable.VariableInstance
     */
    public static VariableInstance getVariableInstance(int instanceId) {
    	readLock.lock();
		try {
			return VARIABLE_INSTANCES.get(instanceId);
		} finally {
			readLock.unlock();
		}
    }
    
    /**
     * Queries the {@link #VARIABLE_INSTANCES} cache for the given
     * array of instance Ids &amp; returns the loked VariableInstances.
     * Unknown instanceIds are mapped to {@code null} Values.
     * @param instanceIds array of instance Ids that will be looked for.
     * @return the a loked VariableInstances.
     * @see de.selnenia.ewms.core.variable.VariableInstance
     */
    public static VariableInstance[] getVariableInstances(int[] instanceIds) {
    	readLock.lock();
		try {
			VariableInstance[] instances = new VariableInstance[instanceIds.length];
			for (int i = 0; i < instanceIds.length; i++)
				instances[i] = VARIABLE_INSTANCES.get(instanceIds[i]);
			return instances;
		} finally {
			readLock.unlock();
		}
    }
    
    /**
     * Returns the layer level of the given {@link de.selnenia.ewms.core.variable.VariableInstance}
     * in the dependency tree.
     * @param instance for witch the depth to evaluate
     * @return th depth of the given VariableInstance
     * @throws IllegalArgumentException if the depth of the instance is unknown
     * @see de.selnenia.ewms.core.variable.VariableInstance
     */
    public static int getInstanceLayer(VariableInstance instance) {
    	readLock.lock();
		try {
			Integer depth = DEPENDENCY_TREE.getVariableInstanceLayerLavel(instance);
			// A null depth means the instance is not in the current tree, for example when it was
			// added without a rebuild.
			if (depth == null) throw new IllegalArgumentException(String.format("Unknown depth for instance %s. Try to reload config", instance));
			return depth;
		} finally {
			readLock.unlock();
		}
    }

    /**
     * Returns the name of the given {@link de.selnenia.ewms.core.variable.Variable}
     * as cached from its {@code toString()} value.
     * @param var Variable for which the name to return
     * @return the name of the given {@link de.selnenia.ewms.core.variable.Variable}
     * @see de.selnenia.ewms.core.variable.Variable
     */
	public static String getVariableName(Variable var) {
		readLock.lock();
		try {
			return VARIABLE_NAMES.get(var);
		} finally {
			readLock.unlock();
		}
	}
	
	/**
     * Returns the veriable cached under the given name.
     * @see #getVariableName for further information about Variable names.
     * @param variableName the name of the requested {@link de.selnenia.ewms.core.variable.Variable}
     * @return the veriable cached under the given name or {@code null}
     * when a cached Variable cannot be found.
     * @see de.selnenia.ewms.core.variable.Variable
     */
	public static Variable getVariable(String variableName) {
		readLock.lock();
		try {
			return VARIABLE_NAMES.inverse().get(variableName);
		} finally {
			readLock.unlock();
		}
	}
	
	/**
	 * Returns the {@link de.selnenia.ewms.core.variable.Variable} cached under
	 * the given id or {@code null}.
	 * @param id the id of the Variable to return.
	 * @return the {@link de.selnenia.ewms.core.variable.Variable} cached under
	 * the given id or {@code null}.
     * @see de.selnenia.ewms.core.variable.Variable
	 */
	public static Variable getVariable(int id) {
		readLock.lock();
		try {
			return VARIABLES.get(id);
		} finally {
			readLock.unlock();
		}
	}
	
	/**
	 * Returns the Variables cached under
	 * the given ids; unknown ids are mapped to {@code null}.
	 * @param varIds array of the variables ids to return.
	 * @return the Variables cached under the given ids.
     * @see de.selnenia.ewms.core.variable.Variable
	 */
	public static Variable[] getVariables(int[] varIds) {
		readLock.lock();
		try {
			Variable[] vars = new Variable[varIds.length];
			for (int i = 0; i < varIds.length; i++)
				vars[i] = VARIABLES.get(varIds[i]);
			return vars;
		} finally {
			readLock.unlock();
		} 
	}
	
	/**
	 * Queries the internal dependency tree for the cached
	 * {@link de.selnenia.ewms.core.variable.VariableInstance}s that depend on the given
	 * {@code dependentOn} object.
	 * @param dependentOn object that the returned instances depend on.
	 * @return collection of the instances depending on the {@code dependentOn} object.
	 * @see de.selnenia.ewms.core.variable.VariableInstance
	 */
	public static Collection<VariableInstance> getDependentInstances(Object dependentOn) {
		readLock.lock();
		try {
			return DEPENDENCY_TREE.getDependendInstances(dependentOn);
		} finally {
			readLock.unlock();
		}
	}
	
    private static void loadVariable(Variable var) {
    	VARIABLES.put(var.getId(), var);
    	// The variable is removed first, so that a changed toString() name replaces the old BiMap
    	// entry instead of failing on the BiMap's unique-value check.
    	VARIABLE_NAMES.remove(var);
    	VARIABLE_NAMES.put(var, var.toString());
    	
    	// eagerly load & 'cache' objects
    	var.getPlcDefaultDataGroup();
    	var.getStructureResultClassToken();
    	var.getInstances().size();
    	var.getDefaultProperties().size();
    	var.getRoleIds().size();
    	var.getValuesBounds();
    }
    
    private static void loadVariableInstance(VariableInstance instance) {
    	// eagerly load & 'cache' objects
    	instance.getVariable();
    	instance.getStructureObject();
    	instance.getResultValuesBounds();
    	instance.getPlcDataGroup();
    	if (instance.getWriteValuesSource() != null)
    		instance.getWriteValuesSource().getVariable();
    	instance.getDependencies().size();
    	// Dependencies are cached before the instance becomes visible in the map.
    	instance.cacheDependencies();
    	instance.getFullName();
    	
    	VARIABLE_INSTANCES.put(instance.getId(), instance);
    }

    private static void loadCharacteristic2D(Characteristic2D c2d) {
    	// eagerly load & 'cache' objects
    	c2d.getStructureClass();
    	c2d.getInputValuesBounds();
    	c2d.getOutputValuesBounds();
    	c2d.getInstances().size();
    	c2d.getRoleIds().size();
    	
		CHARACTERISTICS2D.put(c2d.getId(), c2d);
		CHARACTERISTICS2D_NAMES.remove(c2d);
		CHARACTERISTICS2D_NAMES.put(c2d, c2d.toString());
		// Keys are mapped only when they are non-blank; a blank key leaves any earlier key mapping
		// in place.
		if (c2d.getKey() != null && !c2d.getKey().trim().isEmpty()) {
			CHARACTERISTICS2D_KEYS.remove(c2d);
			CHARACTERISTICS2D_KEYS.put(c2d, c2d.getKey());
		}
    }

    private static void loadCharacteristic2DInstance(Characteristic2DInstance c2di) {
    	// eagerly load & 'cache' objects
    	c2di.getCharacteristic();
    	c2di.getStructureObject();
    	c2di.getInputValuesBounds();
    	c2di.getOutputValuesBounds();
		CHARACTERISTIC2D_INSTANCES.put(c2di.getId(), c2di);
		
		CHARACTERISTICS2D_CURVE_POINTS.put(c2di, c2di.getFunctions());
    }
    
    private static void loadCharacteristic3D(Characteristic3D c3d) {
    	// eagerly load & 'cache' objects
    	c3d.getStructureClass();
    	c3d.getInstances().size();
    	c3d.getRoleIds().size();
    	
		CHARACTERISTICS3D.put(c3d.getId(), c3d);
		CHARACTERISTICS3D_NAMES.remove(c3d);
		CHARACTERISTICS3D_NAMES.put(c3d, c3d.toString());
		if (c3d.getKey() != null && !c3d.getKey().trim().isEmpty()) {
			CHARACTERISTICS3D_KEYS.remove(c3d);
			CHARACTERISTICS3D_KEYS.put(c3d, c3d.getKey());
		}
    }
    
    private static void loadCharacteristic3DInstance(Characteristic3DInstance c3di) {
    	// eagerly load & 'cache' objects
    	c3di.getCharacteristic();
    	c3di.getStructureObject();
    	
		CHARACTERISTIC3D_INSTANCES.put(c3di.getId(), c3di);
		
		CHARACTERISTICS3D_FUNCTIONS.put(c3di, c3di.getFunctions());
    }
    
    private static void loadProperty(Property property) {
    	// eagerly load & 'cache' objects
    	property.getGroup().getStructureClass();
    	
    	STRUCTURE_OBJECT_PROPERTIES.put(new Pair<>(property.getGroup().getKey(), property.getKey()), property);
    }
    
    /**
     * Adds or updates the given {@link de.selnenia.ewms.core.variable.Variable}
     * and all its {@link de.selnenia.ewms.core.variable.VariableInstance}s in the ORMCache
     * and marks the values of these instances invalid in all raw values views.
     * @param var {@link de.selnenia.ewms.core.variable.Variable} that should be cached or updated in the ORMCache.
     * @see de.selnenia.ewms.core.variable.Variable
     */
    public static void addOrUpdateVariable(Variable var) {
    	// The raw values views are locked before the cache and unlocked after it. That lock order
    	// must stay the same to avoid deadlock.
    	Server.getRawValuesViews().writeLockAllViews();
		writeLock.lock();
		try {
			loadVariable(var);
			for (VariableInstance instance : var.getInstances()) {
				loadVariableInstance(instance);
				Server.getRawValuesViews().markViewValuesInvalid(instance);
			}
		} finally {
			writeLock.unlock();
			Server.getRawValuesViews().writeUnlockAllViews();
		}
    }
    
    /**
     * Adds or updates the given {@link de.selnenia.ewms.core.variable.VariableInstance} in the ORMCache
     * and marks its values invalid in all raw values views.
     * @param instance {@link de.selnenia.ewms.core.variable.VariableInstance} to be added
     * or updated in the ORMCache.
     * @see de.selnenia.ewms.core.variable.VariableInstance
     */
    public static void addOrUpdateVariableInstance(VariableInstance instance) {
    	Server.getRawValuesViews().writeLockAllViews();
    	writeLock.lock();
    	try {
    		loadVariableInstance(instance);
			Server.getRawValuesViews().markViewValuesInvalid(instance);
    	} finally {
    		writeLock.unlock();
    		Server.getRawValuesViews().writeUnlockAllViews();
    	}
    }
    
    /**
     * Sets a new {@link de.selnenia.ewms.core.datasource.DataGroup} &amp; data source key
     * on the cached {@link de.selnenia.ewms.core.variable.VariableInstance} with the given id.
     * @param instanceId identifies the {@link de.selnenia.ewms.core.variable.VariableInstance} to update.
     * @param dataGroup {@link de.selnenia.ewms.core.datasource.DataGroup} like in {@link de.selnenia.ewms.core.variable.VariableInstance#getPlcDataGroup()}.
     * @param datasourceKey the new data source key of the instance.
     * @see de.selnenia.ewms.core.datasource.DataGroup
     * @see de.selnenia.ewms.core.variable.VariableInstance
     */
    public static void setInstanceDatasource(int instanceId, DataGroup dataGroup, String datasourceKey) {
    	writeLock.lock();
    	try {
    		// There is no null check; an unknown id throws a NullPointerException.
    		VariableInstance instance = VARIABLE_INSTANCES.get(instanceId);
    		instance.setPlcDataGroup(dataGroup);
    		instance.setPlcDatasourceKey(datasourceKey);
    	} finally {
    		writeLock.unlock();
    	}
    }
    
    /**
     * @return the sorted array of all cached {@link de.selnenia.ewms.core.variable.Variable}s.
     * @see de.selnenia.ewms.core.variable.Variable
	 */
    public static Variable[] getVariables() {
    	readLock.lock();
    	try {
    		// The values are copied before sorting, so the returned array is independent of the
    		// cache.
    		List<Variable> vars = new LinkedList<>(VARIABLES.values());
    		Collections.sort(vars);
    		return vars.toArray(new Variable[0]);
    	} finally {
    		readLock.unlock();
    	}
	}
    
    /**
     * @return the sorted array of all cached {@link de.selnenia.ewms.core.characteristic.Characteristic2D}s.
     * @see de.selnenia.ewms.core.characteristic.Characteristic2D
	 */
    public static Characteristic2D[] getCharacteristics2D() {
    	readLock.lock();
    	try {
    		List<Characteristic2D> c2ds = new LinkedList<>(CHARACTERISTICS2D.values());
    		Collections.sort(c2ds);
    		return c2ds.toArray(new Characteristic2D[0]);
    	} finally {
    		readLock.unlock();
    	}
	}
    
    /**
     * Returns a cached {@link de.selnenia.ewms.core.characteristic.Characteristic2D}
     * associated with the given id.
     * @param id id of the Characteristic2D to be returned
     * @see de.selnenia.ewms.core.characteristic.Characteristic2D
	 * @return a cached {@link de.selnenia.ewms.core.characteristic.Characteristic2D}&#044;&nbsp;null if not cached.
	 */
    public static Characteristic2D getCharacteristic2D(int id) {
		readLock.lock();
		try {
			return CHARACTERISTICS2D.get(id);
		} finally {
			readLock.unlock();
		}
	}
    
    public static Characteristic2D getCharacteristic2D(String key) {
		readLock.lock();
		try {
			return CHARACTERISTICS2D_KEYS.inverse().get(key);
		} finally {
			readLock.unlock();
		}
	}
    
    /**
     * Returns a cached {@link de.selnenia.ewms.core.characteristic.Characteristic2DInstance}
     * associated with the given instance id.
     * @param id id of the Characteristic2DInstance to be returned
     * @see de.selnenia.ewms.core.characteristic.Characteristic2DInstance
	 * @return a cached {@link de.selnenia.ewms.core.characteristic.Characteristic2DInstance}&#044;&nbsp;null if not cached.
     */
    public static Characteristic2DInstance getCharacteristic2DInstance(int id) {
		readLock.lock();
		try {
			return CHARACTERISTIC2D_INSTANCES.get(id);
		} finally {
			readLock.unlock();
		}
	}
    
    /**
     * Lookup the dependency tree to get the {@link Characteristic2DFunctions} instance connected
     * with the given {@link de.selnenia.ewms.core.characteristic.Characteristic2D} dependency of the
     * given {@link de.selnenia.ewms.core.variable.VariableInstance}.
     * @param instance {@link de.selnenia.ewms.core.variable.VariableInstance} witch's dependencies need to be looked for.
     * @param nodeName identifier of the searched {@link de.selnenia.ewms.core.characteristic.Characteristic2D} dependency.
     * @return the {@link Characteristic2DFunctions} of the first found dependency or {@code null}.
     * @see de.selnenia.ewms.core.characteristic.Characteristic2D
     * @see de.selnenia.ewms.core.characteristic.Characteristic2DFunctions
     */
    public static Characteristic2DFunctions getCurvePoints(VariableInstance instance, String nodeName) {
		readLock.lock();
		try {
			// Only the first dependency found under this key is used; a null or empty collection
			// yields null.
			Collection<Object> dependency = DEPENDENCY_TREE.getInstanceDependencies(instance, new Characteristic2DDependencyKey(nodeName));
			if (dependency == null) return null;
			Iterator<Object> iterator = dependency.iterator();
			if (!iterator.hasNext()) return null;
			Object o = iterator.next();
			return CHARACTERISTICS2D_CURVE_POINTS.get(o);
		} finally {
			readLock.unlock();
		}
	}
    
    public static Characteristic2DFunctions getCurvePoints(VariableInstance instance, StructureObject object, Characteristic2DDescriptor c2dDescriptor) {
		readLock.lock();
		try {
			Collection<Object> dependency = DEPENDENCY_TREE.getInstanceDependencies(instance, new ObjectCharacteristic2DDependencyKey(object, c2dDescriptor.getKey()));
			if (dependency == null) return null;
			Iterator<Object> iterator = dependency.iterator();
			if (!iterator.hasNext()) return null;
			Object o = iterator.next();
			return CHARACTERISTICS2D_CURVE_POINTS.get(o);
		} finally {
			readLock.unlock();
		}
	}
    
    /**
     * @return the sorted array of all cached {@link de.selnenia.ewms.core.characteristic.Characteristic3D}s.
     * @see de.selnenia.ewms.core.characteristic.Characteristic3D
     */
    public static Characteristic3D[] getCharacteristics3D() {
    	readLock.lock();
    	try {
    		List<Characteristic3D> c3ds = new LinkedList<>(CHARACTERISTICS3D.values());
    		Collections.sort(c3ds);
    		return c3ds.toArray(new Characteristic3D[0]);
    	} finally {
    		readLock.unlock();
    	}
	}
    
    /**
     * Returns a cached {@link de.selnenia.ewms.core.characteristic.Characteristic3D}
     * associated with the given id.
     * @param id id of the Characteristic3D to return
     * @see de.selnenia.ewms.core.characteristic.Characteristic3D
	 * @return a cached {@link de.selnenia.ewms.core.characteristic.Characteristic3D}&#044;&nbsp;null if not cached.
     */
    public static Characteristic3D getCharacteristic3D(int id) {
		readLock.lock();
		try {
			return CHARACTERISTICS3D.get(id);
		} finally {
			readLock.unlock();
		}
	}

    /**
     * Returns a cached {@link de.selnenia.ewms.core.characteristic.Characteristic3D}
     * looked up by its cached name.
     * @param key name of the Characteristic3D to return
     * @see de.selnenia.ewms.core.characteristic.Characteristic3D
	 * @return a cached {@link de.selnenia.ewms.core.characteristic.Characteristic3D}&#044;&nbsp;null if not cached.
     */
    public static Characteristic3D getCharacteristic3D(String key) {
		readLock.lock();
		try {
			// The lookup goes through the names map, not the keys map used by the 2D lookup by
			// key.
			Characteristic3D c3d = CHARACTERISTICS3D_NAMES.inverse().get(key);
			return c3d;
		} finally {
			readLock.unlock();
		}
	}
    
    /**
     * Returns a cached {@link de.selnenia.ewms.core.characteristic.Characteristic3DInstance}
     * associated with the given instance id.
     * @param id id of the Characteristic3DInstance to be returned
     * @see de.selnenia.ewms.core.characteristic.Characteristic3DInstance
	 * @return a cached {@link de.selnenia.ewms.core.characteristic.Characteristic3DInstance}&#044;&nbsp;null if not cached.
     */
    public static Characteristic3DInstance getCharacteristic3DInstance(int id) {
		readLock.lock();
		try {
			return CHARACTERISTIC3D_INSTANCES.get(id);
		} finally {
			readLock.unlock();
		}
	}
    
    public static Characteristic3DFunctions getCharacteristicFunctions(VariableInstance instance, String nodeName) {
		readLock.lock();
		try {
			Collection<Object> dependency = DEPENDENCY_TREE.getInstanceDependencies(instance, new Characteristic3DDependencyKey(nodeName));
			if (dependency == null) return null;
			Iterator<Object> iterator = dependency.iterator();
			if (!iterator.hasNext()) return null;
			Object o = iterator.next();
			return CHARACTERISTICS3D_FUNCTIONS.get(o);
		} finally {
			readLock.unlock();
		}
	}
    
    public static Characteristic3DFunctions getCharacteristicFunctions(VariableInstance instance, StructureObject object, Characteristic3DDescriptor c3dDescriptor) {
		readLock.lock();
		try {
			Collection<Object> dependency = DEPENDENCY_TREE.getInstanceDependencies(instance, new ObjectCharacteristic3DDependencyKey(object, c3dDescriptor.getKey()));
			if (dependency == null) return null;
			Iterator<Object> iterator = dependency.iterator();
			if (!iterator.hasNext()) return null;
			Object o = iterator.next();
			return CHARACTERISTICS3D_FUNCTIONS.get(o);
		} finally {
			readLock.unlock();
		}
	}
    
    public static Collection<Object> getDependencies(VariableInstance instance) {
    	readLock.lock();
    	try {
    		return DEPENDENCY_TREE.getInstanceDependencies(instance);
		} finally {
			readLock.unlock();
		}
    }
    
    public static Collection<DependencyKey<?>> getDependenciesKeys(VariableInstance instance) {
    	readLock.lock();
    	try {
    		return DEPENDENCY_TREE.getInstanceDependenciesKeys(instance);
		} finally {
			readLock.unlock();
		}
    }
    
    public static Collection<Object> getDependencies(VariableInstance instance, DependencyKey<?> key) {
    	readLock.lock();
    	try {
    		Collection<Object> dependencies = DEPENDENCY_TREE.getInstanceDependencies(instance, key);
    		if (dependencies == null) return dependencies;
    		ArrayList<Object> copy = new ArrayList<>(dependencies.size());
    		for (Object o : dependencies) {
    			if (o instanceof PropertyValue) {
    				PropertyValue pv = (PropertyValue) o;
    				// Property values are swapped for the observed cached copy when one exists, so
    				// callers get the current value.
    				PropertyValue observedPV = OBSERVED_PROPERTY_VALUES.get(pv.getStructureObject(), new Pair<>(pv.getProperty().getGroup().getKey(), pv.getProperty().getKey()));
    				copy.add(observedPV != null ? observedPV : pv);
    			} else copy.add(o);
    		}
    		return copy;
		} finally {
			readLock.unlock();
		}
    }
    
    public static VariableInstance getUniqueVariableInstanceDependency(VariableInstance instance, DependencyKey<?> key) {
    	readLock.lock();
    	try {
    		Collection<Object> dependencies = DEPENDENCY_TREE.getInstanceDependencies(instance, key);
    		// Null is returned unless exactly one dependency exists and it is a VariableInstance.
    		if (dependencies == null || dependencies.size() != 1) return null;
    		Object dependency = dependencies.iterator().next();
    		if (dependency instanceof VariableInstance) {
    			VariableInstance dependencyInstance = (VariableInstance) dependency;
    			return dependencyInstance;
    		}
		} finally {
			readLock.unlock();
		}
    	return null;
    }
    
    public static VariableInstance[] getUniqueVariableInstanceDependencies(VariableInstance instance, DependencyKey<?>... keys) {
    	readLock.lock();
    	try {
    		VariableInstance[] result = new VariableInstance[keys.length];
    		int i = 0;
			for (DependencyKey<?> key : keys) {
				// Each array slot matches its key's position. Keys without a unique
				// VariableInstance dependency leave a null in their slot.
				Collection<Object> dependencies = DEPENDENCY_TREE.getInstanceDependencies(instance, key);
				if (dependencies == null || dependencies.size() != 1)
					i++;
				else {
					Object dependency = dependencies.iterator().next();
					if (!(dependency instanceof VariableInstance))
						i++;
					else result[i++] = (VariableInstance) dependency;
				}
			}
			return result;
		} finally {
			readLock.unlock();
		}
    }
    
    public static User getUser(String loginPhrase) {
    	readLock.lock();
		try {
			return USERS.get(loginPhrase);
		} finally {
			readLock.unlock();
		}
    }
    
    public static StructureObject getStructureObject(String key) {
    	readLock.lock();
		try {
			return STRUCTURE_OBJECT_KEYS.get(key);
		} finally {
			readLock.unlock();
		}
    }
    
    public static PropertyValue getPropertyValue(StructureObject object, String groupKey, String propertyKey) {
    	readLock.lock();
		try {
			return OBSERVED_PROPERTY_VALUES.get(object, new Pair<>(groupKey, propertyKey));
		} finally {
			readLock.unlock();
		}
    }
    
    private static void prepareCommit(EntityManager em, Collection<Modification<Object>> changes, Collection<TransactionProperty> properties) throws Exception {
    	boolean checkDependencyTree = properties.contains(TransactionProperty.REBUILD_DEPENDENCY_TREE);
	    	// The dependency tree is checked when the REBUILD property is set or when any entity
	    	// type that feeds the tree was modified.
	    	checkDependencyTree |= changes.stream().filter(c -> c.getObject() instanceof Variable).findAny().isPresent();
	    	checkDependencyTree |= changes.stream().filter(c -> c.getObject() instanceof VariableInstance).findAny().isPresent();
	    	checkDependencyTree |= changes.stream().filter(c -> c.getObject() instanceof Characteristic2D).findAny().isPresent();
	    	checkDependencyTree |= changes.stream().filter(c -> c.getObject() instanceof Characteristic3D).findAny().isPresent();
	    	checkDependencyTree |= changes.stream().filter(c -> c.getObject() instanceof Characteristic2DInstance).findAny().isPresent();
	    	checkDependencyTree |= changes.stream().filter(c -> c.getObject() instanceof Characteristic3DInstance).findAny().isPresent();
    		checkDependencyTree |= changes.stream().filter(c -> c.getObject() instanceof StructureObject).findAny().isPresent();
    		checkDependencyTree |= changes.stream().filter(c -> c.getObject() instanceof PropertyGroup).findAny().isPresent();
    		checkDependencyTree |= changes.stream().filter(c -> c.getObject() instanceof Property).findAny().isPresent();
    	
    	if (checkDependencyTree) {
    		// Pending changes are flushed and the context is cleared so the em.find calls below
    		// see the transaction's state rather than stale entities.
    		em.flush();
    		em.clear();
    		// the tree is built on copies of the cache; the result itself is not kept
    		Set<VariableInstance> allVariableInstances = new HashSet<>();
    		BiMap<String, Variable> variableNames = HashBiMap.create();
    		BiMap<String, StructureObject> objectKeys = HashBiMap.create();
    		Map<Pair<String, String>, Property> objectProperties = new HashMap<>();
    		BiMap<String, Characteristic2D> characteristic2DNames = HashBiMap.create();
    		BiMap<String, Characteristic2D> characteristic2DKeys = HashBiMap.create();
    		BiMap<String, Characteristic3D> characteristic3DNames = HashBiMap.create();
    		BiMap<String, Characteristic3D> characteristic3DKeys = HashBiMap.create();
    		try {
    			// Only the read lock is held while the cache maps are copied, and it is released
    			// before the slow rebuild runs.
    			readLock.lock();
    			allVariableInstances.addAll(VARIABLE_INSTANCES.values());
    			VARIABLE_NAMES.inverse().entrySet().forEach(e -> variableNames.put(e.getKey(), e.getValue()));
    			STRUCTURE_OBJECT_KEYS.entrySet().forEach(e -> objectKeys.put(e.getKey(), e.getValue()));
    			STRUCTURE_OBJECT_PROPERTIES.entrySet().forEach(e -> objectProperties.put(e.getKey(), e.getValue()));
    			CHARACTERISTICS2D_NAMES.inverse().entrySet().forEach(e -> characteristic2DNames.put(e.getKey(), e.getValue()));
    			CHARACTERISTICS2D_KEYS.inverse().entrySet().forEach(e -> characteristic2DKeys.put(e.getKey(), e.getValue()));
    			CHARACTERISTICS3D_NAMES.inverse().entrySet().forEach(e -> characteristic3DNames.put(e.getKey(), e.getValue()));
    			CHARACTERISTICS3D_KEYS.inverse().entrySet().forEach(e -> characteristic3DKeys.put(e.getKey(), e.getValue()));
    		} finally {
    			readLock.unlock();
    		}
    		
	    	// This mirrors the handlePostCommit updates on the copies. Deleted entities are
	    	// detected when em.find returns null.
	    	for (Modification<Object> change : changes) {
	    		Object object = change.getObject();
	    		if (object instanceof Variable) {
	    			Variable var = (Variable) change.getObject();
	    			var = em.find(Variable.class, var.getId());
	    			if (var == null) {
	    				var = (Variable) change.getObject();
	    				// handle delete
	    				variableNames.inverse().remove(var);
	    				allVariableInstances.removeAll(var.getInstances());
	    			} else {
	    				variableNames.inverse().remove(var);
	    				variableNames.inverse().put(var, var.toString());
	    				allVariableInstances.removeAll(var.getInstances());
	    				allVariableInstances.addAll(var.getInstances());
	    			}
	    		} else if (object instanceof VariableInstance) {
	    			VariableInstance i = (VariableInstance) change.getObject();
	    			i = em.find(VariableInstance.class, i.getId());
	    			if (i == null) {
	    				i = (VariableInstance) change.getObject();
	    				// handle delete
	    				allVariableInstances.remove(i);
	    			} else {
	    				// eagerly initialize dependencies
	    				i.getDependencies().size();
	    				allVariableInstances.remove(i);
	    				allVariableInstances.add(i);
	    				Variable var = i.getVariable();
	    				variableNames.inverse().remove(var);
	    				variableNames.inverse().put(var, var.toString());
	    			}
	    		} else if (object instanceof Characteristic2D) {
	    			Characteristic2D c2d = (Characteristic2D) change.getObject();
	    			c2d = em.find(Characteristic2D.class, c2d.getId());
	    			if (c2d == null) {
	    				c2d = (Characteristic2D) change.getObject();
	    				// handle delete
	    				characteristic2DNames.inverse().remove(c2d);
	    				characteristic2DKeys.inverse().remove(c2d);
	    			} else {
	    				characteristic2DNames.inverse().remove(c2d);
	    				characteristic2DNames.inverse().put(c2d, c2d.toString());
	    				if (c2d.getKey() != null && !c2d.getKey().trim().isEmpty()) {
	    					characteristic2DKeys.inverse().remove(c2d);
	        				characteristic2DKeys.inverse().put(c2d, c2d.getKey());
	    				}
	    			}
	    		} else if (object instanceof Characteristic2DInstance) {
	    			Characteristic2DInstance c2di = (Characteristic2DInstance) change.getObject();
	    			Characteristic2D c2d = c2di.getCharacteristic();
	    			characteristic2DNames.inverse().remove(c2d);
					characteristic2DNames.inverse().put(c2d, c2d.toString());
					if (c2d.getKey() != null && !c2d.getKey().trim().isEmpty()) {
    					characteristic2DKeys.inverse().remove(c2d);
        				characteristic2DKeys.inverse().put(c2d, c2d.getKey());
					}
	    		} else if (object instanceof Characteristic3D) {
	    			Characteristic3D c3d = (Characteristic3D) change.getObject();
	    			c3d = em.find(Characteristic3D.class, c3d.getId());
	    			if (c3d == null) {
	    				c3d = (Characteristic3D) change.getObject();
	    				// handle delete
	    				characteristic3DNames.inverse().remove(c3d);
	    				characteristic3DKeys.inverse().remove(c3d);
	    			} else {
	    				characteristic3DNames.inverse().remove(c3d);
	    				characteristic3DNames.inverse().put(c3d, c3d.toString());
	    				if (c3d.getKey() != null && !c3d.getKey().trim().isEmpty()) {
	    					characteristic3DKeys.inverse().remove(c3d);
	        				characteristic3DKeys.inverse().put(c3d, c3d.getKey());
	    				}
	    			}
	    		} else if (object instanceof Characteristic3DInstance) {
	    			Characteristic3DInstance c3di = (Characteristic3DInstance) change.getObject();
	    			Characteristic3D c3d = c3di.getCharacteristic();
	    			characteristic3DNames.inverse().remove(c3d);
					characteristic3DNames.inverse().put(c3d, c3d.toString());
					if (c3d.getKey() != null && !c3d.getKey().trim().isEmpty()) {
						characteristic3DKeys.inverse().remove(c3d);
						characteristic3DKeys.inverse().put(c3d, c3d.getKey());
					}
	    		} else if (object instanceof StructureObject) {
					StructureObject structureObject = (StructureObject) change.getObject();
					structureObject = em.find(StructureObject.class, structureObject.getId());
					// A structure object that was deleted or whose key was cleared loses its key
					// mapping.
					if (structureObject == null || structureObject.getKey() == null || structureObject.getKey().isEmpty()) {
						structureObject = (StructureObject) change.getObject();
						objectKeys.inverse().remove(structureObject);
					} else {
						objectKeys.inverse().remove(structureObject);
						objectKeys.inverse().put(structureObject, structureObject.getKey());
					}
				}
	    	}
	    	
	    	// The result is discarded. The build is run to check the transaction's changes before
	    	// commit, so an exception from it propagates out of the handler.
	    	ORMCacheHelper.buildDependencyTree(em, allVariableInstances, 
	    			variableNames, objectKeys, objectProperties,
	    			characteristic2DNames, characteristic2DKeys,
	    			characteristic3DNames, characteristic3DKeys);
    	}
    }

    private static void handlePostCommit(Collection<Modification<Object>> changes, Collection<TransactionProperty> properties) {
    	long begin = System.nanoTime();
    	// Instances that were deleted, used later to drop their measurements and to exclude them
    	// from the update.
    	Set<VariableInstance> removedInstances = new HashSet<>();
		Set<VariableInstance> changedDepTreeInstances = new HashSet<>();
    	boolean writeLockUnlocked = false;
    	// A fresh EntityManager is used so that em.find returns committed database state. When
    	// find yields null, the object was deleted.
    	EntityManager em = Server.getEntityManagerFactory().createEntityManager();
    	try {
    		// The write lock is taken inside the try, so the finally block may unlock it even when
    		// lock() itself did not run.
    		writeLock.lock();
    		boolean rebuildDependencyTree = properties.contains(TransactionProperty.REBUILD_DEPENDENCY_TREE);
    		boolean reloadUnits = false;
	    	Set<VariableInstance> instancesWithDeprecatedValues = new HashSet<>();
	    	Set<Object> changedDependencies = new HashSet<>();
	    	Map<Object, TsInterval> dependencyValuesChanges = new HashMap<>();
	    	for (Modification<Object> change : changes) {
	    		Object object = change.getObject();
	    		if (object instanceof Variable) {
	    			Variable var = (Variable) change.getObject();
	    			var = em.find(Variable.class, var.getId());
	    			if (var == null) {
	    				var = (Variable) change.getObject();
	    				// handle delete
						var.getInstances().stream().forEach(variableInstance -> {
							VARIABLE_INSTANCES.remove(variableInstance.getId());
							removedInstances.add(variableInstance);
						});
						VARIABLES.remove(var.getId());
						VARIABLE_NAMES.remove(var);
	    			} else {
	    				loadVariable(var);
	    				var.getInstances().stream().forEach(variableInstance -> {
	    					loadVariableInstance(variableInstance);
	    					instancesWithDeprecatedValues.add(variableInstance);
	    				});
	    			}
	    			rebuildDependencyTree = true;
	    		} else if (object instanceof VariableInstance) {
	    			VariableInstance instance = (VariableInstance) change.getObject();
	    			instance = em.find(VariableInstance.class, instance.getId());
	    			if (instance == null) {
	    				instance = (VariableInstance) change.getObject();
	    				// handle delete
	    				VARIABLE_INSTANCES.remove(instance.getId());
	    				// The instance is removed from the cached Variable's instance list, if
	    				// that variable is still cached, so the variable does not keep a stale
	    				// instance.
	    				if (VARIABLES.get(instance.getVariable().getId()) != null)
	    					VARIABLES.get(instance.getVariable().getId()).getInstances().remove(instance);
						removedInstances.add(instance);
	    			} else {
	    				loadVariableInstance(instance);
	    				Variable var = VARIABLES.get(instance.getVariable().getId());
	    				if (var != null) {
	    					// The reloaded instance is re-pointed at the cached Variable.
	    					// Remove-then-add replaces any equal but stale entry in the variable's
	    					// instance list.
	    					instance.setVariable(var);
	    					var.getInstances().remove(instance);
	    					var.getInstances().add(instance);
	    				}
	    				instancesWithDeprecatedValues.add(instance);
	    			}
	    			rebuildDependencyTree = true;
	    		} else if (object instanceof Characteristic2D) {
	    			Characteristic2D c2d = (Characteristic2D) change.getObject();
	    			c2d = em.find(Characteristic2D.class, c2d.getId());
	    			if (c2d == null) {
	    				c2d = (Characteristic2D) change.getObject();
	    				CHARACTERISTICS2D.remove(c2d.getId());
						CHARACTERISTICS2D_NAMES.remove(c2d);
						CHARACTERISTICS2D_KEYS.remove(c2d);
						c2d.getInstances().forEach(c2dInstance -> {
							CHARACTERISTIC2D_INSTANCES.remove(c2dInstance.getId());
							CHARACTERISTICS2D_CURVE_POINTS.remove(c2dInstance);
						});
	    			} else {
	    				loadCharacteristic2D(c2d);
	    				c2d.getInstances().forEach(c2dInstance -> {
	    					loadCharacteristic2DInstance(c2dInstance);
	    					changedDependencies.add(c2dInstance);
	    				});
	    			}
	    			rebuildDependencyTree = true;
	    		} else if (object instanceof Characteristic2DInstance) {
	    			Characteristic2DInstance c2di = (Characteristic2DInstance) change.getObject();
	    			c2di = em.find(Characteristic2DInstance.class, c2di.getId());
	    			if (c2di == null) {
	    				c2di = (Characteristic2DInstance) change.getObject();
	    				CHARACTERISTIC2D_INSTANCES.remove(c2di.getId());
	    				CHARACTERISTICS2D_CURVE_POINTS.remove(c2di);
	    				// The instance is removed from the parent characteristic only if that
	    				// characteristic is still cached.
	    				Characteristic2D cachedC2d = CHARACTERISTICS2D.get(c2di.getCharacteristic().getId());
	    				if (cachedC2d != null)
	    					cachedC2d.getInstances().remove(c2di);
	    			} else { 
	    				loadCharacteristic2DInstance(c2di);
	    				Characteristic2D c2d = CHARACTERISTICS2D.get(c2di.getCharacteristic().getId());
	    				if (c2d != null) {
		    				c2di.setCharacteristic(c2d);
	    					c2d.getInstances().add(c2di);
	    				}
	    				changedDependencies.add(c2di);
	    			}
	    			rebuildDependencyTree = true;
	    		} else if (object instanceof Characteristic2DInstanceCurveChanges) {
	    			Characteristic2DInstanceCurveChanges curveChanges2D = (Characteristic2DInstanceCurveChanges) object;
	    			if (curveChanges2D.getChanges().length == 0)
	    				continue;
	    			Characteristic2DInstance c2di = curveChanges2D.getInstance();
					// The previous functions must be read before loadCharacteristic2DInstance
					// replaces the cached entry.
					Characteristic2DFunctions oldFunctions = CHARACTERISTICS2D_CURVE_POINTS.get(c2di);
	    			loadCharacteristic2DInstance(c2di);
	    			Characteristic2D c2d = CHARACTERISTICS2D.get(c2di.getCharacteristic().getId());
    				if (c2d != null) {
	    				c2di.setCharacteristic(c2d);
    					c2d.getInstances().add(c2di);
    				}
    				// minChangeTs and maxChangeTs start at the opposite extremes so the first
    				// begin seen sets both. Because getChanges() is non-empty here, at least one
    				// begin is always folded in.
    				long minChangeTs = Long.MAX_VALUE;
    				long maxChangeTs = Long.MIN_VALUE;
					for (Characteristic2DFunctionChange functionChange : curveChanges2D.getChanges()) {
						// A change with no function, an empty function or no new begin is a
						// removal, so only the old begin bounds the affected range.
						if (functionChange.getFunction() == null || functionChange.getFunction().isEmpty() || functionChange.getNewBegin() == null) {
							long removedFrom = functionChange.getOldBegin().toEpochMilli();
    						minChangeTs = Math.min(removedFrom, minChangeTs);
    						maxChangeTs = Math.max(removedFrom, maxChangeTs);
						} else if (functionChange.getOldBegin() == null) {
    						long newFrom = functionChange.getNewBegin().toEpochMilli();
    						minChangeTs = Math.min(newFrom, minChangeTs);
    						maxChangeTs = Math.max(newFrom, maxChangeTs);
						} else {
							// A function moved from begin A to begin B affects values from both
							// timestamps. For example, old begin 1000 and new begin 5000 give min
							// 1000 and max 5000.
							if (!functionChange.getOldBegin().equals(functionChange.getNewBegin())) {
								long oldChangeFrom = functionChange.getOldBegin().toEpochMilli();
	    						minChangeTs = Math.min(oldChangeFrom, minChangeTs);
	    						maxChangeTs = Math.max(oldChangeFrom, maxChangeTs);
							}
    						long newChangeFrom = functionChange.getNewBegin().toEpochMilli();
    						minChangeTs = Math.min(newChangeFrom, minChangeTs);
    						maxChangeTs = Math.max(newChangeFrom, maxChangeTs);
						}
    				}
    				// The affected range runs up to the next function begin after the latest
    				// change, taken from the functions as they were before the reload. If no later
    				// function exists, the range stays open to Long.MAX_VALUE. For example,
    				// changes at 1000 and 5000 with an old function starting at 9000 give the
    				// interval [1000, 9000).
    				Instant maxChangeTsInstant = oldFunctions.getNextFunctionBegin(Instant.ofEpochMilli(maxChangeTs));
					maxChangeTs = maxChangeTsInstant != null ? maxChangeTsInstant.toEpochMilli() : Long.MAX_VALUE;
					dependencyValuesChanges.put(c2di, new TsInterval(minChangeTs, maxChangeTs));
	    		} else if (object instanceof Characteristic3D) {
	    			Characteristic3D c3d = (Characteristic3D) change.getObject();
	    			c3d = em.find(Characteristic3D.class, c3d.getId());
	    			if (c3d == null) {
	    				c3d = (Characteristic3D) change.getObject();
	    				CHARACTERISTICS3D.remove(c3d.getId());
						CHARACTERISTICS3D_NAMES.remove(c3d);
						CHARACTERISTICS3D_KEYS.remove(c3d);
						c3d.getInstances().forEach(c3dInstance -> {
							CHARACTERISTIC3D_INSTANCES.remove(c3dInstance.getId());
							CHARACTERISTICS3D_FUNCTIONS.remove(c3dInstance);
						});
	    			} else {
	    				loadCharacteristic3D(c3d);
	    				c3d.getInstances().forEach(c3dInstance -> {
	    					loadCharacteristic3DInstance(c3dInstance);
	    					changedDependencies.add(c3dInstance);
	    				});
	    			}
	    			rebuildDependencyTree = true;
	    		} else if (object instanceof Characteristic3DInstance) {
	    			Characteristic3DInstance c3di = (Characteristic3DInstance) change.getObject();
	    			c3di = em.find(Characteristic3DInstance.class, c3di.getId());
	    			if (c3di == null) {
	    				c3di = (Characteristic3DInstance) change.getObject();
	    				CHARACTERISTIC3D_INSTANCES.remove(c3di.getId());
	    				CHARACTERISTICS3D_FUNCTIONS.remove(c3di);
	    				Characteristic3D cachedC3d = CHARACTERISTICS3D.get(c3di.getCharacteristic().getId());
	    				if (cachedC3d != null)
	    					cachedC3d.getInstances().remove(c3di);
	    			} else {
	    				loadCharacteristic3DInstance(c3di);
	    				Characteristic3D c3d = CHARACTERISTICS3D.get(c3di.getCharacteristic().getId());
	    				if (c3d != null) {
		    				c3di.setCharacteristic(c3d);
	    					c3d.getInstances().add(c3di);
	    				}
	    				changedDependencies.add(c3di);
	    			}
	    			rebuildDependencyTree = true;
	    		} else if (object instanceof Characteristic3DInstanceFunctionChanges) {
	    			Characteristic3DInstanceFunctionChanges curveChanges3D = (Characteristic3DInstanceFunctionChanges) object;
	    			if (curveChanges3D.getChanges().length == 0)
	    				continue;
	    			Characteristic3DInstance c3di = curveChanges3D.getInstance();
					// The previous functions must be read before loadCharacteristic3DInstance
					// replaces the cached entry.
					Characteristic3DFunctions oldFunctions = CHARACTERISTICS3D_FUNCTIONS.get(c3di);
	    			loadCharacteristic3DInstance(c3di);
	    			Characteristic3D c3d = CHARACTERISTICS3D.get(c3di.getCharacteristic().getId());
    				if (c3d != null) {
	    				c3di.setCharacteristic(c3d);
    					c3d.getInstances().add(c3di);
    				}
	    			long minChangeTs = Long.MAX_VALUE;
    				long maxChangeTs = Long.MIN_VALUE;
					for (Characteristic3DFunctionChange curveChange : curveChanges3D.getChanges()) {
						// Unlike the 2D case, an empty function is not treated as a removal here;
						// only a null function or a missing new begin is.
						if (curveChange.getFunction() == null || curveChange.getNewBegin() == null) {
							long removedFrom = curveChange.getOldBegin().toEpochMilli();
    						minChangeTs = Math.min(removedFrom, minChangeTs);
    						maxChangeTs = Math.max(removedFrom, maxChangeTs);
						} else if (curveChange.getOldBegin() == null) {
    						long newFrom = curveChange.getNewBegin().toEpochMilli();
    						minChangeTs = Math.min(newFrom, minChangeTs);
    						maxChangeTs = Math.max(newFrom, maxChangeTs);
						} else  {
							if (!curveChange.getOldBegin().equals(curveChange.getNewBegin())) {
								long oldChangeFrom = curveChange.getOldBegin().toEpochMilli();
			    				minChangeTs = Math.min(oldChangeFrom, minChangeTs);
	    						maxChangeTs = Math.max(oldChangeFrom, maxChangeTs);
							}
    						long newChangeFrom = curveChange.getNewBegin().toEpochMilli();
    						minChangeTs = Math.min(newChangeFrom, minChangeTs);
    						maxChangeTs = Math.max(newChangeFrom, maxChangeTs);
						}
    				}
    				Instant maxChangeTsInstant = oldFunctions.getNextFunctionBegin(Instant.ofEpochMilli(maxChangeTs));
					maxChangeTs = maxChangeTsInstant != null ? maxChangeTsInstant.toEpochMilli() : Long.MAX_VALUE;
					dependencyValuesChanges.put(c3di, new TsInterval(minChangeTs, maxChangeTs));
	    		} else if (object instanceof User) {
	    			User user = (User) change.getObject();
	    			user = em.find(User.class, user.getId());
	    			if (user == null) {
	    				user = (User) change.getObject();
	    				USERS.remove(user.getLoginPhrase());
	    				AuthenticationDatabase.logout(user);
	    			} else {
	    				Integer userId = user.getId();
	    				// The cached user is matched by id, because the login phrase used as the
	    				// map key may have changed.
	    				User cachedUser = USERS.values().stream().filter(u -> u.getId() == userId).findAny().orElse(null);
	    				String prevLoginPhrase = cachedUser != null ? cachedUser.getLoginPhrase() : null;
	    				String newLoginPhrase = user.getLoginPhrase();
	    				if (prevLoginPhrase != null)
	    					USERS.remove(prevLoginPhrase);
	    				USERS.put(newLoginPhrase, user);
	    				// if the login phrase of a user has changed, the user is logged out.
						if (prevLoginPhrase != null && !newLoginPhrase.equals(prevLoginPhrase))
	    					AuthenticationDatabase.logout(user);
	    			}
	    		} else if (object instanceof PropertyGroup) {
	    			PropertyGroup group = (PropertyGroup) change.getObject();
	    			group = em.find(PropertyGroup.class, group.getKey());
	    			if (group == null) {
	    				group = (PropertyGroup) change.getObject();
	    				// handle delete
	    				changedDependencies.addAll(group.getProperties());
	    			} else {
	    				changedDependencies.addAll(group.getProperties());
	    			}
	    			rebuildDependencyTree = true;
	    		} else if (object instanceof Property) {
	    			Property property = (Property) change.getObject();
	    			property = em.find(Property.class, property.getId());
	    			if (property == null) {
	    				property = (Property) change.getObject();
	    				Pair<String, String> propertyKeys = new Pair<>(property.getGroup().getKey(), property.getKey());
	    				// The structure objects are copied out of the column view before their
	    				// cells are removed from the table.
	    				Set<StructureObject> objects = new HashSet<>(OBSERVED_PROPERTY_VALUES.column(propertyKeys).keySet());
	    				objects.forEach(so -> OBSERVED_PROPERTY_VALUES.remove(so, propertyKeys));
	    				// handle delete
	    				STRUCTURE_OBJECT_PROPERTIES.remove(propertyKeys);
	    			} else {
	    				loadProperty(property);
	    			}
	    			changedDependencies.add(property);
	    			rebuildDependencyTree = true;
	    		} else if (object instanceof PropertyValue) {
	    			PropertyValue pv = (PropertyValue) change.getObject();
	    			Pair<String, String> propertyKeys = new Pair<>(pv.getProperty().getGroup().getKey(), pv.getProperty().getKey());
	    			// The lookup key is a new PropertyValue built from structure object and
	    			// property, so the row is found by its composite identity.
	    			pv = em.find(PropertyValue.class, new PropertyValue(pv.getStructureObject(), pv.getProperty()));
	    			// A missing row, a null value or an empty value all evict the observed entry.
	    			// Only measuring-unit values are stored.
	    			if (pv == null || pv.getValue() == null || pv.getValue().isEmpty()) {
	    				pv = (PropertyValue) change.getObject();
	    				OBSERVED_PROPERTY_VALUES.remove(pv.getStructureObject(), propertyKeys);
	    			} else {
	    				if (pv.getTypeValue() instanceof MeasuringUnitValue) {
	    					OBSERVED_PROPERTY_VALUES.put(pv.getStructureObject(), propertyKeys, pv);
	    				}
	    			}
	    			changedDependencies.add(pv);
	    		} else if (object instanceof StructureObject) {
					StructureObject structureObject = (StructureObject) change.getObject();
					structureObject = em.find(StructureObject.class, structureObject.getId());
					if (structureObject == null) {
						// The row keys are copied first, because removing cells while iterating
						// the live row view would modify the table underneath it.
						Set<Pair<String, String>> keys = new HashSet<>(OBSERVED_PROPERTY_VALUES.row((StructureObject) change.getObject()).keySet());
						for (Pair<String, String> key : keys) {
		    				OBSERVED_PROPERTY_VALUES.remove(change.getObject(), key);
		    			}
					}
					// When the entity is gone, the modification's object is used for the removal.
					if (structureObject == null || structureObject.getKey() == null || structureObject.getKey().isEmpty()) {
						STRUCTURE_OBJECT_KEYS.inverse().remove(structureObject != null ? structureObject : change.getObject());
					} else {
						STRUCTURE_OBJECT_KEYS.inverse().remove(structureObject);
						STRUCTURE_OBJECT_KEYS.inverse().put(structureObject, structureObject.getKey());
					}
					rebuildDependencyTree = true;
				} else if (object instanceof StructureClass) {
					// if a structure class changes we need to update our dependency tree
	    			rebuildDependencyTree = true;
				} else if (object instanceof PhysicalUnitDefinition || object instanceof MeasuringUnitDefinition) {
					reloadUnits = true;
				}
	    		
	    	}
	    	
	    	// Units are reloaded once after all changes, not once per changed definition.
	    	if (reloadUnits) {
	    		PhysicalUnitRegistry.cleadDynamicDefinitions();
				loadPhysicalUnits(em);
	    		loadMeasuringUnits(em);
	    	}
	    	
	    	if (rebuildDependencyTree) {
				// The old dependency table is captured before DEPENDENCY_TREE is replaced, so the
				// two can be compared afterwards.
				Table<VariableInstance, DependencyKey<?>, Set<Object>> oldDependencies = DEPENDENCY_TREE.getDependencies();
	    		DEPENDENCY_TREE = ORMCacheHelper.buildDependencyTree(em, VARIABLE_INSTANCES.values(), 
						VARIABLE_NAMES.inverse(), STRUCTURE_OBJECT_KEYS, STRUCTURE_OBJECT_PROPERTIES,
						CHARACTERISTICS2D_NAMES.inverse(), CHARACTERISTICS2D_KEYS.inverse(),
						CHARACTERISTICS3D_NAMES.inverse(), CHARACTERISTICS3D_KEYS.inverse());
	    		Table<VariableInstance, DependencyKey<?>, Set<Object>> newDependencies = DEPENDENCY_TREE.getDependencies();
	    		long beginCompare = System.nanoTime();
	    		// An instance counts as changed when any key's dependency set differs between the
	    		// old and new tree. Sets are equal when their sizes match and one contains all of
	    		// the other.
	    		for (Table.Cell<VariableInstance, DependencyKey<?>, Set<Object>> cell : newDependencies.cellSet()) {
	    			if (changedDepTreeInstances.contains(cell.getRowKey()))
	    				continue;
	    			Set<Object> oldDeps = oldDependencies.get(cell.getRowKey(), cell.getColumnKey());
	    			if (oldDeps != null && (oldDeps.size() == cell.getValue().size() && oldDeps.containsAll(cell.getValue())))
	    				continue;
	    			changedDepTreeInstances.add(cell.getRowKey());
	    			logger.debug(String.format("Instance dependnencies changed: %s", cell.getRowKey().getFullName()));
	    		}
	    		// The second pass catches keys that exist only in the old tree, meaning
	    		// dependencies that were dropped; the first pass cannot see those.
	    		for (Table.Cell<VariableInstance, DependencyKey<?>, Set<Object>> cell : oldDependencies.cellSet()) {
	    			if (changedDepTreeInstances.contains(cell.getRowKey()))
	    				continue;
	    			Set<Object> newDeps = newDependencies.get(cell.getRowKey(), cell.getColumnKey());
	    			if (newDeps != null && (newDeps.size() == cell.getValue().size() && newDeps.containsAll(cell.getValue())))
	    				continue;
	    			changedDepTreeInstances.add(cell.getRowKey());
	    			logger.debug(String.format("Instance dependnencies changed: %s", cell.getRowKey().getFullName()));
	    		}
	    		logger.debug(String.format("ORMCache->compare dependencies: %.2fms", (System.nanoTime() - beginCompare) / 1000000d)); 
	    	}
	    	
	    	// Measurements are dropped while the write lock is still held.
	    	removedInstances.forEach(removed -> MeasurementsPool.removeValues(removed));
	    	// downgrade to the read lock while the views are updated
			readLock.lock();
			writeLock.unlock();
			// Instances whose own definition was reloaded count as changed, even when their
			// dependency sets compare equal.
			changedDepTreeInstances.addAll(instancesWithDeprecatedValues);
			// Every dependency that changed, such as a characteristic instance, property or
			// property value, pulls in all instances that depend on it in the newly built tree.
			changedDependencies.forEach(dep -> changedDepTreeInstances.addAll(DEPENDENCY_TREE.getDependendInstances(dep)));
			// Removed instances are handled by the computation stack separately, so they must not
			// also be reloaded as changed.
			changedDepTreeInstances.removeAll(removedInstances);
			writeLockUnlocked = true;
	    	long beginUpdate = System.nanoTime();
			Server.getRawValuesViews().forAllViews(view -> updateRasterizedValues(view, removedInstances, changedDepTreeInstances, dependencyValuesChanges));
			logger.debug(String.format("ORMCache->update_computation_stack: %.2fms", (System.nanoTime() - beginUpdate) / 1000000d));
		} catch (Exception exc) {
			logger.error("Error during ORMCache commit handling", exc);
		} finally {
	    	// Each unlock sits in its own try block. If the exception came before the downgrade,
	    	// the read lock was never taken, so unlocking it throws and is only logged. A failure
	    	// in one unlock still lets the other unlock run and the EntityManager close.
	    	try { if (!writeLockUnlocked) writeLock.unlock(); } catch (Exception exc) { logger.error("Error unlockung ORMCache Write Lock", exc); }
	    	try { readLock.unlock(); } catch (Exception exc) { logger.error("Error unlockung ORMCache Read Lock", exc); }
	    	if (em != null) em.close();
	    	
	    	logger.debug(String.format("ORMCache->handleCommit: %.2fms", (System.nanoTime() - begin) / 1000000d));
    	}
    }
    
    private static void updateRasterizedValues(RasterizedValues values, Set<VariableInstance> removedDepTreeInstances, Set<VariableInstance> changedDepTreeInstances, Map<Object, TsInterval> dependencyValuesChanges) {
    	// When there are no removals, no changes and no value intervals, the view's write lock is
    	// never taken.
    	if (removedDepTreeInstances.isEmpty() && changedDepTreeInstances.isEmpty() && dependencyValuesChanges.isEmpty())
			return;
		values.writeLock();
		try {
			// The computation stack is rebuilt before the PLC values are loaded for the changed
			// instances.
			if (!removedDepTreeInstances.isEmpty() || !changedDepTreeInstances.isEmpty()) {
				values.updateComputationStack(removedDepTreeInstances, changedDepTreeInstances);
				values.loadPLCValues(changedDepTreeInstances);
			}
			for (Map.Entry<Object, TsInterval> valuesChangedEntry : dependencyValuesChanges.entrySet()) {
				TsInterval interval = valuesChangedEntry.getValue();
				// Invalidation happens only when the change starts before the end of the view's
				// computed values. The end of the invalidated range is clamped to that same end.
				if (values.getComputationBounds() != null && interval.getFromTs() < values.getComputationBounds().getValuesEndTs())
					for (VariableInstance dependentInstance : getDependentInstances(valuesChangedEntry.getKey()))
						values.markValuesInvalid(dependentInstance, interval.getFromTs(), Math.min(values.getComputationBounds().getValuesEndTs(), interval.getToTs()));
			}
		} finally {
			values.writeUnlock();
		}
    }
}
