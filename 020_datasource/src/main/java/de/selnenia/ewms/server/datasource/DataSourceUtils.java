/*
 * Imports missing historical measurement values from connected data sources into measurement
 * storage. The public entry point splits a time range into raster-length steps under a class-wide
 * lock. For each step it activates nodes that have become reachable again and asks storage which
 * intervals each variable instance lacks. It merges close intervals and groups instances that
 * share the same interval set. Each connector then reads values in node batches, converts units
 * and writes them to storage in chunks. A connector/node historizing-flag table is shared by all
 * steps of one import, so nodes already in it are not asked again; progress goes to the logger and
 * LogDB.
 */
package de.selnenia.ewms.server.datasource;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataGroupType;
import de.selnenia.ewms.core.log.LogLevel;
import de.selnenia.ewms.core.log.LogMessage;
import de.selnenia.ewms.core.log.LogType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.server.datasource.bundle.Activator;
import de.selnenia.ewms.server.datasource.component.DataSourceServer;
import de.selnenia.ewms.server.db.rawmeasurements.MeasurementsStorageUtils;
import de.selnenia.ewms.server.logger.LogDB;
import de.selnenia.ewms.server.storage.MeasurementsStorage;
import de.selnenia.ui.formats.TimeFormatType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.fx.core.log.Logger;

public class DataSourceUtils {

    /**
     * Lock held for a whole public import, so concurrent callers run one after another and never
     * share an isHistorizing table.
     */
    private static final Object IMPORT_HIST_VALUES_SYNC_OBJ = new Object();

    private static final Logger logger = Activator.getLoggerFactory().createLogger(DataSourceUtils.class.getCanonicalName());
    /**
     * Read once at class load from a system property, default 50, clamped to at least 1; a
     * non-numeric value makes parseInt throw during class initialisation.
     */
    private static final int MAX_NODES_PER_REQEST = Math.max(1, Integer.parseInt(System.getProperty("datasource.historical_import.max_nodes_per_request", "50")));
    /**
     * Same handling as the batch size, default 12: instances with more missing intervals than this
     * get them merged down to this count.
     */
    private static final int MAX_INTERVALS_PER_INSTANCE = Math.max(1, Integer.parseInt(System.getProperty("datasource.historical_import.max_intervals_per_instance", "12")));
    /**
     * Number of collected values after which the accumulated batch is written to storage instead
     * of being held in memory.
     */
    private static final int FLUSH_RECORDS = 200000;

    /**
     * Throws IllegalArgumentException when to is not after from, and returns the sum of values
     * imported over all steps. The first step ends at the raster end of from, or at to if that is
     * earlier. Each later step is step.toMilli() long, with the last one clipped at to. Example
     * with a one-hour raster whose getRasterEnd(10:00) returns 10:00, from 10:00 and to 12:30: the
     * steps are 10:00-11:00, 11:00-12:00 and 12:00-12:30.
     */
    public static long importHistoricalValues(Instant from, Instant to, Raster step) throws Exception {
        synchronized (IMPORT_HIST_VALUES_SYNC_OBJ) {
            final LocalDateTime localFrom = LocalDateTime.ofInstant(from, ZoneOffset.systemDefault());
            final LocalDateTime localTo = LocalDateTime.ofInstant(to, ZoneOffset.systemDefault());
            logger.debugf("Try import historical data for time range from %s to %s",
                    TimeFormatType.DateTimeHMs.format(localFrom),
                    TimeFormatType.DateTimeHMs.format(localTo));

            final long fromTs = from.toEpochMilli();
            final long toTs = to.toEpochMilli();
            if (toTs <= fromTs) {
                throw new IllegalArgumentException();
            }
            long stepBegin = fromTs;
            long stepEnd = Math.min(toTs, step.getRasterEnd(fromTs));
            // When from already sits on a raster end, the first step would have zero length, so it
            // is stretched by one raster length.
            if (stepEnd == fromTs){
                stepEnd = stepEnd + step.toMilli();
            }
            long importedValuesCount = 0;
            // Created once per public call and passed to every step, so historizing answers from
            // earlier steps are reused.
            final Table<AbstractToolboxConnector<?>, Object, Boolean> isHistorizing = HashBasedTable.create();

            while (stepBegin < toTs) {
                importedValuesCount += importHistoricalValues(Instant.ofEpochMilli(stepBegin), Instant.ofEpochMilli(stepEnd), isHistorizing);
                stepBegin = stepEnd;
                stepEnd = Math.min(toTs, stepEnd + step.toMilli());
            }
            return importedValuesCount;
        }
    }

