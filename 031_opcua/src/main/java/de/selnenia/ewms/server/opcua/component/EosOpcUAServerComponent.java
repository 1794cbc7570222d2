/*
 * Runs an OPC UA server built on Eclipse Milo as an OSGi server component. The constructor loads
 * Configuration and, when it is enabled, registers a post-commit handler that restarts the server
 * in the background whenever a commit touches variables or structure objects or classes. start
 * prepares the security directory, key material, certificate and identity validation and the
 * endpoint set, then stores them in serverConfigBuilder and creates the server. createServer,
 * restartAsync and stop share server and ns under the component's monitor. Because restartAsync
 * does nothing while server is null, a restart can only rebuild from a builder that start has
 * already stored.
 */
package de.selnenia.ewms.server.opcua.component;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.model.IServerComponent;
import de.selnenia.ewms.server.model.ServerComponentInfo;
import de.selnenia.ewms.server.opcua.Configuration;
import de.selnenia.ewms.server.opcua.EosNamespace;
import de.selnenia.ewms.server.transactions.Modification;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfigBuilder;
import org.eclipse.milo.opcua.sdk.server.identity.CompositeValidator;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.X509IdentityValidator;
import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.UaRuntimeException;
import org.eclipse.milo.opcua.stack.core.application.ServerDirectoryCertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.core.util.validation.ValidationCheck;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.osgi.service.component.annotations.Component;

@Component
public class EosOpcUAServerComponent implements IServerComponent {

    @Inject @Log
    private Logger logger;

    @Inject
    private IEclipseContext context;

    private OpcUaServer server;
    private EosNamespace ns;
    private OpcUaServerConfigBuilder serverConfigBuilder;
    private Configuration config;

    /**
     * When the configuration is disabled, the constructor returns before registering the handler.
     * Commits then never trigger restarts, and start later returns false without opening anything.
     */
    public EosOpcUAServerComponent() throws Exception {
        this.config = new Configuration();
		if (!this.config.isEnabled()) {
			return;
		}

        // Rebuild the address space whenever model objects change
        TransactionChangeset.addPostCommitEventHandler(Object.class, (changes, properties) -> {
            // The handler scans the committed changes in order and returns after the first
            // matching object, so each commit triggers at most one restart. A commit that touches
            // only other object types leaves the server running.
            for (Modification<?> change : changes) {
                Object o = change.getObject();
                if (o instanceof Variable ||
                        o instanceof VariableInstance ||
                        o instanceof StructureObject ||
                        o instanceof StructureClass) {
                    restartAsync();
                    return;
                }
            }
        });
    }

    @Override
    public ServerComponentInfo getInfo() {
        return new ServerComponentInfo("com.eos.server.opcua", "1.0.0");
    }

