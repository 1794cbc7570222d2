/*
 * Stand-in for the maker's Hibernate library (not served by any package registry).
 */
package de.selnenia.hibernate.model;

/**
 * The kinds of SQL server a configuration can point at.
 */
public enum SqlServerType {
	POSTGRES
}