    /**
     * Handles one step: it collects instances, computes and merges their missing intervals, then
     * runs the per-connector import. An exception from one connector is logged, and the remaining
     * connectors still run.
     */
    private static long importHistoricalValues(Instant from, Instant to, Table<AbstractToolboxConnector<?>, Object, Boolean> isHistorizing) throws Exception {
        final LocalDateTime localFrom = LocalDateTime.ofInstant(from, ZoneOffset.systemDefault());
        final LocalDateTime localTo = LocalDateTime.ofInstant(to, ZoneOffset.systemDefault());
        logger.debugf("Partial import of historical data for time range from %s to %s",
                TimeFormatType.DateTimeHMs.format(localFrom),
                TimeFormatType.DateTimeHMs.format(localTo));

        // Activate nodes from connected connectors
        final Set<VariableInstance> connectedInstances = new HashSet<>();
        // Only connected clients whose process interface, after unwrapping a
        // ProcessInterfaceWrapper, can read history contribute instances.
        for (AbstractToolboxConnector<?> connector : DataSourceServer.getToolboxConnectors()) {
            final DataClient<?> client = connector.getClient();
            if (client.getState() != DataClientState.Connected) {
                continue;
            }
            IProcessInterface<?> pi = client.getProcessInterface();
            if (pi instanceof ProcessInterfaceWrapper) {
                pi = ((ProcessInterfaceWrapper<?>) pi).getCurrentInterface();
            }
            if (!(pi instanceof IHistorizableProcessInterface<?>)) {
                continue;
            }
            // Instances are collected before unavailable nodes are activated, so nodes reactivated
            // here only join the missing-interval query from the next step on.
            connectedInstances.addAll(connector.getToolboxNodes().getAvailableNodeInstances().values());
            // Silent mode skips the per-node debug line for every reactivated node.
            activateUnavailableNodes(connector, true);
        }

        //Extract missing data intervals
        final Map<VariableInstance, TsIntervals> instanceMissingIntervals = MeasurementsStorage.getInstance().getMissingIntervals(connectedInstances, from.toEpochMilli(),
                to.toEpochMilli());
        for (Map.Entry<VariableInstance, TsIntervals> entry : instanceMissingIntervals.entrySet()) {
            TsIntervals intervals = entry.getValue();
            // Instances with no interval list, or few enough intervals, keep them unchanged.
            if (intervals == null || intervals.getIntervals().size() <= MAX_INTERVALS_PER_INSTANCE) {
                continue;
            }

            // Assumes getIntervals returns an ArrayList and edits it in place, so the TsIntervals
            // object itself shrinks. The merge reads each gap as the next interval's start minus
            // the current one's end.
            @SuppressWarnings("unchecked")
            final ArrayList<TsInterval> intervalsList = (ArrayList<TsInterval>) intervals.getIntervals();
            // Reduce intervals count to at most MAX_INTERVALS_PER_INSTANCE by uniting nearest intervals
            while (intervals.getIntervals().size() > MAX_INTERVALS_PER_INSTANCE) {
                // find smallest gap between neighbouring intervals
                long dist = intervalsList.get(1).getFromTs() - intervalsList.get(0).getToTs();
                // The strict < comparison keeps the earliest pair when several gaps are equally
                // small.
                int index = 0; // index of first uniting interval
                for (int i = 1; i < intervalsList.size() - 1; i++) {
                    final long distCandidate = intervalsList.get(i + 1).getFromTs() - intervalsList.get(i).getToTs();
                    if (distCandidate < dist) {
                        dist = distCandidate;
                        index = i;
                    }
                }
                // replace nearest interval by united interval
                TsInterval interval = intervalsList.get(index);
                // Removing the right neighbour and replacing the left one with a span from its
                // start to the neighbour's end closes the gap. Example with a limit of 2:
                // [0,10],[12,20],[50,60] has gaps 2 and 30, so it becomes [0,20],[50,60], and the
                // merged interval also covers 10-12.
                TsInterval nextInterval = intervalsList.remove(index + 1);
                intervalsList.set(index, new TsInterval(interval.getFromTs(), nextInterval.getToTs()));
            }
        }

        // Inverts the map so that instances with equal interval sets, as judged by HashMultimap's
        // equals and hashCode, share one key and can be read in one request.
        final Multimap<TsIntervals, VariableInstance> missingIntervals = HashMultimap.create();
        instanceMissingIntervals.forEach((instance, nodeIntervals) -> missingIntervals.put(nodeIntervals, instance));

        long importedValuesCount = 0;
        // Import data from data sources
        for (AbstractToolboxConnector<?> connector : DataSourceServer.getToolboxConnectors()) {
            // Each connector is tried separately, and its failure only costs its own values.
            try {
                importedValuesCount += importHistoricalValues(missingIntervals, isHistorizing, connector);
            } catch (Exception exc) {
                logger.errorf("Error importing connector '%s' data", exc, connector.getName());
            }
        }

        return importedValuesCount;
    }

