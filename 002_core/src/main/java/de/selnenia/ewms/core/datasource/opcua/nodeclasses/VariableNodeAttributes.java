/*
 * Adds to the base node attributes what a variable node carries: its value and timestamps, data
 * type, value rank, array dimensions, access levels, sampling interval and historizing flag. The
 * constructor marks the node class as Variable. Four accessors turn two-bit fields of the
 * access-level bytes into a SignalDataAccess. The current and history access come from
 * accessLevel, and the user variants come from userAccessLevel.
 */
package de.selnenia.ewms.core.datasource.opcua.nodeclasses;

import de.selnenia.ewms.core.datasource.opcua.NodeClass;
import de.selnenia.ewms.core.datasource.opcua.SignalDataAccess;
import de.selnenia.ewms.core.datasource.opcua.SignalValueDataType;
import de.selnenia.ewms.core.primitivetypes.UByte;
import de.selnenia.ewms.core.primitivetypes.UInteger;

import java.time.Instant;

public class VariableNodeAttributes extends BaseNodeAttributes {
	
	/**
	 * Starts as the Integer 0, not null.
	 */
	private Object value;
	
	private Instant sourceTimeStamp;

	private Instant serverTimeStamp;
	
	private SignalValueDataType dataType;
	
	private Integer valueRank;
	/**
	 * Stays null until dimensions are set.
	 */
	private UInteger[] arrayDimensions = null;
	private UByte accessLevel;
	private UByte userAccessLevel;
	/**
	 * Defaults to -1.0 until a value is set.
	 */
	private Double minimumSamplingInterval = -1.0d;
	private boolean isHistorizing;
	
	/**
	 * After the base defaults, the class is set to Variable. The data type is None and the rank is
	 * -1. Both access levels are 0, so all four access accessors return NoDataAccess.
	 */
	public VariableNodeAttributes() {
		
		super();
		
		setNodeClass(NodeClass.Variable);
		
		value = 0;
		sourceTimeStamp = null;
		serverTimeStamp = null;
		dataType = SignalValueDataType.None;
		valueRank = -1;
		accessLevel = UByte.valueOf(0);
		userAccessLevel = UByte.valueOf(0);
		isHistorizing = false;
	}

	public Object getValue() {
		return value;
	}



	public void setValue(Object value) {
		this.value = value;
	}



	public SignalValueDataType getDataType() {
		return dataType;
	}



	public void setDataType(SignalValueDataType dataType) {
		this.dataType = dataType;
	}



	public Integer getValueRank() {
		return valueRank;
	}



	public void setValueRank(Integer valueRank) {
		this.valueRank = valueRank;
	}



	public UInteger[] getArrayDimensions() {
		return arrayDimensions;
	}



	public void setArrayDimensions(UInteger[] arrayDimensions) {
		this.arrayDimensions = arrayDimensions;
	}



	public UByte getAccessLevel() {
		return accessLevel;
	}



	public UByte getUserAccessLevel() {
		return userAccessLevel;
	}



	public void setAccessLevel(UByte accessLevel) {
		this.accessLevel = accessLevel;
	}



	public void setUserAccessLevel(UByte userAccessLevel) {
		this.userAccessLevel = userAccessLevel;
	}



	/**
	 * Keeps only bits 0 and 1 of accessLevel, where 1 means read and 2 means write. For example,
	 * 0x07 & 0x03 = 3 gives ReadWriteDataAccess. Every masked result 0 to 3 has a case, so the
	 * result is never null, but a null accessLevel throws.
	 */
	public SignalDataAccess getDataAccess() {
		Byte dataAccess = (byte) (accessLevel.byteValue() & 0x03);
		SignalDataAccess sda = null;
		switch (dataAccess) {
		case 0:
			sda = SignalDataAccess.NoDataAccess;
			break;
		case 1:
			sda = SignalDataAccess.ReadDataAccess;
			break;
		case 2:
			sda = SignalDataAccess.WriteDataAccess;
			break;
		case 3:
			sda = SignalDataAccess.ReadWriteDataAccess;
			break;
		default:
		}
		return sda;
	}
	
	/**
	 * Takes bits 2 and 3 of accessLevel and shifts them down. For example, (0x07 & 0x0C) >> 2 = 1
	 * gives ReadDataAccess. Each result 0 to 3 maps the same way as in getDataAccess.
	 */
	public SignalDataAccess getHistoryAccess() {
		Byte dataAccess = (byte) ((accessLevel.byteValue() & 0x0C) >> 2);
		SignalDataAccess sda = null;
		switch (dataAccess) {
		case 0:
			sda = SignalDataAccess.NoDataAccess;
			break;
		case 1:
			sda = SignalDataAccess.ReadDataAccess;
			break;
		case 2:
			sda = SignalDataAccess.WriteDataAccess;
			break;
		case 3:
			sda = SignalDataAccess.ReadWriteDataAccess;
			break;
		default:
		}
		return sda;
	}
	
	/**
	 * Same decoding as getDataAccess, applied to userAccessLevel instead.
	 */
	public SignalDataAccess getUserDataAccess() {
		Byte dataAccess = (byte) (userAccessLevel.byteValue() & 0x03);
		SignalDataAccess sda = null;
		switch (dataAccess) {
		case 0:
			sda = SignalDataAccess.NoDataAccess;
			break;
		case 1:
			sda = SignalDataAccess.ReadDataAccess;
			break;
		case 2:
			sda = SignalDataAccess.WriteDataAccess;
			break;
		case 3:
			sda = SignalDataAccess.ReadWriteDataAccess;
			break;
		default:
		}
		return sda;
	}

	/**
	 * Same decoding as getHistoryAccess, applied to userAccessLevel instead.
	 */
	public SignalDataAccess getUserHistoryAccess() {
		Byte dataAccess = (byte) ((userAccessLevel.byteValue() & 0x0C) >> 2);
		SignalDataAccess sda = null;
		switch (dataAccess) {
		case 0:
			sda = SignalDataAccess.NoDataAccess;
			break;
		case 1:
			sda = SignalDataAccess.ReadDataAccess;
			break;
		case 2:
			sda = SignalDataAccess.WriteDataAccess;
			break;
		case 3:
			sda = SignalDataAccess.ReadWriteDataAccess;
			break;
		default:
		}
		return sda;
	}
	
	public Double getMinimumSamplingInterval() {
		return minimumSamplingInterval;
	}

	public void setMinimumSamplingInterval(Double minimumSamplingInterval) {
		this.minimumSamplingInterval = minimumSamplingInterval;
	}

	public boolean isHistorizing() {
		return isHistorizing;
	}
	
	/**
	 * Writes the same field as setHistorizing.
	 */
	public void setIsHistorizing(boolean historizing) {
		this.isHistorizing = historizing;
	}



	public Instant getSourceTimeStamp() {
		return sourceTimeStamp;
	}



	public void setSourceTimeStamp(Instant sourceTimeStamp) {
		this.sourceTimeStamp = sourceTimeStamp;
	}



	public Instant getServerTimeStamp() {
		return serverTimeStamp;
	}



	public void setServerTimeStamp(Instant serverTimeStamp) {
		this.serverTimeStamp = serverTimeStamp;
	}



	public void setHistorizing(boolean isHistorizing) {
		this.isHistorizing = isHistorizing;
	}
	


}
