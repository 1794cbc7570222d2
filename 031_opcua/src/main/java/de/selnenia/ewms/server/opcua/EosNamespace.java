/*
 * Exposes the program's variable instances as OPC UA nodes, using the Eclipse Milo server SDK. On
 * startup it loads structure objects and variables through JPA and builds two folder trees under
 * one root folder, which is linked to the standard Objects folder: one tree grouped by variable,
 * one following the parent/child object hierarchy. Every value node is recorded in a map from node
 * id to variable instance. The read and history read handlers use that map to fetch current values
 * from the realtime view and raster-aligned series from the global view, instead of the node's
 * stored placeholder. Writes, browsing and subscriptions go through the Milo node manager and
 * subscription model.
 */
package de.selnenia.ewms.server.opcua;

import com.google.common.collect.Lists;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.Plausibility;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.model.IComputationBounds;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeHistoryServices;
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices;
import org.eclipse.milo.opcua.sdk.server.api.services.ViewServices;
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;

/**
 * Extends Milo's managed namespace, so nodes live in its node manager and the lifecycle manager
 * runs the registered startup task when the namespace starts.
 */
public class EosNamespace extends ManagedNamespaceWithLifecycle {

    /**
     * Namespace URI passed to the superclass; ids made with newNodeId belong to the namespace
     * registered under it.
     */
    public static final String NAMESPACE_URI = "urn:com:eos";

    @Log
    @Inject
    private Logger logger;

    /**
     * Tracks monitored data items; it is created in the constructor and registered with the
     * lifecycle manager, so it starts and stops together with the namespace.
     */
    private final SubscriptionModel subscriptionModel;
    /**
     * Kept for its serialization context, which is needed when history data is encoded into an
     * extension object.
     */
    private final OpcUaServer server;
    /**
     * Links node ids from both trees to the variable instance behind them, so two ids can lead to
     * the same instance. It is filled only while startup builds the nodes, and read and
     * historyRead consult it to decide which requests are served from the value views.
     */
    private final Map<NodeId, VariableInstance> instanceNodes = new HashMap<>();
    /**
     * Current read plus history read; used as both access level and user access level of every
     * instance node.
     */
    private final Set<AccessLevel> accessLevels = new HashSet<>();
    /**
     * Marks each instance node as historizing, matching the history read support below.
     */
    private final boolean historizing = true;

    public EosNamespace(OpcUaServer server) {
        super(server, NAMESPACE_URI);
        this.server = server;
        // Filled before the startup task is registered, so every node built later carries both
        // flags.
        accessLevels.add(AccessLevel.CurrentRead);
        accessLevels.add(AccessLevel.HistoryRead);
        this.subscriptionModel = new SubscriptionModel(server, this);
        getLifecycleManager().addLifecycle(subscriptionModel);
        // The tree is built as a startup task rather than in the constructor, so it runs when the
        // lifecycle manager starts the namespace, after the subscription model was added.
        getLifecycleManager().addStartupTask(this::createAndAddNodes);
    }

    /**
     * Builds the whole address space within one entity manager session. The root folder gets an
     * inverse Organizes reference (isForward false) to the standard Objects folder, which places
     * it under Objects when browsing.
     */
    public void createAndAddNodes() {
        EntityManager em = Server.getEntityManagerFactory().createEntityManager();
        try {
            NodeId eosNodeId = newNodeId("EOS");
            UaFolderNode eosFolderNode = new UaFolderNode(
                    getNodeContext(),
                    eosNodeId,
                    newQualifiedName("EOS"),
                    LocalizedText.english("EOS")
            );
            getNodeManager().addNode(eosFolderNode);
            eosFolderNode.addReference(new Reference(
                    eosFolderNode.getNodeId(),
                    Identifiers.Organizes,
                    Identifiers.ObjectsFolder.expanded(),
                    false
            ));
            //Create signal oriented nodes
            Map<Integer, StructureObject> objects = new HashMap<>();
            // Objects are keyed by database id; only the map's values are used later, to find the
            // root objects.
            for (StructureObject object : em.createQuery("SELECT o FROM StructureObject o", StructureObject.class).getResultList())
                objects.put(object.getId(), object);

            ArrayList<Variable> variables = new ArrayList<>();
            variables.addAll(em.createQuery("SELECT o FROM Variable o", Variable.class).getResultList());
            // Both builders run inside the try, so every entity relation they walk is read before
            // the entity manager is closed. Both builders also add entries to instanceNodes.
            addVariableOrientedNodes(eosFolderNode, objects, variables);
            addObjectOrientedNodes(eosFolderNode, objects);
        } finally {
            // Closing in finally releases the entity manager even when node creation throws; the
            // exception still propagates out of the startup task.
            em.close();
        }
    }

