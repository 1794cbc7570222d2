/*
 * Connects to an OPC UA server through the Eclipse Milo client and makes it available as a process
 * data source: it browses the address space, reads current and historical values, checks nodes and
 * writes values. doConnect builds the client from the data source's host, port, instance, security
 * policy, security mode and credentials, and a session listener keeps sessionActive in step, which
 * getState reads. Signal identifiers become NodeIds through the converter, which looks up
 * namespace URIs in the server namespace array cached right after connecting. createNodes records
 * each node's data type in signalValueDataTypes, and writeValues uses that map to choose the Java
 * type of each written value; doDisconnect empties it. Historical reads can redirect string
 * identifiers to other nodes through parsed data group properties held in a static cache.
 */
package de.selnenia.ewms.server.datasource.opcua.milo;

import com.google.common.base.Converter;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.IDataSource;
import de.selnenia.ewms.core.datasource.IdentifierType;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.datasource.SignalType;
import de.selnenia.ewms.core.datasource.opcua.MessageSecurityPolicy;
import de.selnenia.ewms.core.datasource.opcua.SignalStatusCode;
import de.selnenia.ewms.core.datasource.opcua.SignalValueDataType;
import de.selnenia.ewms.core.datasource.opcua.datatypes.SignalDataValue;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.log.LogLevel;
import de.selnenia.ewms.core.log.LogMessage;
import de.selnenia.ewms.core.log.LogType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.datasource.IHistorizableProcessInterface;
import de.selnenia.ewms.server.datasource.opcua.milo.bundle.Activator;
import de.selnenia.ewms.server.logger.LogDB;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.SessionActivityListener;
import org.eclipse.milo.opcua.sdk.client.api.ServiceFaultListener;
import org.eclipse.milo.opcua.sdk.client.api.UaSession;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.WriteMask;
import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.application.ClientDirectoryCertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.IdType;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ServiceFault;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.core.util.validation.ValidationCheck;

/**
 * Apart from getSignals, which connects on its own when the state is New or Disconnected, the
 * read, write and check methods call opcClient directly, so doConnect must have created the client
 * before they are used.
 */
public class ProcessInterface implements IHistorizableProcessInterface<NodeId> {
	private static Logger logger = Activator.loggerFactory.createLogger(ProcessInterface.class.getName());

	/**
	 * Sent to the server as the English application name in the client configuration built in
	 * doConnect.
	 */
	private static final String APPLICATION_NAME = "eos-opcua-client";

	/**
	 * 1 * 60 * 60 * 1000 = 3,600,000 ms, so a session lasts one hour; the request timeout below is
	 * 60,000 ms, one minute per service call. Both are logged when connecting.
	 */
	private static final UInteger SESSION_TIMEOUT = UInteger.valueOf(1 * 60 * 60 * 1000);
	private static final UInteger REQUEST_TIMEOUT = UInteger.valueOf(1 * 60 * 1000);

	/**
	 * Holds the client keystore that KeyStoreLoader loads, and is also the directory the
	 * certificate validator works from; doConnect creates it if it is missing.
	 */
	private static final File OWN_SECURITY_DIR = Server
			.getWorkspaceLocation()
			.append("security")
			.append("own").toFile();

	/** cache for pre compiled dataGroup properties */
	private static Map<String, DataGroupProperties> dataGroupPropertiesCache = new HashMap<>();

	private String endpointUrl;
	/**
	 * Null until the first doConnect; doDisconnect does not reset it, so afterwards getState keeps
	 * deciding from sessionActive.
	 */
	private OpcUaClient opcClient;
	/**
	 * Index i holds the URI of namespace index i. getNamespaces reads it from the server only
	 * while this field is null and returns the stored array after that.
	 */
	protected String[] namespaceArray;
	/**
	 * Three states: null before any session event, then true or false as the session listener
	 * reports. It is volatile because the listener writes it and getState and the disconnect loop
	 * read it.
	 */
	private volatile Boolean sessionActive = null;
	/**
	 * True only while doConnect waits on the connect future; getState reports Connecting during
	 * that time.
	 */
	private boolean connecting;
	private OpcUaClientConfig config;
	private final IDataSource dataSource;

	/**
	 * Filled by createNodes from each node's DataType attribute. writeValues uses
	 * SignalValueDataType.None for any node missing here, and that value is rejected as
	 * unsupported.
	 */
	private final Map<NodeId, SignalValueDataType> signalValueDataTypes = new HashMap<>();

	/**
	 * Base attributes followed by the variable-only ones. fillVariableAttributes reads attributes
	 * in this set's iteration order and pairs each result with its attribute by position.
	 */
	public static final ImmutableSet<AttributeId> MY_VARIABLE_NODE_ATTRIBUTES = ImmutableSet
			.copyOf(
					Sets.union(
							AttributeId.BASE_ATTRIBUTES,
							EnumSet.of(
									AttributeId.DataType,
									AttributeId.ValueRank,
									AttributeId.ArrayDimensions,
									AttributeId.Value,
									AttributeId.AccessLevel,
									AttributeId.UserAccessLevel,
									AttributeId.MinimumSamplingInterval,
									AttributeId.Historizing)));

