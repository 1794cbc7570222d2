/*
 * Holds the parameter of MeasuringUnitValuePropertyType: a measuring unit paired with a number
 * format. Both fields are final. toString and parse give it a text round trip of the form
 * "{muvp:<unit id>:<format id>}".
 */
package de.selnenia.ewms.core.structure.propertytypes;

import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

class MeasuringUnitValueParameter
{
    private final MeasuringUnit measuringUnit;
    private final MeasuringUnitFormat valueFormat;

    public MeasuringUnitValueParameter(final MeasuringUnit measuringUnit, final MeasuringUnitFormat format)
    {
        this.measuringUnit = measuringUnit;
        // A null format is replaced by MeasuringUnitFormats.SIMPLE. As a result, getValueFormat
        // returns SIMPLE whenever the constructor was given no format.
        this.valueFormat = format != null ? format : MeasuringUnitFormats.SIMPLE;
    }

    public MeasuringUnit getMeasuringUnit()
    {
        return measuringUnit;
    }

    public MeasuringUnitFormat getValueFormat()
    {
        return valueFormat;
    }

    @Override
    public String toString()
    {
        // Example: a unit with id U and a format with id F give "{muvp:U:F}".
        return String.format("{muvp:%s:%s}", measuringUnit.getId(), valueFormat != null ? valueFormat.getId() : "");
    }

    /**
     * Every failure yields null instead of an exception. This covers null input (the split throws
     * and the exception is caught), a part count other than three, a missing "{muvp" prefix or
     * closing brace, and any exception from the unit or format lookups. A unit id containing ":"
     * splits into too many parts, so it also yields null.
     */
    public static MeasuringUnitValueParameter parse(final String s)
    {
        try
        {
            final String[] parts = s.split(":");

            if (parts.length != 3)
            {
                throw new IllegalArgumentException();
            }

            if (!"{muvp".equals(parts[0]) || !parts[2].endsWith("}"))
            {
                throw new IllegalArgumentException();
            }

            final MeasuringUnit unit = MeasuringUnit.getMeasuringUnit(parts[1]);
            // The trailing brace is stripped from the last part. For "{muvp:U:}" this leaves an
            // empty id, so format becomes null and the constructor substitutes SIMPLE.
            final String valueFormatId = parts[2].substring(0, parts[2].length() - 1);
            final MeasuringUnitFormat format = !valueFormatId.isEmpty() ? MeasuringUnitFormat.getMeasuringUnitFormat(valueFormatId) : null;

            return new MeasuringUnitValueParameter(unit, format);
        }
        catch (final Exception e)
        {
            return null;
        }
    }
}
