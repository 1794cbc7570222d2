/*
 * Specializes TimeIntervalDB for string values of VariableInstance entities with an Integer
 * parameter. It hands the superclass three serializers, one each for the entity id, the parameter
 * and the UTF-8 value text. It also adds varargs save overloads and builds TimeIntervalStringValue
 * objects when the superclass needs a value.
 */
package de.selnenia.ewms.server.db.randomaccess;

import de.selnenia.ewms.core.time.TimeIntervalStringValue;
import de.selnenia.ewms.core.time.TimeIntervalValue;
import de.selnenia.ewms.core.variable.VariableInstance;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class TimeIntervaTextDB extends TimeIntervalDB<VariableInstance, Integer, String> {
	
	private static final class VariableInstanceSerializer implements ByteArraySerializer<VariableInstance> {

		@Override
		public byte[] serialize(VariableInstance entity) {
			// Only the 4-byte id is stored, so deserialize rebuilds a VariableInstance from the id
			// alone.
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.putInt(entity.getId());
			return buffer.array();
		}

		@Override
		public VariableInstance deserialize(byte[] bytes) {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			int id = buffer.getInt();
			return new VariableInstance(id);
		}
	}
	
	private static final class StringSerializer implements ByteArraySerializer<String> {

		@Override
		public byte[] serialize(String entity) {
			// Null stays null in both directions rather than becoming an empty array.
			if(entity==null){
				return null;
			}
			return entity.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public String deserialize(byte[] bytes) {
			if(bytes==null){
				return null;
			}
			return new String(bytes,StandardCharsets.UTF_8);
		}
	}
	
	private static final class ParameterSerializer implements ByteArraySerializer<Integer> {

		@Override
		public byte[] serialize(Integer param) {
			ByteBuffer buffer = ByteBuffer.allocate(4);
			// A null parameter leaves all four bytes zero, the same bytes as 0, so it reads back
			// as 0.
			if(param!=null){
				buffer.putInt(param);
			}
			return buffer.array();
		}

		@Override
		public Integer deserialize(byte[] bytes) {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			int id = buffer.getInt();
			return Integer.valueOf(id);
		}
	}
	
	public TimeIntervaTextDB(String dbPath) {
		super(dbPath, new VariableInstanceSerializer(), new ParameterSerializer(), new StringSerializer());
	}

	/**
	 * Arrays.asList wraps the varargs array in a fixed-size list view, which is passed on to the
	 * inherited list overload.
	 */
	public void saveValues(MDBXTxn txn, VariableInstance entity, TimeIntervalStringValue...values) {
		saveValues(txn, entity, Arrays.asList(values));
	}
	
	public void saveValues(MDBXTxn txn, VariableInstance entity, Integer param, TimeIntervalStringValue...values) {
		saveValues(txn, entity, param, Arrays.asList(values));
	}
		
	@Override
	protected TimeIntervalValue<String> createTimeIntervalValue(long fromTs, long toTs, String value) {
		return (TimeIntervalValue) new TimeIntervalStringValue(fromTs, toTs, value);
	}
}
