/*
 * Read-only REST resource that returns toolbox descriptors from DataSourceServer as JSON, either
 * one by its string id or all of them.
 */
package de.selnenia.ewms.server.datasource.commands;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.datasource.ToolboxDescriptor;
import de.selnenia.ewms.server.datasource.component.DataSourceServer;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Secured
@Path("datasource/toolbox_descriptor")
public class ToolboxService {
		
	@GET
	@Path("/get/id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ToolboxDescriptor get(@PathParam("id") String id) {
		// Whatever DataSourceServer returns for this id is passed to the caller unchanged, with no
		// error handling here.
		return DataSourceServer.getToolboxDescriptor(id);
	}
	
	@GET
	@Path("/get_all")
	@Produces(MediaType.APPLICATION_JSON)
	public ToolboxDescriptor[] getAll() {
		return DataSourceServer.getAllToolboxDescriptors();
	}
	
}
