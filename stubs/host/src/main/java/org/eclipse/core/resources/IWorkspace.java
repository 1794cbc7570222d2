/*
 * Part of the plain stand-in of the OSGi/Eclipse runtime host: org.eclipse.core.resources works only
 * inside a running Eclipse runtime, so the types the project calls are given here.
 */
package org.eclipse.core.resources;

/**
 * The workspace the program runs on.
 */
public interface IWorkspace {

	IWorkspaceRoot getRoot();
}
