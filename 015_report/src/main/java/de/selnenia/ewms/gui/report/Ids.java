package de.selnenia.ewms.gui.report;

//------------------------------------------------------------------------------
public class Ids
{
    /**
     * ID für die Bericht-Einstellungen
     */
    public static final String REPORT_PREF_ID = "de.selnenia.ewms.gui.report.pref"; //$NON-NLS-1$

}
