package de.selnenia.ewms.server.db.randomaccess;

import de.selnenia.ewms.core.variable.value.IStoredVarValue;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 
 * a db interface for extracting, writing, removing Entities
 * whereas a single Entity is composed of E (the Entity itself),
 * V (the Value Specification, which defines the Column family in a MOBX database) and
 * T, which represents an IStoredVarValue<?> element
 * M is the Metadata Definition for the according Entity E
 *
 * @param <M>
 * @param <E>
 * @param <V>
 * @param <T>
 */
public interface IRandomAccessDB<M extends IMetadata, E, V, T extends IStoredVarValue> {

	/**
	 * open db connection
	 * @return
	 */
	public boolean open();

	/**
	 * close db connection
	 * @return
	 */	
	public boolean close();	
	
	/**
	 * returns the (only) instance of the Metadata class M
	 * @return the metadata instance for this DB
	 */	
	public M getMetadata();

	/**
	 * begins a new transaction which is used for reading, writing, deleting
	 * @return a new transaction
	 */
	public RADbTransaction<M> beginTransaction();

	/**
	 * commits the transaction.
	 * @param trx
	 */	
	public void commitTransaction(RADbTransaction<M> trx);

	/**
	 * aborts the transaction.
	 * @param trx
	 */	
	public void abortTransaction(RADbTransaction<M> trx);

	/**
	 * deletes the cluster before the defined data.
	 * @param date
	 */
	public boolean deleteClusters(long date);

	/**
	 * extracts all Values from an Entity within a defined timespace (in milliseconds since epoch)
	 * @param entity
	 * @param start
	 * @param end
	 * @return
	 */
	public ArrayList<T> loadValues(E entity, long start, long end);

	/**
	 * 
	 * returns all Values of an Entity with a specific value specification
	 * @param entity
	 * @param value specification of the Entity
	 * @return
	 */
	public ArrayList<T> loadValues(E entity, V value);

	/**
	 * 
	 * returns all Values of an Entity with a specific value specification within a timespace (in milliseconds since epoch)
	 * @param entity
	 * @param value specification of the Entity
	 * @param start
	 * @param end
	 * @return
	 */
	public ArrayList<T> loadValues(E entity, V value, long start, long end);

	/**
	 * saves the list of values into the Entity´s according column family.
	 * @param dbTrx
	 * @param entity
	 * @param list
	 */
	public void saveValues(RADbTransaction<M> dbTrx, E entity, Collection<T> list);

	/**
	 * * saves the list of values into the Entity´s according column family.
	 * used in situations where the value list is empty and one needs to define the column family to save the data
	 * @param dbTrx
	 * @param entity
	 * @param value specification for creating the Column Family
	 * @param list the list of values to persist
	 */
	public void saveValues(RADbTransaction<M> dbTrx, E entity, V value, Collection<T> list);

	/**
	 * deletes a range of values, defined by the timespace (in milliseconds since epoch)
	 * @param dbTrx
	 * @param entity
	 * @param value specification for selecting the Column Family
	 * @param from
	 * @param to
	 */
	void deleteValues(RADbTransaction<M> dbTrx, E entity, V value, long from, long to);
	
	/**
	 * returns the underlying EntityDescriptor for this DB
	 * @return
	 */
	IEntityDescriptor<E, V> getEntityDescriptor();

}
