/*
 * Simulates a process interface that yields random measurements without any real protocol.
 * doConnect and doDisconnect only switch the state field. createNodes maps each data source key to
 * itself, checkIsPresent and checkCanRead report every node as available, and readValues returns
 * one fresh random value for each requested node. Browsing, full signal lookup, single
 * current-value reads and writes all return null.
 */
package de.selnenia.ewms.server.datasource.noprot.randomgenerator;

import com.google.common.collect.Table;

import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.IDataSource;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.datasource.opcua.datatypes.SignalDataValue;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.server.datasource.IProcessInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Random value generator
 */
public class ProcessInterface implements IProcessInterface<String> {

    private final IDataSource dataSource;

    /**
     * Starts as New and is changed only by doConnect and doDisconnect, so getState reflects the
     * last of those calls rather than any external link.
     */
    private DataClientState state = DataClientState.New;

    public ProcessInterface(IDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public IDataSource getDataSource() {
        return this.dataSource;
    }

    @Override
    public OperationResult doConnect() {
        // Nothing is opened here, so connecting cannot fail and always reports success.
        state = DataClientState.Connected;
        return OperationResult.SUCCESS;
    }

    @Override
    public void doDisconnect() {
        state = DataClientState.Disconnected;
    }

    @Override
    public DataClientState getState() {
        return state;
    }

    @Override
    public SignalId[] getSignals(SignalId rootNode) throws ExecutionException, UnsupportedOperationException {
        // no browsing
        return null;
    }

    @Override
    public SignalId getFullSignalDefinition(SignalId signalId) throws ExecutionException {
        return null;
    }

    @Override
    public SignalDataValue getCurrentValue(SignalId node) throws ExecutionException {
        return null;
    }

    /**
     * Each key is used as its own node
     */
    @Override
    public Map<String, String> createNodes(DataGroup group, Collection<String> dataSourceKeys) throws Exception {
        Map<String, String> nodes = new HashMap<>();
        // Identity mapping: the node id is the key itself, and duplicate keys collapse into one
        // map entry.
        dataSourceKeys.forEach(s -> nodes.put(s, s));
        return nodes;
    }

    /**
     * Presence is delegated to readability, so both checks return the same all-true array.
     */
    @Override
    public boolean[] checkIsPresent(DataGroup droup, ArrayList<String> toolboxNode) {
        // all present
        return checkCanRead(droup, toolboxNode);
    }

    @Override
    public boolean[] checkCanRead(DataGroup droup, ArrayList<String> toolboxNode) {
        // all can be read
        final boolean[] result = new boolean[toolboxNode.size()];
        // A new boolean array starts all false, so each slot must be set explicitly; an empty node
        // list yields an empty array.
        for (int i = 0; i < result.length; i++) {
            result[i] = true;
        }
        return result;
    }

    @Override
    public Map<String, List<MeasuredValue>> readValues(DataGroup group, Set<String> nodes, long requestTs, long executionInterval, long timeoutMs, long maxAgeMs)
            throws TimeoutException, ExecutionException, InterruptedException, IOException {
        Map<String, List<MeasuredValue>> result = new HashMap<>();
        for (String node : nodes) {
            // Each node gets one value stamped from requestTs minus executionInterval up to
            // requestTs; for example, requestTs 10000 and an interval of 1000 give 9000 and 10000.
            // The value is Math.random() times 100, which lies in [0, 100). timeoutMs and maxAgeMs
            // are not used.
            result.put(node, Collections.singletonList(
                    new MeasuredValue(
                            requestTs - executionInterval,
                            requestTs,
                            Math.random() * 100,
                            1.0)
            ));
        }
        return result;
    }

    @Override
    public Map<VariableInstance, Boolean> writeValues(DataGroup group, Table<String, VariableInstance, IVarValue> writeValues, long requestTs, long executionInterval, long timeoutMs)
            throws TimeoutException, ExecutionException, InterruptedException, IOException {
        return null;
    }

}
