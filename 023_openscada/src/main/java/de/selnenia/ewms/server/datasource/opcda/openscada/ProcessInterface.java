/*
 * Connects an OPC DA server through the openscada/utgard DCOM library to the IProcessInterface
 * contract. The constructor turns the data source settings into connection information and one
 * Server. doConnect and doDisconnect move the volatile state field. getSignals walks the address
 * space with SimpleBrowser. getCurrentValue reads one item through a throwaway group. createNodes
 * registers items in a named group, and readValues and the check methods read those items and map
 * each variant to a double through stateToDouble, with quality reduced to 1 or 0.
 */
package de.selnenia.ewms.server.datasource.opcda.openscada;

import com.google.common.collect.Table;

import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.IDataSource;
import de.selnenia.ewms.core.datasource.IdentifierType;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.datasource.SignalType;
import de.selnenia.ewms.core.datasource.opcua.SignalStatusCode;
import de.selnenia.ewms.core.datasource.opcua.SignalValueDataType;
import de.selnenia.ewms.core.datasource.opcua.datatypes.SignalDataValue;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.server.datasource.IProcessInterface;
import de.selnenia.ewms.server.datasource.opcda.openscada.bundle.Activator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.eclipse.fx.core.log.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.dcom.da.OPCBROWSETYPE;
import org.openscada.opc.dcom.da.impl.OPCServer;
import org.openscada.opc.dcom.list.ClassDetails;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.AddFailedException;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.UnknownGroupException;
import org.openscada.opc.lib.list.Categories;
import org.openscada.opc.lib.list.Category;
import org.openscada.opc.lib.list.ServerList;

public class ProcessInterface implements IProcessInterface<Item> {

	private static Logger logger = Activator.loggerFactory
			.createLogger(ProcessInterface.class.getName());

	private final IDataSource dataSource;
	private final Server server;
	private final ConnectionInformation ci;

	/**
	 * Volatile because getState is not synchronized and must see transitions written by the
	 * synchronized connect and disconnect methods.
	 */
	private volatile DataClientState state = DataClientState.New;

	public ProcessInterface(IDataSource dataSource) {
		this.dataSource = dataSource;

		// Crerating connection information from data souce object
		boolean useIpAddr = dataSource.getHostIpAddr() != null
				&& !dataSource.getHostIpAddr().isBlank();
		// A non-blank IP address takes precedence; otherwise the host name is used, even if it is
		// null.
		String host = useIpAddr ? dataSource.getHostIpAddr()
				: dataSource.getHostName();
		String domain;
		String user;
		if (dataSource.getUser() == null) {
			domain = null;
			user = null;
		} else {
			// The user is split on '@': "operator@PLANT" gives user "operator" and domain "PLANT",
			// "operator" gives an empty domain, and "a@b@c" gives user "a" and an empty domain
			// because there are three parts; a null user leaves user and domain null.
			String[] userParts = dataSource.getUser().split("@");
			user = userParts[0];

			if (userParts.length == 2) {
				domain = userParts[1];
			} else {
				domain = "";
			}
		}
		String password = dataSource.getPassword();

		ci = new ConnectionInformation();
		ci.setHost(host);
		ci.setUser(user);
		ci.setDomain(domain);
		ci.setPassword(password);
		try {
			// An instance string that parses as a UUID is used as the CLSID; any exception from
			// parsing, including a null instance, makes it a ProgID instead.
			UUID.fromString(dataSource.getInstance());
			ci.setClsid(dataSource.getInstance());
		} catch (Exception e) {
			ci.setProgId(dataSource.getInstance());
		}

		// Each interface owns its Server and a dedicated single-thread scheduler.
		server = new Server(ci, Executors.newSingleThreadScheduledExecutor());
	}

	@Override
	public IDataSource getDataSource() {
		return dataSource;
	}

