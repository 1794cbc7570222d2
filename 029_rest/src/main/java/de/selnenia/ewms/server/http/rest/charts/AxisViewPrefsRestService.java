/*
 * Exposes AxisViewPrefs read, save-or-update and delete under "axis_view_prefs". Each call is
 * delegated to the generic handlers of AbstractRestService, which the constructor configures with
 * the entity class and an empty typed array.
 */
package de.selnenia.ewms.server.http.rest.charts;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Secured
@Path("axis_view_prefs")
public class AxisViewPrefsRestService extends AbstractRestService<AxisViewPrefs> {
	public AxisViewPrefsRestService() {
		super(AxisViewPrefs.class, new AxisViewPrefs[0]);
	}

	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public AxisViewPrefs get(@PathParam("trx") int trx, @PathParam("id") int id) {
		return getGeneric(trx, id);
	}

	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, AxisViewPrefs axisViewPrefs) {
		// Saving and updating share one endpoint, and the generic handler decides between them.
		return saveOrUpdateGeneric(trx, axisViewPrefs);
	}

	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public OperationResult delete(@PathParam("trx") int trx, @PathParam("id") int id) {
		// Deletion is reached through a GET request, keyed by the numeric id within transaction
		// trx.
		return deleteGeneric(trx, id);
	}

	@Override
	protected Serializable getId(AxisViewPrefs object) {
		return object.getId();
	}
}
