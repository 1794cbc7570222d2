/*
 * Stand-in for Milo's ClientDirectoryCertificateValidator (not served by any package registry: no
 * Milo release has it).
 */
package org.eclipse.milo.opcua.stack.core.application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.core.util.validation.CertificateValidationUtil;
import org.eclipse.milo.opcua.stack.core.util.validation.ValidationCheck;

/**
 * Validates server certificates against the certificates in the folder {@code trusted} of a
 * directory; a certificate that is not trusted is written to its folder {@code rejected}, from
 * where it can be moved to {@code trusted}.
 */
public class ClientDirectoryCertificateValidator implements ClientCertificateValidator {

	private final File trustedDir;
	private final File rejectedDir;
	private final Set<ValidationCheck> validationChecks;

	public ClientDirectoryCertificateValidator(File baseDir, Set<ValidationCheck> validationChecks) {
		this.trustedDir = new File(baseDir, "trusted");
		this.rejectedDir = new File(baseDir, "rejected");
		this.validationChecks = validationChecks;
		trustedDir.mkdirs();
		rejectedDir.mkdirs();
	}

	@Override
	public void validateCertificateChain(List<X509Certificate> certificateChain) throws UaException {
		PKIXCertPathBuilderResult certPath;
		try {
			certPath = CertificateValidationUtil.buildTrustedCertPath(certificateChain, readCertificates(trustedDir),
					Collections.emptyList());
		} catch (UaException e) {
			reject(certificateChain.get(0));
			throw e;
		}
		CertificateValidationUtil.validateTrustedCertPath(certPath.getCertPath(), certPath.getTrustAnchor(),
				Collections.emptyList(), validationChecks, false);
	}

	@Override
	public void validateCertificateChain(List<X509Certificate> certificateChain, String applicationUri,
			String... validHostNames) throws UaException {
		validateCertificateChain(certificateChain);
		X509Certificate certificate = certificateChain.get(0);
		if (validationChecks.contains(ValidationCheck.APPLICATION_URI)) {
			CertificateValidationUtil.checkApplicationUri(certificate, applicationUri);
		}
		if (validationChecks.contains(ValidationCheck.HOSTNAME)) {
			CertificateValidationUtil.checkHostnameOrIpAddress(certificate, validHostNames);
		}
	}

	private static List<X509Certificate> readCertificates(File dir) {
		List<X509Certificate> certificates = new ArrayList<>();
		File[] files = dir.listFiles(File::isFile);
		if (files != null) {
			for (File file : files) {
				try {
					certificates.add(CertificateUtil.decodeCertificate(Files.readAllBytes(file.toPath())));
				} catch (IOException | UaException e) {
					// not a certificate
				}
			}
		}
		return certificates;
	}

	private void reject(X509Certificate certificate) {
		try {
			String thumbprint = HexFormat.of().formatHex(CertificateUtil.thumbprint(certificate).bytesOrEmpty());
			Files.write(new File(rejectedDir, thumbprint + ".der").toPath(), certificate.getEncoded());
		} catch (Exception e) {
			// the rejected copy is only for the user
		}
	}
}
