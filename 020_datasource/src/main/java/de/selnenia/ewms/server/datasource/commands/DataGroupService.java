/*
 * REST resource that restarts the background worker of one data group, looked up by id in
 * DataSourceServer. The restart runs on a new thread, so the HTTP answer only reports whether a
 * worker was found, not whether the restart succeeded.
 */
package de.selnenia.ewms.server.datasource.commands;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.worker.AbstractWorker;
import de.selnenia.ewms.server.datasource.bundle.Activator;
import de.selnenia.ewms.server.datasource.component.DataSourceServer;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("datasource/source/datasource/datagroup")
public class DataGroupService {
	/**
	 * Created when the class is initialized, so Activator.start must already have set the logger
	 * factory or this line fails.
	 */
	private static final Logger logger = Activator.getLoggerFactory().createLogger(DataGroupService.class.getName());
		
	@GET
	@Path("/background_worker/restart/data_group_id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult restartBackgroundWorker(@PathParam("id") int dataGroupId) {		
		// Null when DataSourceServer holds no worker for this data group id.
		AbstractWorker worker = DataSourceServer.getBackgroundWorker(dataGroupId);
		
		if (worker != null) {
			new Thread(() -> { //restart in a separate thread, the response is returned without waiting for it
				try {
					worker.restartAsync();
				} catch (InterruptedException exc) {
					// An interrupted restart is only logged; the caller has already received
					// SUCCESS.
					logger.error("Error restarting data group background worker", exc);
				}
			}).start();
			
			// SUCCESS means the restart was started, not that it completed.
			return OperationResult.SUCCESS;
		} else {
			return new OperationResult(ResultType.UnexprectedError, "background worker not found");		
		}
	}
}
