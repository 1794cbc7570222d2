/*
 * Splits time into consecutive periods (hour, day, week starting Monday, month, year, or one
 * unbounded period) using the zone table in VirtualZone, and gives each period's bounds, width,
 * index and label. Each period is open at its start: getRasterBegin returns the previous boundary
 * plus one nanosecond and getRasterEnd returns the next boundary, so a timestamp exactly on a
 * boundary belongs to the period ending there. The width, index and label methods build on these
 * two. The one-argument overloads use VirtualZone.INSTANCE, which must hold an entry at or before
 * the timestamp or the call throws IllegalArgumentException.
 */
package de.selnenia.ewms.core.virtualtime;

import de.selnenia.ewms.core.Messages;
import de.selnenia.ui.formats.TimeFormatType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.IsoFields;
import java.util.Locale;

public enum VirtualRaster {
	Hour, Day, Week, Month, Year, Overall,;

	/**
	 * get the first instant (exclusive) of the raster
	 */
	public Instant getRasterBegin(Instant timeStamp) {
		return getRasterBegin(VirtualZone.INSTANCE, timeStamp);
	}

	/**
	 * get the first instant (exclusive) of the raster
	 */
	public Instant getRasterBegin(VirtualZone virtualZone, Instant timeStamp) {
		// The stored offset sets the hour at which Day, Week, Month and Year boundaries fall in
		// the zone; integer division drops partial hours, so 3600 and 5400 seconds both give hour
		// 1.
		final int offsetSeconds = virtualZone.getOffsetSeconds(timeStamp);
		final ZonedDateTime zonedDateTime = virtualZone.getZonedDateTime(timeStamp);
		switch (this) {
		case Hour: {
			ZonedDateTime rasterBegin = zonedDateTime.withMinute(0).withSecond(0).withNano(0);
			// A timestamp on the boundary moves back one period, e.g. Hour at 10:00:00 exactly
			// gives boundary 09:00, so the result is 09:00 plus 1 ns.
			if (!zonedDateTime.isAfter(rasterBegin)) {
				rasterBegin = rasterBegin.plusHours(-1);
			}
			return rasterBegin.plusNanos(1).toInstant();
		}
		case Day: {
			ZonedDateTime rasterBegin = zonedDateTime.withMinute(0).withSecond(0).withNano(0)
					.withHour(0 + offsetSeconds / 3600);
			// Also covers a timestamp earlier in the day than the boundary hour: with offset 3600
			// and local 00:30, the truncated 01:00 is later, so the previous day's 01:00 is used.
			if (!zonedDateTime.isAfter(rasterBegin)) {
				rasterBegin = rasterBegin.plusDays(-1);
			}
			return rasterBegin.plusNanos(1).toInstant();
		}
		case Week: {
			// getDayOfWeek().ordinal() is 0 for Monday, so subtracting it lands on that week's
			// Monday.
			ZonedDateTime rasterBegin = zonedDateTime.minusDays(zonedDateTime.getDayOfWeek().ordinal()).withMinute(0)
					.withSecond(0).withNano(0).withHour(0 + offsetSeconds / 3600);
			if (!zonedDateTime.isAfter(rasterBegin)) {
				rasterBegin = rasterBegin.plusDays(-7);
			}
			return rasterBegin.plusNanos(1).toInstant();
		}
		case Month: {
			ZonedDateTime rasterBegin = zonedDateTime.withDayOfMonth(1).withMinute(0).withSecond(0).withNano(0)
					.withHour(0 + offsetSeconds / 3600);
			if (!zonedDateTime.isAfter(rasterBegin)) {
				rasterBegin = rasterBegin.plusMonths(-1);
			}
			return rasterBegin.plusNanos(1).toInstant();
		}
		case Year: {
			ZonedDateTime rasterBegin = zonedDateTime.withDayOfYear(1).withMinute(0).withSecond(0).withNano(0)
					.withHour(0 + offsetSeconds / 3600);
			if (!zonedDateTime.isAfter(rasterBegin)) {
				rasterBegin = rasterBegin.plusYears(-1);
			}
			return rasterBegin.plusNanos(1).toInstant();
		}
		case Overall: {
			return Instant.MIN;
		}
		}
		return null;
	}

	/**
	 * returns last instant (inclusive) of the raster
	 */
	public Instant getRasterEnd(Instant timeStamp) {
		return getRasterEnd(VirtualZone.INSTANCE, timeStamp);
	}