    /**
     * Builds "EOS/Variables" with one folder per variable and, inside it, one value node per
     * instance. The folder id comes from the variable's text identifier and its names from
     * toString. Instance nodes are named after their structure object.
     */
    private void addVariableOrientedNodes(UaFolderNode rootNode, Map<Integer, StructureObject> objects, Collection<Variable> variables) {
        UaFolderNode varsFolder = new UaFolderNode(
                getNodeContext(),
                newNodeId("EOS/Variables"),
                newQualifiedName("Variables"),
                LocalizedText.english("Variables")
        );
        getNodeManager().addNode(varsFolder);
        rootNode.addOrganizes(varsFolder);
        Set<AccessLevel> accessLevels = new HashSet<>();
        accessLevels.add(AccessLevel.CurrentRead);
        accessLevels.add(AccessLevel.HistoryRead);
        for (Variable variable : variables) {
            String varIdentifier = variable.getTextIdentifier();
            UaFolderNode varFolder = new UaFolderNode(
                    getNodeContext(),
                    newNodeId(varIdentifier),
                    newQualifiedName(variable.toString()),
                    LocalizedText.english(variable.toString())
            );
            getNodeManager().addNode(varFolder);
            varsFolder.addOrganizes(varFolder);
            for (VariableInstance instance : variable.getInstances()) {
                // Ids here are the instance's own text identifier, which keeps them apart from
                // object-tree ids; those are built from folder paths.
                UaVariableNode node = createVariableInstanceNode(instance, instance.getTextIdentifier(), instance.getStructureObject().toString());
                instanceNodes.put(node.getNodeId(), instance);
                getNodeManager().addNode(node);
                varFolder.addOrganizes(node);
            }
        }
    }

