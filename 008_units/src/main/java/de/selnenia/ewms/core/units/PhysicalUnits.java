/*
 * Gathers the singleton instances of 59 unit types behind public static final constants, so
 * callers can name a unit such as PhysicalUnits.PRESSURE without touching the unit classes. Each
 * constant is bound once, during class initialization, to the reference held in the INSTANCE or
 * INSANCE field of its type. Nothing here creates units or converts values. PhysicalUnitsProvider
 * reads these same 59 constants into the collection it publishes, so both files must change
 * together when a unit is added or removed.
 */
package de.selnenia.ewms.core.units;

import de.selnenia.ewms.core.units.acceleration.Acceleration;
import de.selnenia.ewms.core.units.amountofsubstance.AmountOfSubstance;
import de.selnenia.ewms.core.units.angle.Angle;
import de.selnenia.ewms.core.units.caloricvalue.CaloricValue;
import de.selnenia.ewms.core.units.currency.euro.EuroCurrency;
import de.selnenia.ewms.core.units.currency.europerenergy.EuroCurrencyPerEnergy;
import de.selnenia.ewms.core.units.currency.europertime.EuroCurrencyPerTime;
import de.selnenia.ewms.core.units.currency.europervolume.EuroCurrencyPerVolume;
import de.selnenia.ewms.core.units.currency.rub.RubelCurrency;
import de.selnenia.ewms.core.units.currency.rubperenergy.RubelCurrencyPerEnergy;
import de.selnenia.ewms.core.units.currency.rubpertime.RubelCurrencyPerTime;
import de.selnenia.ewms.core.units.currency.rubpervolume.RubelCurrencyPerVolume;
import de.selnenia.ewms.core.units.currency.volumepereuro.VolumePerEuroCurrency;
import de.selnenia.ewms.core.units.currency.volumeperrub.VolumePerRubelCurrency;
import de.selnenia.ewms.core.units.density.Density;
import de.selnenia.ewms.core.units.electricalconductivity.ElectricalConductivity;
import de.selnenia.ewms.core.units.electriccurrent.ElectricCurrent;
import de.selnenia.ewms.core.units.electricresistance.ElectricResistance;
import de.selnenia.ewms.core.units.energy.Energy;
import de.selnenia.ewms.core.units.energy.reactive.ReactiveEnergy;
import de.selnenia.ewms.core.units.energypermass.EnergyPerMass;
import de.selnenia.ewms.core.units.energypervolume.EnergyPerVolume;
import de.selnenia.ewms.core.units.force.Force;
import de.selnenia.ewms.core.units.frequency.Frequency;
import de.selnenia.ewms.core.units.irradiance.Irradiance;
import de.selnenia.ewms.core.units.length.Length;
import de.selnenia.ewms.core.units.mass.Mass;
import de.selnenia.ewms.core.units.massperenergy.MassPerEnergy;
import de.selnenia.ewms.core.units.masspertime.MassPerTime;
import de.selnenia.ewms.core.units.molarfraction.MolarFraction;
import de.selnenia.ewms.core.units.molarmass.MolarMass;
import de.selnenia.ewms.core.units.molarvolume.MolarVolume;
import de.selnenia.ewms.core.units.power.Power;
import de.selnenia.ewms.core.units.power.apparent.ApparentPower;
import de.selnenia.ewms.core.units.power.reactive.ReactivePower;
import de.selnenia.ewms.core.units.powerfactor.PowerFactor;
import de.selnenia.ewms.core.units.powerpermass.PowerPerMass;
import de.selnenia.ewms.core.units.pressure.Pressure;
import de.selnenia.ewms.core.units.pressurepertime.PressurePerTime;
import de.selnenia.ewms.core.units.radiantexposure.RadiantExposure;
import de.selnenia.ewms.core.units.relation.Relation;
import de.selnenia.ewms.core.units.specificheatcapacity.SpecificHeatCapacity;
import de.selnenia.ewms.core.units.specificvolume.SpecificVolume;
import de.selnenia.ewms.core.units.sppsvpst.SquarePressurePerSquareVolumePerSquareTime;
import de.selnenia.ewms.core.units.sppvpt.SquarePressurePerVolumePerTime;
import de.selnenia.ewms.core.units.standardvolume.StandardVolume;
import de.selnenia.ewms.core.units.standardvolumepertime.StandardVolumePerTime;
import de.selnenia.ewms.core.units.temperature.Temperature;
import de.selnenia.ewms.core.units.temperatureperpressure.TemperaturePerPressure;
import de.selnenia.ewms.core.units.time.Time;
import de.selnenia.ewms.core.units.torque.Torque;
import de.selnenia.ewms.core.units.velocity.Velocity;
import de.selnenia.ewms.core.units.voltage.Voltage;
import de.selnenia.ewms.core.units.volume.Volume;
import de.selnenia.ewms.core.units.volumeperenergy.VolumePerEnergy;
import de.selnenia.ewms.core.units.volumepertime.VolumePerTime;
import de.selnenia.ewms.core.units.zfactor.ZFactor;

