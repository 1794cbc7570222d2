/*
 * Supplies the OPC UA server's certificate chain and key pair from a PKCS12 key store file in the
 * given folder. When the file is missing, it generates a 2048-bit RSA key pair and a self-signed
 * certificate and writes them there first. load must run before the getters, which return null
 * until then; it returns the loader so calls can be chained. One password constant protects both
 * the store and its key entry.
 */
package de.selnenia.ewms.server.opcua.component;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.UUID;

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;

/**
 * The certificate and key pair of the OPC UA server, kept in a key store in the security folder
 * and created self-signed on first start.
 */
public class KeyStoreLoader {

	private static final String KEY_STORE_FILE = "eos-opcua-server.pfx";
	/**
	 * Alias under which the key entry is written on creation and read back afterwards.
	 */
	private static final String SERVER_ALIAS = "eos-opcua-server";
	private static final char[] PASSWORD = "eos-opcua-server".toCharArray();

	/**
	 * Both fields are set only by load.
	 */
	private X509Certificate[] serverCertificateChain;
	private KeyPair serverKeyPair;

	public KeyStoreLoader load(File securityDir) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		File keyStoreFile = new File(securityDir, KEY_STORE_FILE);

		if (!keyStoreFile.exists()) {
			// Loading with a null stream starts an empty store, which setKeyEntry needs.
			keyStore.load(null, PASSWORD);
			KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
			String hostName = InetAddress.getLocalHost().getHostName();
			// the server's application URI is read back from the certificate
			X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair)
					.setCommonName("EOS OPC UA Server")
					.setApplicationUri("urn:com.eos:server:" + UUID.randomUUID())
					.addDnsName("localhost")
					.addDnsName(hostName)
					.addIpAddress("127.0.0.1")
					.build();
			// The chain holds only the self-signed certificate.
			keyStore.setKeyEntry(SERVER_ALIAS, keyPair.getPrivate(), PASSWORD, new X509Certificate[] { certificate });
			// The file is written only on creation, so later starts reuse the same key and the
			// same random application URI.
			try (OutputStream out = Files.newOutputStream(keyStoreFile.toPath())) {
				keyStore.store(out, PASSWORD);
			}
		} else {
			try (InputStream in = Files.newInputStream(keyStoreFile.toPath())) {
				keyStore.load(in, PASSWORD);
			}
		}

		// Both branches meet here, so a newly created store and a loaded one are read back the
		// same way.
		Key privateKey = keyStore.getKey(SERVER_ALIAS, PASSWORD);
		serverCertificateChain = Arrays.stream(keyStore.getCertificateChain(SERVER_ALIAS))
				.map(X509Certificate.class::cast).toArray(X509Certificate[]::new);
		// The public key is taken from the first certificate of the chain; it is not stored
		// separately.
		serverKeyPair = new KeyPair(serverCertificateChain[0].getPublicKey(), (PrivateKey) privateKey);
		return this;
	}

	public X509Certificate[] getServerCertificateChain() {
		return serverCertificateChain;
	}

	public KeyPair getServerKeyPair() {
		return serverKeyPair;
	}
}
