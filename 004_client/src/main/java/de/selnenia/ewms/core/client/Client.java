/*
 * Holds a single process-wide JAX-RS client in static fields and sets up its TLS for one server.
 * connect closes any earlier client and builds an SSL context with an optional client key. Its
 * trust manager accepts a server whose leaf certificate is in the trusted store, or whose chain
 * PKIX can build to the JRE's default roots. connect then probes the root path and reads the
 * server info. saveAuthentication must follow a successful connect, since it registers basic
 * authentication on that client and rebuilds the target that getWebTarget returns. disconnect
 * closes the client and clears the server info.
 */
package de.selnenia.ewms.core.client;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.selnenia.ewms.core.client.bundle.Activator;
import de.selnenia.ewms.core.client.preferences.Preferences;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.resources.ResourcesDAO;
import de.selnenia.ewms.core.component.ServerInfo;
import de.selnenia.ewms.core.json.JsonParser;
import de.selnenia.ewms.core.resources.ResourceLoader;
import de.selnenia.ewms.core.virtualtime.VirtualZone;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathChecker;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.fx.core.log.Logger;
import org.glassfish.jersey.SslConfigurator;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.internal.MultiPartReaderClientSide;
import org.glassfish.jersey.media.multipart.internal.MultiPartWriter;

/**
 * REST-Client
 * 
 * 
 */
public class Client {

    private static final Logger logger = Activator.getLoggerFactory().createLogger(Client.class.getName());

    /**
     * Shared by all callers and replaced by each connect; disconnect closes it but keeps the
     * reference.
     */
    private static javax.ws.rs.client.Client client;
    /**
     * Base target for requests, built from targetUrl in connect and rebuilt in saveAuthentication
     * so that it carries the registered authentication.
     */
    private static WebTarget target;
    /**
     * Null until ServerDAO.getInfo succeeds inside connect, and reset to null by disconnect.
     */
    private static ServerInfo serverInfo;

