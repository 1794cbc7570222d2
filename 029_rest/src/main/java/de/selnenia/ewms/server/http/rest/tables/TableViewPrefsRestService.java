/*
 * Stores per-user view preferences for a table, optionally tied to one structure object, behind
 * JSON REST endpoints under tables/table_view_prefs. Lookup and delete by table always filter on
 * the current user, and saving sets the owner to the current user. The object_id segment pattern
 * also matches an empty value, and a null object id selects preferences without a structure
 * object. Errors while reading yield null. Errors while deleting yield an UnexprectedDbError
 * result that carries the exception message.
 */
package de.selnenia.ewms.server.http.rest.tables;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.tables.viewprefs.TableViewPrefs;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;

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
@Path("tables/table_view_prefs")
public class TableViewPrefsRestService extends AbstractRestService<TableViewPrefs> {
	private static Logger logger = Activator.getLoggerFactory().createLogger( TableViewPrefsRestService.class.getName() );
	
	public TableViewPrefsRestService() {
		super( TableViewPrefs.class, new TableViewPrefs[0] );
	}
	
	@GET
	@Path("/get/trx={trx}&table_id={table_id}&object_id={object_id: [^/]*}")
	@Produces(MediaType.APPLICATION_JSON)
	public TableViewPrefs get( @PathParam("trx") int trx, @PathParam("table_id") int table_id, @PathParam("object_id") Integer structure_object_id )
	{
		try {
		
			EntityManager em = EntityManagerPool.getEntityManager( trx, getUser() );
			
			// With an object id, this returns the preference for that exact table, user and
			// object. Only the first row is taken if several match, and null comes back when none
			// does.
			if( structure_object_id != null ) {
				return em.createQuery( "SELECT o FROM TableViewPrefs o WHERE o.table = :table AND o.user = :user AND o.structureObject = :object", TableViewPrefs.class)
						.setParameter( "table", new Table(table_id) ).setParameter( "user", getUser() )
						.setParameter( "object", new StructureObject( structure_object_id ) ).getResultStream().findFirst().orElse(null);
			} else {
				// Without an object id, only rows whose structureObject is NULL qualify, so
				// object-specific preferences are never returned here.
				return em.createQuery( "SELECT o FROM TableViewPrefs o WHERE o.table = :table AND o.user = :user AND o.structureObject IS NULL", TableViewPrefs.class)
						.setParameter( "table", new Table(table_id) ).setParameter( "user", getUser() ).getResultStream().findFirst().orElse(null);
			}
		} catch( Exception exc ) {
			logger.error("Error reading TableViewPrefs", exc);
			return null;
		}
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate( @PathParam("trx") int trx, TableViewPrefs tableViewPrefs )
	{
		// The owner is replaced by the caller, whatever user the JSON carried. This keeps saved
		// rows reachable by get and deleteByTable, which both filter on the current user.
		tableViewPrefs.setUser( getUser() );
		return saveOrUpdateGeneric( trx, tableViewPrefs );
	}
	
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete( @PathParam("trx") int trx, @PathParam("id") int id )
	{
		// Deletes by primary key through the base class, with no user condition in this method.
		return deleteGeneric( trx, id );
	}
	
	@GET
	@Path("/delete/trx={trx}&table_id={table_id}&object_id={object_id: [^/]*}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult deleteByTable( @PathParam("trx") int trx, @PathParam("table_id") int table_id, @PathParam("object_id") Integer structure_object_id )
	{
		try {
			EntityManager em = EntityManagerPool.getEntityManager( trx, getUser() );
			if( structure_object_id != null ) {
				em.createQuery( "DELETE FROM TableViewPrefs o WHERE o.table = :table AND o.user = :user AND o.structureObject = :object" )
						.setParameter( "table", new Table(table_id) ).setParameter( "user", getUser() )
						.setParameter( "object", new StructureObject( structure_object_id ) ).executeUpdate();
			} else {
				// Without an object id there is no structureObject condition, so this removes all
				// of the user's preferences for the table, object-specific ones included. This
				// differs from get, which in the same case looks only at rows without an object.
				em.createQuery( "DELETE FROM TableViewPrefs o WHERE o.table = :table AND o.user = :user" )
						.setParameter( "table", new Table(table_id) ).setParameter( "user", getUser() ).executeUpdate();
			}
			
			// SUCCESS is returned even when no row matched the conditions.
			return OperationResult.SUCCESS;
		} catch( Exception exc ) {
			logger.error("Error deleting TableViewPrefs", exc);
			return new OperationResult( ResultType.UnexprectedDbError, exc.getMessage() );
		}
	}
	
	@Override
	protected Serializable getId(TableViewPrefs object) {
		return object.getId();
	}
}