    /**
     * Imports one connector's share of the missing intervals and returns how many values it wrote.
     * It returns 0 for disconnected clients, non-historizable interfaces, groups that are not read
     * groups, and groups with historical import disabled.
     */
    private static <N> long importHistoricalValues(Multimap<TsIntervals, VariableInstance> missingIntervals,
            Table<AbstractToolboxConnector<?>, Object, Boolean> isHistorizing, AbstractToolboxConnector<N> connector)
                    throws Exception {

        final DataClient<N> client = connector.getClient();
        // Checked again because the state can change between the step's collection loop and this
        // call.
        if (client.getState() != DataClientState.Connected) {
            return 0;
        }

        // Check if process interface support historical values reading  
        IProcessInterface<N> pi = client.getProcessInterface();
        if (pi instanceof ProcessInterfaceWrapper) {
            pi = ((ProcessInterfaceWrapper<N>) pi).getCurrentInterface();
        }
        IHistorizableProcessInterface<N> hpi = null;
        if (pi instanceof IHistorizableProcessInterface) {
            hpi = (IHistorizableProcessInterface<N>) pi;
        } else {
            return 0;
        }

        final DataGroup dg = connector.getGroup();
        final Raster raster = dg.getSampleRaster();

        // Skip groups that are not read groups or have historical import disabled
        if (dg.getType() != DataGroupType.Read || dg.isDisableHistoricalImport()) {
            return 0;
        }

        // One node can map to several variable instances, and every one of them receives that
        // node's values.
        final Multimap<N, VariableInstance> connectedNodes = connector.getToolboxNodes().getAvailableNodeInstances();

        // Update historizing flags map
        final Set<N> checkHistorizingNodes = connectedNodes.keys().stream().filter(n -> !isHistorizing.row(connector).keySet().contains(n))
                .collect(Collectors.toSet());
        // Only nodes missing from this connector's row of the table are queried, and the answers
        // are merged into the row. The namespace comes from the unwrapped process interface's data
        // source.
        hpi.isHistorizing(dg.getResultNamespace(client.getProcessInterface().getDataSource()), dg.getPropertiesDefinition(), checkHistorizingNodes)
                .forEach((n, historizing) -> isHistorizing.put(connector, n, historizing));

        // Reverse lookup from instance to node; if an instance appears under several nodes, the
        // last entry iterated wins.
        final Map<VariableInstance, N> connectedInstances = new HashMap<>();
        for (Map.Entry<N, VariableInstance> entry : connectedNodes.entries()) {
            connectedInstances.put(entry.getValue(), entry.getKey());
        }

        printMissingIntervalsMsg(dg, missingIntervals, connectedInstances, isHistorizing.row(connector));
        // Built before reading so that it can count the total number of requests up front for the
        // percentage.
        ImportStitistics<N> stats = new ImportStitistics<N>(missingIntervals, connectedInstances, isHistorizing.row(connector));

        long importedValuesCount = 0;
        int measuredValuesCount = 0;
        // Holds values per instance across intervals and batches until a flush writes and clears
        // them.
        final Map<VariableInstance, IVarValuesCollection> importValues = new HashMap<>();
        try {
            for (Map.Entry<TsIntervals, Collection<VariableInstance>> missingIntervalsEntry : missingIntervals.asMap().entrySet()) {

                final TsIntervals intervals = missingIntervalsEntry.getKey();
                Collection<VariableInstance> instances = missingIntervalsEntry.getValue();
                // Interval groups with nothing missing produce no request.
                if (intervals.isEmpty()) {
                    continue;
                }

                // Keeps only instances that this connector serves, since the multimap holds
                // instances of every connector.
                final Set<VariableInstance> filteredInstances = instances.stream().filter(i -> connectedInstances.containsKey(i)).collect(Collectors.toSet());
                final Set<N> requestNodes = new HashSet<>();

                // filter "not historizing" nodes
                for (VariableInstance instance : filteredInstances) {
                    final N nodeId = connectedInstances.get(instance);
                    final Boolean nodeHistorizable = isHistorizing.get(connector, nodeId);
                    // A node whose flag is absent from the table is not requested, just like a
                    // node reported as not historizing.
                    if (nodeHistorizable != null && nodeHistorizable) {
                        requestNodes.add(nodeId);
                    }
                }
                if (requestNodes.isEmpty()) {
                    continue;
                }


                // Divide nodes into packets of at most MAX_NODES_PER_REQEST nodes per request
                final LinkedList<N> nodesPool = new LinkedList<>(requestNodes);
                requestNodes.clear();
                while (!nodesPool.isEmpty()) {
                    // Fill requests nodes list
                    while (requestNodes.size() < MAX_NODES_PER_REQEST && !nodesPool.isEmpty()) {
                        requestNodes.add(nodesPool.removeFirst());
                    }

                    // Every batch is read once for every interval of the group.
                    for (TsInterval interval : intervals.getIntervals()) {
                        // Bounds are widened outward to raster boundaries so that the source
                        // returns whole raster slots.
                        final Instant importFrom = Instant.ofEpochMilli(raster.getRasterBegin(interval.getFromTs()));
                        final Instant importTo = Instant.ofEpochMilli(raster.getRasterEnd(interval.getToTs()));

                        final Map<N, IVarValuesCollection> historicalValues;
                        try {
                            historicalValues = hpi.readHistoricalValues(dg.getResultNamespace(client.getProcessInterface().getDataSource()),
                                    dg.getPropertiesDefinition(), requestNodes, importFrom, importTo, dg.getSampleRaster());
                            // Statistics advance only after a successful read; a failed read is
                            // logged, and that interval is skipped for this batch.
                            stats.updateStats(requestNodes, historicalValues);
                            final LogMessage lm = stats.getIntermidiateMessage();
                            if (lm != null) {
                                logger.debug(lm.getMessage());
                                LogDB.addMessage(lm);
                            }
                        } catch (Exception exc) {
                            logger.error("Error reading historical data", exc);
                            continue;
                        }

                        if (historicalValues == null) {
                            continue;
                        }

                        // Collect node values for import
                        for (N nodeId : requestNodes) {
                            // Every instance mapped to the node receives a copy of the node's
                            // values.
                            instances = connectedNodes.get(nodeId);
                            final IVarValuesCollection nodeValuesList = historicalValues.get(nodeId);

                            if (nodeValuesList == null || nodeValuesList.isEmpty()) {
                                continue;
                            }

                            for (VariableInstance instance : instances) {

                                // Values arrive in the instance's archive unit and are converted
                                // to the variable's unit only when the two differ. Each value is
                                // cast to MeasuredValue, so any other value type throws
                                // ClassCastException.
                                final MeasuringUnit datasourceUnit = instance.getResultArchiveMeasuringUnit();
                                final MeasuringUnit variableUnit = instance.getVariable().getMeasuringUnit();
                                IVarValuesCollection mvals = importValues.get(instance);
                                if (mvals == null) {
                                    mvals = new IVarValuesCollection();
                                    importValues.put(instance, mvals);
                                }
                                for (IVarValue val : nodeValuesList) {
                                    MeasuredValue mv = (MeasuredValue) val;
                                    if (!datasourceUnit.equals(variableUnit)) {
                                        // copy keeps the rest of the measured value and replaces
                                        // only its numeric value with the converted one.
                                        mv = mv.copy(variableUnit.convert(mv.getValue(), datasourceUnit));
                                    }
                                    mvals.add(mv);
                                    measuredValuesCount++;
                                }
                            }
                        }
                    }

                    // Cleared so that the next batch starts empty.
                    requestNodes.clear();
                    // Checked only after a whole batch, so a flush can hold more than
                    // FLUSH_RECORDS values. The collections are closed before the import, and the
                    // map and counter are reset afterwards.
                    if (measuredValuesCount >= FLUSH_RECORDS) {
                        logger.infof("Flush import of %d values", measuredValuesCount);
                        importValues.values().forEach(c -> c.close());
                        MeasurementsStorageUtils.importMeasurements(Long.MAX_VALUE, importValues, true);
                        importValues.clear();
                        importedValuesCount += measuredValuesCount;
                        measuredValuesCount = 0;
                    }
                }
            }

            // Final progress message, emitted only if some read happened since the last message.
            LogMessage lm = stats.getLogMessage();
            if (lm != null) {
                logger.debug(lm.getMessage());
                LogDB.addMessage(lm);
            }

            // Writes whatever is left below the flush threshold.
            if (measuredValuesCount > 0) {
                logger.infof("Flush import of %d values", measuredValuesCount);
                importValues.values().forEach(c -> c.close());
                MeasurementsStorageUtils.importMeasurements(Long.MAX_VALUE, importValues, true);
                importValues.clear();
                importedValuesCount += measuredValuesCount;
            }

            return importedValuesCount;
        } finally {
            // After a normal run the map is already empty; this closes collections left behind
            // when an exception leaves early.
            importValues.values().forEach(c -> c.close());
        }
    }

