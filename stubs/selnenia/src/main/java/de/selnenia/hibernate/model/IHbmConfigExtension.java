/*
 * Stand-in for the maker's Hibernate library (not served by any package registry).
 */
package de.selnenia.hibernate.model;

import java.util.List;

/**
 * A service that contributes the mapped entity classes of a persistence namespace.
 */
public interface IHbmConfigExtension {

	/** The classes to map for the namespace (e.g. "default"); never null. */
	List<Class<?>> getMappings(String namespace);
}