	/**
	 * Only stores the data source; nothing is connected until doConnect.
	 */
	public ProcessInterface(IDataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public IDataSource getDataSource() {
		return dataSource;
	}

	@Override
	public OperationResult doConnect() {
		// Closes the previous session before opcClient and the other connection fields are
		// overwritten.
		if (opcClient != null) {
			logger.warning("Do-Connect: session as already active. Disconnecting ...");
			this.doDisconnect();
		}

		SecurityPolicy securityPolicy;
		MessageSecurityPolicy messageSecurityPolicy = dataSource.getSecurityPolicy();
		// Maps the data source's policy onto Milo's SecurityPolicy; any constant not listed falls
		// back to None.
		switch (messageSecurityPolicy) {

		case None:
			securityPolicy = SecurityPolicy.None;
			break;

		case Basic128Rsa15:
			securityPolicy = SecurityPolicy.Basic128Rsa15;
			break;

		case Basic256:
			securityPolicy = SecurityPolicy.Basic256;
			break;

		case Basic256Sha256:
			securityPolicy = SecurityPolicy.Basic256Sha256;
			break;

		case Aes128_Sha256_RsaOaep:
			securityPolicy = SecurityPolicy.Aes128_Sha256_RsaOaep;
			break;

		case Aes256_Sha256_RsaPss:
			securityPolicy = SecurityPolicy.Aes256_Sha256_RsaPss;
			break;

		default:
			securityPolicy = SecurityPolicy.None;
			break;
		}

		MessageSecurityMode securityMode;
		de.selnenia.ewms.core.datasource.opcua.MessageSecurityMode messageSecurityMode = dataSource.getMessageSecurityMode();

		// Same mapping for the security mode, again falling back to None for unlisted values.
		switch (messageSecurityMode) {

		case None:
			securityMode = MessageSecurityMode.None;
			break;

		case Sign:
			securityMode = MessageSecurityMode.Sign;
			break;

		case SignAndEncrypt:
			securityMode = MessageSecurityMode.SignAndEncrypt;
			break;

		default:
			securityMode = MessageSecurityMode.None;
			break;
		}

		try {

			InetAddress addr = null;
			Instant ts = Instant.now();
			// A failed local host lookup is ignored; the fallback name only appears in the session
			// name.
			try {
				addr = InetAddress.getLocalHost();
			} catch (Exception ex) {
			}

			final String hostName = addr == null ? "unknow-host" : addr.getHostName();

			// exists() is checked first, so mkdirs() is called only for a missing directory. Its
			// failure aborts the connect, which the outer catch reports through
			// handleConnectException.
			if (!OWN_SECURITY_DIR.exists() && !OWN_SECURITY_DIR.mkdirs()) {
				throw new Exception("unable to create security dir: " + OWN_SECURITY_DIR);
			}
			logger.info(String.format("Security dir: {%s}", OWN_SECURITY_DIR.getAbsolutePath()));
			final KeyStoreLoader keyStoreLoader = new KeyStoreLoader().load(OWN_SECURITY_DIR);

			boolean useIpAddr = dataSource.getHostName() != null && !dataSource.getHostName().isEmpty() ? false
					: dataSource.getHostIpAddr() != null && !dataSource.getHostIpAddr().isEmpty();
			String hostIdentifier = useIpAddr ? dataSource.getHostIpAddr() : dataSource.getHostName();

			endpointUrl = "opc.tcp://" + hostIdentifier;

			if (dataSource.getHostPortNr() != null) {
				endpointUrl += ":" + dataSource.getHostPortNr();
			}

			if (dataSource.getInstance() != null) {
				endpointUrl += "/" + dataSource.getInstance();
			}

			logger.info("Connecting to: " + endpointUrl);

			// The client asks this supplier for the session name. Host name and the start instant
			// of this doConnect call go into it, so each connect attempt gets a different name.
			Supplier<String> sessionName = new Supplier<String>() {

				@Override
				public String get() {
					return String.format("EOS @ %s (%s)", hostName, ts);
				}
			};

			// The application URI is taken from the URI entry (6) of the
			// client certificate's subject alternative names
			List<Object> subjects = CertificateUtil.getSubjectAltNameField(keyStoreLoader.getClientCertificate(),
					6);

			// Takes the first URI from the certificate's alternative names. If there is none, a
			// new random urn is generated on every connect.
			String applicationUri = subjects.stream()
					.map((subject) -> subject.toString())
					.findFirst()
					.orElse("urn:com.eos:client:" + UUID.randomUUID());

			// A null or blank user means anonymous login; a null password is sent as the empty
			// string.
			IdentityProvider identityProvider;
			if (dataSource.getUser() == null || dataSource.getUser().trim().isEmpty()) {
				identityProvider = new AnonymousProvider();
			} else {
				identityProvider = new UsernameProvider(dataSource.getUser(),
						dataSource.getPassword() != null ? dataSource.getPassword() : "");
			}

			// Server certificates are checked against the same security directory the client
			// keystore lives in, with the optional checks turned off.
			ClientCertificateValidator certValidator = new ClientDirectoryCertificateValidator(OWN_SECURITY_DIR,
					ValidationCheck.NO_OPTIONAL_CHECKS);

			// Picks the first discovered endpoint whose security mode value and policy URI both
			// match the settings above. An empty Optional leaves the client without an endpoint,
			// and OpcUaClient.create then fails into the outer catch.
			Function<List<EndpointDescription>, Optional<EndpointDescription>> selectEndpointFunction = endpoints -> {

				Optional<EndpointDescription> endpoint = endpoints.stream()
						.filter(e -> e.getSecurityMode().getValue() == securityMode.getValue())
						.filter(e -> e.getSecurityPolicyUri().equals(securityPolicy.getUri()))
						.findFirst();

				endpoint.ifPresent((e) -> logger.infof("Using endpoint: %s [%s, %s]",
						e.getEndpointUrl(), e.getSecurityPolicyUri(), e.getSecurityMode()));

				return endpoint;
			};

			// Applied by OpcUaClient.create to the builder that is already set up for the chosen
			// endpoint; all identity, certificate and timeout settings come from the values
			// prepared above.
			Function<OpcUaClientConfigBuilder, OpcUaClientConfig> buildConfigFunction = configBuilder -> configBuilder
					.setApplicationName(LocalizedText.english(APPLICATION_NAME))
					.setApplicationUri(applicationUri)
					.setIdentityProvider(identityProvider)
					.setRequestTimeout(REQUEST_TIMEOUT)
					.setSessionName(sessionName)
					.setCertificate(keyStoreLoader.getClientCertificate())
					.setKeyPair(keyStoreLoader.getClientKeyPair())
					.setSessionTimeout(SESSION_TIMEOUT)
					.setCertificateValidator(certValidator)
					.build();

			logger.info(String.format("SessionTimeout = %s ms, RequestTimeout = %s ms", SESSION_TIMEOUT, REQUEST_TIMEOUT));

			// Discovery and endpoint selection happen here. Any exception up to this point reaches
			// handleConnectException with a null endpoint, so its message starts with "No Endpoint
			// Found".
			opcClient = OpcUaClient.create(endpointUrl, selectEndpointFunction, buildConfigFunction);
			// The selected endpoint, used for the success and failure messages below.
			EndpointDescription endpoint = opcClient.getConfig().getEndpoint();

			// The only place that sets sessionActive; getState and doDisconnect depend on these
			// callbacks.
			opcClient.addSessionActivityListener(new SessionActivityListener() {
				@Override
				public void onSessionActive(UaSession session) {
					sessionActive = true;
					logger.infof("Milo OPC UA Session '%s' Activated.", dataSource);
				}

				@Override
				public void onSessionInactive(UaSession session) {
					sessionActive = false;
					logger.infof("Milo OPC UA Session '%s' Closed.", dataSource);
				}
			});

			// Service faults are only logged; they do not change the connection state.
			opcClient.addFaultListener(new ServiceFaultListener() {

				@Override
				public void onServiceFault(ServiceFault fault) {
					logger.error(String.format("Service Fault! [Type: %s]", fault.getTypeId()));
				}
			});

			try {
				// Set before the blocking wait so getState reports Connecting for its whole
				// duration; the finally block clears it on every path.
				connecting = true;
				// Waits at most 60 seconds. A timeout or a connect failure is thrown here and
				// handled by the inner catch with the known endpoint.
				opcClient.connect().get(60, TimeUnit.SECONDS);
				// Reads the namespace table right after connecting, because getSignals and the
				// converter need it to resolve namespace indexes.
				this.namespaceArray = getNamespaces();

				// split("#")[1] keeps the fragment of the policy URI, e.g.
				// "...SecurityPolicy#Basic256Sha256" gives "Basic256Sha256".
				String message = String.format("Connected using endpoint: %s [[MessageSecurityPolicy: %s] [SecurityMode: %s]]",
						endpoint.getEndpointUrl(), securityPolicy.getUri().split("#")[1], securityMode);
				LogMessage logMessage = new LogMessage(Instant.now(), LogType.User, LogLevel.INFO, "OPC-Connection", message);
				LogDB.addMessage(logMessage);
				logger.info(message);

				return new OperationResult(ResultType.Success, message);
			} catch (Exception e) {
				return handleConnectException(e, endpoint, securityPolicy, securityMode);
			} finally {
				connecting = false;
			}

		} catch (Exception e) {
			return handleConnectException(e, null, securityPolicy, securityMode);
		}

	}

	/**
	 * Builds the failure message, writes it to LogDB as a user-visible error and to the logger,
	 * and returns it. Only a UaException found as the cause makes the result an ExpectedError
	 * carrying its status code; any other exception gives UnexprectedError with the exception's
	 * message.
	 */
	private OperationResult handleConnectException(Exception e, EndpointDescription endpoint, SecurityPolicy securityPolicy,
			MessageSecurityMode securityMode) {
		String message = "No Endpoint Found";

		if (endpoint != null) {
			message = String.format("Connection error for %s [[MessageSecurityPolicy: %s] [SecurityMode: %s]]",
					endpoint.getEndpointUrl(), securityPolicy.getUri().split("#")[1], securityMode);
		}

		ResultType resultType = ResultType.UnexprectedError;
		// Only the cause is inspected, e.g. the ExecutionException thrown by connect().get() that
		// wraps the UaException from the stack; a UaException thrown directly is treated as
		// unexpected.
		if (e.getCause() instanceof UaException) {
			UaException uaException = (UaException) e.getCause();
			message += String.format("; StatusCode=%s", uaException.getStatusCode().toString());
			resultType = ResultType.ExpectedError;
		} else {
			message += String.format("; Message=%s", e.getMessage());
		}

		LogMessage logMessage = new LogMessage(Instant.now(), LogType.User, LogLevel.ERROR, "OPC-Connection", message);
		LogDB.addMessage(logMessage);
		logger.errorf(message, e);

		return new OperationResult(resultType, message);
	}

	@Override
	public void doDisconnect() {
		if (opcClient == null) {
			return;
		}

		String url = null;
		try {
			url = opcClient.getConfig().getEndpoint().getEndpointUrl();
			logger.info("Disconnecting from: " + url);

			if (opcClient != null) {
				do {
					opcClient.disconnect().get(100L, TimeUnit.SECONDS);
				} while (Boolean.TRUE.equals(sessionActive));
				logger.info("Disconnected from: " + url);
			}
		} catch (Exception e) {
			sessionActive = false;
			logger.error("OPC UA client disconnected!", e);
		} finally {
			signalValueDataTypes.clear();
		}
	}

	/**
	 * New when there is no client or no session event yet. While a connect is pending, Connecting
	 * takes precedence over the last session state.
	 */
	@Override
	public DataClientState getState() {

		if (opcClient == null || sessionActive == null) {
			return DataClientState.New;
		} else {
			if (this.connecting)
				return DataClientState.Connecting;
			return sessionActive ? DataClientState.Connected : DataClientState.Disconnected;
		}
	}

	/**
	 * Auto-connects if needed, then browses forward from rootNode, or from the Root folder when it
	 * is null. It follows continuation points until there are none, turns every reference into a
	 * SignalId and returns the list sorted by display name.
	 */
	@Override
	public SignalId[] getSignals(SignalId rootNode) throws ExecutionException {

		if (getState() == DataClientState.New || getState() == DataClientState.Disconnected) {
			OperationResult result = doConnect();
			if (result.getType() != ResultType.Success) {
				throw new ExecutionException("Error during auto-connect.", new DAOOperationException(result));
			}
		}

		List<SignalId> signals = new LinkedList<>();
		// The converter resolves the namespace URI in rootNode to a server index.
		NodeId browseNodeId = rootNode != null ? getSignalConverter().convert(rootNode) : Identifiers.RootFolder;

		try {
			// node class mask 255: all node classes, result mask 63: all result fields
			BrowseDescription nodeToBrowse = new BrowseDescription(browseNodeId,
					BrowseDirection.Forward, null, true,
					UInteger.valueOf(255),
					UInteger.valueOf(63));

			BrowseResult result = this.opcClient.browse(nodeToBrowse).get();

			// Ends when a page has a non-good status or when no continuation point comes back.
			while (result != null && result.getStatusCode().isGood()) {

				for (ReferenceDescription referenceDescription : result.getReferences()) {

					NodeClass nodeClass = referenceDescription.getNodeClass();
					// Type-definition nodes are left out, so only instances such as objects,
					// variables and methods are listed.
					if (nodeClass == NodeClass.ReferenceType || nodeClass == NodeClass.VariableType
							|| nodeClass == NodeClass.ObjectType) {
						continue;
					}

					String namespace = "null";
					ExpandedNodeId eNodeId = referenceDescription.getNodeId();

					// References without a node id are skipped. The namespace index is turned into
					// its URI from the cached table, so the SignalId keeps the URI and the
					// converter can later map it back to an index.
					if (eNodeId != null) {
						namespace = this.namespaceArray[eNodeId.getNamespaceIndex().intValue()];

						QualifiedName browseName = referenceDescription.getBrowseName() != null
								? referenceDescription.getBrowseName() : new QualifiedName(0, "null");
						LocalizedText displayName = referenceDescription.getDisplayName() != null
								? referenceDescription.getDisplayName() : new LocalizedText("en", "null");

						// The identifier is stored as text and tagged with its id type, so the
						// converter can rebuild a NodeId of the same kind.
						SignalId signalId = new SignalId(namespace, eNodeId.getIdentifier().toString(),
								IdentifierType.from(eNodeId.getType().getValue()));
						signalId.setDisplayName(displayName.getText());
						signalId.addGenericProperty("NodeClass", referenceDescription.getNodeClass().name());
						signalId.addGenericProperty("NamespaceIndex", eNodeId.getNamespaceIndex().toString());
						signalId.addGenericProperty("BrowseName", browseName.getName());
						signalId.addGenericProperty("Locale", displayName.getLocale());

						// Only Object, Variable and Method get a SignalType; any other node class
						// keeps whatever type the SignalId has by default.
						switch (nodeClass) {
						case Object:
							signalId.setType(SignalType.Folder);
							break;
						case Variable:
							signalId.setType(SignalType.Variable);
							break;
						case Method:
							signalId.setType(SignalType.Method);
							break;
						default:
							break;
						}
						signals.add(signalId);
					}
				}
				ByteString continuationPoint = result.getContinuationPoint();
				if (continuationPoint != null && continuationPoint.isNotNull()) {
					result = this.opcClient.browseNext(false, continuationPoint).get();
				} else {
					result = null;
				}
			}

			// Sort alphabetically
			signals.sort((first, second) -> {
				// A null display name compares as "", so such signals sort first.
				String s1 = first.getDisplayName() != null ? first.getDisplayName() : "";
				String s2 = second.getDisplayName() != null ? second.getDisplayName() : "";
				return s1.compareTo(s2);
			});

			SignalId[] signalsArray = signals.toArray(new SignalId[0]);
			if (signalsArray != null) {
				return signalsArray;
			}
			return new SignalId[0];
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			String msg = String.format("Error browsing node %s", browseNodeId);
			logger.error(msg, e);
			throw new ExecutionException(msg, e);
		}
		return null;
	}

	/**
	 * Reads the server's NamespaceArray variable once and returns the stored array on every later
	 * call.
	 */
	protected String[] getNamespaces() throws UaException {

		if (this.namespaceArray == null) {

			UaVariableNode namespacesNode = this.opcClient.getAddressSpace()
					.getVariableNode(Identifiers.Server_NamespaceArray);
			DataValue namespacesValue = namespacesNode.readValue();
			this.namespaceArray = (String[]) namespacesValue.getValue().getValue();
		}
		return this.namespaceArray;
	}

	/**
	 * Matches case-insensitively and returns the first index that fits, e.g. "urn:X" matches
	 * "URN:x" at position 2 and gives 2. Null is returned for a null namespace, a missing table or
	 * no match.
	 */
	protected Integer getNamespaceIndex(String namespace) throws UaException {

		if (namespace == null) {
			return null;
		}

		String[] namespaces = getNamespaces();
		if (namespaces == null) {
			return null;
		}

		for (int i = 0; i < namespaces.length; i++) {
			if (namespace.toLowerCase().equals(namespaces[i].toLowerCase())) {
				return i;
			}
		}

		return null;
	}

	/**
	 * Builds the NodeId from the signal and reads Value, DataType, ValueRank and ArrayDimensions
	 * in one request. convertDataValue relies on this order, taking the value from position 0 and
	 * the data type from position 1.
	 */
	@Override
	public SignalDataValue getCurrentValue(SignalId signalId) throws ExecutionException {

		NodeId nodeId = null;

		try {

			IdentifierType idType = IdentifierType.valueOf(signalId.getIdentifierType());
			switch (idType) {

			case Numeric:
				nodeId = new NodeId(getNamespaceIndex(signalId.getNamespace()),
						(Integer) signalId.getIdentifierObject());
				break;

			case String:
				nodeId = new NodeId(getNamespaceIndex(signalId.getNamespace()), signalId.getIdentifier());
				break;

			case UUID:
				nodeId = new NodeId(getNamespaceIndex(signalId.getNamespace()), (UUID) signalId.getIdentifierObject());
				break;

			case Opaque:
				nodeId = new NodeId(getNamespaceIndex(signalId.getNamespace()),
						ByteString.of((byte[]) signalId.getIdentifierObject()));
				break;

			default:
				break;

			}

			List<NodeId> nodes = new LinkedList<>();
			// An identifier type not handled above leaves nodeId null, and the method returns null
			// without reading.
			if (nodeId == null) {
				return null;
			}
			nodes.add(nodeId);

			final ArrayList<ReadValueId> readValueIdList = new ArrayList<>();

			// Read Value
			ReadValueId readValueId1 = new ReadValueId(nodeId, AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE);
			readValueIdList.add(readValueId1);
			// Read DataType
			ReadValueId readValueId2 = new ReadValueId(nodeId, AttributeId.DataType.uid(), null,
					QualifiedName.NULL_VALUE);
			readValueIdList.add(readValueId2);
			// Read ValueRank
			ReadValueId readValueId3 = new ReadValueId(nodeId, AttributeId.ValueRank.uid(), null,
					QualifiedName.NULL_VALUE);
			readValueIdList.add(readValueId3);

			// Read ArrayDimensions
			ReadValueId readValueId4 = new ReadValueId(nodeId, AttributeId.ArrayDimensions.uid(), null,
					QualifiedName.NULL_VALUE);
			readValueIdList.add(readValueId4);

			DataValue[] values = new DataValue[0];

			// A max age of 0 asks the server for a fresh value instead of a cached one.
			ReadResponse readResponse = this.opcClient.read(0.0, TimestampsToReturn.Both, readValueIdList).get();

			values = readResponse.getResults();

			// No results gives an empty SignalDataValue rather than an exception.
			if (values.length == 0) {
				return new SignalDataValue();
			}

			return convertDataValue(values);
		} catch (Exception e) {
			String msg = String.format("Error by reading %s node", nodeId);
			logger.error(msg, e);
			throw new ExecutionException(msg, e);
		}
	}

	/**
	 * Treats each key as a String identifier in the group's result namespace and returns key to
	 * NodeId, sorted by key. It also reads every node's DataType attribute in one request and
	 * records the result in signalValueDataTypes for writeValues.
	 */
	@Override
	public Map<String, NodeId> createNodes(DataGroup group, Collection<String> dataSourceKeys) throws Exception {

		Map<String, NodeId> nodes = new TreeMap<>();
		String namespace = group.getResultNamespace(getDataSource());
		LinkedHashMap<ReadValueId, NodeId> nodeIdRead = new LinkedHashMap<>();

		// prepare list of nodeIds for filling the signal table
		for (String identifier : dataSourceKeys) {
			SignalId signalId = new SignalId(namespace, identifier, IdentifierType.String);

			try {
				// Guava's Converter turns a null from doForward into a NullPointerException, so a
				// namespace the server does not know lands in the catch below and that key is left
				// out of the result.
				NodeId nodeId = getSignalConverter().convert(signalId);
				// The ReadValueId is the map key, so each read result can be matched back to its
				// NodeId; the LinkedHashMap keeps insertion order for the request list.
				nodeIdRead.put(new ReadValueId(nodeId, UInteger.valueOf(AttributeId.DataType.id()), null, QualifiedName.NULL_VALUE), nodeId);
				nodes.put(identifier, nodeId);
			} catch (NullPointerException e) {

				logger.errorf("Cannot create NodeID for namespace=%s and identifier=%s. Try to check namespace first.", namespace, identifier);
			}
		}

		// build ReadValueIdList for fetching additional details to the nodes
		ArrayList<ReadValueId> requests = new ArrayList<>(nodeIdRead.keySet());

		// Read all the needed attributes
		ReadResponse readValueIds = opcClient.read(100000.0, TimestampsToReturn.Both, requests).get();
		// Results come back in request order, so attributes[i] belongs to requests.get(i).
		DataValue[] attributes = readValueIds.getResults();

		// parse attributes and add them to the signal table
		for (int i = 0; i < requests.size(); i++) {
			ReadValueId rvd = requests.get(i);
			NodeId nodeId = nodeIdRead.get(rvd);
			DataValue dataValue = attributes[i];

			// A good read records the type; a failed read removes any earlier entry, so
			// writeValues treats that node as None.
			if (dataValue.getStatusCode().isGood()) {
				Variant variant = dataValue.getValue();
				Object val = variant.getValue();

				// The DataType attribute is a NodeId, and its numeric identifier is used as the
				// type code.
				SignalValueDataType dataType = SignalValueDataType.getValue(((UInteger) ((NodeId) val).getIdentifier()).intValue());

				signalValueDataTypes.put(nodeId, dataType); // <--- Store all ValueTypes here!
			} else {
				signalValueDataTypes.remove(nodeId);
			}
		}

		return nodes;
	}

	/**
	 * One fresh read of all nodes, with a timeout of one second per node, e.g. 5 nodes give 5,000
	 * ms. If the read fails or times out, every entry stays false.
	 */
	@Override
	public boolean[] checkIsPresent(DataGroup group, ArrayList<NodeId> toolboxNodes) {
		boolean[] result = new boolean[toolboxNodes.size()];

		if (toolboxNodes.isEmpty()) {
			return result;
		}

		try {
			List<DataValue> values = opcClient
					.readValues(0.0, TimestampsToReturn.Source, toolboxNodes)
					.get(toolboxNodes.size() * 1000, TimeUnit.MILLISECONDS);

			for (int i = 0; i < result.length; i++) {
				DataValue value = values.get(i);

				/* nodes unknown to the server return Bad_NodeIdUnknown */
				result[i] = value.getStatusCode().getValue() != 0x80340000L;
			}
		} catch (InterruptedException | ExecutionException | TimeoutException e) {

			logger.error(String.format("Error checking presence of nodes %s", toolboxNodes));
		}

		return result;
	}

	/**
	 * A node counts as readable only with a good status and a value that tryReadDouble turns into
	 * a finite number. Example: Boolean true gives 1.0 and counts; a String value gives NaN and
	 * does not.
	 */
	@Override
	public boolean[] checkCanRead(DataGroup group, ArrayList<NodeId> toolboxNodes) {
		boolean[] result = new boolean[toolboxNodes.size()];

		if (toolboxNodes.isEmpty()) {
			return result;
		}

		try {
			List<DataValue> values = opcClient
					.readValues(0.0, TimestampsToReturn.Source, toolboxNodes)
					.get(toolboxNodes.size() * 1000, TimeUnit.MILLISECONDS);

			for (int i = 0; i < result.length; i++) {
				DataValue value = values.get(i);

				result[i] = value.getStatusCode().isGood() &&
						Double.isFinite(tryReadDouble(value.getValue()));
			}
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			logger.error(String.format("Error by test reading %s node", toolboxNodes), e);
		}

		return result;
	}

	/**
	 * Forward: maps the namespace URI to its index and builds a NodeId of the signal's identifier
	 * type; an unknown namespace or a failed lookup gives null. Backward: builds a String-typed
	 * SignalId from the namespace URI and the full NodeId text.
	 */
	private Converter<SignalId, NodeId> converter = new Converter<SignalId, NodeId>() {

		@Override
		protected NodeId doForward(SignalId signalId) {
			NodeId nodeId = null;
			Integer namespaceIndex;

			try {
				namespaceIndex = getNamespaceIndex(signalId.getNamespace());
				if (namespaceIndex == null) {
					return null;
				}
			} catch (Exception e) {
				return null;
			}

			// Numeric, UUID and Opaque identifiers take the stored identifier object cast to
			// Integer, UUID and byte[]; String uses the identifier text.
			IdentifierType idType = IdentifierType.valueOf(signalId.getIdentifierType());
			switch (idType) {

			case Numeric:
				nodeId = new NodeId(namespaceIndex, (Integer) signalId.getIdentifierObject());
				break;

			case String:
				nodeId = new NodeId(namespaceIndex, signalId.getIdentifier());
				break;

			case UUID:
				nodeId = new NodeId(namespaceIndex, (UUID) signalId.getIdentifierObject());
				break;

			case Opaque:
				nodeId = new NodeId(namespaceIndex, ByteString.of((byte[]) signalId.getIdentifierObject()));
				break;

			default:
				break;

			}
			return nodeId;
		}

		@Override
		protected SignalId doBackward(NodeId nodeId) {

			String[] namespaces;

			try {
				namespaces = getNamespaces();
			} catch (UaException e) {
				return null;
			}

			// The whole NodeId text becomes the identifier, so going forward from this SignalId
			// does not give back the original NodeId.
			return new SignalId(namespaces[nodeId.getNamespaceIndex().intValue()], nodeId.toString(),
					IdentifierType.String);
		}
	};

	public Converter<SignalId, NodeId> getSignalConverter() {
		return converter;
	}

	/**
	 * Reads all nodes in one call with the given max age and timeout. Each node whose value
	 * arrives gets one MeasuredValue covering the last execution interval, e.g. requestTs 60,000
	 * and interval 15,000 give 45,000 to 60,000. A timeout or a failed read is thrown to the
	 * caller.
	 */
	@Override
	public Map<NodeId, List<MeasuredValue>> readValues(DataGroup group, Set<NodeId> toolboxNodes, long requestTs,
			long executionInterval, long timeoutMs, long maxAgeMs)
					throws TimeoutException, ExecutionException, InterruptedException {

		ArrayList<NodeId> nodes = new ArrayList<>(toolboxNodes);
		Map<NodeId, List<MeasuredValue>> measuredValues = new HashMap<>();

		List<DataValue> values = opcClient
				.readValues(maxAgeMs, TimestampsToReturn.Source, nodes)
				.get(timeoutMs, TimeUnit.MILLISECONDS);

		// i pairs each result with nodes.get(i), so this depends on the results coming back in
		// request order.
		int i = 0;
		// Counts good reads. When more than one value came back and none was good, the whole call
		// fails with ExecutionException; a single bad node is still returned with quality 0.
		int successfullRead = 0;

		for (DataValue value : values) {
			NodeId nodeId = null;
			try {
				nodeId = nodes.get(i);
				i++;

				Variant variant = value.getValue();
				// A missing variant is logged and the node gets no entry in the result map.
				if (variant == null) {
					logger.error(String.format("Cannot read value for node %s", nodeId));
					continue;
				}

				final double doubleValue = tryReadDouble(variant);
				// Quality is 1.0 only for a good status with a finite numeric value and 0.0
				// otherwise; the value is stored even when the quality is 0.0.
				final double quality = value.getStatusCode().isGood() && Double.isFinite(doubleValue)
						? 1.0
						: 0.0;

				if (quality != 1.0)
					logger.debug(String.format("Quality error for node %s. Status = %s", nodeId, value.getStatusCode()));
				else
					successfullRead++;

				measuredValues.put(nodeId,
						Collections.singletonList(
								new MeasuredValue(
										requestTs - executionInterval,
										requestTs,
										doubleValue,
										quality)));

			} catch (Exception exc) {
				logger.error(String.format("Error reading data for node %s", nodeId), exc);
			}
		}

		/* check global connection state */
		if (values.size() > 1 && successfullRead == 0)
			throw new ExecutionException(
					"All read nodes unavailable (quality=bad)",
					new Exception("All read nodes unavailable (quality=bad)"));

		// Nodes whose variant was missing or that threw while being handled have no key in this
		// map.
		return measuredValues;
	}

	/**
	 * Reads the Historizing attribute of each node, or of its redirected node from the data group
	 * properties, and returns one flag per original node. An empty set gives an empty map; a
	 * failed service call makes every node false.
	 */
	@Override
	public Map<NodeId, Boolean> isHistorizing(String namespace, String propertiesDefinition, Set<NodeId> nodes)
			throws ExecutionException, InterruptedException, IOException {

		Map<NodeId, Boolean> isHistorizing = new HashMap<>();
		if (nodes.isEmpty()) {
			return isHistorizing;
		}

		DataGroupProperties properties = getDataGroupProperties(propertiesDefinition);
		// nodeIds and the redirected list both come from iterating the same set, and
		// getHistorizingNodes keeps size and order, so position i in each refers to the same
		// source node.
		ArrayList<NodeId> nodeIds = new ArrayList<>(nodes);
		ArrayList<NodeId> historizingNodeIds = getHistorizingNodes(nodes, properties);

		ArrayList<ReadValueId> readValueIdList = new ArrayList<>();

		AttributeId historizingAttributeId = AttributeId.Historizing;

		for (NodeId nodeId : historizingNodeIds) {
			ReadValueId rvid = new ReadValueId(nodeId, historizingAttributeId.uid(), null, QualifiedName.NULL_VALUE);
			readValueIdList.add(rvid);
		}

		// Read all the needed attributes
		ReadResponse readValueIds = opcClient.read(100000.0, TimestampsToReturn.Both, readValueIdList).get();

		if (!readValueIds.getResponseHeader().getServiceResult().isGood()) {
			nodes.forEach(n -> isHistorizing.put(n, false));
			return isHistorizing;
		}

		DataValue[] attributes = readValueIds.getResults();
		int index = 0;
		for (NodeId nodeId : nodeIds) {
			boolean historizing = false;
			// Results follow the request order, so the running index pairs each result with the
			// original node at that position.
			DataValue dataValue = attributes[index++];

			if (dataValue.getStatusCode().isGood()) {
				Variant variant = dataValue.getValue();
				Object val = variant.getValue();

				// Any value that is not a Boolean, or a read with a bad status, counts as not
				// historizing.
				if (val instanceof Boolean) {
					historizing = (Boolean) val;
				}
			}

			isHistorizing.put(nodeId, historizing);
		}

		return isHistorizing;
	}

	/**
	 * Reads raw history for each node, or for its redirected node, and resamples it onto the
	 * raster: every raster interval gets the value that was in effect at its start, held until the
	 * next sample. Pages are fetched through continuation points until none are left, and every
	 * result collection is closed on exit.
	 */
	@Override
	public Map<NodeId, IVarValuesCollection> readHistoricalValues(
			String namespace,
			String propertiesDefinition,
			Set<NodeId> nodes,
			Instant from,
			Instant to,
			Raster raster)
					throws ExecutionException, InterruptedException, IOException {

		// Widens the requested range to full raster intervals, so only complete intervals are
		// produced.
		from = Instant.ofEpochMilli(raster.getRasterBegin(from.toEpochMilli()));
		to = Instant.ofEpochMilli(raster.getRasterEnd(to.toEpochMilli()));

		DateTime startTs = new DateTime(Date.from(from));
		DateTime endTs = new DateTime(Date.from(to));

		Map<NodeId, IVarValuesCollection> values = new HashMap<>();

		// Raw values (not modified ones) between the two instants, with no count given and
		// bounding values requested, so the value in effect at the range start is included.
		ReadRawModifiedDetails historyReadDetails = new ReadRawModifiedDetails(false, startTs, endTs, null, true);

		ArrayList<HistoryReadValueId> historyNodes = new ArrayList<>();

		Map<NodeId, Long> nextHDAValueTimestamps = new HashMap<>();
		Map<NodeId, IVarValue> lastValues = new HashMap<>();

		DataGroupProperties properties = getDataGroupProperties(propertiesDefinition);
		ArrayList<NodeId> nodeIds = new ArrayList<>(nodes);
		ArrayList<NodeId> historizingNodes = getHistorizingNodes(nodes, properties);
		Map<NodeId, NodeId> historizingToSourceNodeIds = new HashMap<>();

		try {
			int nodeIndex = 0;
			for (NodeId historizingNodeId : historizingNodes) {
				// Pairs each redirected node with its source node by position, as in
				// isHistorizing.
				NodeId nodeId = nodeIds.get(nodeIndex++);
				historyNodes.add(new HistoryReadValueId(
						historizingNodeId,
						null,
						null,
						null));

				// The first interval ends one raster step after from. The starting NaN value means
				// intervals before the first valid sample produce nothing.
				nextHDAValueTimestamps.put(nodeId, from.toEpochMilli() + raster.toMilli());
				lastValues.put(nodeId, VarValue.nan(from.toEpochMilli()));
				values.put(nodeId, new IVarValuesCollection());
				historizingToSourceNodeIds.put(historizingNodeId, nodeId);
			}

			HistoryReadResponse hrp = opcClient
					.historyRead(historyReadDetails, TimestampsToReturn.Both, false, historyNodes)
					.get();

			while (hrp != null) {
				nodeIndex = 0;
				ArrayList<HistoryReadValueId> rereadNodes = new ArrayList<>();
				// Results follow the order of historyNodes for this round. On continuation rounds
				// historyNodes is the shorter reread list, so the index still lines up.
				for (HistoryReadResult result : hrp.getResults()) {
					NodeId historizingNodeId = historyNodes.get(nodeIndex++).getNodeId();
					NodeId nodeId = historizingToSourceNodeIds.get(historizingNodeId);

					long nextHDAValueTs = nextHDAValueTimestamps.get(nodeId);
					IVarValue lastValue = lastValues.get(nodeId);
					IVarValuesCollection valuesCollection = values.get(nodeId);

					// A bad result is logged and skipped; that node is not reread and keeps the
					// values it already has.
					if (!result.getStatusCode().isGood()) {
						logger.errorf("Could not read node %s, result: %s", nodeId.toString(), result.toString());
						continue;
					}

					// Good_NoData
					if (result.getStatusCode().getValue() == 0x00A50000L)
						continue;

					HistoryData hd = (HistoryData) result.getHistoryData()
							.decode(opcClient.getStaticSerializationContext());

					for (DataValue dv : hd.getDataValues()) {

						// Uses the later of server and source time as the sample time.
						long serverTs = dv.getServerTime().getJavaTime();
						long sourceTs = dv.getSourceTime().getJavaTime();
						if (sourceTs > serverTs)
							serverTs = sourceTs;

						IVarValue currentValue = null;
						// Good samples get quality 1.0 and uncertain ones 0.5. Anything else,
						// including a null or non-numeric value, becomes a NaN value at that time,
						// which breaks the hold.
						if (dv.getValue().isNotNull() && (dv.getStatusCode().isGood() || dv.getStatusCode().isUncertain())) {
							final double dVal = tryReadDouble(dv.getValue());
							final double quality = dv.getStatusCode().isGood() ? 1.0
									: 0.5;
							if (Double.isFinite(dVal)) {
								currentValue = new VarValue(serverTs, dVal, quality, ValueSource.Measured);
							}
						}

						if (currentValue == null)
							currentValue = VarValue.nan(serverTs);

						// Closes every interval whose end is at or before this sample's end
						// timestamp and not past to, each with the previous value. Example: raster
						// 60,000 ms, from 0, samples ending at 30,000 (5) and 150,000 (7): the
						// first closes nothing; the second closes 0 to 60,000 and 60,000 to
						// 120,000 with 5, leaves the next end at 180,000 and keeps 7.
						while (nextHDAValueTs <= currentValue.getEndTimestamp()
								&& nextHDAValueTs <= to.toEpochMilli()) {

							// Intervals held by a NaN value are left out, which leaves a gap;
							// emitted values always get quality 1.0.
							if (lastValue.isValid()) {
								MeasuredValue av = new MeasuredValue(
										nextHDAValueTs - raster.toMilli(),
										nextHDAValueTs,
										lastValue.getValue(),
										1.0);

								valuesCollection.add(av);
							}
							nextHDAValueTs += raster.toMilli();
						}
						lastValue = currentValue;
					}

					// Stores the resampling state so the next page for this node carries on from
					// where this one stopped.
					nextHDAValueTimestamps.put(nodeId, nextHDAValueTs);
					lastValues.put(nodeId, lastValue);

					ByteString continuationPoint = result.getContinuationPoint();
					// A continuation point puts the node into the next round with only that point
					// set.
					if (continuationPoint != null && continuationPoint.isNotNull()) {
						rereadNodes.add(new HistoryReadValueId(
								historizingNodeId,
								null,
								null,
								continuationPoint));
					}
				}

				if (!rereadNodes.isEmpty()) {
					historyNodes = rereadNodes;
					rereadNodes = new ArrayList<>();

					hrp = opcClient
							.historyRead(historyReadDetails, TimestampsToReturn.Both, false, historyNodes)
							.get();
				} else {
					hrp = null;
				}
			}
			return values;
		} finally {
			// Runs on success and on exception, so every collection created above is closed.
			values.values().forEach(c -> c.close());
		}
	}

	/**
	 * Flattens the table into parallel lists of node, instance and value, converts each double to
	 * the node's cached data type and writes everything in one call. Returns instance to success
	 * flag, waiting at most timeoutMs.
	 */
	@Override
	public Map<VariableInstance, Boolean> writeValues(
			DataGroup group,
			Table<NodeId, VariableInstance, IVarValue> writeValues,
			long requestTs,
			long executionInterval, long timeoutMs)
					throws TimeoutException, ExecutionException, InterruptedException, IOException {

		if (writeValues.isEmpty()) {
			logger.warning("Nothing to write");
			return new LinkedHashMap<>();
		}

		ArrayList<NodeId> nodeIds = new ArrayList<>();
		ArrayList<VariableInstance> instances = new ArrayList<>();
		ArrayList<DataValue> values = new ArrayList<>();
		writeValues.cellSet().forEach(cell -> {
			NodeId nodeId = cell.getRowKey();
			nodeIds.add(nodeId);
			instances.add(cell.getColumnKey());

			IVarValue value = cell.getValue();
			// A node with no cached type falls into the unsupported branch; its entry is still
			// written, holding a null Variant, so the lists stay the same length.
			SignalValueDataType dataType = signalValueDataTypes.getOrDefault(nodeId, SignalValueDataType.None);
			Object valueObject = null;
			switch (dataType) {

			case Double:
				valueObject = value.getValue();
				break;

			case Float:
				// Narrowing casts drop the fraction and can wrap: for Byte, 300.7 becomes 300 and
				// then 44.
				valueObject = (float) value.getValue();
				break;

			case Boolean:
				// Any non-zero value, including NaN, writes true.
				valueObject = value.getValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
				break;

			case Byte:
				valueObject = (byte) ((int) value.getValue());
				break;

			case Integer:
				valueObject = (int) value.getValue();
				break;

			case Int16:
				valueObject = (short) ((int) value.getValue());
				break;

			case Int32:
				valueObject = (int) value.getValue();
				break;

			case Int64:
				valueObject = (long) value.getValue();
				break;

			case String:
				// Strings get Java's double text form, e.g. 12 is written as "12.0".
				valueObject = Double.toString(value.getValue());
				break;

			case UInteger:
				valueObject = UInteger.valueOf((long) value.getValue());
				break;

			case UInt16:
				valueObject = UShort.valueOf((int) value.getValue());
				break;

			case UInt32:
				valueObject = UInteger.valueOf((long) value.getValue());
				break;

			case UInt64:
				valueObject = ULong.valueOf((long) value.getValue());
				break;

			case None:
			case DateTime:
			case LocalizedText:
			case QualifiedName:
			case ByteString:
			case NodeId:
			default:
				logger.errorf("Unsupported DataType %s for node %s ", dataType, nodeId);
				break;
			}

			values.add(new DataValue(new Variant(valueObject), StatusCode.GOOD, null, null));
		});

		Map<VariableInstance, Boolean> result = new LinkedHashMap<>();
		// Status codes follow request order and so match the instances list. If one instance
		// appears in several cells, the later status overwrites the earlier one in the result.
		opcClient.writeValues(nodeIds, values)
				.thenAccept(statusCodes -> {
					int i = 0;
					for (StatusCode code : statusCodes) {
						result.put(instances.get(i), code.isGood());
						i++;
					}
				}).get(timeoutMs, TimeUnit.MILLISECONDS);
		return result;
	}

	/**
	 * Uses the NodeClass generic property that getSignals set. Variables get the full attribute
	 * read; every other listed class gets only the base attributes.
	 */
	@Override
	public SignalId getFullSignalDefinition(SignalId signalId) throws ExecutionException {

		de.selnenia.ewms.core.datasource.opcua.NodeClass nodeClass = de.selnenia.ewms.core.datasource.opcua.NodeClass
				.valueOf(signalId.getGenericProperties().get("NodeClass"));
		switch (nodeClass) {
		case Unspecified:
			return fillBaseAttributes(signalId);

		case Object:
			return fillBaseAttributes(signalId);

		case Variable:
			return fillVariableAttributes(signalId);

		case Method:
			return fillBaseAttributes(signalId);

		case ObjectType:
			return fillBaseAttributes(signalId);

		case VariableType:
			return fillBaseAttributes(signalId);

		case ReferenceType:
			return fillBaseAttributes(signalId);

		case DataType:
			return fillBaseAttributes(signalId);

		case View:
			return fillBaseAttributes(signalId);

		default:
			return signalId;
		}
	}

	/**
	 * Reads all base attributes in one request and adds Description, WriteMask and UserWriteMask
	 * as generic properties. A failed read is printed and the signal is returned with whatever was
	 * added so far.
	 */
	private SignalId fillBaseAttributes(SignalId signalId) {

		NodeId browseNodeId = getSignalConverter().convert(signalId);
		ArrayList<ReadValueId> readValueIdList = new ArrayList<>();

		// The list's order sets both the request order and how results are paired with attributes
		// by index.
		final List<AttributeId> attributeIdList = AttributeId.BASE_ATTRIBUTES.asList();

		for (AttributeId aid : attributeIdList) {
			ReadValueId rvid = new ReadValueId(browseNodeId, aid.uid(), null, QualifiedName.NULL_VALUE);
			readValueIdList.add(rvid);
		}

		try {
			ReadResponse readValueIds = opcClient.read(100000.0, TimestampsToReturn.Source, readValueIdList).get();
			DataValue[] attributes = readValueIds.getResults();

			for (int i = 0; i < attributeIdList.size(); i++) {
				AttributeId attrId = attributeIdList.get(i);
				DataValue dataValue = attributes[i];
				Variant variant = dataValue.getValue();

				Object val = variant.getValue();
				// Attributes the node does not have come back without a value and are skipped.
				if (val == null) {
					continue;
				}

				switch (attrId) {

				case Description:
					if (val instanceof LocalizedText)
						signalId.addGenericProperty("Description", ((LocalizedText) val).getText());
					break;

				case WriteMask:
					if (val instanceof UInteger) {
						signalId.addGenericProperty("WriteMask", ((UInteger) val).toString());
					}
					break;

				case UserWriteMask:
					if (val instanceof UInteger) {
						signalId.addGenericProperty("UserWriteMask", ((UInteger) val).toString());
					}
					break;

				default:
					break;
				}

			}
			return signalId;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signalId;
	}

	/**
	 * Reads every attribute in MY_VARIABLE_NODE_ATTRIBUTES in one request and adds each as a
	 * readable generic property. The Value attribute is added last, and only for scalars,
	 * formatted by the data type read in the same request.
	 */
	@SuppressWarnings("unused")
	private SignalId fillVariableAttributes(SignalId signalId) {

		NodeId browseNodeId = getSignalConverter().convert(signalId);
		ArrayList<ReadValueId> readValueIdList = new ArrayList<>();

		final List<AttributeId> attributeIdList = MY_VARIABLE_NODE_ATTRIBUTES.asList();

		for (AttributeId aid : attributeIdList) {
			ReadValueId rvid = new ReadValueId(browseNodeId, aid.uid(), null, QualifiedName.NULL_VALUE);
			readValueIdList.add(rvid);
		}

		try {
			ReadResponse readValueIds = opcClient.read(100000.0, TimestampsToReturn.Both, readValueIdList).get();
			DataValue[] attributes = readValueIds.getResults();

			SignalValueDataType dataType = SignalValueDataType.None;

			AttributeId valueAttrId = null;
			Variant value = null;

			// -1 is the scalar value rank, used if the ValueRank attribute is not handled.
			Integer valueRank = -1;
			Boolean isArrayDimensionRelevant = false;
			UInteger[] arrayDimensions = new UInteger[] {};

			for (int i = 0; i < attributeIdList.size(); i++) {
				AttributeId attrId = attributeIdList.get(i);
				DataValue dataValue = attributes[i];
				Variant variant = dataValue.getValue();

				Object val = variant.getValue();
				String arrayDimension = "";

				switch (attrId) {

				case Description:
					if (val instanceof LocalizedText)
						signalId.addGenericProperty(attrId.name(), ((LocalizedText) val).getText());
					break;

				case WriteMask:
					if (val instanceof UInteger) {
						EnumSet<WriteMask> writeMasks = WriteMask.fromMask((UInteger) val);
						signalId.addGenericProperty(attrId.name(),
								writeMasks.isEmpty() ? "" : writeMasks.toString());
					}
					break;

				case UserWriteMask:
					if (val instanceof UInteger) {
						EnumSet<WriteMask> writeMasks = WriteMask.fromMask((UInteger) val);
						signalId.addGenericProperty(attrId.name(),
								writeMasks.isEmpty() ? "" : writeMasks.toString());
					}
					break;

				case Value:
					value = variant;
					valueAttrId = attrId;
					break;

				case DataType:
					dataType = SignalValueDataType
							.getValue(((UInteger) ((NodeId) val).getIdentifier()).intValue());
					signalId.addGenericProperty(attrId.name(), dataType.name());
					break;

				case ValueRank:
					valueRank = (Integer) val;
					// Any rank other than -1 is treated as an array. In the enum's order ValueRank
					// comes before ArrayDimensions, so this flag is already set when dimensions
					// are handled.
					isArrayDimensionRelevant = valueRank != -1;
					signalId.addGenericProperty(attrId.name(), valueRank.toString());
					break;

				case ArrayDimensions:
					if (val != null && isArrayDimensionRelevant) {
						arrayDimensions = (UInteger[]) val;
						// An empty dimension list is shown as [0]; dimensions 3 and 4 are shown as
						// "[3, 4]".
						if (arrayDimensions.length == 0) {
							arrayDimensions = new UInteger[] { UInteger.valueOf(0) };
						}
						arrayDimension = "[";
						for (int j = 0; j < arrayDimensions.length; j++) {
							if (j > 0) {
								arrayDimension += ", " + arrayDimensions[j].toString();
							} else {
								arrayDimension += arrayDimensions[j].toString();
							}
						}
						arrayDimension += "]";
						signalId.addGenericProperty(attrId.name(), arrayDimension);
					} else {
						// For scalars, or when no dimensions came back, no ArrayDimensions
						// property is added.
						arrayDimensions = null;
					}
					break;

				case AccessLevel:
					EnumSet<AccessLevel> accessLevels = AccessLevel.fromValue((UByte) val);
					signalId.addGenericProperty(attrId.name(),
							accessLevels.isEmpty() ? "" : accessLevels.toString());
					break;

				case UserAccessLevel:
					EnumSet<AccessLevel> userAccessLevels = AccessLevel.fromValue((UByte) val);
					signalId.addGenericProperty(attrId.name(),
							userAccessLevels.isEmpty() ? "" : userAccessLevels.toString());
					break;

				case MinimumSamplingInterval:
					if (val instanceof Double) {
						signalId.addGenericProperty(attrId.name(), ((Double) val).toString());
					} else {
						// A sampling interval that is not a Double is taken to be an Integer and
						// shown in double form, e.g. 100 becomes "100.0".
						signalId.addGenericProperty(attrId.name(), Double.valueOf(((Integer) val)).toString());
					}
					break;

				case Historizing:
					signalId.addGenericProperty(attrId.name(), ((Boolean) val).toString());
					break;

				default:
					break;
				}
			}

			// Only scalar values are shown, and only when the Value attribute was part of the
			// results.
			if (valueAttrId != null && value != null && !isArrayDimensionRelevant) {
				switch (dataType) {
				case Double:
					signalId.addGenericProperty(valueAttrId.name(), ((Double) value.getValue()).toString());
					break;
				case Float:
					signalId.addGenericProperty(valueAttrId.name(), ((Float) value.getValue()).toString());
					break;
				case Boolean:
					signalId.addGenericProperty(valueAttrId.name(), ((Boolean) value.getValue()).toString());
					break;
				case Byte:
					signalId.addGenericProperty(valueAttrId.name(), ((Byte) value.getValue()).toString());
					break;
				case Integer:
					signalId.addGenericProperty(valueAttrId.name(), ((Integer) value.getValue()).toString());
					break;
				case Int16:
					signalId.addGenericProperty(valueAttrId.name(), ((Short) value.getValue()).toString());
					break;
				case Int32:
					signalId.addGenericProperty(valueAttrId.name(), ((Integer) value.getValue()).toString());
					break;
				case Int64:
					signalId.addGenericProperty(valueAttrId.name(), ((Integer) value.getValue()).toString());
					break;
				case DateTime:
					signalId.addGenericProperty(valueAttrId.name(), ((DateTime) value.getValue()).toString());
					break;
				case String:
					signalId.addGenericProperty(valueAttrId.name(), (String) value.getValue());
					break;
				case UInt16:
					signalId.addGenericProperty(valueAttrId.name(), ((UShort) value.getValue()).toString());
					break;
				case UInt32:
					signalId.addGenericProperty(valueAttrId.name(), ((UInteger) value.getValue()).toString());
					break;
				case UInt64:
					signalId.addGenericProperty(valueAttrId.name(), ((ULong) value.getValue()).toString());
					break;
				case NodeId:
				case None:
				case LocalizedText:
				case QualifiedName:
				case ByteString:
				default:
				}

			}

		} catch (Exception e) {
			logger.error("Error reading properties", e);
		}
		return signalId;
	}

	/**
	 * Expects the Value result at position 0 and the DataType result at position 1, as
	 * getCurrentValue requests them. Milo types are turned into plain Java or core types: unsigned
	 * numbers become signed or BigInteger, DateTime becomes Instant, and text types become core
	 * datatype objects.
	 */
	private SignalDataValue convertDataValue(DataValue[] dataValue) {

		SignalDataValue clientDataValue = new SignalDataValue();
		if (dataValue.length > 0) {
			Variant variant = dataValue[0].getValue();
			Object val = variant.getValue();
			if (val instanceof UByte) {
				// byteValue keeps the low eight bits as a signed byte, e.g. UByte 200 becomes -56.
				val = ((UByte) val).byteValue();
			} else if (val instanceof UShort) {
				val = ((UShort) val).intValue();
			} else if (val instanceof UInteger) {
				val = ((UInteger) val).intValue();
			} else if (val instanceof ULong) {
				val = ((ULong) val).toBigInteger();
			} else if (val instanceof ByteString) {
				val = ((ByteString) val).toString();
			} else if (val instanceof DateTime) {
				val = Instant.ofEpochMilli(((DateTime) val).getJavaTime());
			} else if (val instanceof LocalizedText) {
				val = new de.selnenia.ewms.core.datasource.opcua.datatypes.LocalizedText(
						((LocalizedText) val).getLocale(),
						((LocalizedText) val).getText());
			} else if (val instanceof QualifiedName) {
				val = new de.selnenia.ewms.core.datasource.opcua.datatypes.QualifiedName(
						((QualifiedName) val).getNamespaceIndex().intValue(),
						((QualifiedName) val).getName());
			}

			clientDataValue.setValue(val);

			if (dataValue.length > 1 && dataValue[1].getValue().getValue() != null) {

				// A numeric DataType NodeId gives the type code directly; otherwise the code comes
				// from the built-in type recorded in the value's Variant.
				if (((NodeId) dataValue[1].getValue().getValue()).getType() == IdType.Numeric) {
					int vt = ((UInteger) ((NodeId) dataValue[1].getValue().getValue()).getIdentifier()).intValue();
					clientDataValue.setValueTypeId(SignalValueDataType.getValue(vt));
				} else {
					int vt = ((UInteger) dataValue[0].getValue().getDataType().get().getIdentifier())
							.intValue();
					clientDataValue.setValueTypeId(SignalValueDataType.getValue(vt));
				}

			} else {
				clientDataValue.setValueTypeId(SignalValueDataType.None);
			}
			// Only a good status is copied; for any other status the SignalDataValue keeps its
			// default.
			if (dataValue[0].getStatusCode().isGood()) {
				clientDataValue.setStatusCode(SignalStatusCode.GOOD);
			}
			clientDataValue.setSourceTime(Instant.ofEpochMilli(dataValue[0].getSourceTime().getJavaTime()));
			clientDataValue.setServerTime(Instant.ofEpochMilli(dataValue[0].getServerTime().getJavaTime()));

			if (dataValue[0].getSourcePicoseconds() != null) {
				clientDataValue.setSourcePicoseconds(
						de.selnenia.ewms.core.primitivetypes.UInteger.valueOf(dataValue[0].getSourcePicoseconds().intValue()));
			} else {
				clientDataValue.setSourcePicoseconds(null);
			}

			if (dataValue[0].getServerPicoseconds() != null) {
				clientDataValue.setServerPicoseconds(
						de.selnenia.ewms.core.primitivetypes.UInteger.valueOf(dataValue[0].getServerPicoseconds().intValue()));
			} else {
				clientDataValue.setServerPicoseconds(null);
			}
		}

		return clientDataValue;
	}

	/**
	 * Boolean becomes 1.0 or 0.0 and any Number, including Milo's unsigned types, becomes its
	 * double value; everything else gives NaN, which callers treat as unreadable.
	 */
	private static Double tryReadDouble(Variant variant) {
		double doubleValue;
		if (variant.getValue() instanceof Boolean) {
			boolean opcBoolValue = (boolean) variant.getValue();
			doubleValue = opcBoolValue ? 1.0 : 0.0;
		} else if (variant.getValue() instanceof Number) {
			doubleValue = ((Number) variant.getValue()).doubleValue();
		} else {
			doubleValue = Double.NaN;
		}
		return doubleValue;
	}

	/**
	 * Synchronized because the cache is a static HashMap shared by all instances. Null or blank
	 * definitions give null. A failed parse stores null, which the lookup treats as a miss, so
	 * that definition is parsed again on the next call.
	 */
	private synchronized static DataGroupProperties getDataGroupProperties(String propertiesDefinition) {
		if (propertiesDefinition == null || propertiesDefinition.isBlank())
			return null;

		DataGroupProperties properties = dataGroupPropertiesCache.get(propertiesDefinition);
		if (properties != null)
			return properties;

		try {
			properties = DataGroupProperties.parse(propertiesDefinition);
		} catch (Exception exc) {
			logger.errorf("Error parsing datagroup properties", exc);
		}
		dataGroupPropertiesCache.put(propertiesDefinition, properties);

		return properties;
	}

	/**
	 * Applies each replacement in order as a regular expression to String identifiers and keeps
	 * other identifier kinds unchanged, so the output has the same size and order as the input.
	 * Example: target "\.PV$" and replacement ".HIST" turn "Tank1.PV" into "Tank1.HIST". Without
	 * replacements the nodes are copied as they are.
	 */
	private static ArrayList<NodeId> getHistorizingNodes(
			Collection<NodeId> nodes, DataGroupProperties properties) {
		ArrayList<NodeId> nodeIds;

		if (properties != null
				&& properties.getHistorizingProperties() != null
				&& properties.getHistorizingProperties().getReplacements() != null) {
			nodeIds = new ArrayList<>();
			for (NodeId nodeId : nodes) {
				if (!(nodeId.getIdentifier() instanceof String)) {
					nodeIds.add(nodeId);
					continue;
				}

				String identifier = (String) nodeId.getIdentifier();
				for (DataGroupProperties.IdentifierAdjustment adjustment : properties.getHistorizingProperties().getReplacements()) {
					identifier = identifier.replaceAll(adjustment.getTarget(), adjustment.getReplacement());
				}
				nodeIds.add(new NodeId(nodeId.getNamespaceIndex(), identifier));
			}
		} else
			nodeIds = new ArrayList<>(nodes);

		return nodeIds;
	}
}
