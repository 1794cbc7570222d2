/*
 * Stand-in for Milo's ServerDirectoryCertificateValidator (in no Milo release served by a package
 * registry): a server certificate validator over a PKI folder (trusted, issuers, rejected).
 */
package org.eclipse.milo.opcua.stack.core.application;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;
import org.eclipse.milo.opcua.stack.core.util.validation.CertificateValidationUtil;
import org.eclipse.milo.opcua.stack.core.util.validation.ValidationCheck;
import org.eclipse.milo.opcua.stack.server.security.DefaultServerCertificateValidator;

/**
 * Validates the certificate chains of clients against the trust list kept in the folder; a chain
 * that is not trusted is copied into the folder's rejected certificates.
 */
public class ServerDirectoryCertificateValidator extends DefaultServerCertificateValidator {

	private final DefaultTrustListManager trustListManager;

	public ServerDirectoryCertificateValidator(File baseDir, Set<ValidationCheck> validationChecks) throws IOException {
		this(new DefaultTrustListManager(baseDir), validationChecks);
	}

	private ServerDirectoryCertificateValidator(DefaultTrustListManager trustListManager, Set<ValidationCheck> validationChecks) {
		super(trustListManager, validationChecks);
		this.trustListManager = trustListManager;
	}

	/**
	 * Fails when the certificate is expired or not yet valid.
	 */
	public void validate(X509Certificate certificate) throws UaException {
		CertificateValidationUtil.checkValidity(certificate, true);
	}

	/**
	 * Fails when the chain does not lead to a trusted certificate; the chain is then rejected.
	 */
	public void verifyTrustChain(List<X509Certificate> certificateChain) throws UaException {
		try {
			CertificateValidationUtil.buildTrustedCertPath(certificateChain,
					trustListManager.getTrustedCertificates(), trustListManager.getIssuerCertificates());
		} catch (UaException e) {
			certificateChain.forEach(trustListManager::addRejectedCertificate);
			throw e;
		}
	}
}
