/*
 * Serves tables as JSON REST endpoints under tables/table. Tables can be read by id, all at once,
 * by structure class, by class hierarchy or by role key, and a table's top-level columns and
 * column groups can also be read. Save and delete are limited to admins. Queries run on the
 * EntityManager that EntityManagerPool returns for the transaction number and the current user,
 * and list results are sorted by the entity's natural order. Read endpoints catch every exception,
 * log it and return null. Saving rejects a role key that another table already holds, and deleting
 * first removes every view preference stored for the table.
 */
package de.selnenia.ewms.server.http.rest.tables;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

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
@Path("tables/table")
public class TableRestService extends AbstractRestService<Table> {
	private static Logger logger = Activator.getLoggerFactory().createLogger( TableRestService.class.getName() );
	
	public TableRestService() {
		super( Table.class, new Table[0] );
	}
	
	@GET
	@Path("/get/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Table get( @PathParam("trx") int trx, @PathParam("id") int id )
	{
		return getGeneric( trx, id );
	}
	
	@GET
	@Path("/get_all/trx={trx}")
	@Produces(MediaType.APPLICATION_JSON)
	public Table[] getAll(  @PathParam("trx") int trx )
	{
		return getAllGeneric( trx );
	}
	
	@GET
	@Path("/get_by_class/trx={trx}&class_id={class_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Table[] getByClass(  @PathParam("trx") int trx, @PathParam("class_id") int structureClassId )
	{
		try {
			EntityManager em = EntityManagerPool.getEntityManager( trx, getUser() );
			// em.find returns null for an unknown class id, and that null is then bound as the
			// query parameter.
			StructureClass structureClass = em.find(StructureClass.class, structureClassId);
			List<Table> tables =  em.createQuery( "SELECT o FROM Table o WHERE o.structureClass = :class", Table.class).setParameter( "class", structureClass ).getResultList();
			Collections.sort( tables );
			return tables.toArray( new Table[0] );
		} catch( Exception exc ) {
			logger.error("error reading table for structure class", exc);
			return null;
		}
	}
	
	@GET
	@Path("/find_by_class/trx={trx}&class_id={class_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Table[] findByClass(  @PathParam("trx") int trx, @PathParam("class_id") int structureClassId )
	{
		try {

			EntityManager em = EntityManagerPool.getEntityManager( trx, getUser() );
			StructureClass structureClass = em.find( StructureClass.class, structureClassId );
			// Unlike getByClass, this collects the tables of every class in getAllParentClasses,
			// so a table defined on an ancestor class is found for its descendants. An unknown id
			// leaves structureClass null, and the NullPointerException here ends in the catch with
			// a null result.
			Set<StructureClass> allParentClasses = structureClass.getAllParentClasses();
			List<Table> tables =  em.createQuery( "SELECT o FROM Table o WHERE o.structureClass IN :parent_classes", Table.class)
					.setParameter( "parent_classes", allParentClasses ).getResultList();
			Collections.sort( tables );
			return tables.toArray( new Table[0] );
		} catch( Exception exc ) {
			logger.error("error reading table for structure class", exc);
			return null;
		}
	}
	
	@GET
	@Path("/find_by_role/trx={trx}&role_key={role_key}")
	@Produces(MediaType.APPLICATION_JSON)
	public Table findByRole(  @PathParam("trx") int trx, @PathParam("role_key") String roleKey )
	{
		try {

			EntityManager em = EntityManagerPool.getEntityManager( trx, getUser() );
			// Only the first match is returned, or null when no table carries the key.
			// saveOrUpdate refuses to give a key to a second table.
			return  em.createQuery( "SELECT o FROM Table o Where o.roleKey = :role_key", Table.class)
					.setParameter( "role_key", roleKey ).getResultStream().findFirst().orElse(null);
		} catch( Exception exc ) {
			logger.error("error reading table for role", exc);
			return null;
		}
	}
	
	@GET
	@Path("/get_root_columns/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Column[] getRootColumns( @PathParam("trx") int trx, @PathParam("id") int id )
	{
		try {

			EntityManager em = EntityManagerPool.getEntityManager( trx, getUser() );
			// Root columns are those of this table that belong to no column group. Grouped columns
			// are read per group through ColumnGroupRestService.
			List<Column> columns =  em.createQuery( "SELECT o FROM Column o WHERE o.table = :table AND o.columnGroup IS NULL", Column.class)
					.setParameter( "table", new Table(id)).getResultList();
			
			Collections.sort( columns );
			return columns.toArray( new Column[0] );
		} catch( Exception exc ) {
			logger.error("error reading table root columns", exc);
			return null;
		}
	}
	
	@GET
	@Path("/get_root_columngroups/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ColumnGroup[] getRootColumnGroups( @PathParam("trx") int trx, @PathParam("id") int id )
	{
		try {

			EntityManager em = EntityManagerPool.getEntityManager( trx, getUser() );
			// Returns top-level groups only. Their children come from get_child_columngroups, so a
			// client walks the group tree one level per call.
			List<ColumnGroup> columnGroups =  em.createQuery( "SELECT o FROM ColumnGroup o WHERE o.table = :table AND o.parentGroup IS NULL", ColumnGroup.class)
					.setParameter( "table", new Table(id)).getResultList();
			
			Collections.sort( columnGroups );
			return columnGroups.toArray( new ColumnGroup[0] );
		} catch( Exception exc ) {
			logger.error("error reading table root column groups", exc);
			return null;
		}
	}
	
	@POST
	@Path("/save_or_update/trx={trx}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult saveOrUpdate( @PathParam("trx") int trx, Table table )
	{
		// The admin check runs before any query, so a non-admin gets ACCESS_DENIED without
		// touching the database.
		if( !getUser().isAdmin() ) {
			return OperationResult.ACCESS_DENIED;
		}
		
		// a role key may only be assigned to one table
		if( table.getRoleKey() != null ) {
			EntityManager em = EntityManagerPool.getEntityManager( trx, getUser());
			// Every table already holding the key is checked. The incoming table itself, as judged
			// by Table.equals, is skipped so it can be saved again with its own key. Example: key
			// K sits on table 5; saving table 5 passes, while saving table 7 with K returns the
			// error naming table 5.
			for(Table roleKeyTable : em.createQuery( "SELECT o FROM Table o Where o.roleKey = :role_key", Table.class)
					.setParameter( "role_key", table.getRoleKey() ).getResultList() ) {
				if( roleKeyTable.equals( table ) ) {
					continue;
				}
				
				return new OperationResult( ResultType.UnexprectedError, String.format("Table '%s' already assigned to role key '%s'", roleKeyTable, table.getRoleKey() ) );
			}
		}

		return saveOrUpdateGeneric( trx, table );
	}
	
	@GET
	@Path("/delete/trx={trx}&id={id}")
	@Produces(MediaType.APPLICATION_JSON)
	public OperationResult delete( @PathParam("trx") int trx, @PathParam("id") int id )
	{
		if( !getUser().isAdmin() ) {
			return OperationResult.ACCESS_DENIED;
		}
		
		EntityManager em = EntityManagerPool.getEntityManager( trx, getUser() );
		// View preferences of every user for this table are bulk-deleted before the table itself,
		// so no preference row is left pointing at it. This statement sits outside any try block,
		// so a failure here reaches the caller as an exception and deleteGeneric never runs.
		em.createQuery( "DELETE FROM TableViewPrefs o WHERE o.table = :t").setParameter( "t", new Table(id) ).executeUpdate();
		
		return  deleteGeneric( trx, id );
	}
	
	@Override
	protected Serializable getId(Table object) {
		return object.getId();
	}
}
