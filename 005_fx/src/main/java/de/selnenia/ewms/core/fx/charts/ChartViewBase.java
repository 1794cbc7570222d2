/*
 * Abstract JavaFX control that holds the shared state of a chart view: the structure object and
 * owner window it was built for, a fixed virtual raster, a replaceable time range filter, an
 * observable UI state and data selection, and the value columns shown alongside. Subclasses change
 * the filter and the selection through the protected updaters, and call updateViewPrefsRaster to
 * bring stored view preferences in line with the current filter. Series colors come from a
 * pluggable generator. Its default returns a series' own color when it has one, and otherwise
 * derives a repeatable color from hash codes.
 */
package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.charts.IVarSeries;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.fx.model.IDataComposition;
import de.selnenia.ewms.core.fx.model.IDataSelection;
import de.selnenia.ewms.core.fx.model.UIObjectState;
import de.selnenia.ewms.core.fx.tables.VarValuesColumn;
import de.selnenia.ewms.core.prefs.IViewPrefs;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimelinePhase;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Control;
import javafx.scene.paint.Color;
import javafx.stage.Window;

public abstract class ChartViewBase extends Control implements IDataComposition {

    /**
     * Starts as New and is exposed writable through stateProperty, so bindings can both read it
     * and drive it.
     */
    private final SimpleObjectProperty<UIObjectState> state = new SimpleObjectProperty<>(UIObjectState.New);
    /**
     * Only this class and setDataSelection write it; outside callers get it through the read-only
     * property type.
     */
    private final SimpleObjectProperty<IDataSelection> dataSelection = new SimpleObjectProperty<>();

    /**
     * Null until setVarValuesColumns runs and again after dispose, so getVarValuesColumns may
     * return null.
     */
    private Collection<VarValuesColumn> varValuesColumns = null;

    private final StructureObject structureObject;
    private final Window window;

    private final VirtualRaster fixedRaster;
    private SeriesColorGenerator seriesColorGenerator = new DefaultSeriesColorGenerator();
    /**
     * Not final because subclasses replace it through updateTimeRangeFilter, and
     * updateViewPrefsRaster reads whichever filter is current, so a null filter makes that method
     * throw.
     */
    private ITimeRangeFilter timeRangeFilter = null;
    private boolean showFullSeriesNames = false;

    public ChartViewBase (StructureObject structureObject, Window window, ITimeRangeFilter timeRangeFilter, VirtualRaster fixedRaster) {
        this.structureObject = structureObject;
        this.window = window;
        this.fixedRaster = fixedRaster;
        this.timeRangeFilter = timeRangeFilter;
    }

    public final StructureObject getStructureObject () {
        return structureObject;
    }
    protected final Window getWindow () {
        return window;
    }
    public final VirtualRaster getFixedRaster () {
        return fixedRaster;
    }
    public final ITimeRangeFilter getTimeRangeFilter() {
        return timeRangeFilter;
    }
    protected final void updateTimeRangeFilter(ITimeRangeFilter timeRangeFilter) {
        this.timeRangeFilter = timeRangeFilter;
    }

    public boolean isShowFullSeriesNames() {
		return showFullSeriesNames;
	}

    public void setShowFullSeriesNames(boolean showObjectNames) {
		this.showFullSeriesNames = showObjectNames;
	}

    @Override
    public final UIObjectState getState () {
        return state.get();
    }

    public final void setState (UIObjectState state) {
        stateProperty().set(state);
    }

    @Override
    public final SimpleObjectProperty<UIObjectState> stateProperty () {
        return state;
    }
    @Override
    public final ReadOnlyProperty<IDataSelection> dataSelectionProperty () {
        return dataSelection;
    }

    public Collection<VarValuesColumn> getVarValuesColumns () {
        return varValuesColumns;
    }

    /**
     * Stores a read-only view over the given collection, not a copy, so later changes to the
     * caller's collection show through. A null argument throws NullPointerException.
     */
    public void setVarValuesColumns (Collection<VarValuesColumn> varValuesColumns) {
        this.varValuesColumns = Collections.unmodifiableCollection(varValuesColumns);
    }

    public final IDataSelection getDataSelection () {
        return dataSelectionProperty().getValue();
    }

    protected final void setDataSelection (IDataSelection dataSelection) {
        this.dataSelection.set(dataSelection);
    }

    public SeriesColorGenerator getSeriesColorGenerator() {
        return seriesColorGenerator;
    }

    public void setSeriesColorGenerator(SeriesColorGenerator seriesColorGenerator) {
        this.seriesColorGenerator = seriesColorGenerator;
    }

