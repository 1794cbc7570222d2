/*
 * Part of the plain stand-in of the OSGi/Eclipse runtime host (see IWorkspace).
 */
package org.eclipse.core.resources;

import java.io.File;
import java.net.URI;

import org.eclipse.core.runtime.Path;

/**
 * Gives the workspace whose folder is the system property {@value #INSTANCE_AREA} (as the Eclipse
 * launcher's {@code -data} sets it, a path or a {@code file:} URL); the starters set it from their
 * start argument.
 */
public final class ResourcesPlugin {

	public static final String INSTANCE_AREA = "osgi.instance.area";

	private ResourcesPlugin() {
	}

	public static IWorkspace getWorkspace() {
		return () -> () -> new Path(location().getAbsolutePath());
	}

	private static File location() {
		String area = System.getProperty(INSTANCE_AREA);
		if (area == null) {
			// Unset gives user.dir; Eclipse throws without a workspace.
			return new File(System.getProperty("user.dir"));
		}
		return area.startsWith("file:") ? new File(URI.create(area)) : new File(area);
	}
}
