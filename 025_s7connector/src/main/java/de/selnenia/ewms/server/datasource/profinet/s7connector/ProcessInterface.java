/*
 * Reads typed values from a data block of an S7 controller over TCP, using the s7connector
 * library, and turns them into time-stamped measured values for one data source. The constructor
 * prepares a connection builder from the data source's host, port and optional JSON instance
 * settings. doConnect must run before readValues, because reads go through the connection it
 * builds. readValues reads one contiguous byte span that covers all requested signals, can wait
 * for a sequence number in the block to change, and then slices each signal's values out of that
 * span. The last seen sequence number is kept between calls, so one instance follows one stream of
 * reads.
 */
package de.selnenia.ewms.server.datasource.profinet.s7connector;

import com.github.s7connector.api.DaveArea;
import com.github.s7connector.api.S7Serializable;
import com.github.s7connector.api.factory.S7ConnectorFactory;
import com.github.s7connector.impl.S7TCPConnection;
import com.github.s7connector.impl.serializer.converter.BitConverter;
import com.github.s7connector.impl.serializer.converter.ByteConverter;
import com.github.s7connector.impl.serializer.converter.IntegerConverter;
import com.github.s7connector.impl.serializer.converter.LongConverter;
import com.github.s7connector.impl.serializer.converter.RealConverter;
import com.google.common.collect.Table;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.IDataSource;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.datasource.opcua.datatypes.SignalDataValue;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.server.datasource.IProcessInterface;
import de.selnenia.ewms.server.datasource.profinet.s7connector.bundle.Activator;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.fx.core.log.Logger;

public class ProcessInterface implements IProcessInterface<S7SignalId> {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(ProcessInterface.class.getName());
	/**
	 * JSON keys are the field names with a capital first letter, for example "ByteOffset" for
	 * byteOffset. The same instance also prints S7SignalId.toString, so printed and parsed keys
	 * match.
	 */
	static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
	
	/**
	 * There is one shared converter per S7ValueType, and extractValue picks one by type.
	 */
	private static final S7Serializable BIT_CONVERETER = new BitConverter();
	private static final S7Serializable BYTE_CONVERETER = new ByteConverter();
	private static final S7Serializable WORD_CONVERETER = new IntegerConverter();
	private static final S7Serializable DWORD_CONVERETER = new LongConverter();
	private static final S7Serializable REAL_CONVERETER = new RealConverter();


	/**
	 * This is the IP address when it is set and non-empty, otherwise the host name.
	 */
	private final String hostIdentifier;
	private final S7ConnectorFactory.TCPConnectionBuilder connectionBuilder;
	private final IDataSource dataSource;

	/**
	 * It stays null until doConnect runs and is replaced on each later doConnect.
	 */
	private S7TCPConnection connector;
	/**
	 * It is volatile so that getState callers on other threads see the latest transition.
	 */
	private volatile DataClientState state = DataClientState.New;
	/**
	 * It stays null when the data source has no instance JSON or the JSON fails to parse;
	 * loadBytes treats null as all options off.
	 */
	private final S7Instance s7InstanceConfig;
	
	/**
	 * Negative infinity never equals a finite sequence number, so the first read with sequence
	 * numbers enabled never waits.
	 */
	private double lastSequenceNr = Double.NEGATIVE_INFINITY;
	
