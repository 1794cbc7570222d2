/*
 * Loads the OPC UA client's certificate and key pair from a PKCS12 file in the given folder; when
 * the file is absent it first generates a 2048-bit RSA pair and a self-signed certificate and
 * stores them there. Both paths then read the entry back from the same key store. load must run
 * before the getters, which return null until then.
 */
package de.selnenia.ewms.server.datasource.opcua.milo;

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
import java.util.UUID;

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;

/**
 * The certificate and key pair of the OPC UA client, kept in a key store in the security folder
 * and created self-signed on first use.
 */
class KeyStoreLoader {

	/**
	 * The file name, alias and password together locate and unlock the stored entry; changing any
	 * of them makes an existing file unusable under the new values.
	 */
	private static final String KEY_STORE_FILE = "eos-opcua-client.pfx";
	private static final String CLIENT_ALIAS = "eos-opcua-client";
	private static final char[] PASSWORD = "eos-opcua-client".toCharArray();

	private X509Certificate clientCertificate;
	private KeyPair clientKeyPair;

	KeyStoreLoader load(File securityDir) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		File keyStoreFile = new File(securityDir, KEY_STORE_FILE);

		if (!keyStoreFile.exists()) {
			// Loading with a null stream initialises an empty key store, which setKeyEntry needs.
			keyStore.load(null, PASSWORD);
			KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
			// Resolved once when the file is created, so the certificate names the machine that
			// first created it.
			String hostName = InetAddress.getLocalHost().getHostName();
			// the application URI of the client is read back from the certificate on connect
			X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair)
					.setCommonName("eos-opcua-client")
					.setApplicationUri("urn:com.eos:client:" + UUID.randomUUID())
					.addDnsName("localhost")
					.addDnsName(hostName)
					.addIpAddress("127.0.0.1")
					.build();
			// The entry holds the private key with a one-element chain, the self-signed
			// certificate.
			keyStore.setKeyEntry(CLIENT_ALIAS, keyPair.getPrivate(), PASSWORD, new X509Certificate[] { certificate });
			// The security folder must already exist; Files.newOutputStream does not create parent
			// folders.
			try (OutputStream out = Files.newOutputStream(keyStoreFile.toPath())) {
				keyStore.store(out, PASSWORD);
			}
		} else {
			try (InputStream in = Files.newInputStream(keyStoreFile.toPath())) {
				keyStore.load(in, PASSWORD);
			}
		}

		// Both branches end here, so a newly generated pair is returned the same way as one loaded
		// from the file.
		Key privateKey = keyStore.getKey(CLIENT_ALIAS, PASSWORD);
		clientCertificate = (X509Certificate) keyStore.getCertificate(CLIENT_ALIAS);
		// The public key comes from the stored certificate and the private key from the entry; the
		// cast assumes the alias names a private key entry.
		clientKeyPair = new KeyPair(clientCertificate.getPublicKey(), (PrivateKey) privateKey);
		return this;
	}

	X509Certificate getClientCertificate() {
		return clientCertificate;
	}

	KeyPair getClientKeyPair() {
		return clientKeyPair;
	}
}
