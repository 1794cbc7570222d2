package de.selnenia.ewms.server.db.randomaccess;

import java.util.Map;

/**
 * 
 * ColumnFamilyDb descriptor in charge of creating Entitiy Id´s for storing an entity within an MOBX Env.
 * also able to extract the according entity based on an Id
 *
 *
 * @param <E> the Entity
 * @param <V> the Entity´s Value specification (for defining the according column family)
 */
public interface IEntityDescriptor<E, V>{

	/**
	 * getEntity must be able to turn this id back into the same entity and value pair.
	 */
	byte[] getId(E entity, V value);

	Map.Entry<E, V> getEntity(byte[] id);
	
	/**
	 * 
	 * defines the Cluster Width in milliseconds
	 * @param entity
	 * @param value
	 * @return
	 */
	long getClusterWidth(E entity, V value);

}