    /**
     * The steps run in dependency order: the key store needs the security directory, the
     * certificate manager needs the loaded keys, the endpoints need the manager's certificate, and
     * the builder needs the endpoints. createServer().get() blocks until startup finishes, so a
     * startup failure surfaces as an exception from start.
     */
    @Override
    public boolean start() throws Exception {
		if (!this.config.isEnabled()) {
			return false;
		}

		File securityDir = Server.getWorkspaceLocation().append("security").toFile();
		// mkdirs is only tried when the directory is missing. A false result aborts start, because
		// the key store and the pki folder both live inside this directory.
		if (!securityDir.exists() && !securityDir.mkdirs()) {
			throw new Exception("unable to create security dir: " + securityDir);
		}
		logger.info(String.format("Security dir: {%s}", securityDir.getAbsolutePath()));

        // The loader is created through the Eclipse context, so its injected fields are set before
        // load is called on securityDir. Its key pair and certificate chain then seed the
        // certificate manager.
        KeyStoreLoader loader = ContextInjectionFactory.make(KeyStoreLoader.class, context).load(securityDir);

        DefaultCertificateManager certificateManager = new DefaultCertificateManager(
            loader.getServerKeyPair(),
            loader.getServerCertificateChain()
        );

        File pkiDir = securityDir.toPath().resolve("pki").toFile();
        // Client and user certificates are checked against the directory validator's folders under
        // security/pki. NO_OPTIONAL_CHECKS is passed as the validator's check set.
        ServerDirectoryCertificateValidator certificateValidator =
                new ServerDirectoryCertificateValidator(pkiDir, ValidationCheck.NO_OPTIONAL_CHECKS);
		logger.info(String.format("pki dir: {%s}", pkiDir.getAbsolutePath()));

		// A blank configured user counts as no user, so every user-name login is refused and only
		// anonymous access (when allowed) or X.509 remains. The password falls back to the empty
		// string, so the equals call below is never made on null.
		String authUser = config.getAuthUser() == null || config.getAuthUser().isEmpty() ? null : config.getAuthUser();
		String authPassword = Optional.fromNullable(config.getAuthPassword()).or("");

		// A challenge is accepted only when both name and password equal the configured pair. With
		// user op and password secret, a login of op/Secret is refused because String.equals is
		// case-sensitive.
		Predicate<UsernameIdentityValidator.AuthenticationChallenge> authChallenge = (challenge) -> {
			if (authUser == null) {
				return false;
			} else if (authUser.equals(challenge.getUsername()) && authPassword.equals(challenge.getPassword())) {
				return true;
			} else {
				return false;
			}
		};

		// The first argument decides whether anonymous tokens are accepted. CompositeValidator
		// below combines this check with the X.509 one.
		UsernameIdentityValidator identityValidator = new UsernameIdentityValidator(config.isAllowAnonymousAuth(), authChallenge);
		// A user certificate is accepted only if it passes the validator's own checks and a
		// trust-chain check on itself alone. Any UaException is logged and becomes a rejection
		// instead of propagating.
		X509IdentityValidator x509IdentityValidator = new X509IdentityValidator(c -> {
			try {
				certificateValidator.validate(c);
				certificateValidator.verifyTrustChain(Collections.singletonList(c));
				return true;
			} catch (UaException e) {
				logger.warning("X509 user certificate rejected: " + e.getMessage());
				return false;
			}
		});

        // The first certificate from the manager is used for every endpoint and for the
        // application URI. If the manager has none, start fails with Bad_ConfigurationError.
        X509Certificate certificate = certificateManager.getCertificates().stream()
                .findFirst()
            .orElseThrow(() ->
                new UaRuntimeException(StatusCodes.Bad_ConfigurationError, "no certificate found"));

        // Application URI is taken from the certificate, with a random fallback
        String applicationUri = CertificateUtil
            .getSanUri(certificate)
            .orElse("urn:com.eos:server:" + UUID.randomUUID());

        Set<EndpointConfiguration> endpointConfigurations = createEndpointConfigurations(certificate);

        // The builder is kept in a field because createServer builds a fresh OpcUaServerConfig
        // from it on every start and restart. DateTime.now() in the build info is evaluated once
        // here, so restarts keep this timestamp.
        serverConfigBuilder = OpcUaServerConfig.builder()
            .setApplicationUri(applicationUri)
            .setApplicationName(LocalizedText.english("EOS OPC UA Server"))
            .setEndpoints(endpointConfigurations)
            .setBuildInfo(
                new BuildInfo(
                    "urn:com:eos:server",
                    "Selnenia GmbH",
                    "EOS OPC UA Server",
                    /* Version */ "0.6.8",
                    /* Build Number */ "",
                    DateTime.now()))
            .setCertificateManager(certificateManager)
            .setCertificateValidator(certificateValidator)
            .setIdentityValidator(new CompositeValidator(identityValidator, x509IdentityValidator))
            .setProductUri("urn:com:eos:server");

		createServer().get();
        return true;
    }

