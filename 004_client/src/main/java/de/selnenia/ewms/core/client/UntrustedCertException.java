/*
 * Wraps a server's certificate chain in a CertificateException so code that catches it can read
 * the chain back through getCertChain.
 */
package de.selnenia.ewms.core.client;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class UntrustedCertException extends CertificateException {

	private static final long serialVersionUID = -6453526828334326229L;
	private final X509Certificate[] serverCertChain;

	/**
	 * Instantiates a new {@link UntrustedCertException}.
	 * @param serverCertChain
	 */
	public UntrustedCertException(X509Certificate[] serverCertChain) {
		// No detail message is passed, so getMessage returns null.
		super();
		// The array reference is kept as given, with no copy.
		this.serverCertChain = serverCertChain;
	}
	/**
	 * Returns the certification chain.
	 */
	public X509Certificate[] getCertChain() {
		return serverCertChain;
	}
}
