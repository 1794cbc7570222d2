/*
 * Keeps zone definitions keyed by the UTC instant from which each applies, and for any instant
 * uses the entry with the greatest key not after it. VirtualRaster reads the shared INSTANCE to
 * place period boundaries. The table must be filled through init, setZoneOffsets or addZoneOffset
 * first, since an instant before every key raises IllegalArgumentException. toString writes the
 * "instant|zone offset; " form that init reads back.
 */
package de.selnenia.ewms.core.virtualtime;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class VirtualZone {
	public static final VirtualZone INSTANCE = new VirtualZone();


	/**
	 * Sorted by instant so floorEntry finds the entry in force; put replaces an entry with an
	 * equal instant.
	 */
	private TreeMap<Instant, ZoneIdWithOffset> zoneOffsetToUtc = new TreeMap<>();

	public void addZoneOffset(final Instant fromUtc, final ZoneId zoneId, final ZoneOffset zoneOffset) {
		zoneOffsetToUtc.put(fromUtc, new ZoneIdWithOffset(zoneId, zoneOffset));
	}

	public void addZoneOffset(final Instant fromUtc, final ZoneIdWithOffset zoneIdWithOffset) {
		zoneOffsetToUtc.put(fromUtc, zoneIdWithOffset);
	}

	public Map<Instant,ZoneIdWithOffset> getZoneOffsets(){
		// Read-only view that still reflects later changes to the table.
		return Collections.unmodifiableMap(zoneOffsetToUtc);
	}

	public void setZoneOffsets(final Map<Instant,ZoneIdWithOffset> offsets) {
		zoneOffsetToUtc.clear();
		for (Entry<Instant, ZoneIdWithOffset> entry : offsets.entrySet()) {
			zoneOffsetToUtc.put(entry.getKey(),entry.getValue());
		}

	}

	/**
	 * get the appropriate VirtualZone for your given UTC Time stamp
	 *
	 * @throws IllegalArgumentException in case the time stamp is before first zone-info
	 */
	private ZoneIdWithOffset getVirtualZone(Instant timeStamp) {
		try {
			Entry<Instant, ZoneIdWithOffset> entry = zoneOffsetToUtc.floorEntry(timeStamp);
			if (entry != null) {
				return entry.getValue();
			}
		} catch (NullPointerException exc) {
			exc.printStackTrace();
		}
		throw new IllegalArgumentException("No Virtual Zone defined for UTC time " + timeStamp);
	}

	ZonedDateTime getZonedDateTime(Instant timeStamp) {
		final ZoneIdWithOffset zoneIdWithOffset = getVirtualZone(timeStamp);
		return timeStamp.atZone(zoneIdWithOffset.zoneId);
	}

	int getOffsetSeconds(Instant timeStamp) {
		final ZoneIdWithOffset zoneIdWithOffset = getVirtualZone(timeStamp);
		return zoneIdWithOffset.zoneOffset.getTotalSeconds();
	}

	public OffsetDateTime getOffsetDateTime(Instant timeStamp) {
		final ZoneIdWithOffset zoneIdWithOffset = getVirtualZone(timeStamp);
		final ZonedDateTime vzdt = timeStamp.atZone(zoneIdWithOffset.zoneId);
		// The zone rule's own offset at this instant: wall-clock time read as UTC minus the
		// instant, in whole seconds.
		final int zoneIdOffsetTotalSeconds = (int) ((vzdt.toLocalDateTime().toInstant(ZoneOffset.UTC).toEpochMilli()
				- timeStamp.toEpochMilli()) / 1000L);
		// The stored offset is subtracted, e.g. a rule offset of +7200 and a stored +3600 give
		// +3600, so local time is the instant plus one hour.
		final int virtualZoneOffsetTotalSeconds = zoneIdOffsetTotalSeconds - zoneIdWithOffset.zoneOffset.getTotalSeconds();
		final ZoneOffset totalOffset = ZoneOffset.ofTotalSeconds(virtualZoneOffsetTotalSeconds);
		return OffsetDateTime.of(timeStamp //
				.plusSeconds(virtualZoneOffsetTotalSeconds) //
				.atOffset(ZoneOffset.UTC) //
				.toLocalDateTime(), //
				totalOffset);
	}

	public Instant getStartOfDay(LocalDate localDate) {
		// The entry is picked by the date's midnight read as UTC; adding the stored offset, e.g.
		// +3600, moves the zone's midnight to 01:00, matching VirtualRaster's Day boundary.
		final ZoneIdWithOffset zoneIdWithOffset = getVirtualZone(localDate.atStartOfDay().toInstant(ZoneOffset.UTC));
		final Instant ts = localDate.atStartOfDay(zoneIdWithOffset.zoneId)//
				.toInstant().plusSeconds(zoneIdWithOffset.zoneOffset.getTotalSeconds());
		return ts;
	}

	/**
	 * Parses entries of the form "instant|zoneId offset", separated by ';'.
	 */
	public void init(String offsetsText) throws IllegalArgumentException {

		// Clearing first means a parse error leaves only the entries read before it; blank
		// segments, like the one after toString's trailing "; ", are skipped.
		zoneOffsetToUtc.clear();

		for (final String zoneOffsetStr : offsetsText.split(";")) {
			if (!zoneOffsetStr.trim().isEmpty()) {
				final String[] parts = zoneOffsetStr.split("\\|");
				if (parts.length != 2) {
					throw new IllegalArgumentException("Cannot read VirtualZoneOffset");
				}
				final Instant instant = Instant.parse(parts[0].trim());
				final ZoneIdWithOffset zio = ZoneIdWithOffset.parse(parts[1].trim());
				addZoneOffset(instant, zio);
			}
		}

	}

	@Override
	public String toString() {
		String result = "";
		for (Entry<Instant, ZoneIdWithOffset> entry : zoneOffsetToUtc.entrySet()) {
			result += String.format("%s|%s; ", entry.getKey(), entry.getValue());
		}
		return result;
	}

}