/**
 * Fields are assigned in textual order when this class initializes. The first read of any one
 * constant therefore runs the whole initializer, which also initializes each unit class listed
 * below as its instance field is read.
 */
public class PhysicalUnits {
    /**
     * Each constant copies the reference its unit class holds at the moment PhysicalUnits
     * initializes, so PhysicalUnits.ACCELERATION == Acceleration.INSTANCE holds as long as that
     * field is not reassigned later. If a unit class's own static initializer reads a
     * PhysicalUnits constant while this class is still initializing, the JVM lets it proceed. It
     * then sees null for any constant not yet assigned.
     */
    public static final Acceleration ACCELERATION = Acceleration.INSTANCE;
    public static final AmountOfSubstance AMOUNT_OF_SUBSTANCE = AmountOfSubstance.INSTANCE;
    public static final Angle ANGLE = Angle.INSTANCE;
    /**
     * The unit type is written fully qualified, so the simple name Boolean in this file still
     * means java.lang.Boolean.
     */
    public static final de.selnenia.ewms.core.units.bool.Boolean BOOLEAN = de.selnenia.ewms.core.units.bool.Boolean.INSTANCE;
    public static final CaloricValue CALORIC_VALUE = CaloricValue.INSTANCE;
    public static final Density DENSITY = Density.INSTANCE;
    /**
     * This constant and the two after it, plus POWER_FACTOR, read a field spelled INSANCE in their
     * unit classes. Renaming that field there breaks compilation here until these lines follow.
     */
    public static final ElectricalConductivity ELECTRICAL_CONDUCTIVITY = ElectricalConductivity.INSANCE;
    public static final ElectricCurrent ELECTRIC_CURRENT = ElectricCurrent.INSANCE;
    public static final ElectricResistance ELECTRIC_RESISTANCE = ElectricResistance.INSANCE;
    public static final Energy ENERGY = Energy.INSTANCE;
    public static final EnergyPerVolume ENERGY_PER_VOLUME = EnergyPerVolume.INSTANCE;
    public static final EnergyPerMass ENERGY_PER_MASS = EnergyPerMass.INSTANCE;
    public static final EuroCurrency EURO = EuroCurrency.INSTANCE;
    public static final EuroCurrencyPerEnergy EURO_PER_ENERGY = EuroCurrencyPerEnergy.INSTANCE;
    public static final EuroCurrencyPerTime EURO_PER_TIME = EuroCurrencyPerTime.INSTANCE;
    public static final EuroCurrencyPerVolume EURO_PER_VOLUME = EuroCurrencyPerVolume.INSTANCE;
    public static final Force FORCE = Force.INSTANCE;
    public static final Frequency FREQUENCY = Frequency.INSTANCE;
    public static final Irradiance IRRADIANCE = Irradiance.INSTANCE;
    public static final Length LENGTH = Length.INSTANCE;
    public static final Mass MASS = Mass.INSTANCE;
    public static final MassPerEnergy MASS_PER_ENERGY = MassPerEnergy.INSTANCE;
    public static final MassPerTime MASS_PER_TIME = MassPerTime.INSTANCE;
    public static final MolarFraction MOLAR_FRACTION = MolarFraction.INSTANCE;
    public static final MolarMass MOLAR_MASS = MolarMass.INSTANCE;
    public static final MolarVolume MOLAR_VOLUME = MolarVolume.INSTANCE;
    /**
     * Fully qualified for the same reason as BOOLEAN, leaving the simple name Number bound to
     * java.lang.Number.
     */
    public static final de.selnenia.ewms.core.units.number.Number NUMBER = de.selnenia.ewms.core.units.number.Number.INSTANCE;
    public static final Power POWER = Power.INSTANCE;
    /**
     * Reads INSANCE, like the three electrical constants above.
     */
    public static final PowerFactor POWER_FACTOR = PowerFactor.INSANCE;
    public static final ApparentPower POWER_APPARENT = ApparentPower.INSTANCE;
    public static final PowerPerMass POWER_PER_MASS = PowerPerMass.INSTANCE;
    public static final Pressure PRESSURE = Pressure.INSTANCE;
    public static final PressurePerTime PRESSURE_PER_TIME = PressurePerTime.INSTANCE;
    public static final RadiantExposure RADIANT_EXPOSURE = RadiantExposure.INSTANCE;
    /**
     * The Rubel group mirrors the Euro group above: plain currency, then per energy, per time and
     * per volume, with the inverse volume-per-currency units near the end.
     */
    public static final RubelCurrency RUBEL = RubelCurrency.INSTANCE;
    public static final RubelCurrencyPerEnergy RUBEL_PER_ENERGY = RubelCurrencyPerEnergy.INSTANCE;
    public static final RubelCurrencyPerTime RUBEL_PER_TIME = RubelCurrencyPerTime.INSTANCE;
    public static final RubelCurrencyPerVolume RUBEL_PER_VOLUME = RubelCurrencyPerVolume.INSTANCE;
    /**
     * The two reactive constants sit after the Rubel group rather than beside ENERGY and POWER.
     * Their place here affects only initialization order; the provider sets its own list order
     * independently.
     */
    public static final ReactiveEnergy ENERGY_REACTIVE = ReactiveEnergy.INSTANCE;
    public static final ReactivePower POWER_REACTIVE = ReactivePower.INSTANCE;
    public static final Relation RELATION = Relation.INSTANCE;
    public static final SpecificHeatCapacity SPECIFIC_HEAT_CAPACITY = SpecificHeatCapacity.INSTANCE;
    public static final SpecificVolume SPECIFIC_VOLUME = SpecificVolume.INSTANCE;
    public static final StandardVolume STANDARD_VOLUME = StandardVolume.INSTANCE;
    public static final StandardVolumePerTime STANDARD_VOLUME_PER_TIME = StandardVolumePerTime.INSTANCE;
    /**
     * Both squared-pressure units come from packages with abbreviated names, sppsvpst and sppvpt,
     * which must match the imports above.
     */
    public static final SquarePressurePerSquareVolumePerSquareTime SQUARE_PRESSURE_PER_SQUARE_VOLUME_PER_SQUARE_TIME = SquarePressurePerSquareVolumePerSquareTime.INSTANCE;
    public static final SquarePressurePerVolumePerTime SQUARE_PRESSURE_PER_VOLUME_PER_TIME = SquarePressurePerVolumePerTime.INSTANCE;

