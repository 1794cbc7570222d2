/*
 * Defines the single thousand-cubic-metre-per-kilowatt-hour unit of volume per energy, with a
 * superscript display label and a factor of 3600.
 */
package de.selnenia.ewms.core.units.volumeperenergy;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class ThousandKubicMetrePerKilowattHour extends MeasuringUnit {

    public static final ThousandKubicMetrePerKilowattHour INSTANCE = new ThousandKubicMetrePerKilowattHour();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "10\u00b3m\u00b3/kWh");
    }

    private ThousandKubicMetrePerKilowattHour() {
        super("thousand metre per kilowatt hour", VolumePerEnergy.INSTANCE);
    }

    @Override
    public double getFactor() {
        // One kilowatt hour is 3.6 million joules, so one cubic metre per joule is 3,600,000
        // m³/kWh, which is 3600 thousand m³/kWh.
        return 3600.0D;
    }
}
