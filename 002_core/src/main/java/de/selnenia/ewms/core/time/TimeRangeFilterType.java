/*
 * Names the kinds of time-range filter and maps each onto a raw-values view type, where both
 * global variants, by date and by timeline, collapse into the single global view.
 */
package de.selnenia.ewms.core.time;

import de.selnenia.ewms.core.rawvalues.RawValuesViewType;

public enum TimeRangeFilterType {

    RealtimeView,

    GlobalView_Date,

    GlobalView_Timeline,

    CustomView;

    public RawValuesViewType toRawValueViewType() {
        switch (this) {
        case RealtimeView:
            return RawValuesViewType.RealtimeView;
        case GlobalView_Date:
        case GlobalView_Timeline:
            return RawValuesViewType.GlobalView;
        case CustomView:
            return RawValuesViewType.CustomView;
        default:
            return null;
        }
    }

}