    /**
     * Non-silent variant: each reactivated node is logged at debug level.
     */
    public static <N> void activateUnavailableNodes(AbstractToolboxConnector<N> toolboxConnector) {
        activateUnavailableNodes(toolboxConnector, false);
    }

    /**
     * Asks the connector which of its currently unavailable nodes respond again and activates
     * those. The list copy keeps indexes stable, because checkNodeIsAvailable answers with an
     * array parallel to it.
     */
    public static <N> void activateUnavailableNodes(AbstractToolboxConnector<N> toolboxConnector, boolean silent) {
        Collection<N> reactivatedNodes = new LinkedList<>();
        ArrayList<N> unavailalbleNodes = new ArrayList<>(toolboxConnector.getToolboxNodes().getUnavailableNodes());

        boolean[] nodesAvailable = toolboxConnector.checkNodeIsAvailable(unavailalbleNodes);

        for (int i = 0; i < unavailalbleNodes.size(); i++) {
            if (nodesAvailable[i]) {
                N node = unavailalbleNodes.get(i);
                reactivatedNodes.add(node);
            }
        }

        // activateNodes is called only when at least one node came back.
        if (!reactivatedNodes.isEmpty()) {
            toolboxConnector.getToolboxNodes().activateNodes(reactivatedNodes);
            if (!silent) {
                reactivatedNodes.forEach(reactivatedNode -> logger.debug(String.format("Activate %s", reactivatedNode)));
            }
        }
    }


