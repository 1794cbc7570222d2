package de.selnenia.ewms.gui.report.handlers;

import de.selnenia.ewms.gui.report.Messages;

/**
 * Wie viele Zeiteinheiten (Sekunden/Minuten/Stunden) sollen auf ein Pixel abgebildet werden?
 */
public enum ChartDataItemToPixelRatio
{
    /**
     * Hundert Prozent-Export, jeder gemessenes Wert wird auf ein Pixel abgebildet.
     */
    Original,
    /**
     * Auf 1 Pixel werden 2 Zeiteinheiten abgebildet.
     */
    X_2to1,
    /**
     * Auf 1 Pixel wird 1 Zeiteinheiten abgebildet.
     */
    X_1to1,
    /**
     * Auf 2 Pixel werden 1 Zeiteinheiten abgebildet.
     */
    X_1to2,
    /**
     * Auf 4 Pixel werden 1 Zeiteinheiten abgebildet.
     */
    X_1to4,
    /**
     * Auf 8 Pixel werden 1 Zeiteinheiten abgebildet.
     */
    X_1to8,
    /**
     * Auf 16 Pixel werden 1 Zeiteinheiten abgebildet.
     */
    X_1to16;

//------------------------------------------------------------------------------
    /**
     * @return die Scale für die Berechnung der Diagrammgröße
     */
    public double getScale()
    {
        // Original returns 0, which is not a usable divisor or factor, so callers have to treat 0
        // as "one pixel per measured value" instead of computing a size from it. Example: X_1to4
        // gives 4, so 100 time units map to 400 pixels.
        switch (this)
        {
            case Original:
                return 0;
            case X_2to1:
                return 0.5;
            case X_1to1:
                return 1;
            case X_1to2:
                return 2;
            case X_1to4:
                return 4;
            case X_1to8:
                return 8;
            case X_1to16:
                return 16;
            // Unreachable while every constant has a case; a new constant without its own case
            // falls back to a scale of 1.
            default:
                return 1;
        }
    }
//------------------------------------------------------------------------------
    /**
     * @return die übersetzte Text für die Anzeige für den User
     */
    @Override
    public String toString()
    {
        // The translated text is what the user sees, so name() rather than toString() must be used
        // wherever a stable identifier is needed.
        switch (this)
        {
            case Original:
                return Messages.enums_ChartDataItemToPixelRatio_original;
            case X_2to1:
                return Messages.enums_ChartDataItemToPixelRatio_2to1;
            case X_1to1:
                return Messages.enums_ChartDataItemToPixelRatio_1to1;
            case X_1to2:
                return Messages.enums_ChartDataItemToPixelRatio_1to2;
            case X_1to4:
                return Messages.enums_ChartDataItemToPixelRatio_1to4;
            case X_1to8:
                return Messages.enums_ChartDataItemToPixelRatio_1to8;
            case X_1to16:
                return Messages.enums_ChartDataItemToPixelRatio_1to16;
            default:
                // Only reached by a constant without a case; it then shows the untranslated
                // constant name.
                return super.toString();
        }
    }

}