    private void addObjectOrientedNodes(UaFolderNode rootNode, Map<Integer, StructureObject> objects) {
        String rootPath = "EOS/Object Tree";
        //Create object oriented nodes
        UaFolderNode treeFolder = new UaFolderNode(
                getNodeContext(),
                newNodeId(rootPath),
                newQualifiedName("Object Tree"),
                LocalizedText.english("Object Tree")
        );
        getNodeManager().addNode(treeFolder);
        rootNode.addOrganizes(treeFolder);
        //Browse object tree and create nodes
        LinkedList<StructureObject> nodesPool = new LinkedList<>();
        Set<StructureObject> visitedNodes = new HashSet<>();
        //Add all parentless objects to pool
        objects.values().stream().filter(o -> o.getParents().isEmpty()).forEach(nodesPool::add);
        //folders to which nodes will be added as children
        Map<StructureObject, UaFolderNode> parentFolders = new HashMap<>();
        while (!nodesPool.isEmpty()) {
            StructureObject object = nodesPool.removeFirst();
            // Roots have no map entry and fall back to the Object Tree folder; each child was
            // mapped to its parent's folder when that parent was processed.
            UaFolderNode parentFolder = parentFolders.getOrDefault(object, treeFolder);
            //create object node
            String objectNodePath = String.format("%s/Objects/%s", rootPath, object.getTextIdentifier());
            UaFolderNode objectNode = new UaFolderNode(
                    getNodeContext(),
                    newNodeId(objectNodePath),
                    newQualifiedName(object.toString()),
                    LocalizedText.english(object.toString())
            );
            getNodeManager().addNode(objectNode);
            parentFolder.addOrganizes(objectNode);
            //add folder for object variables
            String objectVarsNodePath = String.format("%s/@Vars", objectNodePath);
            UaFolderNode objectVars = new UaFolderNode(
                    getNodeContext(),
                    newNodeId(objectVarsNodePath),
                    newQualifiedName("@Vars"),
                    LocalizedText.english("@Vars")
            );
            getNodeManager().addNode(objectVars);
            objectNode.addOrganizes(objectVars);
            //create variable instance nodes
            for (VariableInstance instance : object.getVariableInstances()) {
                // The variable is formatted with %s, so its toString ends up in the id: object
                // "A1" with variable "Temp" gives "EOS/Object Tree/Objects/A1/Temp", with display
                // name "Temp".
                String identifier = String.format("%s/%s", objectNodePath, instance.getVariable());
                UaVariableNode instanceNode = createVariableInstanceNode(instance, identifier, instance.getVariable().toString());
                instanceNodes.put(instanceNode.getNodeId(), instance);
                getNodeManager().addNode(instanceNode);
                objectVars.addOrganizes(instanceNode);
            }
            // An object is marked visited only after its own nodes exist; the check below skips
            // children that were already processed, for example one reached earlier through
            // another parent.
            visitedNodes.add(object);
            //Add children that has not yet been processed to parent folders map
            for (StructureObject childObject : object.getChildren()) {
                if (visitedNodes.contains(childObject))
                    continue;
                nodesPool.add(childObject);
                parentFolders.put(childObject, objectNode);
            }
        }
    }

    /**
     * Builds a Double-typed BaseDataVariableType node. Its description combines the instance's
     * result description with the variable's measuring unit in SIMPLE display format. Browse name
     * and display name are both displayName.
     */
    private UaVariableNode createVariableInstanceNode(VariableInstance instance, String identifier, String displayName) {
        Variable variable = instance.getVariable();
        String description = instance.getResultDescription();
        // For example, description "Outlet temperature" with unit text "°C" becomes "Outlet
        // temperature (measuring unit: [°C])"; a null description gives just "measuring unit:
        // [°C]".
        if (description != null)
            description = String.format("%s (measuring unit: [%s])",
                    description,
                    variable.getMeasuringUnit().getDisplayUnitText(DisplayUnitFormat.SIMPLE)
            );
        else
            description = String.format("measuring unit: [%s]",
                    variable.getMeasuringUnit().getDisplayUnitText(DisplayUnitFormat.SIMPLE)
            );
        NodeId typeId = Identifiers.Double;
        // This NaN placeholder is what an attribute read returns when no view value was loaded for
        // the node, for example after an interrupted load in read.
        Variant variant = new Variant(Double.NaN);
        NodeId nodeId = newNodeId(identifier);
        UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                .setNodeId(nodeId)
                .setHistorizing(historizing)
                .setAccessLevel(AccessLevel.toValue(accessLevels))
                .setUserAccessLevel(AccessLevel.toValue(accessLevels))
                .setBrowseName(newQualifiedName(displayName))
                .setDescription(LocalizedText.english(description))
                .setDisplayName(LocalizedText.english(displayName))
                .setDataType(typeId)
                .setTypeDefinition(Identifiers.BaseDataVariableType)
                .build();
        node.setValue(new DataValue(variant));
        return node;
    }