    public static final Temperature TEMPERATURE = Temperature.INSTANCE;
    public static final TemperaturePerPressure TEMPERATURE_PER_PRESSURE = TemperaturePerPressure.INSTANCE;
    public static final Time TIME = Time.INSTANCE;
    public static final Torque TORQUE = Torque.INSTANCE;
    public static final Velocity VELOCITY = Velocity.INSTANCE;
    public static final Voltage VOLTAGE = Voltage.INSTANCE;
    public static final Volume VOLUME = Volume.INSTANCE;
    public static final VolumePerTime VOLUME_PER_TIME = VolumePerTime.INSTANCE;
    public static final VolumePerEnergy VOLUME_PER_ENERGY = VolumePerEnergy.INSTANCE;
    /**
     * Inverse currency units: the amount of volume per unit of money, one for each currency above.
     */
    public static final VolumePerEuroCurrency VOLUME_PER_EURO_CURRENCY = VolumePerEuroCurrency.INSTANCE;
    public static final VolumePerRubelCurrency VOLUME_PER_RUBEL_CURRENCY = VolumePerRubelCurrency.INSTANCE;

    /**
     * The provider's array lists each of the 59 constants here exactly once. A constant added only
     * in this class stays out of getPhysicalUnits.
     */
    public static final ZFactor Z_FACTOR = ZFactor.INSTANCE;
}
