/*
 * Part of the plain stand-in of the OSGi/Eclipse runtime host (see IWorkspace).
 */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

/**
 * The root of the workspace: its folder in the file system.
 */
public interface IWorkspaceRoot {

	IPath getLocation();
}