	@Override
	public synchronized OperationResult doConnect() {
		try {
			state = DataClientState.Connecting;
			server.connect();
			state = DataClientState.Connected;
			return OperationResult.SUCCESS;
		} catch (Exception exc) {
			// After a failed connect, the server is disconnected and the OPC DA 2.0 servers on the
			// same host are listed with the same credentials, so the log shows the ProgIDs and
			// ClsIds that would be valid; errors in this listing are only logged.
			server.disconnect();

			try {
				ServerList serverList = new ServerList(ci.getHost(),
						ci.getUser(), ci.getPassword(), ci.getDomain());

				Collection<ClassDetails> detailsList = serverList
						.listServersWithDetails(
								new Category[] { Categories.OPCDAServer20 },
								new Category[] {});

				if (!detailsList.isEmpty()) {
					String text = "Could not establisch connection. Valid connections are:\r\n";

					for (ClassDetails details : detailsList) {
						text += String.format(
								"\t\tProgID: %s, ClsId: %s, Description: %s\r\n",
								details.getProgId(), details.getClsId(),
								details.getDescription());
					}

					logger.info(text);
				}
			} catch (Exception exc2) {
				logger.error("Error reading server list", exc2);
			}

			// The state becomes Fault whatever the listing did, and the message carries the
			// cause's message or an empty string.
			state = DataClientState.Fault;
			return new OperationResult(ResultType.UnexprectedError,
					String.format("Cannot extablish OPC DA Connection. Error: %s (Cause: %s)",
					exc.getLocalizedMessage(), exc.getCause()!=null?exc.getCause().getMessage():""));
		}

	}