	/**
	 * returns last instant (inclusive) of the raster
	 */
	public Instant getRasterEnd(VirtualZone virtualZone, Instant timeStamp) {
		final int offsetSeconds = virtualZone.getOffsetSeconds(timeStamp);
		final ZonedDateTime zonedDateTime = virtualZone.getZonedDateTime(timeStamp);
		switch (this) {
		case Hour: {
			ZonedDateTime rasterEnd = zonedDateTime.withMinute(0).withSecond(0).withNano(0);
			// Only a strictly earlier boundary is advanced, so Hour at 10:00 ends at 10:00 and at
			// 10:30 ends at 11:00.
			if (rasterEnd.isBefore(zonedDateTime)) {
				rasterEnd = rasterEnd.plusHours(1);
			}
			return rasterEnd.toInstant();
		}
		case Day: {
			ZonedDateTime rasterEnd = zonedDateTime.withMinute(0).withSecond(0).withNano(0)
					.withHour(0 + offsetSeconds / 3600);
			if (rasterEnd.isBefore(zonedDateTime)) {
				rasterEnd = rasterEnd.plusDays(1);
			}
			return rasterEnd.toInstant();
		}
		case Week: {
			ZonedDateTime rasterEnd = zonedDateTime.minusDays(zonedDateTime.getDayOfWeek().ordinal()).withMinute(0)
					.withSecond(0).withNano(0).withHour(0 + offsetSeconds / 3600);
			if (rasterEnd.isBefore(zonedDateTime)) {
				rasterEnd = rasterEnd.plusDays(7);
			}
			return rasterEnd.toInstant();
		}
		case Month: {
			ZonedDateTime rasterEnd = zonedDateTime.withDayOfMonth(1).withMinute(0).withSecond(0).withNano(0)
					.withHour(0 + offsetSeconds / 3600);
			if (rasterEnd.isBefore(zonedDateTime)) {
				rasterEnd = rasterEnd.plusMonths(1);
			}
			return rasterEnd.toInstant();
		}
		case Year: {
			ZonedDateTime rasterEnd = zonedDateTime.withDayOfYear(1).withMinute(0).withSecond(0).withNano(0)
					.withHour(0 + offsetSeconds / 3600);
			if (rasterEnd.isBefore(zonedDateTime)) {
				rasterEnd = rasterEnd.plusYears(1);
			}
			return rasterEnd.toInstant();
		}
		case Overall:
			return Instant.MAX;
		}
		return null;
	}

	public long getRasterWidthTotalMillis(Instant timeStamp) {
		final Instant rasterBegin = getRasterBegin(timeStamp);
		final Instant rasterEnd = getRasterEnd(timeStamp);
		// Removing the added nanosecond restores the boundary, so Hour at 10:30 gives 11:00 minus
		// 10:00 = 3,600,000 ms.
		return rasterEnd.toEpochMilli() - rasterBegin.minusNanos(1).toEpochMilli();
	}

	/**
	 * The index is read from the period's begin, not the timestamp, so Hour at exactly 10:00
	 * reports 9; Overall throws UnsupportedOperationException.
	 */
	public int getSubIndexWithinParentRaster(Instant timeStamp) {
		final Instant rasterBegin = getRasterBegin(timeStamp);
		final OffsetDateTime offsetDateTime = VirtualZone.INSTANCE.getOffsetDateTime(rasterBegin);
		switch (this) {
		case Hour:
			return offsetDateTime.getHour();
		case Day:
			return offsetDateTime.getDayOfMonth();
		case Week:
			return offsetDateTime.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
		case Month:
			return offsetDateTime.getMonthValue();
		case Year:
			return offsetDateTime.getYear();

		default:
			throw new UnsupportedOperationException("Unsupported Raster");
		}
	}

	public String getSubIndexLabelWithinParentRaster(Instant timeStamp) {
		final Instant rasterBegin = getRasterBegin(timeStamp);
		final OffsetDateTime offsetDateTime = VirtualZone.INSTANCE.getOffsetDateTime(rasterBegin);
		switch (this) {
		case Hour:
			// Zero-pads the hour, e.g. 9 gives "09:00".
			return String.format("%02d:00", offsetDateTime.getHour());
		case Day:
			return Integer.toString(offsetDateTime.getDayOfMonth());
		case Week:
			return TimeFormatType.Week.format(offsetDateTime);
		case Month:
			// The month name follows the JVM default locale.
			return offsetDateTime.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault());
		case Year:
			return Integer.toString(offsetDateTime.getYear());

		default:
			throw new UnsupportedOperationException("Unsupported Raster");
		}
	}

	/**
	 * The added nanosecond matches getRasterBegin's open start; getDayEnd then yields the
	 * following day boundary as the inclusive end.
	 */
	public static Instant getDayStart(LocalDate localDate) {
		final Instant localInstant = VirtualZone.INSTANCE.getStartOfDay(localDate).plusNanos(1);
		return localInstant;
	}

	public static Instant getDayEnd(LocalDate localDate) {
		return Day.getRasterEnd(getDayStart(localDate));
	}

	public TimeFormatType getDefaultFormatType() {
		switch (this) {
		case Hour:
			return TimeFormatType.DateTimeHM;
		case Day:
			return TimeFormatType.Date;
		case Week:
			return TimeFormatType.YearWeek;
		case Month:
			return TimeFormatType.YearMonth;
		case Year:
			return TimeFormatType.Year;

		default:
			throw new UnsupportedOperationException("Unsupported Raster");
		}
	}

	public String getLabel(Instant time) {
		// Converts with the JVM default zone, not the virtual zone table, and throws for Overall
		// through getDefaultFormatType.
		final LocalDateTime localDateTime = LocalDateTime.ofInstant(time, ZoneId.systemDefault());
		return getDefaultFormatType().format(localDateTime);
	}

	@Override
	public String toString() {
		switch (this) {
		case Hour:
			return Messages.virtualtime_VirtualRaster_Hour;
		case Day:
			return Messages.virtualtime_VirtualRaster_Day;
		case Week:
			return Messages.virtualtime_VirtualRaster_Week;
		case Month:
			return Messages.virtualtime_VirtualRaster_Month;
		case Year:
			return Messages.virtualtime_VirtualRaster_Year;
		case Overall:
			return Messages.virtualtime_VirtualRaster_Overall;
		default:
			return name();
		}
	}
}
