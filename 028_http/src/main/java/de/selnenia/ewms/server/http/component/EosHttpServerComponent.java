/*
 * Server component that builds, configures and starts a Grizzly HTTP server with Jersey, and shuts
 * it down on stop. start creates the Configuration, places it in a child context and returns false
 * when the server is disabled. In secure mode it first makes sure a JKS keystore exists,
 * generating an RSA key and a self-signed certificate if the file is missing, and sets up TLSv1.2.
 * The server is created unstarted so that every registered IEosHttpServerComponent can be injected
 * from the child context and install itself, and worker pools can be set, before it starts. The
 * restServer field links start to stop.
 */
package de.selnenia.ewms.server.http.component;

import de.selnenia.ewms.server.http.Configuration;
import de.selnenia.ewms.server.http.EosHttpServerExceptionMapper;
import de.selnenia.ewms.server.http.EosHttpServerResourceConfig;
import de.selnenia.ewms.server.http.IEosHttpServerComponent;
import de.selnenia.ewms.server.model.IServerComponent;
import de.selnenia.ewms.server.model.ServerComponentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.ServiceUtils;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.osgi.service.component.annotations.Component;

@Component
public class EosHttpServerComponent implements IServerComponent {

    /**
     * Never below 1; it sizes each worker pool, so 4 processors give a core size of 4 and a
     * maximum of 8.
     */
    private final static int CORES_COUNT = Math.max(Runtime.getRuntime().availableProcessors(), 1);

    @Log
    @Inject
    private Logger logger;

    @Inject
    private IEclipseContext workbenchContext;

    /**
     * Set only once start has created the server; it stays null if start returned or failed before
     * that.
     */
    private HttpServer restServer;

    @Override
    public ServerComponentInfo getInfo() {
        return new ServerComponentInfo("com.eos.server.http", "1.0.0");
    }

    @Override
    public boolean start() throws Exception {
        /*
            Context
         */
        /*
        Create module configuration
         */
        Configuration config = ContextInjectionFactory.make(Configuration.class, workbenchContext);

        /*
        Create module Context
         */
        IEclipseContext httpContext = workbenchContext.createChild("de.selnenia.ewms.server.http.server");
        // The Configuration is stored before the enabled check so that components injected from
        // httpContext can resolve it.
        httpContext.set(Configuration.class, config);

        /*
            Refuse start method if http server is not enabled
         */
        if (!config.isEnabled()) {
            // No server is created here, so restServer stays null and stop does nothing.
            return false;
        }

        // An explicit port wins; otherwise secure mode uses 443 and plain mode uses 80, so an
        // empty http.port with secure on gives 443.
        int port = config.getPort() != null ? config.getPort() : (config.isSecure() ? 443 : 80);
        URI uri = new URI(null, null, "0.0.0.0", port, null, null, null);

        // Any failure while building or starting the server is logged and reported as false
        // instead of being thrown.
        try {
            // resource config
            ResourceConfig resourceConfig = new EosHttpServerResourceConfig();

            // register exception mapper
            resourceConfig.register(EosHttpServerExceptionMapper.class, 1);

            // create REST Server
            if (config.isSecure()) {
                File keyStoreFile = new File(config.getKeystoreFile());
                String keyStorePassword = config.getKeystorePassword();

                // The same password writes a new keystore and reads an existing one, so a blank
                // password stops start through the catch below.
                if (keyStorePassword == null || keyStorePassword.trim().isEmpty()) {
                    throw new Exception("KeyStore password cannot be empty");
                }

                // A keystore is generated only when the file is missing; an existing file is
                // reused as it is.
                if (!keyStoreFile.exists()) {
                    File keyStoreDir = keyStoreFile.getParentFile();
                    if (keyStoreDir != null) {
                        // The result of mkdirs is ignored; if the directory cannot be made, the
                        // FileOutputStream below fails.
                        keyStoreDir.mkdirs();
                    }

                    logger.info("Server KeyStore was not found and will be created.");

                    // The canonical host name goes into the certificate's CN and becomes the alias
                    // of the trusted certificate entry.
                    String hostName = InetAddress.getLocalHost().getCanonicalHostName();

                    // Asking for the "BC" provider by name needs Bouncy Castle to be registered
                    // with the JCA; otherwise this throws.
                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
                    keyPairGenerator.initialize(2048, new SecureRandom());
                    KeyPair keyPair = keyPairGenerator.generateKeyPair();

                    X509Certificate selfSignedCertificate = generateSelfSignedCertificate(keyPair, String.format("EOS Http Server (%s)", hostName));

                    KeyStore ks = KeyStore.getInstance("JKS");
                    // Loading with null creates an empty keystore; entries cannot be set before a
                    // keystore is loaded.
                    ks.load(null, null);

                    // The key is protected with the store password, which matches the key password
                    // given to the SSL configurator below.
                    ks.setKeyEntry("eos.server", keyPair.getPrivate(), keyStorePassword.toCharArray(), new X509Certificate[]{selfSignedCertificate} );
                    ks.setCertificateEntry(hostName, selfSignedCertificate);

                    try (OutputStream os = new FileOutputStream(keyStoreFile)) {
                        // try-with-resources closes the file even if store throws.
                        ks.store(os, keyStorePassword.toCharArray());
                    }

                    logger.info("KeyStore with default self signed certificate stored at: " + keyStoreFile.getAbsolutePath());
                }

                logger.debug(String.format("REST Server using %s keystore file", config.getKeystoreFile()));

                // The flag makes the configurator start from the javax.net.ssl system properties.
                SSLContextConfigurator sslCon = new SSLContextConfigurator(true);
                sslCon.setKeyStoreFile(keyStoreFile.toString());
                sslCon.setKeyPass(keyStorePassword);

                KeyStore keyStore = KeyStore.getInstance("JKS");
                try (InputStream is = new FileInputStream(keyStoreFile)) {
                    // Loading fails if the file is not a JKS store or the password does not match,
                    // which ends start through the catch.
                    keyStore.load(is, keyStorePassword.toCharArray());
                }

                SSLEngineConfigurator sslEngineConfigurator = new SSLEngineConfigurator(sslCon);
                sslEngineConfigurator.setClientMode(false);
                sslEngineConfigurator.setNeedClientAuth(false);
                // Server-side TLS with no client certificates, limited to TLSv1.2.
                sslEngineConfigurator.setEnabledProtocols(new String[]{"TLSv1.2"});

                // The final false creates the server without starting it, so components and thread
                // pools can be set up before the start call below.
                restServer = GrizzlyHttpServerFactory.createHttpServer(uri, resourceConfig, true, sslEngineConfigurator, false);
            } else {
                restServer = GrizzlyHttpServerFactory.createHttpServer(uri, resourceConfig, false, null, false);
            }

            restServer.getServerConfiguration().setName("EOS Http Server");

            // inject components
            for (IEosHttpServerComponent httpComponent : ServiceUtils.getServiceList(IEosHttpServerComponent.class)) {
                // Injection comes first so that fields such as the Configuration are filled from
                // httpContext before install uses them.
                ContextInjectionFactory.inject(httpComponent, httpContext);
                httpComponent.install(restServer);
            }

            for (NetworkListener listener : restServer.getListeners()) {
                TCPNIOTransport transport = listener.getTransport();

                // A queue limit of -1 leaves the queue unbounded, so requests wait instead of
                // being refused while every thread is busy; threads above the core size end after
                // 30 seconds idle.
                ThreadPoolConfig threadPoolConfig = ThreadPoolConfig.defaultConfig()
                        .setPoolName("rest-worker-thread-")
                        .setCorePoolSize(CORES_COUNT)
                        .setMaxPoolSize(CORES_COUNT * 2)
                        .setQueueLimit(-1)
                        .setKeepAliveTime(30, TimeUnit.SECONDS);
                transport.setWorkerThreadPoolConfig(threadPoolConfig);
            }

            // Binds the port here, so an error such as the port already being in use is thrown at
            // this point and caught below.
            restServer.start();

            for (NetworkListener listener : restServer.getListeners()) {
                listener.getSslEngineConfig();
                logger.info(String.format("Use URL [%s:%d/rest/application.wadl] to check wsdl definition", listener.getHost(), listener.getPort()));
            }
            return true;
        } catch (Exception e) {
            logger.error("Error starting Http Server", e);
            return false;
        }
    }

