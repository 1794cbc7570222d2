package de.selnenia.ewms.server.http.rest.variable;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.variable.custom.AlgorithmDescriptor;
import de.selnenia.ewms.server.custom.CustomAlgorithms;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Rest service for <code>AlgorithmDescriptor</code> entities.
 * 
 */

@Secured
@Path("variable/algorithm_descriptor")
public class AlgorithmDescriptorRestService {

	/**
	 * Returns algorithm descriptor by id.
	 * 
	 * @param id
	 *            id of descriptor
	 * @return descriptor
	 */
	@GET
	@Path("/get/id={id}")
	@Produces("application/json")
	public AlgorithmDescriptor get(@PathParam("id") String id) {
		// Delegates straight to CustomAlgorithms, so no transaction id is taken; the result does
		// not depend on any open client transaction.
		return CustomAlgorithms.getAlgorithmDescriptor(id);
	}

	/**
	 * Returns all algorithm descriptors.
	 * 
	 * @return array of AlgorithmDescriptor objects
	 */
	@GET
	@Path("/get_all")
	@Produces("application/json")
	public AlgorithmDescriptor[] getAll() {
		// Returns whatever array CustomAlgorithms holds, with no filtering by user or transaction.
		return CustomAlgorithms.getAlgorithmDescriptors();
	}
}
