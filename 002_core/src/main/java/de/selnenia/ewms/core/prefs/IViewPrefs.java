/*
 * Describes the view settings a UI model element exposes: a time range filter type, a custom view
 * index, and a plain and a virtual raster, each readable and writable. It also exposes a complex
 * raster that can only be read and is marked transient.
 */
package de.selnenia.ewms.core.prefs;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ui.model.UIModelElement;

import javax.persistence.Transient;

public interface IViewPrefs extends UIModelElement {

    TimeRangeFilterType getTimeRangeFilterType();

    void setTimeRangeFilterType(TimeRangeFilterType timeRangeFilterType);

    Integer getCustomViewIndex();

    void setCustomViewIndex(Integer customViewIndex);

    Raster getRaster();

    void setRaster(Raster raster);

    VirtualRaster getVirtualRaster();

    void setVirtualRaster(VirtualRaster virtualRaster);

    @Transient
    ComplexRaster getComplexRaster();

}
