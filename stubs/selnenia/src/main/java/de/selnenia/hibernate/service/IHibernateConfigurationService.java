/*
 * Stand-in for the maker's Hibernate library (not served by any package registry).
 */
package de.selnenia.hibernate.service;

import de.selnenia.hibernate.model.ServerConfiguration;
import de.selnenia.hibernate.model.SqlServerType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the database server configuration per SQL server type; the program that opens the
 * database sets it.
 */
public interface IHibernateConfigurationService {

	IHibernateConfigurationService INSTANCE = new IHibernateConfigurationService() {

		private final Map<SqlServerType, ServerConfiguration> configurations = new EnumMap<>(SqlServerType.class);

		@Override
		public synchronized ServerConfiguration getServerConfiguration(SqlServerType type) {
			return configurations.get(type);
		}

		@Override
		public synchronized void setServerConfiguration(SqlServerType type, ServerConfiguration configuration) {
			configurations.put(type, configuration);
		}
	};

	/** The configuration of the type, or null when none is set. */
	ServerConfiguration getServerConfiguration(SqlServerType type);

	void setServerConfiguration(SqlServerType type, ServerConfiguration configuration);
}
