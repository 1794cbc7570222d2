/*
 * Indexes one values cluster by mapping each variable instance to the ValuesMap that describes how
 * its values are laid out. It writes an instance count and then, per instance, the instance id,
 * variable id, structure-object id and that map. Deserialization reads the same layout back and
 * rebuilds each instance from its ids alone.
 */
package de.selnenia.ewms.server.db.rawmeasurements;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// Cluster - Instance index
public class ClusterHeader {
	/**
	 * A LinkedHashMap keeps insertion order, so the header is written in the order instances were
	 * added, and a deserialized header lists instances in the order they were stored.
	 */
	private final LinkedHashMap<VariableInstance, ValuesMap> instanceValueMap = new LinkedHashMap<>();

	public Set<VariableInstance> getInstances(){
		return instanceValueMap.keySet();
	}

	/**
	 * Returns null for an instance that has no map in this header.
	 */
	public ValuesMap getValueMap(VariableInstance instance) {
		return instanceValueMap.get(instance);
	}
	
	public void serialize(ByteBuffer buffer) {
		buffer.putInt(instanceValueMap.size());
		for (Map.Entry<VariableInstance, ValuesMap> entry : instanceValueMap.entrySet()) {
			VariableInstance instance = entry.getKey();
			ValuesMap map = entry.getValue();
			
			buffer.putInt(instance.getId());
			buffer.putInt(instance.getVariable().getId());
			buffer.putInt(instance.getStructureObject().getId());
			
			map.serialize(buffer);
		}
	}
	
	public void putValuesMap(VariableInstance instance, ValuesMap map) {
		this.instanceValueMap.put(instance, map);
	}
	
	/**
	 * Reads the layout written by serialize. Each VariableInstance, Variable and StructureObject
	 * is created new and carries only its id.
	 */
	public static ClusterHeader deserialize(ByteBuffer buffer) {
		ClusterHeader header = new ClusterHeader();
		
		int size = buffer.getInt();
		while(size-- > 0) {
			final int instanceId = buffer.getInt();
			final int variableId = buffer.getInt();
			final int structureObjectId = buffer.getInt();

			VariableInstance instance = new VariableInstance(instanceId);
			instance.setVariable(new Variable(variableId));
			instance.setStructureObject(new StructureObject(structureObjectId));

			ValuesMap map = ValuesMap.deserialize(buffer);

			header.instanceValueMap.put(instance, map);
		}
		
		return header;
	}
	
	public int computeBytesCount() {
		int size = 4;	/* 4 byte header.size */
		
		for (ValuesMap map : this.instanceValueMap.values()) {
			size += 8;
			size += map.computeBytesCount();
		}
		
		return size;
	}
}
