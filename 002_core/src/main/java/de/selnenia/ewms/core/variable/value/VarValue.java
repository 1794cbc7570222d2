/*
 * Holds one mutable measured sample: an end timestamp, a value, a quality, a plausibility and a
 * value source. Sets a fixed-size binary form through write and read, which must stay in the same
 * field order. The copy variants build new instances with one field replaced or the timestamp
 * shifted. Two of them set quality to 0.0 when the value is not finite.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ui.formats.TimeFormatType;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class VarValue implements IVarValue{
	/**
	 * 8 + 8 + 8 + 1 + 1 = 26 bytes, matching exactly what write puts and read takes; enum fields
	 * are stored as one-byte ordinals.
	 */
	public final static int BYTES = Long.BYTES + Double.BYTES + Double.BYTES + Byte.BYTES + Byte.BYTES;
	
	private long endTimestamp;
	private double value;
	private double quality;
	
	private Plausibility plausibility;
	
	private ValueSource source;
	
	public VarValue(long endTimestamp, double value, double quality, ValueSource valueSource) {
		// Samples made without an explicit plausibility are treated as Plausibility.Ok.
		this(endTimestamp, value, quality, Plausibility.Ok, valueSource);
	}
	
	public VarValue(long endTimestamp, double value, double quality, Plausibility plausibility, ValueSource valueSource) {
		this.endTimestamp = endTimestamp;
		this.value = value; 
		this.quality = quality;
		this.plausibility = plausibility;
		this.source = valueSource;
	}
	
	@Override
	public IVarValueType getType() {
		return IVarValueType.VarValue;
	}

	
	@Override
	public long getEndTimestamp() {
		return this.endTimestamp;
	}

	@Override
	public double getValue() {
		return this.value;
	}
	
	@Override
	public double getQuality() {
		return this.quality;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public void setQuality(double quality) {
		this.quality = quality;
	}

	@Override
	public Plausibility getPlausibility() {
		return this.plausibility;
	}

	public void setPlausibility(Plausibility plausibility) {
		this.plausibility = plausibility;
	}

	@Override
	public void changePlausibility(Plausibility plausibility) {
		this.plausibility = plausibility;
	}

	@Override
	public ValueSource getValueSource() {
		return this.source;
	}
	
	public void setValueSource(ValueSource valueSource) {
		this.source = valueSource;
	}

	@Override
	public boolean metadataEqualWithTimeOffet(IVarValue varValue, long offset) {
		// Requires the exact class, so even a subclass never counts as equal metadata.
		if ( VarValue.class != varValue.getClass() ) {
			return false;
		}
		VarValue other = (VarValue)varValue;
		// Compares everything except the value itself, so two samples with different readings can
		// still share metadata.
		if ( this.quality != other.getQuality()) {
			return false;
		}
		if ( this.plausibility != other.plausibility) {
			return false;
		}
		if ( this.source != other.source) {
			return false;
		}
		// The other sample must sit exactly offset later: with this end at 1000 and offset 60000,
		// only an end of 61000 matches.
		if ( this.endTimestamp + offset != other.endTimestamp) {
			return false;
		}
		return true;
	}

	/*
	 * returns a copy of object
	 */
	@Override
	public IVarValue copy() {
		return new VarValue(this.endTimestamp, this.value, this.quality, this.plausibility, this.source);
	}

	/*
	 * like copy but with another value
	 */
	@Override
	public IVarValue copy(double value) {
		return new VarValue(this.endTimestamp, value, this.quality, this.plausibility, this.source);
	}
		
	/*
	 * like copy but with another end timestamp
	 */
	@Override
	public IVarValue copy(long endTimestamp) {
		return new VarValue(endTimestamp, this.value, this.quality, this.plausibility, this.source);
	}

	/*
	 * like copy but with the end timestamp shifted
	 */
	@Override
	public IVarValue copyWithTimeShift(long timeShift) {
		return this.copy(this.endTimestamp + timeShift);
	}

	@Override
	public IVarValue copyWithTimeShift(double value, long timeShift) {
		// A NaN or infinite replacement value is given quality 0.0; a finite one keeps the current
		// quality.
		return new VarValue(this.endTimestamp + timeShift, value, Double.isFinite(value) ? this.quality : 0.0, this.plausibility, this.source);
	}

	@Override
	public IVarValue copyWithPlausibility(Plausibility plausibility) {
		// Keeps the value and only resets quality to 0.0 when the stored value is not finite.
		return new VarValue(this.endTimestamp, this.value, Double.isFinite(this.value) ? this.quality : 0.0 , plausibility, this.source);
	}
	
	@Override
	public String toString() {
		// Shows the end timestamp in the JVM's default time zone, followed by the value printed
		// with %f, which gives six decimal places.
		return String.format("%s %f", TimeFormatType.DateTimeHMsMs.format( LocalDateTime.ofInstant(Instant.ofEpochMilli(this.endTimestamp), ZoneOffset.systemDefault()) ), this.value );
	}
	
	
	@Override
	public boolean equals(Object obj) {		
		if( !(obj instanceof IVarValue) ) {
			return false;
		}
		// The cast below relies on getType(): any IVarValue that reports the VarValue type is
		// treated as a VarValue.
		if(this.getType() != ((IVarValue)obj).getType() ) {
			return false;
		}
		VarValue other = (VarValue) obj;
		if ( this.endTimestamp != other.endTimestamp) {
			return false;
		}
		// The value comparison is delegated to equalValue; the other fields are compared exactly.
		if ( !this.equalValue(other)) {
			return false;
		}
		if ( this.quality != other.quality ) {
			return false;
		}
		if ( this.plausibility != other.plausibility) {
			return false;
		}
		if ( this.source != other.source) {
			return false;
		}
		return true;
	}

	
	public static IVarValue nan(long endTimestamp) {
		// Marks a missing sample, using quality -1.0 rather than 0.0.
		return new VarValue(endTimestamp, Double.NaN, -1.0, Plausibility.Missing, ValueSource.NaN);
	}
	
	@Override
	public void write(ByteBuffer buffer) {
		buffer.putLong(this.endTimestamp);
		buffer.putDouble(this.value);
		buffer.putDouble(this.quality);
		
		// Ordinals are written as bytes, so reordering or inserting constants in Plausibility or
		// ValueSource changes how stored data is read back.
		buffer.put( (byte)this.plausibility.ordinal() );
		buffer.put( (byte)this.source.ordinal() );
	}
	
	public static VarValue read(ByteBuffer buffer) {
		// Arguments are evaluated left to right, matching the order used by write; the enum bytes
		// index straight into values().
		return new VarValue( buffer.getLong(), buffer.getDouble(), buffer.getDouble(), 
				Plausibility.values()[buffer.get()], ValueSource.values()[buffer.get()] );
	}
	
}