    /**
     * Tracks requests done and values read for one connector import and builds progress log
     * messages with an elapsed time and a percentage.
     */
    private static class ImportStitistics<N> {

        private final long initialTime = System.nanoTime();
        /**
         * Time of the last emitted message, used for the 10-second throttle; initialTime stays
         * fixed for the elapsed total.
         */
        private long time = initialTime;
        private int importedValues = 0;
        private int stepsDone = 0;
        private final int totalSteps;
        /**
         * Set by each update and cleared when a message is built, so no message repeats without
         * new progress.
         */
        private boolean updated = false;

        /**
         * Computes totalSteps as the sum over interval groups of the batch count multiplied by the
         * interval count. Example with a limit of 50: 120 nodes and 3 intervals give 3 batches
         * times 3 = 9 steps.
         */
        public ImportStitistics(Multimap<TsIntervals, VariableInstance> missingIntervals, Map<VariableInstance, N> connectedInstances, Map<Object, Boolean> isHistorizing) {
            int totalSteps = 0;
            for (Map.Entry<TsIntervals, Collection<VariableInstance>> missingIntervalsEntry : missingIntervals.asMap().entrySet()) {
                final TsIntervals intervals = missingIntervalsEntry.getKey();
                Collection<VariableInstance> instances = missingIntervalsEntry.getValue();
                if (intervals.isEmpty()) {
                    continue;
                }

                final Set<VariableInstance> filteredInstances = instances.stream().filter(i -> connectedInstances.containsKey(i)).collect(Collectors.toSet());
                final Set<N> filteredNodes = new HashSet<>();

                // filter "not historizing" nodes
                for (VariableInstance instance : filteredInstances) {
                    final N nodeId = connectedInstances.get(instance);
                    final Boolean nodeHistorizable = isHistorizing.get(nodeId);
                    // Unlike the import loop, nodes with no flag yet are counted here; only an
                    // explicit false excludes them.
                    if (nodeHistorizable != null && !nodeHistorizable) {
                        continue;
                    }
                    filteredNodes.add(nodeId);
                }

                // Integer ceiling of nodes divided by the batch size: 120/50 gives 2, and since
                // 100 < 120 it becomes 3.
                int intervalSteps = (filteredNodes.size() / MAX_NODES_PER_REQEST);
                if (intervalSteps * MAX_NODES_PER_REQEST < filteredNodes.size()) {
                    intervalSteps++;
                }
                totalSteps += intervalSteps * intervals.getIntervals().size();
            }
            this.totalSteps = totalSteps;
        }

