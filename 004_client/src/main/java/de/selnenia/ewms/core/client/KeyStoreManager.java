package de.selnenia.ewms.core.client;

import de.selnenia.ewms.core.auth.StrongPasswordEncryptor;
import de.selnenia.ewms.core.client.bundle.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.fx.core.log.Logger;

/**
 * A {@link KeyStoreManager} manages key store files and instances used for authenticating
 * against hosts. Internally there is a <b>.jks</b> (Java Key Store) file
 * used where client side certificates are being stored. Moreover, there is a <b>.jts</b> (Java Trusted Store) file
 * which functions as a custom trust store.
 *
 */
public class KeyStoreManager {

	static {
		// Registered once when the class loads, so the "BC" provider lookups during key, signer
		// and certificate creation resolve before any instance exists.
		Security.addProvider(new BouncyCastleProvider());
	}

	public final static StrongPasswordEncryptor PASSWORD_ENCRYPTOR = new StrongPasswordEncryptor();

	private final static Logger logger =
			Activator.getLoggerFactory().createLogger(KeyStoreManager.class.getName());

	private final KeyStore ownCertKS;
	private final KeyStore trustedKS;
	private final File trustedStoreFile;
	private final char[] password;

	/**
	 * Instantiates a new {@link KeyStoreManager}. If the <code>.jks</code> file does not exist, it will be
	 * created containing a newly generated key pair and self signed certificate. If the <code>.jts</code> file
	 * does not exist, an empty trusted {@link KeyStore} is used.
	 * @param jksFile the {@link KeyStore} file for the own certificates
	 * @param jtsFile the {@link KeyStore} file for trusted certificates
	 * @param password the key store password
	 * @throws Exception
	 */
	public KeyStoreManager(File jksFile, File jtsFile, char[] password)
			throws Exception {
		// The same password opens both store files and also protects the private key entry in the
		// own certificate store.
		this.trustedStoreFile = jtsFile;
		this.password = password;
		// The own certificate store is created first so the load below always finds a file; an
		// existing file is loaded as is, never regenerated.
		if (!jksFile.exists()) {
			createOwnCertKeyStore(jksFile, password);
		}
		ownCertKS = KeyStore.getInstance("JKS");
		try (InputStream is = new FileInputStream(jksFile)) {
			ownCertKS.load(is, password);
		}
		if (jtsFile.exists()) {
			trustedKS = KeyStore.getInstance("JKS");
			try (InputStream is = new FileInputStream(jtsFile)) {
				trustedKS.load(is, password);
			}
		} else {
			trustedKS = KeyStore.getInstance("JKS");
			// Loading with a null stream sets up an empty store. Without it, adding certificates
			// would throw KeyStoreException because the store is uninitialized.
			trustedKS.load(null, null);
		}
	}

	/**
	 * Returns the JKS.
	 */
	public KeyStore getOwnCertKeyStore() {
		return ownCertKS;
	}

	/**
	 * Returns the JTS.
	 */
	public KeyStore getTrustedKeyStore() {
		return trustedKS;
	}

	/**
	 * Adds a certificate to the trusted key store, optionally persisting it to the Java Trusted Store file
	 * @param cert
	 * @param persist
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public void addToTrustedKeyStore(final X509Certificate cert, boolean persist)
			throws FileNotFoundException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		// The alias is the subject DN plus the current epoch millis, so adding the same
		// certificate twice creates two entries rather than replacing one. Two adds with the same
		// subject in the same millisecond share an alias, and the second overwrites the first.
		trustedKS.setCertificateEntry(
				cert.getSubjectDN().toString() + "." + Instant.now().toEpochMilli(), cert);
		if (persist) {
			// Persisting writes the whole in-memory trusted store over the file, including entries
			// earlier added with persist false.
			try (OutputStream os = new FileOutputStream(trustedStoreFile)) {
				getTrustedKeyStore().store(os, password);
			}
			// Reloads the store from the file just written, so the in-memory entries match what
			// was persisted.
			try (InputStream ins = new FileInputStream(trustedStoreFile)) {
				getTrustedKeyStore().load(ins, password);
			}
		}
	}

	/**
	 * Returns the default JKS file.
	 */
	public static File getDefaultJKSLocation() {
		// Resolves to <workspace>/keystore/http-client.jks.
		final IPath ownCertKSPath = Activator.getWorkspaceLocation()
				.append("keystore").append("http-client.jks")
				.makeAbsolute();
		return ownCertKSPath.toFile();
	}

