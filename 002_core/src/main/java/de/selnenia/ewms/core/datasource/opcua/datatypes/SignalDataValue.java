package de.selnenia.ewms.core.datasource.opcua.datatypes;

import de.selnenia.ewms.core.datasource.opcua.SignalStatusCode;
import de.selnenia.ewms.core.datasource.opcua.SignalValueDataType;
import de.selnenia.ewms.core.primitivetypes.UInteger;

import java.time.Instant;

/**
 * The SignalDataValue contains a signal value, its status and its source and server timestamps.
 *
 */
public class SignalDataValue {

	/** The value of the associated signal. */
	private Object value;

	/**
	 * Type of the value; no constructor sets it, so it stays null until setValueTypeId is called.
	 */
	private SignalValueDataType valueTypeId;
	
	private SignalStatusCode status;

	/**
	 * The source timestamp associated with the value.
	 */
	private Instant sourceTime;
	/** 
	 * The number of 10 picoseconds (1,0 e-11 seconds) intervals for sourceTimestamp.
	 */
	private UInteger sourcePicoseconds;
	
	/**
	 *  The server timestamp associated with the value.
	 */
	private Instant serverTime;
	/** 
	 * The number of 10 picoseconds (1,0 e-11 seconds) intervals for serverTimestamp.
	 */
	private UInteger serverPicoseconds;

	/** Initializes a new instance of the {@link SignalDataValue} class. */
	public SignalDataValue()
	{
		value = null;
		// The no-argument constructor starts as BAD with no value, unlike the value constructors,
		// which default to GOOD.
		status = SignalStatusCode.BAD;
		sourceTime = null;
		sourcePicoseconds = UInteger.valueOf(0);
		serverTime = null;
		serverPicoseconds = UInteger.valueOf(0);
	}

	/** Initializes the object with a quality only. */
	public SignalDataValue(long statusCode)
	{
		// The status-only constructors stamp Instant.now() as both timestamps, since the chain
		// goes through the two-argument constructor.
		this(null, new SignalStatusCode(statusCode));
	}
	
	/** Initializes the object with a quality only. */
	public SignalDataValue(SignalStatusCode statusCode)
	{
		// Passing a null time here means both timestamps stay null for a status-only value.
		this(null, statusCode, null);
	}

	/** Initializes the object with a value and a quality set to good. */
	public SignalDataValue(Object value)
	{
		this(value, SignalStatusCode.GOOD);
	}
	
	/** Initializes the object with a value and quality. */
	public SignalDataValue(Object value, SignalStatusCode status)
	{
		// Source and server time are both taken from this same single call, so they are equal.
		this(value, status, Instant.now());
	}
	
	/** Initializes the object with a value, quality and timestamp. */
	public SignalDataValue(Object value, SignalStatusCode status, Instant time)
	{
		this(value, status, time, time);
	}

	

	/** Initializes a new instance of the {@link SignalDataValue} class. */
	public SignalDataValue(Object value, SignalStatusCode status, Instant sourceTime, Instant serverTime)
	{
		// Picoseconds are null here, not zero as in the no-argument constructor, so readers of
		// them must handle null.
		this(value, status, sourceTime, null, serverTime, null);
	}
	
	/** Initializes a new instance of the {@link SignalDataValue} class. */
	public SignalDataValue(Object value,
			SignalStatusCode status,
	        Instant sourceTime,
	        UInteger sourcePicoseconds, 
	        Instant serverTime,
	        UInteger serverPicoseconds
	)
	{
		this.value = value;
		this.status = status;
		this.sourceTime = sourceTime;
		this.sourcePicoseconds = sourcePicoseconds;
		this.serverTime = serverTime;
		this.serverPicoseconds = serverPicoseconds;
	}

	/** The value of the associated signal. */
	public Object getValue()
	{
		return value;
	}
	
	/**
	 * Returns the value as a number, or null for any other type, including a null value.
	 */
	public Number getNummericValue() {
		if (value instanceof Number) {
			return (Number)value;
		}
		if (value instanceof Boolean) {
			// Booleans map to 1.0 or 0.0 as Double, so true becomes 1.0.
			return ((boolean)value)?1.0d:0.0d;
		}
		if (value instanceof Instant) {
			// An Instant becomes epoch milliseconds as a Long, e.g. one second after the epoch
			// gives 1000.
			return ((Instant)value).toEpochMilli();
		}
		return null;
	}
	
	/** The value of the associated signal. */
	public void setValue(Object value)
	{
		this.value = value;
	}

	public SignalValueDataType getValueTypeId() {
		return valueTypeId;
	}

	public void setValueTypeId(SignalValueDataType valueTypeId) {
		this.valueTypeId = valueTypeId;
	}

	/** The status associated with the value. */
	public SignalStatusCode getStatusCode()
	{
		return status;
	}

	/** The status associated with the value. */
	public void setStatusCode(SignalStatusCode status)
	{
		this.status = status;
	}
	/**
	 * The source timestamp associated with the value.
	 */
	public Instant getSourceTime()
	{
		return sourceTime;
	}

	/**
	 * The source timestamp associated with the value.
	 */
	public void setSourceTime(Instant sourceTime)
	{
		this.sourceTime = sourceTime;
	}

	/**
	 * The number of 10 picoseconds (1,0 e-11 seconds) intervals for sourceTimestamp.
	 */

	public UInteger getSourcePicoseconds() 
	{
		return sourcePicoseconds;
	}

	/**
	 * The number of 10 picoseconds (1,0 e-11 seconds) intervals for sourceTimestamp.
	 */
	public void setSourcePicoseconds(UInteger sourcePicoseconds) 
	{
		this.sourcePicoseconds = sourcePicoseconds;
	}

	/**
	 * The server timestamp associated with the value.
	 */
	public Instant getServerTime()
	{
		return serverTime;
	}

	/**
	 * The server timestamp associated with the value.
	 */
	public void setServerTime(Instant serverTime)
	{
		this.serverTime = serverTime;
	}

	/**
	 * The number of 10 picoseconds (1,0 e-11 seconds) intervals for serverTimestamp.
	 */
	public UInteger getServerPicoseconds()
	{
		return serverPicoseconds;
	}

	/**
	 * The number of 10 picoseconds (1,0 e-11 seconds) intervals for serverTimestamp.
	 */
	public void setServerPicoseconds(UInteger serverPicoseconds)
	{
		this.serverPicoseconds = serverPicoseconds;
	}
	
	public SignalDataValue withStatus(SignalStatusCode status) {
		// The copy drops valueTypeId and both picosecond fields; the latter become null.
		return new SignalDataValue(value, status, sourceTime, serverTime);
	}
	
	public SignalDataValue withSourceTime(Instant sourceTime) {
		// Only the source time changes; value and status are shared with this instance, not
		// copied.
		return new SignalDataValue(value, status, sourceTime, serverTime);
	}
	
	public SignalDataValue withServerTime(Instant serverTime) {
		// Only the server time changes, with the same dropped fields as withStatus.
		return new SignalDataValue(value, status, sourceTime, serverTime);
	}

}