	@Override
	public synchronized void doDisconnect() {
		try {
			if (server != null) {
				server.disconnect();
			}
			state = DataClientState.Disconnected;
		}catch(Exception exc) {
			// A disconnect error is logged, not rethrown, and leaves the state at Fault.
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
		try {
			// A null root means the top of the address space; a root that is not a folder has no
			// children, so it yields an empty array.
			if (rootNode != null && rootNode.getType() != SignalType.Folder) {
				return new SignalId[0];
			}

			// utgard's Server offers no getBrowser(): the browser is taken from its DCOM server
			Field opcServer = Server.class.getDeclaredField("server");
			// If the private field cannot be found or read, the exception reaches the catch below
			// and is rethrown wrapped in ExecutionException.
			opcServer.setAccessible(true);
			SimpleBrowser browser = new SimpleBrowser(((OPCServer) opcServer.get(server)).getBrowser());
			LinkedList<String> path = new LinkedList<>();

			if (rootNode != null) {
				// Folder identifiers encode their path joined by "#//#", so "Area1#//#Line2" moves
				// down into Area1 and then Line2.
				for (String pathPart : rootNode.getIdentifier().split("#//#")) {
					path.add(pathPart);
				}
			}

			// Returning to the root first makes the path absolute, whatever the browse position
			// was before.
			browser.moveToRoot();
			for (String pathPart : path) {
				browser.moveTo(pathPart);
			}

			ArrayList<SignalId> signalIds = new ArrayList<SignalId>();
			for (String subBranch : browser.browse(OPCBROWSETYPE.OPC_BRANCH)) {
				// Branch identifiers extend the parent's identifier with the separator, so a
				// returned folder can be passed back in to browse one level deeper.
				String identifier = (rootNode == null) ? subBranch
						: rootNode.getIdentifier() + "#//#" + subBranch;
				SignalId signalId = new SignalId(null, identifier,
						IdentifierType.String);

				signalId.setType(SignalType.Folder);
				signalId.setDisplayName(subBranch);
				signalIds.add(signalId);
			}

			for (String leaf : browser.browse(OPCBROWSETYPE.OPC_LEAF)) {
				// Leaves carry the server's fully qualified item ID rather than the browse path,
				// which is the form that addItem expects.
				SignalId signalId = new SignalId(null,
						browser.getItemId(leaf), IdentifierType.String);
				
				signalId.setType(SignalType.Value);
				signalId.setDisplayName(leaf);
				signalIds.add(signalId);
			}

			return signalIds.toArray(new SignalId[0]);
		} catch (Exception e) {
			throw new ExecutionException(e);
		}
	}

	@Override
	public SignalId getFullSignalDefinition(SignalId signalId) throws ExecutionException {
		return signalId;
	}

	@Override
	public SignalDataValue getCurrentValue(SignalId node) throws ExecutionException {
		// A random UUID keeps the temporary group name unique across concurrent reads.
		String tempGroupName = String.format("TEMP READ GROUP [%s]", UUID.randomUUID());
		Group tempGroup = null;

		try {
			tempGroup = server.addGroup(tempGroupName);
			Item item = tempGroup.addItem(node.getIdentifier());
			ItemState state = tempGroup.read(false, item).get(item);

			SignalDataValue sdv = new SignalDataValue();

			// OPC DA quality bytes: 192 and above are treated as good, 64 to 191 as uncertain, and
			// 63 or below as bad.
			if (state.getQuality() <= 63) {
				sdv.setStatusCode(SignalStatusCode.BAD);
			} else if (state.getQuality() < 192) {
				sdv.setStatusCode(SignalStatusCode.UNCERTAIN);
			} else {
				sdv.setStatusCode(SignalStatusCode.GOOD);
			}

			// The source time is the local time of the read; the server time is taken from the
			// item's timestamp only when one is present.
			sdv.setSourceTime(Instant.now());
			
			if (state.getTimestamp() != null) {
				sdv.setServerTime(state.getTimestamp().toInstant());
			}

			if (state.getValue() != null) {
				// Variant types that are not listed here leave the value type and value unset.
				switch (state.getValue().getType()) {
				case JIVariant.VT_EMPTY:
				case JIVariant.VT_NULL:
				case JIVariant.VT_UNKNOWN:
					sdv.setValueTypeId(SignalValueDataType.None);
					break;
				case JIVariant.VT_I2:
					sdv.setValueTypeId(SignalValueDataType.Integer);
					sdv.setValue(state.getValue().getObjectAsShort());
					break;
				case JIVariant.VT_I4:
				case JIVariant.VT_INT:
					sdv.setValueTypeId(SignalValueDataType.Integer);
					sdv.setValue(state.getValue().getObjectAsInt());
					break;
				case JIVariant.VT_R4:
					sdv.setValueTypeId(SignalValueDataType.Float);
					sdv.setValue(state.getValue().getObjectAsFloat());
					break;
				case JIVariant.VT_R8:
				case JIVariant.VT_DECIMAL:
					sdv.setValueTypeId(SignalValueDataType.Double);
					sdv.setValue(state.getValue().getObjectAsDouble());
					break;
				case JIVariant.VT_BSTR:
					sdv.setValueTypeId(SignalValueDataType.String);
					sdv.setValue(state.getValue().getObjectAsString2());
					break;
				case JIVariant.VT_BOOL:
					sdv.setValueTypeId(SignalValueDataType.Boolean);
					sdv.setValue(state.getValue().getObjectAsBoolean());
					break;
				case JIVariant.VT_I1:
					sdv.setValueTypeId(SignalValueDataType.Integer);
					// A VT_I1 value comes back as a char and is cast to byte to restore its sign.
					sdv.setValue((byte) state.getValue().getObjectAsChar());
					break;

				case JIVariant.VT_UI1:
				case JIVariant.VT_UI2:
				case JIVariant.VT_UI4:
				case JIVariant.VT_UINT:
					sdv.setValueTypeId(SignalValueDataType.UInteger);
					// All unsigned widths are narrowed to int.
					sdv.setValue(state.getValue().getObjectAsUnsigned().getValue().intValue());
					break;
				case JIVariant.VT_I8:
					sdv.setValueTypeId(SignalValueDataType.Int64);
					sdv.setValue(state.getValue().getObjectAsLong());
					break;
				}
			} else {
				sdv.setValueTypeId(SignalValueDataType.None);
			}

			server.removeGroup(tempGroup, true);

			return sdv;
		} catch (Exception exc) {
			throw new ExecutionException(exc);
		} finally {
			// The finally block removes the temporary group whenever addGroup succeeded, so a
			// failed read does not leave the group on the server; a removal error is rethrown as
			// ExecutionException.
			if (tempGroup != null) {
				try {
					server.removeGroup(tempGroup, true);
				} catch (JIException e) {
					throw new ExecutionException(e);
				}
			}
		}
	}

	@Override
	public Map<String, Item> createNodes(DataGroup group, Collection<String> dataSourceKeys) throws Exception {
		// The group is named "Name [uuid]", or just the UUID when the DataGroup has no name.
		String groupId = UUID.randomUUID().toString();

		if (group.getName() != null) {
			groupId = String.format("%s [%s]", group.getName(), groupId);
		}

		Group opcGroup;

		try {
			// An existing group with this name is reused; only UnknownGroupException leads to
			// adding a new one.
			opcGroup = server.findGroup(groupId);
		} catch (UnknownGroupException e) {
			opcGroup = server.addGroup(groupId);
		}

		// Keys that fail with AddFailedException are logged and left out, so the sorted map can
		// hold fewer entries than dataSourceKeys.
		Map<String, Item> nodes = new TreeMap<String, Item>();

		for (String dataSourceKey : dataSourceKeys) {
			try {
				Item opcItem = opcGroup.addItem(dataSourceKey);
				nodes.put(dataSourceKey, opcItem);
			} catch (AddFailedException exc) {
				logger.errorf("Error adding opc node ", exc);
			}
		}

		return nodes;
	}

	/**
	 * An item counts as present when a read succeeds with error code 0; a DCOM error also reports
	 * false.
	 */
	public boolean checkIsPresent(Item toolboxNode) {
		try {
			ItemState state = toolboxNode.read(false);

			if (state.getErrorCode() != 0)
				return false;
			else
				return true;

		} catch (JIException e) {
			return false;
		}
	}

	/**
	 * An item is readable only with good quality (192 or above) and a finite double, so quality
	 * 192 with a string value gives NaN and returns false.
	 */
	public boolean checkCanRead(Item toolboxNode) {
		try {
			ItemState state = toolboxNode.read(false);
			double doubleValue = stateToDouble(state);

			if (state.getQuality() < 192 || !Double.isFinite(doubleValue)) {
				return false;
			}

			return true;
		} catch (IllegalStateException e) {
			logger.warningf("OPC DA Item %s is not of double type. State is: %s", toolboxNode.getId(),
					state.toString());
			return false;
		} catch (JIException e) {
			return false;
		}

	}

	@Override
	public boolean[] checkIsPresent(DataGroup group, ArrayList<Item> toolboxNodes) {
		// Results are parallel to the list order; group is not used.
		boolean[] result = new boolean[toolboxNodes.size()];

		for (int i = 0; i < result.length; i++) {
			result[i] = checkIsPresent(toolboxNodes.get(i));
		}

		return result;
	}

	@Override
	public boolean[] checkCanRead(DataGroup group, ArrayList<Item> toolboxNodes) {
		boolean[] result = new boolean[toolboxNodes.size()];

		for (int i = 0; i < result.length; i++) {
			result[i] = checkCanRead(toolboxNodes.get(i));
		}

		return result;
	}

	@Override
	public Map<Item, List<MeasuredValue>> readValues(DataGroup group, Set<Item> toolboxNodes, long requestTs,
			long executionInterval, long timeoutMs, long maxAgeMs)
			throws TimeoutException, ExecutionException, InterruptedException, IOException {

		Map<Item, List<MeasuredValue>> measuredValues = new HashMap<Item, List<MeasuredValue>>();

		if (toolboxNodes.isEmpty()) {
			return measuredValues;
		}

		// All items are read in one call on the group of the first item, so the set is expected to
		// hold items from a single group.
		Group nodesGroup = toolboxNodes.iterator().next().getGroup();
		Map<Item, ItemState> states;
		try {
			states = nodesGroup.read(false, toolboxNodes.toArray(new Item[0]));
		} catch (JIException e) {
			throw new ExecutionException("Error reading opc da values", e);
		}

		// Counts only items with good quality; bad-quality values are still returned, with quality
		// 0.
		int successfullRead = 0;

		for (Item item : toolboxNodes) {
			ItemState state = states.get(item);

			try {
				JIVariant variant = state.getValue();

				if (variant == null) {
					logger.error(String.format("Cannot read value for node %s", item.getId()));
					continue;
				}

				double doubleValue = stateToDouble(state);
				// Quality is reduced to 1 for good (192 or above) and 0 otherwise.
				double quality = state.getQuality() >= 192 ? 1 : 0;

				// Unsupported types, which give NaN, are skipped entirely, while bad quality is
				// only logged and the value is kept.
				if (Double.isNaN(doubleValue)) {
					logger.debug(String.format("Node %s is not of supported type. Type = %d", item.getId(),
							state.getValue().getType()));
					continue;

				} else if (quality != 1.0) {
					// We only log the status code and do not ignore the value
					logger.debug(String.format("Quality error for node %s. Status = %d", item.getId(),
							state.getQuality()));
				} else {
					successfullRead++;
				}

				// Each item gets one value spanning the last interval, for example requestTs 10000
				// and executionInterval 1000 give 9000 to 10000.
				measuredValues.put(item,
						Collections.singletonList(
								new MeasuredValue(requestTs - executionInterval, requestTs, doubleValue, quality)));
			} catch (Exception exc) {
				// An error on one item is logged and only that item is missing from the result.
				logger.error(String.format("Error reading data for node %s", item.getId()), exc);
			}
		}

		// Fails only when more than one node was requested and none had good quality; a single bad
		// node still returns its value with quality 0.
		if (toolboxNodes.size() > 1 && successfullRead == 0) {
			throw new ExecutionException("All read nodes unavailable (quality=bad)",
					new Exception("All read nodes unavailable (quality=bad)"));
		}

		return measuredValues;
	}

	@Override
	public Map<VariableInstance, Boolean> writeValues(DataGroup group,
			Table<Item, VariableInstance, IVarValue> writeValues, long requestTs, long executionInterval,
			long timeoutMs) throws TimeoutException, ExecutionException, InterruptedException, IOException {
		// TODO: Write values in OPC DA data source
		return null;
	}

	/**
	 * Maps numeric variants to a double and booleans to 1 or 0; empty, null, unknown, string and
	 * unlisted types, or a missing value, give NaN.
	 */
	private static double stateToDouble(ItemState state) throws JIException {
		if (state.getValue() != null) {
			switch (state.getValue().getType()) {
			case JIVariant.VT_EMPTY:
			case JIVariant.VT_NULL:
			case JIVariant.VT_UNKNOWN:
				return Double.NaN;
			case JIVariant.VT_I2:
				return state.getValue().getObjectAsShort();
			case JIVariant.VT_I4:
			case JIVariant.VT_INT:
				return state.getValue().getObjectAsInt();
			case JIVariant.VT_R4:
				return state.getValue().getObjectAsFloat();
			case JIVariant.VT_R8:
			case JIVariant.VT_DECIMAL:
				return state.getValue().getObjectAsDouble();
			case JIVariant.VT_BSTR:
				return Double.NaN;
			case JIVariant.VT_BOOL:
				return state.getValue().getObjectAsBoolean() ? 1 : 0;
			case JIVariant.VT_I1:
				return (byte) state.getValue().getObjectAsChar();
			case JIVariant.VT_UI1:
			case JIVariant.VT_UI2:
			case JIVariant.VT_UI4:
			case JIVariant.VT_UINT:
				return state.getValue().getObjectAsUnsigned().getValue().intValue();
			case JIVariant.VT_I8:
				return state.getValue().getObjectAsLong();
			}
		}

		return Double.NaN;
	}
}
