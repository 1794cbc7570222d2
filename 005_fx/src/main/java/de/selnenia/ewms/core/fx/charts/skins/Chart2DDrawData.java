/*
 * Per-pass container handed to chart skins for one draw: the time window and raster, point lists
 * per series view prefs, notes, and opaque payloads keyed by addon instance. Addon skins fetch
 * their own payload with getAddonDrawData; for example, the characteristic skin reads its curve
 * and timestamp this way.
 */
package de.selnenia.ewms.core.fx.charts.skins;

import de.selnenia.ewms.core.charts.viewprefs.Series2DViewPrefs;
import de.selnenia.ewms.core.fx.charts.IChartViewAddon;
import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.jfree.data.SeriesPoint;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Chart2DDrawData {
	private final Instant from;
	private final Instant to;
	private final ComplexRaster raster;
    /**
     * Insertion order is kept so series are read back in the order they were added. Putting the
     * same prefs again replaces the list but keeps its position.
     */
    private final Map<Series2DViewPrefs, List<SeriesPoint>> seriesPoints = new LinkedHashMap<Series2DViewPrefs, List<SeriesPoint>>();
    /**
     * Starts as an empty array rather than null, so callers can iterate before setNotes is called.
     */
    private Note[] notes = new Note[0];
    private final Map<IChartViewAddon<?>, Object> addonDrawData = new HashMap<IChartViewAddon<?>, Object>();

    public Chart2DDrawData(final ComplexRaster raster, final Instant from, final Instant to) {
        this.raster = raster;
        this.from = from;
        this.to = to;
    }
    
    public Instant getFrom() {
        return this.from;
    }

    public Instant getTo() {
    	return this.to;
    }

    public ComplexRaster getRaster() {
        return this.raster;
    }

    public void addSeriesData(Series2DViewPrefs viewPrefs, List<SeriesPoint> points) {
    	this.seriesPoints.put(viewPrefs, points);
    }

    /**
     * Returns the live key view of the map, not a snapshot.
     */
    public Collection<Series2DViewPrefs> getSeriesViewPrefs() {
		return this.seriesPoints.keySet();
	}

	public List<SeriesPoint> getSeriesPoints(Series2DViewPrefs seriesViewPrefs) {
		return this.seriesPoints.get(seriesViewPrefs);
	}

	public Note[] getNotes() {
        return this.notes;
    }

    public void setNotes(Note[] notes) {
        this.notes = notes;
    }

	public void putAddonDrawData(IChartViewAddon<?> addon, Object drawData) {
		this.addonDrawData.put(addon, drawData);
	}
	
	/**
	 * The cast is unchecked. The payload must have been stored for this addon with a matching
	 * type, or the caller fails with ClassCastException on use. It returns null when no payload
	 * was put for the addon.
	 */
	@SuppressWarnings("unchecked")
	public <DD> DD getAddonDrawData(IChartViewAddon<DD> addon) {
		return (DD)this.addonDrawData.get(addon);
	}
}
