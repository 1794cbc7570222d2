package de.selnenia.ewms.server.db.randomaccess;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 *
 * An Entity specific key for a Cluster.
 * Clusters are used to group a certain number of individual Values.
 * the cluster width in milliseconds is defined by the Entities Metadata configuration
 *
 */
public class ClusterId{
	
	private final byte[] entityId;
	private final byte[] data;
	private final long clusterStartTimestamp;
	
	public ClusterId(byte[] entityId, long clusterStartTimestamp) {
		super();
		this.entityId = entityId;
		this.clusterStartTimestamp = clusterStartTimestamp;
		//the entity id followed by 8 bytes for the cluster start timestamp
		ByteBuffer bf = ByteBuffer.allocate(entityId.length + 8);
		bf.put(entityId);
		bf.putLong(clusterStartTimestamp);
		this.data =  bf.array();
	}

	byte[] getEntityId(){
		return entityId;
	}
	
	long getClusterStartTimestamp(){
		return clusterStartTimestamp;
	}
	
	byte[] getData(){
		return data;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClusterId)) {
			return false;
		}
		ClusterId cid = (ClusterId) obj;
		// Equality compares only the serialized bytes, which hold both the entity id and the
		// timestamp.
		return Arrays.equals(data, cid.data);
	}

	@Override
	public int hashCode() {
		int hashCode = 0;
		for (int i = 0; i < data.length; i++) {
			// The operator here is XOR, not power: for i=0 the factor is 17, for i=1 it is 16. The
			// hash depends only on the data bytes, so it agrees with equals.
			hashCode += data[i] * (17 ^ i);
		}
		return hashCode;
	}
	
	public String toString() {
		// Each byte is appended as a signed decimal with no separator, so this text cannot be
		// parsed back into the bytes.
		StringBuffer out = new StringBuffer(data.length);
		for (int i = 0; i < data.length; i++) {
			out.append(data[i]);
		}
		return out.toString();
	}
	
	public static ClusterId deserialize(byte[] data) {
		// The layout is entity id then an 8 byte timestamp, so everything except the last 8 bytes
		// is the id. Input shorter than 8 bytes throws.
		byte[] id = Arrays.copyOfRange(data, 0, data.length - 8);
		ByteBuffer bf = ByteBuffer.wrap(data, data.length - 8, 8);
		return new ClusterId(id, bf.getLong());
	}
	
	

}
