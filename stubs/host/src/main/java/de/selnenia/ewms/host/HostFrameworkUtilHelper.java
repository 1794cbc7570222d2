/*
 * Part of the plain stand-in of the OSGi/Eclipse runtime host (see Host).
 */
package de.selnenia.ewms.host;

import java.net.URL;
import java.security.CodeSource;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Answers {@link org.osgi.framework.FrameworkUtil#getBundle(Class)} (which asks the helpers listed in
 * {@code META-INF/services} when no bundle class loader defined the class): a class belongs to the
 * bundle whose {@code META-INF/MANIFEST.MF}, in the jar or class folder the class was loaded from,
 * names a {@code Bundle-SymbolicName}; classes from elsewhere belong to no bundle.
 */
public class HostFrameworkUtilHelper implements FrameworkUtilHelper {

	private static final Map<String, Optional<Bundle>> BUNDLES = new ConcurrentHashMap<>();

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		CodeSource codeSource = classFromBundle.getProtectionDomain().getCodeSource();
		if (codeSource == null || codeSource.getLocation() == null) {
			return Optional.empty();
		}
		return getBundle(codeSource.getLocation());
	}

	/**
	 * The bundle of the jar or class folder at {@code location}, read once.
	 */
	static Optional<Bundle> getBundle(URL location) {
		return BUNDLES.computeIfAbsent(location.toString(), key -> HostBundle.read(location));
	}
}