    /**
     * Builds a certificate whose subject and issuer are both CN=caName, signed with the given key
     * pair. Its serial number is the current time in milliseconds. It is valid from now for
     * 60*60*24*365*30 = 946,080,000 seconds, that is 30 years of 365 days with leap days not
     * counted.
     */
    private X509Certificate generateSelfSignedCertificate(KeyPair keyPair, String caName) throws Exception {
        X500Name dnName = new X500Name(String.format("CN=%s", caName));

        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(dnName, BigInteger.valueOf(System.currentTimeMillis()),
                        Date.from(Instant.now()),
                        Date.from(Instant.now().plusSeconds(60 * 60 * 24 * 365 * 30)),
                        dnName, keyPair.getPublic());

        // Every entry is added as a DNS name, including the IP address strings.
        List<ASN1Encodable> dnsNames = new LinkedList<>();
        dnsNames.add(new GeneralName(GeneralName.dNSName, "localhost"));
        dnsNames.add(new GeneralName(GeneralName.dNSName, "127.0.0.1"));
        dnsNames.add(new GeneralName(GeneralName.dNSName, InetAddress.getLocalHost().getHostAddress()));
        dnsNames.add(new GeneralName(GeneralName.dNSName, InetAddress.getLocalHost().getHostName()));
        // The canonical name is added only when it differs from the plain host name, which avoids
        // a duplicate entry.
        if (!InetAddress.getLocalHost().getHostName().equals(InetAddress.getLocalHost().getCanonicalHostName())) {
            dnsNames.add(new GeneralName(GeneralName.dNSName, InetAddress.getLocalHost().getCanonicalHostName()));
        }
        DERSequence subjectAlternativeNames = new DERSequence(dnsNames.toArray(new ASN1Encodable[0]));

        // Both extensions are marked non-critical.
        builder.addExtension(Extension.subjectAlternativeName, false, subjectAlternativeNames);

        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(keyPair.getPublic()));

        ContentSigner signer = new JcaContentSignerBuilder("SHA512WithRSAEncryption").setProvider("BC").build(keyPair.getPrivate());
        // The certificate is signed with SHA-512 with RSA through Bouncy Castle and converted into
        // a standard JCA X509Certificate.
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(builder.build(signer));
    }

    @Override
    public void stop() {
        // restServer is null if start never created the server.
        if (restServer != null) {
            restServer.shutdown();
        }
    }
}
