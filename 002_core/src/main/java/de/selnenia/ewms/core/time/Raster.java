package de.selnenia.ewms.core.time;

import de.selnenia.ewms.core.Messages;

import java.util.ArrayList;

/**
 * Values are raster lengths in milliseconds, listed in ascending order, which
 * getCompatibleAggregationRasters relies on.
 */
public enum Raster {

	Milli_1(1),
	Milli_2(2),
	Milli_5(5),
	Milli_10(10),
	Milli_20(20),
	Milli_25(25),
	Milli_50(50),
	Milli_100(100),
	Milli_200(200),
	Milli_250(250),
	Milli_500(500),
	Second_1(1000),
	Second_2(2000),
	Second_5(5000),
	Second_10(10000),
	Second_15(15000),
	Second_30(30000),
	Minute_1(60000),
	/**
	 * Long literals keep the multiplication in long arithmetic.
	 */
	Minute_2(2L*60000),
	Minute_5(5L*60000),
	Minute_10(10L*60000),
	Minute_15(15L*60000),
	Minute_30(30L*60000),
	Hour(60L*60000);

	private final long value;

	private Raster(long value) {
		this.value = value;
	}

	public long toMilli() {
		return this.value;
	}

	/**
	 * Only exact lengths match; e.g. 3000 returns null.
	 */
	public static Raster getRaster(long value) {
		for(Raster raster : values()) {
			if(raster.value == value) {
				return raster;
			}
		}
		return null;
	}

	/**
	 * Returns the nearest raster timestamp at or after the given timestamp.
	 *
	 * @param timestamp the timestamp in milliseconds
	 * @return the given timestamp if it lies on the raster, otherwise the next raster timestamp
	 */
	public long getRasterEnd(long timestamp) {
		// Java remainder keeps the sign of the dividend, so negative timestamps give a negative
		// remainder and need no upward step.
		long i = timestamp % this.toMilli();
		if(i == 0) {
			return timestamp;
		}
		// E.g. 5 s raster: 12000 becomes 15000; -3000 becomes -3000 - (-3000) = 0.
		return timestamp - i + (i > 0 ? this.toMilli() : 0);
	}

	/**
	 * Returns the nearest raster timestamp at or before the given timestamp.
	 *
	 * @param timestamp the timestamp in milliseconds
	 * @return the given timestamp if it lies on the raster, otherwise the previous raster timestamp
	 */
	public long getRasterBegin(long timestamp) {
		long i = timestamp % this.toMilli();
		if(i == 0) {
			return timestamp;
		}
		// E.g. 5 s raster: 12000 becomes 10000; -3000 becomes 0 - 5000 = -5000.
		return timestamp - i - (i > 0 ? 0 : this.toMilli());
	}

	/**
	 * Result starts with this raster, followed by every coarser raster whose length is a whole
	 * multiple of it.
	 */
	public Raster[] getCompatibleAggregationRasters() {
		ArrayList<Raster> rasters = new ArrayList<>();
		rasters.add(this);
		for(int i = this.ordinal() + 1; i < Raster.values().length; i++) {
			Raster candidate = Raster.values()[i];
			if(candidate.isCompatibleAggregation(this)) {
				rasters.add(candidate);
			}
		}
		return rasters.toArray(l -> new Raster[l]);
	}

	/**
	 * checks if aggregation with this raster is possible for the given raster
	 *
	 * @param forRaster
	 * @return true, if aggregation with this raster is possible for the given raster
	 */
	public boolean isCompatibleAggregation(Raster forRaster) {
		// Integer division test for exact multiples: 25 ms is compatible with 5 ms, but 25 ms with
		// 10 ms gives 20, so false.
		if(this.toMilli() / forRaster.toMilli() * forRaster.toMilli() == this.toMilli()) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public String toString() {
		// Every constant has a case; the fallback only runs for constants added later.
		switch(this) {
			case Milli_1:
				return Messages.time_Raster_1ms;
			case Milli_2:
				return Messages.time_Raster_2ms;
			case Milli_5:
				return Messages.time_Raster_5ms;
			case Milli_10:
				return Messages.time_Raster_10ms;
			case Milli_20:
				return Messages.time_Raster_20ms;
			case Milli_25:
				return Messages.time_Raster_25ms;
			case Milli_50:
				return Messages.time_Raster_50ms;
			case Milli_100:
				return Messages.time_Raster_100ms;
			case Milli_200:
				return Messages.time_Raster_200ms;
			case Milli_250:
				return Messages.time_Raster_250ms;
			case Milli_500:
				return Messages.time_Raster_500ms;
			case Second_1:
				return Messages.time_Raster_1sec;
			case Second_2:
				return Messages.time_Raster_2sec;
			case Second_5:
				return Messages.time_Raster_5sec;
			case Second_10:
				return Messages.time_Raster_10sec;
			case Second_15:
				return Messages.time_Raster_15sec;
			case Second_30:
				return Messages.time_Raster_30sec;
			case Minute_1:
				return Messages.time_Raster_1min;
			case Minute_2:
				return Messages.time_Raster_2min;
			case Minute_5:
				return Messages.time_Raster_5min;
			case Minute_10:
				return Messages.time_Raster_10min;
			case Minute_15:
				return Messages.time_Raster_15min;
			case Minute_30:
				return Messages.time_Raster_30min;
			case Hour:
				return Messages.time_Raster_hour;
		}
		return super.toString();
	}

}
