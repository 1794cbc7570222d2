/*
 * Publishes the unit constants of PhysicalUnits as one collection for other components to consume.
 * As a Declarative Services component, the class is registered under IPhysicalUnitsProvider, the
 * interface it implements. It keeps no state, and each call to getPhysicalUnits builds its answer
 * anew from the static constants.
 */
package de.selnenia.ewms.core.units;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.component.annotations.Component;

@Component
public class PhysicalUnitsProvider implements IPhysicalUnitsProvider {

	@Override
	public Collection<PhysicalUnit> getPhysicalUnits() {
		// Each call builds a new array, so callers never share one list. The order differs from
		// the field order in PhysicalUnits; for example, ENERGY_REACTIVE follows ENERGY here.
		PhysicalUnit[] units = {
				PhysicalUnits.ACCELERATION,
				PhysicalUnits.AMOUNT_OF_SUBSTANCE,
				PhysicalUnits.ANGLE,
				PhysicalUnits.BOOLEAN,
				PhysicalUnits.CALORIC_VALUE,
				PhysicalUnits.DENSITY,
				PhysicalUnits.ELECTRICAL_CONDUCTIVITY,
				PhysicalUnits.ELECTRIC_CURRENT,
				PhysicalUnits.ELECTRIC_RESISTANCE,
				PhysicalUnits.ENERGY,
				PhysicalUnits.ENERGY_REACTIVE,
				PhysicalUnits.ENERGY_PER_VOLUME,
				PhysicalUnits.ENERGY_PER_MASS,
				PhysicalUnits.EURO,
				PhysicalUnits.EURO_PER_ENERGY,
				PhysicalUnits.EURO_PER_TIME,
				PhysicalUnits.EURO_PER_VOLUME,
				PhysicalUnits.FORCE,
				PhysicalUnits.FREQUENCY,
				PhysicalUnits.IRRADIANCE,
				PhysicalUnits.LENGTH,
				PhysicalUnits.MASS,
				PhysicalUnits.MASS_PER_ENERGY,
				PhysicalUnits.MASS_PER_TIME,
				PhysicalUnits.MOLAR_FRACTION,
				PhysicalUnits.MOLAR_MASS,
				PhysicalUnits.MOLAR_VOLUME,
				PhysicalUnits.NUMBER,
				PhysicalUnits.POWER,
				PhysicalUnits.POWER_FACTOR,
				PhysicalUnits.POWER_APPARENT,
				PhysicalUnits.POWER_PER_MASS,
				PhysicalUnits.POWER_REACTIVE,
				PhysicalUnits.RADIANT_EXPOSURE,
				PhysicalUnits.RUBEL,
				PhysicalUnits.RUBEL_PER_ENERGY,
				PhysicalUnits.RUBEL_PER_TIME,
				PhysicalUnits.RUBEL_PER_VOLUME,
				PhysicalUnits.PRESSURE,
				PhysicalUnits.PRESSURE_PER_TIME,
				PhysicalUnits.RELATION,
				PhysicalUnits.SPECIFIC_HEAT_CAPACITY,
				PhysicalUnits.SPECIFIC_VOLUME,
				PhysicalUnits.STANDARD_VOLUME,
				PhysicalUnits.STANDARD_VOLUME_PER_TIME,
				PhysicalUnits.SQUARE_PRESSURE_PER_SQUARE_VOLUME_PER_SQUARE_TIME,
				PhysicalUnits.SQUARE_PRESSURE_PER_VOLUME_PER_TIME,
				PhysicalUnits.TEMPERATURE,
				PhysicalUnits.TEMPERATURE_PER_PRESSURE,
				PhysicalUnits.TIME,
				PhysicalUnits.TORQUE,
				PhysicalUnits.VELOCITY,
				PhysicalUnits.VOLTAGE,
				PhysicalUnits.VOLUME,
				PhysicalUnits.VOLUME_PER_TIME,
				PhysicalUnits.VOLUME_PER_ENERGY,
				PhysicalUnits.VOLUME_PER_EURO_CURRENCY,
				PhysicalUnits.VOLUME_PER_RUBEL_CURRENCY,
				PhysicalUnits.Z_FACTOR
		};

		// Arrays.asList wraps the array without copying it. The list is fixed-size, so add or
		// remove throws UnsupportedOperationException, while set writes through to the array.
		// Iteration follows the order written above.
		return Arrays.asList(units);
	}
}
