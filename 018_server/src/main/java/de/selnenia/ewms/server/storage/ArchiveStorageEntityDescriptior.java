/*
 * Converts a variable instance to an 8-byte key and back, and gives every instance the same
 * cluster width.
 */
package de.selnenia.ewms.server.storage;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.server.db.randomaccess.IEntityDescriptor;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Map;

public class ArchiveStorageEntityDescriptior implements IEntityDescriptor<VariableInstance, Void>
{
	private final long clusterWidth;

	public ArchiveStorageEntityDescriptior(long clusterWidth)
	{
		this.clusterWidth = clusterWidth;
	}

	@Override
	public byte[] getId(VariableInstance entity, Void entityParam)
	{
		// The key is the variable id followed by the structure object id, each as 4 big-endian
		// bytes. For example, ids 3 and 7 give 00 00 00 03 00 00 00 07.
		final ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES * 2);
		buffer.putInt(entity.getVariable().getId());
		buffer.putInt(entity.getStructureObject().getId());
		return buffer.array();
	}

	@Override
	public Map.Entry<VariableInstance, Void> getEntity(byte[] data)
	{
		// Reads the ids in the same order getId wrote them. The rebuilt instance carries only the
		// two ids, and the entity parameter is null.
		final ByteBuffer buffer = ByteBuffer.wrap(data);

		final VariableInstance instance = new VariableInstance();
		instance.setVariable(new Variable(buffer.getInt()));
		instance.setStructureObject(new StructureObject(buffer.getInt()));

		return new AbstractMap.SimpleEntry<>(instance, null);
	}

	@Override
	public long getClusterWidth(VariableInstance entity, Void entityParam)
	{
		return this.clusterWidth;
	}
}