    /**
     * Throws UntrustedCertException when the trust manager below rejects the server certificate.
     * Any other ProcessingException from the probe request is rethrown unchanged, and errors from
     * the TLS setup propagate directly.
     */
    public static void connect(final String targetUrl, KeyStore myCertKeyStore, KeyStore trustedKeyStore)
            throws Exception {

        // Closes the client of an earlier connect first, so only one client is open at a time.
        disconnect();

        // This is a JVM-wide system property, so it reaches other HTTPS code in the process that
        // reads it, not only this client.
        System.setProperty("https.protocols", "TLSv1.2");

        SslConfigurator sslConfig = SslConfigurator.newInstance(true).keyStore(myCertKeyStore)
                .trustStore(trustedKeyStore);

        SSLContext sslContext = sslConfig.createSSLContext();

        // A client key is offered only when both the key store and the
        // javax.net.ssl.keyStorePassword system property are present; otherwise keyManagers stays
        // null and no key from myCertKeyStore is used.
        KeyManager[] keyManagers = null;
        String keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword");
        if (myCertKeyStore != null && keyStorePassword != null) {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(myCertKeyStore, keyStorePassword.toCharArray());
            keyManagers = keyManagerFactory.getKeyManagers();
        }

        // Re-initializing replaces the managers the configurator set up, so only
        // EOSClientTrustManager decides whether the server is trusted.
        sslContext.init(keyManagers, new TrustManager[] { new EOSClientTrustManager(trustedKeyStore) }, null);

        ClientConfig config = new ClientConfig(JsonParser.class, MultiPartReaderClientSide.class,
                MultiPartWriter.class);

        ClientBuilder builder = ClientBuilder.newBuilder().sslContext(sslContext).withConfig(config);

        final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // The host is accepted when the default verifier matches it against the certificate.
        // Otherwise it is accepted when the server's leaf certificate is itself an entry of
        // trustedKeyStore, so an explicitly trusted certificate works even if its names don't
        // match the host.
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (defaultHostnameVerifier.verify(hostname, session)) {
                    return true;
                }
                return isTrustedPeer(session, trustedKeyStore);
            }
        };

        builder.hostnameVerifier(hostnameVerifier);

        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(Client.class.getName());
        new LoggingFeature(logger, java.util.logging.Level.INFO, null, null);

        client = builder.build();
        target = client.target(targetUrl);

        // The probe forces the TLS handshake now, so a rejected certificate surfaces here rather
        // than on the first real request.
        try {
            getWebTarget().path("/").request().get();
        }
        catch (ProcessingException exc) {
            sslContext.getClientSessionContext();
            // the untrust exception is stored inside the cause of the cause
            Throwable cause = exc.getCause();
            // Example nesting: ProcessingException wraps SSLHandshakeException, which wraps the
            // UntrustedCertException from verifyTrustChain. Only this exact nesting is unwrapped;
            // every other failure is rethrown as is and leaves the client open.
            if (cause instanceof javax.net.ssl.SSLHandshakeException) {
                cause = cause.getCause();
                if (cause instanceof de.selnenia.ewms.core.client.UntrustedCertException) {
                    disconnect();
                    throw (de.selnenia.ewms.core.client.UntrustedCertException) cause;
                }
            }
            throw exc;
        }

        try {
            // A failure here is only logged, so connect still succeeds and getServerInfo then
            // returns null.
            serverInfo = ServerDAO.getInfo();
        }
        catch (Exception exc) {
            Client.logger.error("Error reading server info. Old server?", exc);
        }
    }

    /**
     * Copies the zone offsets from the preferences into VirtualZone, and makes ResourceLoader
     * fetch icons by key through ResourcesDAO.
     */
    public static void initClient() {
        VirtualZone.INSTANCE.setZoneOffsets(Preferences.getVirtualZone().getZoneOffsets());
        de.selnenia.ewms.core.resources.ResourceLoader.init(new ResourceLoader.ResourceLoaderCallback() {
            @Override
            public InputStream getIconInputStream(String iconKey) {
                return ResourcesDAO.getIcon(iconKey);
            }
        });
    }

    public static ServerInfo getServerInfo() {
        return serverInfo;
    }

    public static void saveAuthentication(final String targetUrl, String userPrincipal, String sessionKey) {

        String iso8859_1_userPrincipal = StringEscapeUtils.escapeJava(userPrincipal);
        HttpAuthenticationFeature feature = HttpAuthenticationFeature.basic(iso8859_1_userPrincipal, sessionKey);

        // Registering changes the client's configuration, and the target is recreated afterwards
        // so that requests made through getWebTarget include the credentials.
        client.register(feature);
        target = client.target(targetUrl);
    }

    /**
     * Works even if no client was ever built. client and target stay set, so getWebTarget still
     * returns the target of the closed client.
     */
    public static void disconnect() {
        if (client != null) {
            client.close();
        }
        serverInfo = null;
    }

    public static WebTarget getWebTarget() {
        return target;
    }

    /**
     * Returns true only when the first peer certificate, the server's own, is stored under some
     * alias in trustedKeyStore. A null store, an unverified session or a store error all give
     * false.
     */
    private static boolean isTrustedPeer(SSLSession session, KeyStore trustedKeyStore) {
        if (trustedKeyStore == null) {
            return false;
        }
        try {
            Certificate[] peerCertificates = session.getPeerCertificates();
            return peerCertificates.length > 0 && trustedKeyStore.getCertificateAlias(peerCertificates[0]) != null;
        }
        catch (SSLPeerUnverifiedException | KeyStoreException exc) {
            return false;
        }
    }

    /**
     * Handed to the SSL context in connect. It judges server chains with verifyTrustChain against
     * the user's trusted store and the JRE's default roots.
     */
    private static class EOSClientTrustManager implements X509TrustManager {

        private final KeyStore trustedKeyStore;

        public EOSClientTrustManager(final KeyStore _trustedKeyStore) {
            trustedKeyStore = _trustedKeyStore;
        }

        /**
         * Initializing the factory with a null KeyStore makes it use the JRE's default trust
         * store, and the issuers of all its trust managers are merged into one set. Any failure is
         * logged at debug level and returns what was collected so far, which can be an empty
         * array.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            /*
             * Relies on the default / built-in root CA certs of the JRE.
             */
            Set<X509Certificate> x509Certificates = new HashSet<>();
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                Arrays.asList(trustManagerFactory.getTrustManagers()).stream().forEach(
                        t -> x509Certificates.addAll(Arrays.asList(((X509TrustManager) t).getAcceptedIssuers())));
            }
            catch (Exception exc) {
                logger.debug("Failed to load default root CA's", exc);
                // Nothing to do here...
            }

            return x509Certificates.toArray(new X509Certificate[] {});
        }

        /**
         * Collects every certificate in trustedKeyStore. An alias without a certificate adds null,
         * which verifyTrustChain filters out. A store that isn't loaded throws KeyStoreException,
         * which is logged and yields an empty or partial set.
         */
        private Set<X509Certificate> getTrustedCerts() {

            Set<X509Certificate> certs = new HashSet<>();

            try {
                Enumeration<String> aliases = trustedKeyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    certs.add((X509Certificate) trustedKeyStore.getCertificate(alias));
                }
                return certs;
            }
            catch (KeyStoreException exc) {
                logger.error("Cannot read trusted key store", exc);
            }
            return certs;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The CRL set is always empty here, so verifyTrustChain runs without revocation
            // checking.
            verifyTrustChain(Arrays.asList(chain), getTrustedCerts(), new HashSet<>(Arrays.asList(getAcceptedIssuers())),
                    new HashSet<>());
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        /**
         * Accepts the chain in one of two ways: the leaf at index 0 equals a trusted certificate,
         * or PKIX builds a path from the leaf to one of issuerCertificates, using the chain's own
         * certificates as intermediates. Every failure of the second way becomes an
         * UntrustedCertException.
         */
        public static void verifyTrustChain(List<X509Certificate> certificateChain,
                Set<X509Certificate> trustedCertificates, Set<X509Certificate> issuerCertificates, Set<X509CRL> issuerCrls)
                throws UntrustedCertException {
            // An empty chain throws IllegalArgumentException rather than UntrustedCertException.
            Preconditions.checkArgument(!certificateChain.isEmpty(), "certificateChain must not be empty");

            X509Certificate certificate = certificateChain.get(0);

            boolean certificateTrusted = trustedCertificates.stream()
                    .anyMatch(c -> c != null && c.equals(certificate));

            if (certificateTrusted) {
                return;
            }

            try {
                Set<TrustAnchor> trustAnchors = new HashSet<>();
                // Each issuer becomes an anchor without name constraints. If the set is empty,
                // PKIXBuilderParameters throws and the catch below reports the chain as untrusted.
                issuerCertificates.forEach(ca -> trustAnchors.add(new TrustAnchor(ca, null)));

                X509CertSelector selector = new X509CertSelector();
                // Restricts the build to paths that end in exactly this leaf certificate.
                selector.setCertificate(certificate);

                PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, selector);

                // The chain was already checked to be non-empty, so this store is always added; it
                // supplies the intermediates between the leaf and an anchor.
                if (certificateChain.size() > 0 || issuerCrls.size() > 0) {
                    Collection<Object> collection = Lists.newArrayList();
                    collection.addAll(certificateChain);
                    collection.addAll(issuerCrls);
                    CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(collection));
                    params.addCertStore(certStore);
                }

                // Revocation is checked only when CRLs are passed in.
                params.setRevocationEnabled(!issuerCrls.isEmpty());

                CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");

                CertPathChecker revocationChecker = builder.getRevocationChecker();
                if (revocationChecker instanceof PKIXRevocationChecker) {
                    ((PKIXRevocationChecker) revocationChecker).setOptions(
                            Sets.newHashSet(PKIXRevocationChecker.Option.NO_FALLBACK,
                                    PKIXRevocationChecker.Option.PREFER_CRLS, PKIXRevocationChecker.Option.SOFT_FAIL));
                }

                // Throws CertPathBuilderException when no path from the leaf to an anchor exists,
                // for example a self-signed server certificate that is not in the trusted store.
                builder.build(params);

            }
            catch (Throwable e) {
                // Catching Throwable maps every failure, including parameter setup errors, to
                // UntrustedCertException with the full chain; this is the type connect unwraps
                // from the handshake exception.
                throw new UntrustedCertException(certificateChain.toArray(new X509Certificate[] {}));
            }

        }

    }
}
