/*
 * Overrides nothing, so all IDependencyManager defaults apply: empty dependencies and a
 * raster-aligned interval.
 */
package de.selnenia.ewms.server.model;

public class DefaultDependencyManager implements IDependencyManager {

}