    @Override
    public void read(AttributeServices.ReadContext context, Double maxAge, TimestampsToReturn timestamps, List<ReadValueId> readValueIds) {
        List<DataValue> results = Lists.newArrayListWithCapacity(readValueIds.size());
        LinkedHashMap<ReadValueId, VariableInstance> rviInstances = new LinkedHashMap<>();
        Map<VariableInstance, IVarValue> instanceValues = new LinkedHashMap<>();
        // Only the Value attribute of mapped nodes qualifies; a DisplayName read of an instance
        // node, or any read of a folder, is left to the fallback below.
        for (ReadValueId rvi : readValueIds) {
            VariableInstance instance = instanceNodes.get(rvi.getNodeId());
            if (instance != null)
                if (AttributeId.Value.uid().equals(rvi.getAttributeId()))
                    rviInstances.put(rvi, instance);
        }
        // distinct() loads an instance only once even when it is requested twice, for example
        // through both trees. The loaded values are expected to line up by index with this array.
        VariableInstance[] instances = rviInstances.values().stream().distinct().toArray(VariableInstance[]::new);
        DateTime serverTime;
        try {
            //get last values for requested instances
            long valuesLoadStartTs = System.nanoTime();
            IVarValue[] lastValues;
            // A finite maxAge is truncated to long (500.7 becomes 500) and passed to
            // getLastValidValueSync; a null, NaN or infinite maxAge asks for the current value
            // instead.
            if (maxAge != null && Double.isFinite(maxAge))
                lastValues = Server.getRawValuesViews().getRealtimeView().getLastValidValueSync(instances, maxAge.longValue());
            else
                lastValues = Server.getRawValuesViews().getRealtimeView().getCurrentValueSync(instances);
            // One server time is taken after loading and shared by every result of this call.
            serverTime = new DateTime();
            for (int i = 0; i < lastValues.length; i++)
                instanceValues.put(instances[i], lastValues[i]);
            // A warning is logged only when loading takes over 1000 ms: 1,500,000,000 ns elapsed
            // gives 1500.00 ms and triggers it. Logging errors are caught so they cannot fail the
            // read.
            try {
                long valuesLoadEndTs = System.nanoTime();
                double valuesLoadTimeMs = (valuesLoadEndTs - valuesLoadStartTs) / 1e6;
                if (valuesLoadTimeMs > 1000) {
                    String wrnMsg = String.format("Execution of getLastValidValues to load %d signals in %.2f ms. MaxAge is %s.",
                            instances.length,
                            valuesLoadTimeMs,
                            maxAge != null ? maxAge : "not set"
                    );
                    logger.warning(wrnMsg);
                }
            } catch (Exception exc) {
                logger.error("Error printing warrning", exc);
            }

        } catch (InterruptedException e) {
            // After an interrupt no values are stored, so every request falls through to the
            // attribute read, which yields the NaN placeholder for instance nodes.
            serverTime = new DateTime();
        }
        //now return requested values
        for (ReadValueId readValueId : readValueIds) {
            // Nodes are looked up again here, so ids unknown to the node manager get
            // Bad_NodeIdUnknown at their position.
            UaNode node = getNodeManager().get(readValueId.getNodeId());
            if (node != null) {
                IVarValue lastValue = null;
                // If the id was not mapped, or the view returned null for its instance, lastValue
                // stays null and the node's attribute is read instead.
                if (rviInstances.containsKey(readValueId))
                    lastValue = instanceValues.get(rviInstances.get(readValueId));
                if (lastValue != null)
                    results.add(convertVarValue(lastValue, timestamps, serverTime));
                else {
                    DataValue value = node.readAttribute(
                            new AttributeContext(context),
                            readValueId.getAttributeId(),
                            timestamps,
                            readValueId.getIndexRange(),
                            readValueId.getDataEncoding());
                    results.add(value);
                }
            } else {
                results.add(new DataValue(StatusCodes.Bad_NodeIdUnknown));
            }
        }
        context.success(results);
    }

