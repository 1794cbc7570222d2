/*
 * Returns the server name and database name of the Postgres server configuration from
 * IHibernateConfigurationService.INSTANCE as JSON, one endpoint each under config/server. Both
 * endpoints look up the requesting user through the AuthenticatedRestService base and answer only
 * admins; anyone else gets null.
 */
package de.selnenia.ewms.server.http.rest.config;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.server.http.rest.auth.AuthenticatedRestService;
import de.selnenia.hibernate.model.SqlServerType;
import de.selnenia.hibernate.service.IHibernateConfigurationService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Secured
@Path("config/server")
public class ServerConfigRestService extends AuthenticatedRestService {

	@GET
	@Path("/get/server_name")
	@Produces(MediaType.APPLICATION_JSON)
	public String getServerName() {
		// Non-admins get null rather than an error, so a caller has to read null as no access.
		if (getUser().isAdmin()) {
			return IHibernateConfigurationService.INSTANCE
					.getServerConfiguration(SqlServerType.POSTGRES)
					.getServerName();
		} else {
			return null;
		}
	}

	@GET
	@Path("/get/db_name")
	@Produces(MediaType.APPLICATION_JSON)
	public String getDbName() {
		if (getUser().isAdmin()) {
			return IHibernateConfigurationService.INSTANCE
					.getServerConfiguration(SqlServerType.POSTGRES)
					.getDbName();
		} else {
			return null;
		}
	}

}
