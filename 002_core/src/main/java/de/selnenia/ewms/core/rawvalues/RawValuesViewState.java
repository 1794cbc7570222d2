/*
 * Lists the stages a raw values view passes through and shows each one as a localized text from
 * Messages.
 */
package de.selnenia.ewms.core.rawvalues;

import de.selnenia.ewms.core.Messages;

public enum RawValuesViewState {

    New,
    ExtractingDatabase,
    CompressDatabase,
    Initialization,
    Idle,
    UpdateView;

    @Override
    public String toString() {
        // toString yields the localized label, so code that needs the constant's identifier, such
        // as valueOf, must use name() instead.
        switch (this) {
            case New:
                return Messages.rawvalues_RawValuesViewState_new;
            case ExtractingDatabase:
                return Messages.rawvalues_RawValuesViewState_extractingdatabase;
            case CompressDatabase:
                return Messages.rawvalues_RawValuesViewState_compressingdatabase;
            case Initialization:
                return Messages.rawvalues_RawValuesViewState_initialization;
            case Idle:
                return Messages.rawvalues_RawValuesViewState_idle;
            case UpdateView:
                return Messages.rawvalues_RawValuesViewState_updateview;
            // Not reached for the six constants, but the compiler needs it so that every path
            // returns.
            default:
                return super.toString();
        }
    }

}