    /**
     * Endpoints are produced for each bind address and hostname pair. With the single bind address
     * and two hostnames, each pair yields one None endpoint (unless disabled), 5 policies × 2
     * modes = 10 secured endpoints and one discovery endpoint. That gives 12 per hostname and 24
     * in all, kept in insertion order.
     */
    private Set<EndpointConfiguration> createEndpointConfigurations(X509Certificate certificate) {

        Set<EndpointConfiguration> endpointConfigurations = new LinkedHashSet<>();

        List<String> bindAddresses = Lists.newArrayList();
        bindAddresses.add("0.0.0.0");

        Set<String> hostnames = new LinkedHashSet<>();
        // The set starts with the local host name and adds every name HostnameUtil reports for the
        // wildcard address. A name found by both calls is stored only once.
        hostnames.add(HostnameUtil.getHostname());
        hostnames.addAll(HostnameUtil.getHostnames("0.0.0.0"));

        for (String bindAddress : bindAddresses) {
            for (String hostname : hostnames) {
                // This base builder is shared by every endpoint of this hostname. It sets the path
                // /<serverName> (for example /eos with the default name) and all three token
                // policies. Each variant below works on a copy, so the base stays unchanged
                // between variants.
                EndpointConfiguration.Builder tcpBuilder = EndpointConfiguration.newBuilder()
                    .setBindAddress(bindAddress)
                    .setHostname(hostname)
                    .setPath("/"+config.getServerName())
                    .setCertificate(certificate)
                    .addTokenPolicies(
                        OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS,
                        OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME,
                        OpcUaServerConfig.USER_TOKEN_POLICY_X509
                    );

                EndpointConfiguration.Builder noSecurityBuilder = tcpBuilder.copy()
                    .setSecurityPolicy(SecurityPolicy.None)
                    .setSecurityMode(MessageSecurityMode.None);

                // The plain None endpoint is skipped when security_disable_none is true. The
                // discovery endpoint further down is still added with None security either way.
                if (!config.isDisableNoneSecurityPolicy()) {
                    endpointConfigurations.add(buildTcpEndpoint(noSecurityBuilder));
                }

                // TCP Secure Channel endpoints
                for (SecurityPolicy securityPolicy : EnumSet.of(
                    SecurityPolicy.Basic128Rsa15,
                    SecurityPolicy.Basic256,
                    SecurityPolicy.Basic256Sha256,
                    SecurityPolicy.Aes128_Sha256_RsaOaep,
                    SecurityPolicy.Aes256_Sha256_RsaPss
                )) {

                    // Each policy gets a Sign endpoint and a SignAndEncrypt endpoint, each built
                    // from its own copy of the base.
                    endpointConfigurations.add(buildTcpEndpoint(tcpBuilder.copy()
                    .setSecurityPolicy(securityPolicy)
                    .setSecurityMode(MessageSecurityMode.Sign)));

                    endpointConfigurations.add(buildTcpEndpoint(tcpBuilder.copy()
                                .setSecurityPolicy(securityPolicy)
                                .setSecurityMode(MessageSecurityMode.SignAndEncrypt)));
                }

                // TCP Discovery endpoint
                EndpointConfiguration.Builder discoveryBuilder = tcpBuilder.copy()
                    .setPath("/"+config.getServerName()+"/discovery")
                    .setSecurityPolicy(SecurityPolicy.None)
                    .setSecurityMode(MessageSecurityMode.None);

                // The discovery path extends the server path, for example /eos/discovery, on the
                // same TCP port.
                endpointConfigurations.add(buildTcpEndpoint(discoveryBuilder));
            }
        }

        return endpointConfigurations;
    }

    /**
     * The restart runs on a new named thread so the commit handler returns at once. Synchronizing
     * on the component serializes it with createServer and stop. A null server means start has not
     * run or stop has cleared it, so nothing happens. Otherwise the namespace is shut down before
     * the server, and createServer rebuilds both from the stored builder. Exceptions are logged
     * and not rethrown.
     */
    private void restartAsync() {
        new Thread(() -> {
            synchronized (this) {
                if (server == null) {
                    return;
                }
                try {
                    if (ns != null) {
                        ns.shutdown();
                    }
                    if (server != null) {
                        server.shutdown().get();
                    }
                    createServer().get();
                } catch (Exception exc) {
                    logger.error("Error restarting OpcUA Server", exc);
                }
            }
        }, "Restart OPC UA Server Thread").start();
    }


    /**
     * Every TCP endpoint gets the binary UA-SC transport and the configured tcpPort. Copying the
     * base first leaves the caller's builder unchanged for reuse.
     */
    private EndpointConfiguration buildTcpEndpoint(EndpointConfiguration.Builder base ) {
        return base.copy()
            .setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
            .setBindPort(config.getTcpPort())
            .build();
    }

    /**
     * This builds the same kind of endpoint as buildTcpEndpoint, but with the HTTPS binary profile
     * and the configured httpsPort.
     */
    private EndpointConfiguration buildHttpsEndpoint(EndpointConfiguration.Builder base) {
        return base.copy()
            .setTransportProfile(TransportProfile.HTTPS_UABINARY)
            .setBindPort(config.getHttpsPort())
            .build();
    }


    /**
     * Returns null before start and after stop.
     */
    public OpcUaServer getServer() {
        return server;
    }

    /**
     * Replaces server and ns with new instances built from serverConfigBuilder, so it needs start
     * to have set that builder first. The namespace is injected from the context and started
     * before the server. The returned future completes when the server's startup finishes.
     */
    private synchronized CompletableFuture<OpcUaServer> createServer() {
        server = new OpcUaServer(serverConfigBuilder.build());
        ns = new EosNamespace(server);
        ContextInjectionFactory.inject(ns, context);
        ns.startup();
        return server.startup();
    }

    /**
     * The namespace is shut down before the server, and the method waits for the server shutdown
     * to complete. Even when that fails, server is set to null, so a later restartAsync does
     * nothing. ns keeps its last instance.
     */
    public synchronized void stop() {
        if (ns != null) {
            ns.shutdown();
        }

        if (server != null) {
            try {
                server.shutdown().get();
            } catch (Exception exc) {
                logger.error("Error shuting down OPC UA Server", exc);
            }
            server = null;
        }
    }
}