    /**
     * Answers only raw reads given as ReadRawModifiedDetails. The request times become a
     * raster-aligned window clamped to the global view's computation bounds, which
     * NumValuesPerNode can shorten. The series for all requested instances is loaded in one batch
     * and each is converted to HistoryData. Any exception fails the whole call with
     * Bad_InternalError.
     */
    @Override
    public void historyRead(AttributeHistoryServices.HistoryReadContext context,
                            HistoryReadDetails readDetails,
                            TimestampsToReturn timestamps,
                            List<HistoryReadValueId> readValueIds
    ) {
        List<HistoryReadResult> results = Lists.newArrayListWithCapacity(readValueIds.size());
        try {
            if (readDetails.getTypeId().equalTo(Identifiers.ReadRawModifiedDetails)) {
                ReadRawModifiedDetails readRawDetails = (ReadRawModifiedDetails) readDetails;
                // With both times null, every id gets the same fixed status and nothing is loaded.
                if (readRawDetails.getStartTime().isNull() && readRawDetails.getEndTime().isNull()) {
                    readValueIds.forEach(rvi -> results.add(new HistoryReadResult(new StatusCode(2158690304L), null, null)));
                    context.success(results);
                    return;
                }
                //Correct time bounds
                Raster raster = Server.getRawValuesViews().getGlobalView().getRaster();
                IComputationBounds bounds = Server.getRawValuesViews().getGlobalView().getComputationBounds();
                // The view's value range limits every query: the window is clamped inside it, and
                // the bound entries are compared against it.
                long valuesStartTs = bounds.getValuesStartTs();
                long valuesEndTs = bounds.getValuesEndTs();
                //start time is set and indicates start or end of interval, depending on its position to end
                //null start time indicates query by points
                DateTime readStart = readRawDetails.getStartTime().isNull()
                        ? null
                        : readRawDetails.getStartTime();
                //end time is set and indicates start or end of interval, depending on its position to start
                //null end time indicates query historical values upto now
                DateTime readEnd = readRawDetails.getEndTime().isNull()
                        ? null
                        : readRawDetails.getEndTime();
                // inverseOrder means values come back newest first. Start 10:00 with end 09:00
                // swaps to readStart 09:00 and readEnd 10:00, inverse. A null start with a set end
                // is inverse, with the window starting at valuesStartTs. A set start with a null
                // end is forward, ending at valuesEndTs.
                boolean inverseOrder;
                if (readStart != null && readEnd != null && readStart.getJavaTime() > readEnd.getJavaTime()) {
                    readStart = readRawDetails.getEndTime();
                    readEnd = readRawDetails.getStartTime();
                    inverseOrder = true;
                } else {
                    inverseOrder = readRawDetails.getStartTime().isNull();
                }
                long startTime;
                long endTime;
                // With ReturnBounds, the start is aligned by getRasterBegin one raster step before
                // the requested start, and the end by getRasterEnd of the requested end. Without
                // it, both go through getRasterEnd one step earlier.
                if (readRawDetails.getReturnBounds()) {
                    startTime = readStart != null
                            ? raster.getRasterBegin(readStart.getJavaTime() - raster.toMilli())
                            : valuesStartTs;
                    endTime = readEnd != null
                            ? raster.getRasterEnd(readEnd.getJavaTime())
                            : valuesEndTs;
                } else {
                    startTime = readStart != null
                            ? raster.getRasterEnd(readStart.getJavaTime() - raster.toMilli())
                            : valuesStartTs;
                    endTime = readEnd != null
                            ? raster.getRasterEnd(readEnd.getJavaTime() - raster.toMilli())
                            : valuesEndTs;
                }
                // Clamp to the view range: with valuesStartTs 0 and valuesEndTs 3,600,000, a
                // computed window of -900,000 to 4,500,000 becomes 0 to 3,600,000.
                startTime = Math.max(valuesStartTs, startTime);
                endTime = Math.min(endTime, valuesEndTs);
                // Integer division by the step: a 3,600,000 ms window with toMilli() 900,000 gives
                // 4. A window shorter than one step gives 0, and then every id gets the same fixed
                // status.
                long totalValuesCount = (endTime - startTime) / raster.toMilli();
                if (totalValuesCount < 1) {
                    readValueIds.forEach(rvi -> results.add(new HistoryReadResult(new StatusCode(10813440L), null, null)));
                    context.success(results);
                    return;
                }
                //Correct time bounds if number of requested values per note is set.
                if (readRawDetails.getNumValuesPerNode().longValue() > 0) {
                    long valuesPerNode = Math.min(readRawDetails.getNumValuesPerNode().longValue(), totalValuesCount);
                    if (inverseOrder) {
                        startTime = endTime - valuesPerNode * raster.toMilli();
                    } else {
                        endTime = startTime + valuesPerNode * raster.toMilli();
                    }
                }
                // Only raw reads are answered here; a read for modified values gets the same
                // unsupported status for every requested node.
                if (!readRawDetails.getIsReadModified()) {
                    LinkedHashMap<HistoryReadValueId, VariableInstance> rviInstances = new LinkedHashMap<>();
                    Map<VariableInstance, IVarValue[]> instanceValues = new LinkedHashMap<>();
                    readValueIds.stream()
                            .filter(rvi -> (instanceNodes.containsKey(rvi.getNodeId())))
                            .forEach(rvi -> rviInstances.put(rvi, instanceNodes.get(rvi.getNodeId())));
                    // distinct() loads each instance once; allValues is used index-aligned with
                    // this array.
                    VariableInstance[] instances = rviInstances.values().stream().distinct().toArray(VariableInstance[]::new);
                    IVarValuesCollection[] allValues = Server.getRawValuesViews().getGlobalView()
                            .getValuesSync(instances, Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTime));
                    for (int i = 0; i < instances.length; i++)
                        instanceValues.put(instances[i], allValues[i].toArray());
                    for (HistoryReadValueId readValueId : readValueIds) {
                        VariableInstance instance = rviInstances.get(readValueId);
                        // Read ids for nodes without an instance get an unsupported status entry,
                        // so results stay aligned with the request by position.
                        if (instance == null) {
                            results.add(new HistoryReadResult(new StatusCode(StatusCodes.Bad_HistoryOperationUnsupported), null, null));
                            continue;
                        }
                        IVarValue[] vvValues = instanceValues.get(instance);
                        // noData stays true when the series is empty or every value is invalid;
                        // that id then gets a fixed status instead of HistoryData.
                        boolean noData = true;
                        for (IVarValue val : vvValues)
                            if (val.isValid()) {
                                noData = false;
                                break;
                            }
                        HistoryReadResult historyReadResult;
                        if (noData)
                            historyReadResult = new HistoryReadResult(new StatusCode(10813440L), null, null);
                        else {
                            DataValue[] dvValues = convertHistoricalValues(readRawDetails,
                                    timestamps,
                                    inverseOrder,
                                    raster,
                                    valuesStartTs,
                                    valuesEndTs,
                                    vvValues);
                            HistoryData historyData = new HistoryData(dvValues);
                            // The continuation point is null, so the whole series is returned in a
                            // single response.
                            historyReadResult = new HistoryReadResult(
                                    StatusCode.GOOD,
                                    null,
                                    ExtensionObject.encode(server.getSerializationContext(), historyData));
                        }
                        results.add(historyReadResult);
                    }
                } else {
                    readValueIds.forEach(rvi -> results.add(new HistoryReadResult(new StatusCode(StatusCodes.Bad_HistoryOperationUnsupported), null, null)));
                }
            } else {
                // Other details types are logged, and every id gets one fixed status.
                logger.warning(new StringBuilder("Unsupported history read reaquest: ").append(readDetails.toString()).toString());
                results.clear();
                readValueIds.forEach(rvi -> results.add(new HistoryReadResult(new StatusCode(2154954752L), null, null)));
            }
            context.success(results);
        } catch (Exception exc) {
            // Any exception, including one from a view call, fails the whole request instead of
            // reporting per-id results.
            logger.error("Error reading historical data", exc);
            context.failure(StatusCodes.Bad_InternalError);
        }
    }

    /**
     * Maps a view value to a DataValue; the source time is the value's end timestamp in epoch
     * milliseconds.
     */
    private static DataValue convertVarValue(IVarValue varValue, TimestampsToReturn timestamps, DateTime serverTime) {
        DateTime sourceTime = new DateTime(java.util.Date.from(Instant.ofEpochMilli(varValue.getEndTimestamp())));
        StatusCode status;
        // Valid values are GOOD only at quality 1 or above; a quality of 0.8 gives UNCERTAIN.
        if (varValue.isValid())
            status = varValue.getQuality() >= 1d
                    ? StatusCode.GOOD
                    : StatusCode.UNCERTAIN;
        else {
            // Invalid values flagged Missing with a NaN source get their own fixed code; any other
            // invalid value gets BAD.
            if (varValue.getPlausibility() == Plausibility.Missing && varValue.getValueSource() == ValueSource.NaN)
                status = new StatusCode(2157641728L);
            else
                status = StatusCode.BAD;
        }
        DataValue dv;
        // The timestamps setting chooses which times are attached; history conversions pass a null
        // server time. Any other setting returns Bad_NodeIdUnknown without a value.
        switch (timestamps) {
            case Source:
                dv = new DataValue(new Variant(varValue.getValue()), status, sourceTime);
                break;
            case Server:
                dv = new DataValue(new Variant(varValue.getValue()), status, serverTime);
                break;
            case Both:
                dv = new DataValue(new Variant(varValue.getValue()), status, sourceTime, serverTime);
                break;
            case Neither:
                dv = new DataValue(new Variant(varValue.getValue()), status);
                break;
            default:
                dv = new DataValue(StatusCodes.Bad_NodeIdUnknown);
                break;
        }
        return dv;
    }

    /**
     * Converts a loaded series into DataValues, oldest first in forward mode and newest first in
     * inverse mode. When ReturnBounds is set it may add bound entries, each with a null value, a
     * fixed status and a time taken from the request or the view range. Bound entries count toward
     * the value limit.
     */
    private DataValue[] convertHistoricalValues(ReadRawModifiedDetails readRawDetails,
                                                TimestampsToReturn timestamps,
                                                boolean inverseOrder,
                                                Raster raster,
                                                long valuesStartTs,
                                                long valuesEndTs,
                                                IVarValue[] vvValues) {
        ArrayList<DataValue> dvValues = new ArrayList<>();
        // Zero requested values means no limit. Otherwise the output stops once the list reaches
        // the limit: with a limit of 3 and a leading bound, you get the bound plus two values.
        long maxNumValues = readRawDetails.getNumValuesPerNode().intValue() > 0
                ? readRawDetails.getNumValuesPerNode().longValue()
                : Long.MAX_VALUE;
        if (!inverseOrder) {
            if (readRawDetails.getReturnBounds()) {
                // The start time is never null here, since forward mode is chosen only when it is
                // set. A leading bound is added when the start lies before the first step after
                // valuesStartTs.
                if (readRawDetails.getStartTime().getJavaTime() < valuesStartTs + raster.toMilli())
                    dvValues.add(new DataValue(null,
                            new StatusCode(2161573888L),
                            readRawDetails.getStartTime())
                    );
            }
            for (int i = 0; i < vvValues.length; i++) {
                dvValues.add(convertVarValue(vvValues[i], timestamps, null));
                if (dvValues.size() >= maxNumValues)
                    break;
            }
            if (readRawDetails.getReturnBounds()) {
                // A trailing bound is added only while below the limit. An open end places it one
                // step past valuesEndTs; an end beyond valuesEndTs places it at that requested
                // end.
                if (dvValues.size() < maxNumValues) {
                    if (readRawDetails.getEndTime().isNull())
                        dvValues.add(new DataValue(
                                null,
                                new StatusCode(2161573888L),
                                new DateTime(java.util.Date.from(Instant.ofEpochMilli(valuesEndTs + raster.toMilli()))))
                        );
                    else if (readRawDetails.getEndTime().getJavaTime() > valuesEndTs)
                        dvValues.add(new DataValue(
                                null,
                                new StatusCode(2161573888L),
                                readRawDetails.getEndTime())
                        );
                }
            }

        } else {
            // Inverse mode means the request had start after end, or a null start. The leading
            // bound uses the set start when it is at or after valuesEndTs, or else the end when it
            // lies beyond valuesEndTs.
            if (readRawDetails.getReturnBounds()) {
                if (!readRawDetails.getStartTime().isNull()) {
                    if (readRawDetails.getStartTime().getJavaTime() >= valuesEndTs)
                        dvValues.add(new DataValue(
                                null,
                                new StatusCode(2161573888L),
                                readRawDetails.getStartTime())
                        );
                } else {
                    if (readRawDetails.getEndTime().getJavaTime() > valuesEndTs)
                        dvValues.add(new DataValue(
                                null,
                                new StatusCode(2161573888L),
                                readRawDetails.getEndTime())
                        );
                }
            }
            // Walking from the last index to the first puts the newest value first.
            for (int i = vvValues.length - 1; i >= 0; i--) {
                dvValues.add(convertVarValue(vvValues[i], TimestampsToReturn.Source, null));
                if (dvValues.size() >= maxNumValues)
                    break;
            }
            if (readRawDetails.getReturnBounds()) {
                if (dvValues.size() < maxNumValues) {
                    // A null start places the trailing bound at valuesStartTs. Otherwise the
                    // request's end, the earlier time in a swapped request, gets the bound when it
                    // lies before the first step after valuesStartTs.
                    if (readRawDetails.getStartTime().isNull())
                        dvValues.add(new DataValue(
                                null,
                                new StatusCode(2161573888L),
                                new DateTime(java.util.Date.from(Instant.ofEpochMilli(valuesStartTs))))
                        );
                    else if (readRawDetails.getEndTime().getJavaTime() < valuesStartTs + raster.toMilli())
                        dvValues.add(new DataValue(
                                null,
                                new StatusCode(2161573888L),
                                readRawDetails.getEndTime())
                        );
                }
            }
        }
        return dvValues.toArray(new DataValue[0]);
    }

    @Override
    public void write(AttributeServices.WriteContext context, List<WriteValue> writeValues) {
        List<StatusCode> results = Lists.newArrayListWithCapacity(writeValues.size());
        for (WriteValue writeValue : writeValues) {
            UaNode node = getNodeManager().get(writeValue.getNodeId());
            if (node != null) {
                try {
                    node.writeAttribute(
                            new AttributeContext(context),
                            writeValue.getAttributeId(),
                            writeValue.getValue(),
                            writeValue.getIndexRange()
                    );
                    results.add(StatusCode.GOOD);
                    // Logged only after a successful write; the attribute name comes from
                    // AttributeId.from, or "unknown" if the id matches none.
                    logger.info(
                            String.format(
                                    "Wrote value %s to %s attribute of %s",
                                    writeValue.getValue().getValue(),
                                    AttributeId.from(writeValue.getAttributeId()).map(Object::toString).orElse("unknown"),
                                    node.getNodeId()));
                } catch (UaException e) {
                    logger.error(String.format("Unable to write value=%s", writeValue.getValue()), e);
                    // The exception's own status code is reported for this item.
                    results.add(e.getStatusCode());
                }
            } else {
                results.add(new StatusCode(StatusCodes.Bad_NodeIdUnknown));
            }
        }
        context.success(results);
    }

    /**
     * Data item and monitoring callbacks are handed straight to the subscription model created in
     * the constructor.
     */
    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }

    @Override
    public void browse(ViewServices.BrowseContext context, ViewDescription viewDescription, NodeId nodeId) {
        // An unknown id fails the whole browse with Bad_NodeIdUnknown.
        if (getNodeManager().containsNode(nodeId)) {
            List<Reference> references = getNodeManager().getReferences(nodeId);
            context.success(references);
        } else {
            context.failure(StatusCodes.Bad_NodeIdUnknown);
        }
    }

    @Override
    public void getReferences(ViewServices.BrowseContext context, ViewDescription viewDescription, NodeId nodeId) {
        // There is no existence check here; the result is whatever the node manager holds for the
        // id.
        List<Reference> references = getNodeManager().getReferences(nodeId);
        context.success(references);
    }
}