    /**
     * Makes the preferences follow the current filter. The stored raster and virtual raster are
     * cleared when the view type differs, or when both are custom views with different indexes.
     * The type and index are then copied over, and the raster is checked against the server's
     * raster for that view. With no complex raster the server's raster is used. When the complex
     * raster holds a raster shorter in milliseconds, it is raised to the server's, for example
     * 60000 against 900000 gives 900000.
     */
    protected void updateViewPrefsRaster(IViewPrefs viewPrefs) {
        // Objects.equals treats two null custom indexes as equal, so two custom views that both
        // lack an index keep their raster.
        if (!viewPrefs.getTimeRangeFilterType().toRawValueViewType().equals(timeRangeFilter.getType().toRawValueViewType()) ||
            (viewPrefs.getTimeRangeFilterType().toRawValueViewType() == RawValuesViewType.CustomView  &&
                (viewPrefs.getCustomViewIndex() != null || timeRangeFilter.getCustomViewIndex() != null) &&
                !Objects.equals(viewPrefs.getCustomViewIndex(), timeRangeFilter.getCustomViewIndex()))) {
            viewPrefs.setTimeRangeFilterType(timeRangeFilter.getType());
            viewPrefs.setCustomViewIndex(timeRangeFilter.getCustomViewIndex());
            viewPrefs.setRaster(null);
            viewPrefs.setVirtualRaster(null);
        }
        viewPrefs.setTimeRangeFilterType(timeRangeFilter.getType());
        viewPrefs.setCustomViewIndex(timeRangeFilter.getCustomViewIndex());

        if (viewPrefs.getComplexRaster() == null) {
            viewPrefs.setRaster(ServerDAO.getRawValuesViewRaster(timeRangeFilter.getType().toRawValueViewType(), timeRangeFilter.getCustomViewIndex()));
        } else if (viewPrefs.getComplexRaster().getRaster() != null) {
            Raster minRaster = ServerDAO.getRawValuesViewRaster(timeRangeFilter.getType().toRawValueViewType(), timeRangeFilter.getCustomViewIndex());
            if (viewPrefs.getComplexRaster().getRaster().toMilli() < minRaster.toMilli()) {
                viewPrefs.setRaster(minRaster);
            }
        }
    }

    @Override
    public void dispose() {
        // The skin is null until one has been set, so the check avoids calling dispose on a
        // missing skin.
        if (getSkin() != null) {
            getSkin().dispose();
        }
        // Drops the reference to the columns, so getVarValuesColumns returns null afterwards.
        varValuesColumns = null;
    }

    /**
     * Used until setSeriesColorGenerator replaces it. A series' own default color always takes
     * precedence over the derived one.
     */
    private static class DefaultSeriesColorGenerator implements SeriesColorGenerator {

        @Override
        public Color generateColor(IVarSeries series, Variable variable, StructureObject structureObject, TimelinePhase timelinePhase) {
            if (series.getDefaultColor() != null) {
                return series.getDefaultColor();
            }
            return deriveColor(series, variable, structureObject, timelinePhase);
        }

        // Derives a stable color from the hash codes of the object, the series and the timeline phase
        protected static Color deriveColor(IVarSeries series, Variable variable, StructureObject structureObject, TimelinePhase timelinePhase) {

            // Each channel stays within 0..1 through every stage, as Color.color requires. The
            // base values are fractional parts or color components. The series step averages with
            // at most 0.7. The phase step divides a sum of at most 1.7 by 1.7.
            double r, g, b;

            // A structure object's own default color fixes the base; otherwise the base is
            // computed from the object's hash code.
            final Color color = structureObject.getDefaultColor();

            if (color != null) {
                r = color.getRed();
                g = color.getGreen();
                b = color.getBlue();
            } else {

                {
                    // Each channel scales the absolute hash in its own way and keeps only the
                    // fractional part. This gives a value in [0, 1) that is the same for the same
                    // hash on every call.
                    double v = Math.abs((double) structureObject.hashCode());
                    r = v / 3.0 + v / 17.0;
                    r /= 7.76;
                    r -= Math.floor(r);
                    g = v / 11.0 + v / 7.0;
                    g /= 5.34;
                    g -= Math.floor(g);
                    b = v / Math.PI + v / 5.0;
                    b /= 3.168;
                    b -= Math.floor(b);
                }

                // Darkens very light bases. With r=0.8, g=0.9 and b=0.5 the sum 2.2 exceeds 2.1,
                // so each channel above 0.3 drops by 0.3, giving 0.5, 0.6 and 0.2.
                if (r + g + b > 2.1) {
                    if (r > 0.3) {
                        r -= 0.3;
                    }
                    if (g > 0.3) {
                        g -= 0.3;
                    }
                    if (b > 0.3) {
                        b -= 0.3;
                    }
                }
            }

            {
                double v;
                // A series with an id uses its own hash code. Otherwise the int sum of the
                // object's and the series' string hashes is used, which wraps on overflow before
                // it is widened to double.
                if (series.getId() != null) {
                    v = series.hashCode();
                } else {
                    v = (double)(structureObject.toString().hashCode() + series.toString().hashCode());
                }

                // Averages the base with a value in [0, 0.7]. For example r=0.5 with a sine of 1
                // gives (0.5 + 0.7) / 2 = 0.6.
                r = (r + (Math.abs(Math.sin(v / 13.6803)) * 0.7)) / 2.0;
                g = (g + (Math.abs(Math.cos(v / 7.3952)) * 0.7)) / 2.0;
                b = (b + (Math.abs(Math.sin(v / 17.13489)) * 0.7)) / 2.0;
            }

            // Without a phase the series-level color is returned. With a phase, its term gets
            // weight 1 against 0.7 for the current color, so one object's series in different
            // phases get different colors.
            if (timelinePhase != null) {
                final double v = (double) timelinePhase.hashCode();
                r = (r * 0.7 + Math.abs(Math.sin(v / 7.52))) / 1.7;
                g = (g * 0.7 + Math.abs(Math.cos(v / 17.693))) / 1.7;
                b = (b * 0.7 + Math.abs(Math.sin(v / 13.128))) / 1.7;
            }

            return Color.color(r, g, b);
        }


    }
}