	public ProcessInterface(IDataSource dataSource) {
		this.dataSource = dataSource;

		boolean useIpAddr = dataSource.getHostIpAddr() != null && !dataSource.getHostIpAddr().isEmpty();
		hostIdentifier = useIpAddr ? dataSource.getHostIpAddr() : dataSource.getHostName();

		connectionBuilder = S7ConnectorFactory.buildTCPConnector();
		connectionBuilder.withHost(hostIdentifier);
		// Without a configured port the builder keeps the library's default port.
		if (dataSource.getHostPortNr() != null)
			connectionBuilder.withPort(dataSource.getHostPortNr());

		S7Instance config = null;
		if (dataSource.getInstance() != null) {
			try {
				// Gson returns null for empty input, which is why rack and slot are only applied
				// after a null check.
				config = GSON.fromJson(dataSource.getInstance(), S7Instance.class);
				
				// bind connection options
				if (config != null && config.getRack() != null)
					connectionBuilder.withRack(config.getRack());
				if (config != null && config.getSlot() != null)
					connectionBuilder.withSlot(config.getSlot());
							

			} catch (JsonSyntaxException exc) {
				// fromJson throws before rack or slot are applied, so a bad definition leaves the
				// builder with only host and port. The log shows a default S7Instance as a sample.
				config = null;
				logger.error("Error reading instance definition", exc);
				logger.error(String.format("Instance definition example: %s", GSON.toJson(new S7Instance())));
			}
		}
		this.s7InstanceConfig = config;
	}

	@Override
	public IDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * State goes from Connecting to Connected once build returns. Any exception sets Fault and is
	 * returned as an error result rather than thrown.
	 */
	@Override
	public OperationResult doConnect() {
		// A previous connection is closed first so that its socket does not stay open.
		if (connector != null)
			doDisconnect();
		try {
			state = DataClientState.Connecting;
			connector = (S7TCPConnection) connectionBuilder.build();
			state = DataClientState.Connected;
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			state = DataClientState.Fault;
			return new OperationResult(ResultType.UnexprectedError,
					String.format("Cannot extablish S7 Connection. Error: %s", exc.getLocalizedMessage()));
		}
	}

	/**
	 * The state becomes Disconnected even when there was no connection. A failing close sets
	 * Fault, and the connector reference is kept, so the next doConnect tries to close it again.
	 */
	@Override
	public void doDisconnect() {
		try {
			if (connector != null)
				connector.close();
			state = DataClientState.Disconnected;
		} catch (Exception exc) {
			state = DataClientState.Fault;
			logger.error("Disconnection error", exc);
		}
	}

	@Override
	public DataClientState getState() {
		return state;
	}

	@Override
	public SignalId[] getSignals(SignalId rootNode) throws ExecutionException, UnsupportedOperationException {
		return null;
	}

	/**
	 * The given id is returned unchanged, with no lookup against the controller.
	 */
	@Override
	public SignalId getFullSignalDefinition(SignalId signalId) throws ExecutionException {
		return signalId;
	}

	@Override
	public SignalDataValue getCurrentValue(SignalId node) throws ExecutionException {
		return null;
	}

	/**
	 * Each key is JSON for an S7SignalId, e.g.
	 * {"Type":"WORD","ByteOffset":20,"BitOffset":0,"ValuesCount":3}. Keys that fail to parse are
	 * logged and left out, so the map can hold fewer entries than the input. TreeMap orders
	 * entries by key string.
	 */
	@Override		
	public Map<String, S7SignalId> createNodes(DataGroup group, Collection<String> dataSourceKeys) {
		Map<String, S7SignalId> nodes = new TreeMap<>();
		for (String dataSourceKey : dataSourceKeys) {
			try {
				S7SignalId signalId = GSON.fromJson(dataSourceKey, S7SignalId.class);
				nodes.put(dataSourceKey, signalId);
			} catch (JsonSyntaxException e) {
				logger.error(String.format("Cannot parse signal '%s'. S7Connector SignalId example: %s", dataSourceKey,
						GSON.toJson(new S7SignalId(S7ValueType.REAL, 12, 0))));
			}
		}
		return nodes;
	}

	/**
	 * Every node is reported present, without contacting the controller.
	 */
	@Override
	public boolean[] checkIsPresent(DataGroup group, ArrayList<S7SignalId> toolboxNodes) {
		boolean result[] = new boolean[toolboxNodes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = true;
		}
		return result;
	}

	/**
	 * Every node is reported readable, without contacting the controller.
	 */
	@Override
	public boolean[] checkCanRead(DataGroup group, ArrayList<S7SignalId> toolboxNodes) {
		boolean result[] = new boolean[toolboxNodes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = true;
		}
		return result;
	}

