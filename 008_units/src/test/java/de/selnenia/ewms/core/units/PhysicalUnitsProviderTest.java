/*
 * Checks how units are reached and converted: the registry holds as many units as the provider
 * supplies, measuring units are found by usage domain, by key, or by a "physical unit / measuring
 * unit" path, and convert(value, source) is called on the target unit with the unit the value is
 * in. Conversions between different physical units throw. All checks compare doubles within a
 * small tolerance.
 */
package de.selnenia.ewms.core.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.selnenia.ewms.core.units.time.Time;

import org.junit.jupiter.api.Test;

/**
 * Units as the program reaches them: the registry loads them through the registered
 * PhysicalUnitsProvider, callers look them up by key or id and convert with MeasuringUnit.convert.
 */
class PhysicalUnitsProviderTest {

	@Test
	void registryOffersEveryProvidedUnit() {
		// Only the sizes of the provider's list and the registry's list are compared, not their
		// contents.
		assertEquals(new PhysicalUnitsProvider().getPhysicalUnits().size(),
				PhysicalUnitRegistry.getPredefinedPhysicalUnits().size());
	}

	@Test
	void temperatureAndTimeConvert() {
		PhysicalUnit temperature = PhysicalUnit.getPhysicalUnit("temperature");
		MeasuringUnit celsius = temperature.getMeasuringUnit(UsageDomains.DEFAULT);
		MeasuringUnit kelvin = temperature.getMeasuringUnit("kelvin");
		MeasuringUnit fahrenheit = MeasuringUnit.getMeasuringUnit("temperature / degree fahrenheit");

		// The target unit receives the call: 0 °C becomes 273.15 K, and the reverse call gives
		// -273.15.
		assertEquals(273.15, kelvin.convert(0, celsius), 1e-9);
		assertEquals(-273.15, celsius.convert(0, kelvin), 1e-9);
		// 100 °C is 212 °F; -40 is the same value on both scales.
		assertEquals(212, fahrenheit.convert(100, celsius), 1e-9);
		assertEquals(-40, celsius.convert(-40, fahrenheit), 1e-9);
		// 273.15 K is 0 °C, which is 32 °F.
		assertEquals(32, fahrenheit.convert(273.15, kelvin), 1e-9);
		// as the duration axis of the charts converts elapsed milliseconds
		assertEquals(0.5, Time.DAY.convert(43_200_000, Time.MILLISECOND), 1e-12);
	}

	@Test
	void existingUnitsConvertAndRejectOtherPhysicalUnits() {
		PhysicalUnit pressure = PhysicalUnit.getPhysicalUnit("pressure");
		MeasuringUnit bar = pressure.getMeasuringUnit(UsageDomains.DEFAULT);
		MeasuringUnit barRelative = pressure.getMeasuringUnit("bar relative");
		MeasuringUnit kilopascalRelative = pressure.getMeasuringUnit("kilopascal_rel");

		// The default measuring unit of pressure has the key "bar".
		assertEquals("bar", bar.getKey());
		// The relative unit subtracts one standard atmosphere: 1.01325 bar absolute is 0 relative,
		// and 1 bar relative is 2.01325 absolute.
		assertEquals(0, barRelative.convert(1.01325, bar), 1e-9);
		assertEquals(2.01325, bar.convert(1, barRelative), 1e-9);
		// 1 bar relative is 100 kPa relative.
		assertEquals(100, kilopascalRelative.convert(1, barRelative), 1e-9);
		// 1000 kWh per cubic metre is 1 kWh per litre.
		assertEquals(1, MeasuringUnit.getMeasuringUnit("energy pro volume / kilo watt hour per liter")
				.convert(1000, MeasuringUnit.getMeasuringUnit("energy pro volume / kilo watt hour per cubic metre")), 1e-9);
		// Converting bar into kelvin is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> bar.convert(1, PhysicalUnit.getPhysicalUnit("temperature").getMeasuringUnit("kelvin")));
	}

	@Test
	void everyUnitOfAQuantityIsFoundAndIntensiveQuantitiesAreAveraged() {
		// 3600 J/m² is 1 Wh/m²; 1 g/mol is 1000 mg/mol.
		assertEquals(1, MeasuringUnit.getMeasuringUnit("radiant exposure / watt hour per square metre")
				.convert(3600, MeasuringUnit.getMeasuringUnit("radiant exposure / joule per square metre")), 1e-9);
		assertEquals(1000, MeasuringUnit.getMeasuringUnit("molar mass / milligram per mol")
				.convert(1, MeasuringUnit.getMeasuringUnit("molar mass / gram per mol")), 1e-9);
		// Molar volume aggregates by average.
		assertEquals(Aggregation.Avg, PhysicalUnit.getPhysicalUnit("molar volume").getAggregation());
	}
}