	/**
	 * Returns the default JTS file.
	 */
	public static File getDefaultJTSLocation() {
		final IPath trustedKSPath = Activator.getWorkspaceLocation()
				.append("keystore").append("http-client.jts")
				.makeAbsolute();
		return trustedKSPath.toFile();
	}

	private static void createOwnCertKeyStore(File keyStoreFile, char[] keyStorePassword)
			throws Exception {
		// Creates the keystore directory so the FileOutputStream below does not fail when it is
		// missing. A file with no parent path throws NullPointerException here.
		keyStoreFile.getParentFile().mkdirs();
		logger.info("Client KeyStore was not found and will be created.");
		// The canonical host name becomes both the certificate CN and the alias of the separate
		// certificate entry.
		final String hostName = InetAddress.getLocalHost().getCanonicalHostName();
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
		kpg.initialize(2048, new SecureRandom());
		final KeyPair keyPair = kpg.generateKeyPair();
		final X509Certificate cert = generateSelfSignedCertificate(keyPair, hostName);
		final KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null, null);
		// The private key sits under alias "eos.client" with a one-element chain holding its own
		// self-signed certificate. The key is protected by the store password.
		keyStore.setKeyEntry("eos.client", keyPair.getPrivate(), keyStorePassword, new X509Certificate[] { cert });
		keyStore.setCertificateEntry(hostName, cert);
		try (OutputStream out = new FileOutputStream(keyStoreFile)) {
			keyStore.store(out, keyStorePassword);
		}
		logger.info("KeyStore with default self signed certificate stored at: " + keyStoreFile.getAbsolutePath());
	}

	/**
	 * Generates a new self signed certificate
	 *
	 * @param keyPair
	 *            The {@link KeyPair}
	 * @param cn
	 *            The common name
	 * @return The newly created cert
	 * @throws Exception
	 */
	private static X509Certificate generateSelfSignedCertificate(KeyPair keyPair, String cn)
			throws Exception {
		// Subject is the same as issuer, since we are creating a self signed certificate
		final X500Name subject = new X500Name(String.format("CN=%s", cn));
		final X500Name issuer = subject;
		// The serial is the current epoch millis, so two certificates generated in the same
		// millisecond get the same serial.
		final BigInteger serialNumber = BigInteger.valueOf(System.currentTimeMillis());
		final Date notBefore = new Date();

		// 3 * 365 * 24 * 3600 = 94,608,000 seconds, which fits in int. Leap days are ignored, so
		// the period can be a day short of three calendar years.
		final Date notAfter = Date.from(Instant.now().plusSeconds(3 * 365 * 24 * 3600)); // 3 years

		final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
				serialNumber,
				notBefore,
				notAfter,
				subject,
				keyPair.getPublic());

		// Both names are added as dNSName entries, and the extension is marked non-critical.
		final DERSequence subjectAlternativeNames = new DERSequence(new ASN1Encodable[] {
				new GeneralName(GeneralName.dNSName, "localhost"),
				new GeneralName(GeneralName.dNSName, "127.0.0.1"), });
		builder.addExtension(Extension.subjectAlternativeName, false, subjectAlternativeNames);

		// Create SubjectKeyIdentifier
		final JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		final SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(keyPair.getPublic());
		builder.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

		// Signs with SHA-512/RSA through the BC provider, using the new private key, since issuer
		// and subject are the same.
		final ContentSigner signer = new JcaContentSignerBuilder("SHA512WithRSAEncryption")
				.setProvider("BC").build(keyPair.getPrivate());

		return new JcaX509CertificateConverter()
				.setProvider("BC").getCertificate(builder.build(signer));

	}
}
