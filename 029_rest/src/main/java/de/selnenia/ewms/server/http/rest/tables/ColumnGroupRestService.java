/*
 * Serves column groups of a table as JSON REST endpoints under tables/columngroup, behind
 * @Secured. Reading, saving and deleting a single group go to the generic helpers of
 * AbstractRestService, which the constructor sets up for ColumnGroup. The two list endpoints query
 * the JPA EntityManager that EntityManagerPool returns for the transaction number and the current
 * user. Each list is sorted by the entity's natural order before it becomes an array, and any
 * failure is logged and answered with null.
 */
package de.selnenia.ewms.server.http.rest.tables;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.fx.core.log.Logger;

@Secured
@Path("tables/columngroup")
public class ColumnGroupRestService extends AbstractRestService<ColumnGroup> {
	private static Logger logger = Activator.getLoggerFactory().createLogger( ColumnGroupRestService.class.getName() );
	
	public ColumnGroupRestService() {
		super( ColumnGroup.class, new ColumnGroup[0] );
	}
	
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ColumnGroup get( @PathParam("trx") int trx, @PathParam("id") int id )
	{
		return getGeneric( trx, id );
	}
	
	@GET
	@Path("/get_columns/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Column[] getColumns( @PathParam("trx") int trx, @PathParam("id") int id )
	{
		try {

			EntityManager em = EntityManagerPool.getEntityManager( trx, getUser() );
			// Matches columns whose columnGroup equals a ColumnGroup built from the id alone, so
			// only direct members count. Example: id 4 returns the columns sitting in group 4 but
			// none from its child groups. An unknown id gives an empty array, not null.
			List<Column> columns =  em.createQuery( "SELECT o FROM Column o WHERE o.columnGroup = :cg", Column.class).setParameter( "cg", new ColumnGroup( id ) ).getResultList();
			Collections.sort( columns );
			return columns.toArray( new Column[0] );
		} catch( Exception exc ) {
			logger.error("error reading table columns", exc);
			// Null here, unlike the empty array for a group with no columns, lets a client tell a
			// failed read from a group that has no data.
			return null;
		}
	}
	
	@GET
	@Path("/get_child_columngroups/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ColumnGroup[] getColumnGroups( @PathParam("trx") int trx, @PathParam("id") int id )
	{
		try {

			EntityManager em = EntityManagerPool.getEntityManager( trx, getUser() );
			// Only direct children are returned, meaning groups whose parentGroup is group id.
			// Grandchildren need one more call with a child's id, so a client walks the tree one
			// level per request.
			List<ColumnGroup> columnGroups =  em.createQuery( "SELECT o FROM ColumnGroup o WHERE o.parentGroup = :cg", ColumnGroup.class).setParameter( "cg", new ColumnGroup( id ) ).getResultList();
			Collections.sort( columnGroups );
			return columnGroups.toArray( new ColumnGroup[0] );
		} catch( Exception exc ) {
			logger.error("error reading table child column groups", exc);
			return null;
		}
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate( @PathParam("trx") int trx, ColumnGroup columnGroup )
	{
		return saveOrUpdateGeneric( trx, columnGroup );
	}
	
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete( @PathParam("trx") int trx, @PathParam("id") int id )
	{
		return deleteGeneric( trx, id );
	}

	@Override
	protected Serializable getId(ColumnGroup object) {
		return object.getId();
	}
}