        /**
         * One call per successful read. Values are counted only for nodes in the batch that
         * returned a collection.
         */
        public void updateStats(Set<N> requestNodes, Map<N, IVarValuesCollection> historicalValues) {
            stepsDone++;
            for (N nodeId : requestNodes) {
                final IVarValuesCollection values = historicalValues.get(nodeId);
                if (values != null) {
                    importedValues += values.size();
                }
            }
            updated = true;
        }

        /**
         * Returns null when nothing has changed since the last message. Otherwise it reports the
         * count, seconds since construction and the share of steps done, for example 4 of 9 as
         * 44.4%.
         */
        public LogMessage getLogMessage() {
            if (!updated) {
                return null;
            }
            final long now = System.nanoTime();
            final long span = now - initialTime;
            final double sek = span / 1e9;
            final double done = (double) (stepsDone) / (double) totalSteps * 100;
            final String msg = String.format("%s values imported in %.1f seconds (%.1f%% done)", importedValues, sek, done);
            time = now;
            updated = false;
            return new LogMessage(Instant.now(), de.selnenia.ewms.core.log.LogType.User, de.selnenia.ewms.core.log.LogLevel.INFO, "Historical Import", msg);
        }

        /**
         * Returns a message only if more than 10 seconds have passed since the last one, so long
         * imports report periodically without flooding the log.
         */
        public LogMessage getIntermidiateMessage() {
            final long now = System.nanoTime();
            if (now - time > 10000000000L) { // 10 seconds
                return getLogMessage();
            }
            return null;
        }
    }

    /**
     * Logs one summary of missing intervals for instances whose node is flagged historizing. The
     * count covers every interval, but only the first 29 are listed, and the 30th is replaced by
     * an ellipsis line.
     */
    private static <N> void printMissingIntervalsMsg(DataGroup dataGroup, final Multimap<TsIntervals, VariableInstance> missingIntervals, Map<VariableInstance, N> instanceNodes,
            Map<Object, Boolean> isHistorizing) {
        // Without any instance of this connector, nothing is counted or logged.
        if (instanceNodes.isEmpty()) {
            return;
        }

        int count = 0;
        StringBuilder missingIntervalsMsg = new StringBuilder("");

        for (Map.Entry<TsIntervals, VariableInstance> entry : missingIntervals.entries()) {
            final N nodeId = instanceNodes.get(entry.getValue());
            final Boolean nodeHistorizable = isHistorizing.get(nodeId);
            if (nodeHistorizable != null && nodeHistorizable) {
                for (TsInterval interval : entry.getKey().getIntervals()) {
                    ++count;
                    if (count < 30) {
                        if (missingIntervalsMsg.length() != 0) {
                            missingIntervalsMsg.append("\r\n");
                        }
                        missingIntervalsMsg.append(String.format("%s -> %s", entry.getValue().getFullName(), interval.toString()));
                    } else if (count == 30) {
                        missingIntervalsMsg.append("\r\n ...");
                    }
                }
            }

        }

        // The summary goes to LogDB as a user message and to the logger, and only when at least
        // one interval was found.
        if (count > 0) {
            final StringBuilder msg = new StringBuilder(String.format("Found %d missing intervals for historizable signal nodes at %s (%s)\r\n",
                    count, dataGroup.getDataSource().toString(), dataGroup.toString()));
            msg.append(missingIntervalsMsg.toString());

            final LogMessage logMessage = new LogMessage(Instant.now(), LogType.User, LogLevel.INFO, "Historical Import", msg.toString());
            LogDB.addMessage(logMessage);
            logger.info(msg.toString());
        }
    }
}
