/*
 * Combines the fixed-length Raster constants and the calendar-based VirtualRaster constants into
 * one ordered, enum-like type. A static table holds every Raster in ordinal order, followed by
 * every VirtualRaster except the first. The Hour virtual raster is merged with Raster.Hour, so
 * Hour exists only once. The methods ordinal(), of(), values() and compareTo all depend on this
 * layout. Begin and end lookups go to the virtual raster when one is set. Otherwise they use the
 * raster and treat each period as open at its start and closed at its end.
 */
package de.selnenia.ewms.core.virtualtime;

import de.selnenia.ewms.core.time.Raster;

import java.time.Instant;
import java.util.LinkedList;
import java.util.List;

import javafx.util.StringConverter;

public class ComplexRaster implements Comparable<Object>{
	
	public static final ComplexRaster HOUR; 
	public static final ComplexRaster DAY; 
	public static final ComplexRaster WEEK; 
	public static final ComplexRaster MONTH;
	public static final ComplexRaster YEAR;
	public static final ComplexRaster OVERALL;
	
	/**
	 * Round-trips through name() and valueOf(); a null object becomes null, and a null or empty
	 * string becomes null.
	 */
	public static final StringConverter<ComplexRaster> CONVERTER = new StringConverter<ComplexRaster>() {

		@Override
		public String toString(ComplexRaster object) {
			if (object == null ) {
				return null;
			}
			return object.name();
		}

		@Override
		public ComplexRaster fromString(String string) {
			return ComplexRaster.valueOf(string);
		}
	};
	
	private final VirtualRaster virtualRaster;
	private final Raster raster;
	
	/**
	 * Index equals ordinal(): Raster entries come first, followed by VirtualRaster entries
	 * starting from ordinal 1.
	 */
	private static final ComplexRaster[] values;
	
	static {
		List<ComplexRaster> crs = new LinkedList<>();
		Raster[] rasterValues = Raster.values();
		VirtualRaster[] virtualRasterValues = VirtualRaster.values();
		
		for(int i=0; i<rasterValues.length; i++) {
			crs.add( new ComplexRaster( rasterValues[i] ) );
		}
		// Hour is part of rasterValues. Therefore skip the first virtual raster
		for(int i=1; i<virtualRasterValues.length; i++) {
			crs.add( new ComplexRaster( virtualRasterValues[i] ) );
		}
		
		// The shared constants are set only after values is filled, because of() reads from that
		// table.
		values = crs.stream().toArray( l -> new ComplexRaster[l] );
		HOUR = of(Raster.Hour);
		DAY = of(VirtualRaster.Day);
		WEEK = of(VirtualRaster.Week);
		MONTH = of(VirtualRaster.Month);
		YEAR = of(VirtualRaster.Year);
		OVERALL = of(VirtualRaster.Overall);
	}
	
	private ComplexRaster(VirtualRaster virtualRaster) {
		// virtual Hour will be mapped to Raster
		if ( virtualRaster != VirtualRaster.Hour ) {
			this.virtualRaster = virtualRaster;
			this.raster = null;
		} else {
			this.virtualRaster = null;
			this.raster = Raster.Hour;
		}
	}
	
	private ComplexRaster(Raster raster) {
		this.raster = raster;
		this.virtualRaster = null;
	}
	
	public VirtualRaster getVirtualRaster() {
		// Hour is visible through both views; every other entry returns null from the accessor of
		// the type it does not hold.
		if ( (this.virtualRaster == null) && (this.raster == Raster.Hour ) ) {
			return VirtualRaster.Hour;
		}
		return this.virtualRaster;
	}
	
	public Raster getRaster() {
		if ( (this.raster == null) && (this.virtualRaster == VirtualRaster.Hour ) ) {
			return Raster.Hour;
		}
		return this.raster;
	}
	
	/**
	 * A fixed raster period includes its end but not its start, so the result is the start plus
	 * one nanosecond. An instant on a whole-millisecond boundary, such as 10:00:00.000 for Hour,
	 * belongs to the period that ends there. The start then moves back one raster, giving
	 * 09:00:00.000000001.
	 */
	public Instant getRasterBegin(Instant utc) {
		if ( this.virtualRaster != null ) {
			return this.virtualRaster.getRasterBegin(utc);
		}
		// else it is a real raster begin
		
		long ts = utc.toEpochMilli();
		long tsBegin = this.raster.getRasterBegin( ts );		
		if ( (tsBegin == ts) && (utc.getNano()%1000000 == 0) ) {
			// if the ts is on the beginning and not [)
			tsBegin -= this.raster.toMilli();
		} 
		return Instant.ofEpochMilli(tsBegin).plusNanos(1);
	}
	