	/**
	 * The namespace is lower-cased and every "db" is removed, so "DB103" gives "103" and then 103.
	 * A remainder that is not a number, or a null namespace, becomes an ExecutionException.
	 */
	private int getDb(String namespace) throws ExecutionException {
		try {
			return Integer.parseInt(namespace.toLowerCase().replaceAll("db", ""));
		} catch (Exception exc) {
			throw new ExecutionException("Cannot convert namespace to db nummer. Example: DB103", exc);
		}
	}
	
	/**
	 * A null or blank definition gives null, which readValues treats as sequence numbers off.
	 * Malformed JSON is wrapped in an ExecutionException.
	 */
	private S7DBProperties getDbProperties(String propertiesDefinition) throws ExecutionException {
		try {
			if (propertiesDefinition == null || propertiesDefinition.trim().isEmpty())
				return null;
			
			return GSON.fromJson(propertiesDefinition, S7DBProperties.class);
		} catch (Exception exc) {
			throw new ExecutionException("Cannot convert namespace to db nummer. Example: DB103", exc);
		}
	}
	
	@Override
	public Map<S7SignalId, List<MeasuredValue>> readValues(DataGroup group, Set<S7SignalId> toolboxNodes, long requestTs, long executionInterval, long timeoutMs, long maxAgeMs) throws TimeoutException, ExecutionException, InterruptedException, IOException {		
		Map<S7SignalId, List<MeasuredValue>> values = new HashMap<>();
		
		int db =  getDb(group.getResultNamespace(getDataSource()));
		S7DBProperties properties = getDbProperties(group.getPropertiesDefinition());
		
		// The read span runs from the smallest offset to the largest end. For example, a REAL at
		// 12 (4 bytes) and a WORD at 20 with 3 values (6 bytes) give minByte 12 and maxByte 26, so
		// one read of 14 bytes.
		int minByte = Integer.MAX_VALUE;
		int maxByte = Integer.MIN_VALUE;
		for (S7SignalId signalId : toolboxNodes) {
			minByte = Math.min(signalId.getByteOffset(), minByte);
			maxByte = Math.max(signalId.getByteOffset() + signalId.getBytes(), maxByte);
		}
		
		// Add some byte to read to retrieve revision number
		if (properties !=null && properties.getUseSequenceNr()) {
			// The span is widened to include the sequence number. A DWORD at byte 0 turns 12..26
			// into 0..26.
			int revisionByteBegin = properties.getSequenceNrByteOffset();			
			int revisionByteEnd = revisionByteBegin + properties.getSequenceNrType().getBytes();
			minByte = Math.min(minByte, revisionByteBegin);
			maxByte = Math.max(maxByte, revisionByteEnd);
		}
		
		byte[] data = loadBytes(db, minByte, maxByte - minByte);
		
		// If SequenceNr in use than wait until a new sequence number is present
		if (properties !=null && properties.getUseSequenceNr()) {
			double sequenceNr;
			
			// Offsets into data are relative to minByte, because the buffer starts there.
			sequenceNr = extractValue(properties.getSequenceNrType(), data, properties.getSequenceNrByteOffset() - minByte, properties.getSequenceNrBitOffset()); 
			
			// While the number is unchanged, only its own bytes are re-read every 5 ms. The
			// deadline is 90% of the interval after requestTs: with requestTs 10000 and an
			// interval of 1000 it gives up after 10900. It then returns an empty map and leaves
			// lastSequenceNr untouched.
			while (sequenceNr == lastSequenceNr) {
				
				if (Instant.now().toEpochMilli() > requestTs + executionInterval * 0.9) {
					logger.debug(String.format("Timeout reached while waiting for new data. Current sequence: %f", sequenceNr));
					return values;
				}
				
				Thread.sleep(5);
				// This buffer holds only the sequence number, so it is extracted at offset 0.
				byte[] revisionBytes = loadBytes(db, properties.getSequenceNrByteOffset(), properties.getSequenceNrType().getBytes());
				sequenceNr = extractValue(properties.getSequenceNrType(), revisionBytes, 0, properties.getSequenceNrBitOffset());
				
				if (sequenceNr != lastSequenceNr) {
					// load all data that will be used for values extraction
					data = loadBytes(db, minByte, maxByte - minByte);
					break;
				}
			}
			
			// The value is stored so the next call waits for a number different from this one.
			lastSequenceNr = sequenceNr;
		} 
		
		
		// Result structure
		long startTimestamp = requestTs - executionInterval;
		for (S7SignalId signalId : toolboxNodes) {
			int valuesCount = signalId.getValuesCount();				
			List<MeasuredValue> signalIdValues = new ArrayList<>(valuesCount);
			values.put(signalId, signalIdValues);
			for (int i = 0; i < valuesCount; i++) {
				// Each further value follows the previous one by one type width. A WORD at 20 with
				// minByte 12 puts value i=1 at 20-12+2=10. Every value uses the same bit offset.
				int startByte = signalId.getByteOffset() - minByte + i * signalId.getType().getBytes(); 

				double value = extractValue(signalId.getType(), data, startByte, signalId.getBitOffset());

				// The interval is split evenly with long division. Three values over 1000 ms from
				// 9000 give 9000-9333, 9333-9666 and 9666-10000, each with quality 1.0.
				long valueStartTs = startTimestamp + (i * executionInterval / valuesCount);
				long valueEndTs = startTimestamp + ((i + 1) * executionInterval / valuesCount);
				
				MeasuredValue mv = new MeasuredValue(valueStartTs, valueEndTs, value, 1.0);
				signalIdValues.add(mv);
			}
		}
		return values;
	}

