/*
 * Exposes single table columns as JSON REST endpoints under tables/column, protected by @Secured:
 * read by transaction and id, save or update, and delete. Each endpoint passes its transaction
 * number and payload straight to the generic methods of AbstractRestService, and getId supplies
 * the id that the base class asks for. Column lists per table or per group are served by
 * TableRestService and ColumnGroupRestService.
 */
package de.selnenia.ewms.server.http.rest.tables;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.tables.Column;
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
@Path("tables/column")
public class ColumnRestService extends AbstractRestService<Column> {
	public ColumnRestService() {
		super( Column.class, new Column[0] );
	}
	
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Column get( @PathParam("trx") int trx, @PathParam("id") int id )
	{
		return getGeneric( trx, id );
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate( @PathParam("trx") int trx, Column column )
	{
		return saveOrUpdateGeneric( trx, column );
	}
	
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete( @PathParam("trx") int trx, @PathParam("id") int id )
	{
		return deleteGeneric( trx, id );
	}

	@Override
	protected Serializable getId(Column object) {
		return object.getId();
	}
}