	/**
	 * toEpochMilli drops sub-millisecond nanoseconds, so 10:00:00.0000005 is read as 10:00:00.000;
	 * because it actually lies past that end, the next end is returned instead.
	 */
	public Instant getRasterEnd(Instant utc) {
		if ( this.virtualRaster != null ) {
			return this.virtualRaster.getRasterEnd(utc);
		}
		// else it is a real raster end
		
		long ts = utc.toEpochMilli();
		long tsEnd = this.raster.getRasterEnd(ts);
		if ( (ts == tsEnd) && (utc.getNano()%1000000 != 0) ) {
			// the instant lies just after the raster end, so move to the next one
			tsEnd += this.raster.toMilli();
		} 
		return Instant.ofEpochMilli(tsEnd);
	}
	
	@Override
	public String toString() {
		return this.raster != null ? this.raster.toString() : this.virtualRaster.toString();
	}
	
	/**
	 * Tries a Raster name first, then a VirtualRaster name; if neither matches, the exception from
	 * VirtualRaster.valueOf is passed on. The result is a new instance, so compare it with equals
	 * and not ==.
	 */
	public static ComplexRaster valueOf(String name) {
		if ( name == null || name.isEmpty() ) {
			return null;
		}
		try {
			// test if Raster
			return new ComplexRaster( Raster.valueOf(name) );
		} catch (Exception e) {
			// test if virtual raster
			return new ComplexRaster( VirtualRaster.valueOf(name) );
		}		
	}
	
	public static ComplexRaster of(Raster raster) {
		if (raster == null ) {
			return null;
		}
		return values[ raster.ordinal() ];
	}
	
	public static ComplexRaster of(VirtualRaster virtualRaster) {
		if (virtualRaster == null ) {
			return null;
		}
		// VirtualRaster ordinal 1 is placed straight after the last Raster. Ordinal 0 (Hour)
		// points at the last Raster entry, so it returns HOUR only if Hour is the last Raster
		// constant.
		return values[ Raster.values().length-1 +  virtualRaster.ordinal() ];
	}
	
	public String name() {
		if (this.raster != null) {
			return this.raster.name();
		}
		return this.virtualRaster.name();
	}
	
	public static ComplexRaster[] values() {
		return values;
	}

	@Override
	public boolean equals(Object o) {
		if ( !(o instanceof ComplexRaster) ) {
			return false;
		}
		ComplexRaster cr = (ComplexRaster)o;
		if ( (cr.raster == this.raster)  && cr.virtualRaster == this.virtualRaster ) {
			return true;
		}		
		return false;
	}

	/**
	 * Matches the index in the values table, so every virtual raster sorts after every fixed
	 * raster.
	 */
	public int ordinal() {
		if ( this.raster != null ) {
			// normal raster
			return this.raster.ordinal();
		}
		// virtual raster is > than raster
		return this.virtualRaster.ordinal() + Raster.values().length-1;
	}

	@Override
	public int compareTo(Object o) {
		// Raw Raster and VirtualRaster arguments are wrapped and compared by ordinal; any other
		// type compares as equal (0).
		if ( o instanceof VirtualRaster ) {
			VirtualRaster oR = (VirtualRaster)o;
			
			return this.compareTo( new ComplexRaster(oR) );
		} else if ( o instanceof Raster ) {
			Raster oR = (Raster)o;
			
			return this.compareTo(new ComplexRaster(oR) );
		} else if ( o instanceof ComplexRaster ) {
			ComplexRaster oR = (ComplexRaster)o;
			
			return Integer.compare( this.ordinal(), oR.ordinal() );
			
		} 		
		
		return 0;
	}
	
	@Override
	public int hashCode() {
        // Built from whichever enum field is set, so it agrees with equals, which compares both
        // fields by identity.
        return ComplexRaster.class.hashCode() + ( this.raster != null ? 17 * Raster.class.hashCode()  * this.raster.hashCode() : 17 * VirtualRaster.class.hashCode() * this.virtualRaster.hashCode() );
    }
}
