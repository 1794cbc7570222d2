/*
 * Holds the localized display strings for formula operations as public static fields that Eclipse
 * NLS fills in when the class is initialized. The static initializer hands the bundle base name
 * and this class to NLS.initializeMessages, which looks up each public static String field by its
 * exact name as a key in the messages properties bundle and assigns the translated text. Callers
 * read the fields directly, e.g. Messages.FormulaOperation_Sum. The first such read triggers class
 * initialization, so the values are already set when it returns.
 */
package de.selnenia.ewms.core.variable.calculated;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle, resolved in this package; NLS picks locale-specific
     * variants of the file for the current locale.
     */
    private static final String BUNDLE_NAME = "de.selnenia.ewms.core.variable.calculated.messages";

    /**
     * Private so the class is only a holder for static message fields and is never instantiated.
     */
    private Messages() {
    }

    /**
     * Each field name doubles as its key in the bundle, so renaming a field without renaming the
     * matching key leaves that field without its text. The fields stay non-final because NLS
     * assigns them reflectively.
     */
    public static String FormulaOperation_Negate;
    public static String FormulaOperation_Floor;
    public static String FormulaOperation_Ceil;
    public static String FormulaOperation_Sign;
    public static String FormulaOperation_Abs;
    public static String FormulaOperation_Sin;
    public static String FormulaOperation_Cos;
    public static String FormulaOperation_Tan;
    public static String FormulaOperation_Random;
    public static String FormulaOperation_Not;
    public static String FormulaOperation_BitOr;
    public static String FormulaOperation_BitAnd;
    public static String FormulaOperation_IsValid;
    public static String FormulaOperation_Merge;
    public static String FormulaOperation_ReBound;
    public static String FormulaOperation_LowerLimit;
    public static String FormulaOperation_UpperLimit;
    public static String FormulaOperation_MovingAverage;
    public static String FormulaOperation_MovingMedian;
    public static String FormulaOperation_Avg;
    public static String FormulaOperation_WindowCounter;
    public static String FormulaOperation_Median;
    public static String FormulaOperation_PrevValid;
    public static String FormulaOperation_LastValid;
    public static String FormulaOperation_NextValid;
    public static String FormulaOperation_PrevValue;
    public static String FormulaOperation_NextValue;
    public static String FormulaOperation_LastValidValueInRaster;
    public static String FormulaOperation_Map;
    public static String FormulaOperation_Differential;
    public static String FormulaOperation_Delta;
    public static String FormulaOperation_Rate;
    public static String FormulaOperation_Integral;
    public static String FormulaOperation_IntegralKum;
    public static String FormulaOperation_Or;
    public static String FormulaOperation_And;
    public static String FormulaOperation_Ge;
    public static String FormulaOperation_Gt;
    public static String FormulaOperation_Le;
    public static String FormulaOperation_Lt;
    public static String FormulaOperation_Eq;
    public static String FormulaOperation_NotEq;
    public static String FormulaOperation_If;
    /**
     * OptionalParams and Unknown sit alongside the operation names and are filled from the same
     * bundle like every other field here.
     */
    public static String FormulaOperation_OptionalParams;
    public static String FormulaOperation_Unknown;
    public static String FormulaOperation_Sum;
    public static String FormulaOperation_SumKum;
    public static String FormulaOperation_SumDiff;
    public static String FormulaOperation_Mult;
    public static String FormulaOperation_Div;
    public static String FormulaOperation_Power;
    public static String FormulaOperation_Min;
    public static String FormulaOperation_Max;
    public static String FormulaOperation_Diff;
    public static String FormulaOperation_LocalHour;
    public static String FormulaOperation_LocalFractionalHour;
    public static String FormulaOperation_VirtualZoneFractionalDayOfYear;
    public static String FormulaOperation_LocalDayOfYear;
    public static String FormulaOperation_LocalDayOfMonth;
    public static String FormulaOperation_LocalWeedDay;
    public static String FormulaOperation_VirtualZoneHour;
    public static String FormulaOperation_VirtualZoneYear;
    public static String FormulaOperation_VirtualZoneDayOfMonth;
    public static String FormulaOperation_VirtualZoneDayOfYear;
    public static String FormulaOperation_TimeInterval;
    public static String FormulaOperation_Quality;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
