/*
 * Part of the plain stand-in of the OSGi/Eclipse runtime host (see Host).
 */
package de.selnenia.ewms.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/**
 * A bundle as its manifest describes it: symbolic name, version and headers. It is always active
 * and its context is the host's; there is no framework to install, start, update or stop it.
 */
final class HostBundle implements Bundle {

	private static final AtomicLong IDS = new AtomicLong();

	/** the bundle of the host itself (id 0) */
	static final HostBundle SYSTEM = new HostBundle(Constants.SYSTEM_BUNDLE_SYMBOLICNAME, Version.emptyVersion,
			new Hashtable<>(), Constants.SYSTEM_BUNDLE_LOCATION);

	private final long id;

	private final String symbolicName;

	private final Version version;

	private final Dictionary<String, String> headers;

	private final String location;

	private HostBundle(String symbolicName, Version version, Dictionary<String, String> headers, String location) {
		this.id = IDS.getAndIncrement();
		this.symbolicName = symbolicName;
		this.version = version;
		this.headers = headers;
		this.location = location;
	}

	/**
	 * The bundle of the jar or class folder at {@code location}, if its manifest names a symbolic
	 * name.
	 */
	static Optional<Bundle> read(URL location) {
		Manifest manifest;
		try {
			File file = new File(location.toURI());
			if (file.isDirectory()) {
				File manifestFile = new File(file, JarFile.MANIFEST_NAME);
				if (!manifestFile.isFile()) {
					return Optional.empty();
				}
				try (InputStream in = new FileInputStream(manifestFile)) {
					manifest = new Manifest(in);
				}
			} else {
				try (JarFile jar = new JarFile(file)) {
					manifest = jar.getManifest();
				}
			}
		} catch (URISyntaxException | IllegalArgumentException e) {
			return Optional.empty();
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read the manifest of " + location, e);
		}
		String symbolicName = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
		if (symbolicName == null) {
			return Optional.empty();
		}
		Dictionary<String, String> headers = new Hashtable<>();
		for (Map.Entry<Object, Object> header : manifest.getMainAttributes().entrySet()) {
			headers.put(((Attributes.Name) header.getKey()).toString(), (String) header.getValue());
		}
		return Optional.of(new HostBundle(symbolicName.split(";")[0].trim(),
				Version.parseVersion(headers.get(Constants.BUNDLE_VERSION)), headers, location.toString()));
	}

	@Override
	public String getSymbolicName() {
		return symbolicName;
	}

	@Override
	public Version getVersion() {
		return version;
	}

	@Override
	public long getBundleId() {
		return id;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public Dictionary<String, String> getHeaders() {
		return headers;
	}

	@Override
	public Dictionary<String, String> getHeaders(String locale) {
		// The locale is ignored and the raw manifest values come back, unlike OSGi, which
		// localizes the headers from the bundle's resource files.
		return headers;
	}

	@Override
	public int getState() {
		// Always active in this stub, unlike an OSGi framework, where a bundle's state moves
		// through installed, resolved, starting, active and the rest.
		return ACTIVE;
	}

	@Override
	public BundleContext getBundleContext() {
		// Every bundle hands out the one host context, whereas OSGi gives each active bundle its
		// own context.
		return Host.getContext();
	}

	@Override
	public int compareTo(Bundle other) {
		return Long.compare(id, other.getBundleId());
	}

	@Override
	public String toString() {
		return symbolicName + "_" + version + " [" + id + "]";
	}

	@Override
	public void start(int options) {
		throw unsupported();
	}

	@Override
	public void start() {
		throw unsupported();
	}

	@Override
	public void stop(int options) {
		throw unsupported();
	}

	@Override
	public void stop() {
		throw unsupported();
	}

	@Override
	public void update(InputStream input) {
		throw unsupported();
	}

	@Override
	public void update() {
		throw unsupported();
	}

	@Override
	public void uninstall() {
		throw unsupported();
	}

	@Override
	public ServiceReference<?>[] getRegisteredServices() {
		throw unsupported();
	}

	@Override
	public ServiceReference<?>[] getServicesInUse() {
		throw unsupported();
	}

	@Override
	public boolean hasPermission(Object permission) {
		throw unsupported();
	}

	@Override
	public URL getResource(String name) {
		throw unsupported();
	}

	@Override
	public Class<?> loadClass(String name) {
		throw unsupported();
	}

	@Override
	public Enumeration<URL> getResources(String name) {
		throw unsupported();
	}

	@Override
	public Enumeration<String> getEntryPaths(String path) {
		throw unsupported();
	}

	@Override
	public URL getEntry(String path) {
		throw unsupported();
	}

	@Override
	public long getLastModified() {
		throw unsupported();
	}

	@Override
	public Enumeration<URL> findEntries(String path, String filePattern, boolean recurse) {
		throw unsupported();
	}

	@Override
	public Map<X509Certificate, List<X509Certificate>> getSignerCertificates(int signersType) {
		throw unsupported();
	}

	@Override
	public <A> A adapt(Class<A> type) {
		throw unsupported();
	}

	@Override
	public File getDataFile(String filename) {
		throw unsupported();
	}

	/**
	 * The lifecycle, resource and class-loading calls above throw this, where an OSGi bundle would
	 * carry them out.
	 */
	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("no OSGi framework runs: the bundle only has a name and a version");
	}
}