	/**
	 * The connector must have been set by doConnect, and offsets are absolute byte positions
	 * within the data block.
	 */
	private byte[] loadBytes(int dbNum, int byteOffset, int size) throws IOException, InterruptedException {
		boolean disableReadOverUploadData = s7InstanceConfig != null && s7InstanceConfig.isDisableReadOverUploadData();
		// Small reads, 96 bytes or less, and spans starting far beyond their size use plain read;
		// e.g. offset 300 with size 100 gives 3 and reads, offset 200 gives 2 and would upload, but
		// s7connector 2.1 has no upload: it reads as well.
		if (disableReadOverUploadData || size <= 96 || byteOffset / size > 2) {			
			return connector.read(DaveArea.DB, dbNum, size, byteOffset);
		} else {
			return connector.read(DaveArea.DB, dbNum, size, byteOffset);
		}
	}
	
	/**
	 * The typed value at startByte is converted to a double. BOOL uses bitOffset and maps to 1 or
	 * 0, and the other types receive bitOffset unchanged. Every current S7ValueType has its own
	 * case.
	 */
	private static double extractValue(S7ValueType type, byte[] data, int startByte, int bitOffset) {
		switch (type) {
			case BOOL:
				boolean bVal = BIT_CONVERETER.extract(Boolean.class, data, startByte, bitOffset);
				return bVal ? 1 : 0;
			

			case BYTE:
				return BYTE_CONVERETER.extract(Byte.class, data, startByte, bitOffset);
				

			case WORD:
				return WORD_CONVERETER.extract(Integer.class, data, startByte, bitOffset);
				

			case DWORD:				
				return DWORD_CONVERETER.extract(Long.class, data, startByte, bitOffset);
				

			case REAL:
				return REAL_CONVERETER.extract(Double.class, data, startByte, bitOffset);
				
			default:
				return 0;
		}		
	}
	
	@Override
	public Map<VariableInstance, Boolean> writeValues(DataGroup group, Table<S7SignalId, VariableInstance, IVarValue> writeValues, long requestTs, long executionInterval, long timeoutMs) throws TimeoutException, ExecutionException, InterruptedException, IOException {
		return null;
	}

}
