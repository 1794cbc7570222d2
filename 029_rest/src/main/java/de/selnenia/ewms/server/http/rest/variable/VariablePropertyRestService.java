/*
 * Exposes save-or-update and delete of VariableProperty objects over REST, within a transaction
 * given by number, by delegating to the generic helpers of AbstractRestService, which receives the
 * entity type and an empty typed array.
 */
package de.selnenia.ewms.server.http.rest.variable;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.variable.VariableProperty;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("variable/property")
@Secured
public class VariablePropertyRestService extends AbstractRestService<VariableProperty>
{
	public VariablePropertyRestService()
	{
		super(VariableProperty.class, new VariableProperty[0]);
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes("application/json")
	@Produces("application/json")
	public OperationResult saveOrUpdate(@PathParam("trx") int trx, VariableProperty variableProperty)
	{
		return saveOrUpdateGeneric(trx, variableProperty);
	}
	
	@POST
	@Path("/delete/trx={trx}")
	@Consumes("application/json")
	@Produces("application/json")
	public OperationResult delete(@PathParam("trx") int trx, VariableProperty variableProperty)
	{
		return deleteGeneric(trx, variableProperty);
	}

	@Override
	protected Serializable getId(VariableProperty object)
	{
		// The identifier handed to the base class is a new VariableProperty built only from the
		// variable and the key.
		return new VariableProperty(object.getVariable(), object.getKey());
	}
}
