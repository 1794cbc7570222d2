package de.selnenia.ewms.gui.roles;

import de.selnenia.ewms.core.tables.ITableRole;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.fx.core.ServiceUtils;

/**
 * The roles the client offers for tables: the {@link ITableRole} services, keyed by id.
 */
public class Roles {

	/**
	 * Filled once from the services; the TreeMap keeps the roles sorted by id.
	 */
	private static Map<String, ITableRole> tableRoles;

	public static Collection<ITableRole> getTableRoles() {
		// Read-only view; callers cannot add or remove roles.
		return Collections.unmodifiableCollection(tableRoles().values());
	}

	/**
	 * The role with the given id, or null for a null or unknown id.
	 */
	public static ITableRole getTableRole(String tableRoleId) {
		return tableRoleId != null ? tableRoles().get(tableRoleId) : null;
	}

	/**
	 * Synchronized so concurrent first calls load the services once; later calls reuse the map, so
	 * services registered afterwards are not seen.
	 */
	private static synchronized Map<String, ITableRole> tableRoles() {
		if (tableRoles == null) {
			tableRoles = new TreeMap<>();
			for (ITableRole tableRole : ServiceUtils.getServiceList(ITableRole.class)) {
				// Roles with the same id: the later one in the service list replaces the earlier.
				tableRoles.put(tableRole.getId(), tableRole);
			}
		}
		return tableRoles;
	}
}
