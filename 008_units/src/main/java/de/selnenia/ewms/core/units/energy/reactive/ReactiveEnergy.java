/*
 * Reactive-energy PhysicalUnit singleton aggregated by Sum, which exposes the var-hour family as
 * constants and makes kilovar hour the default-domain unit.
 */
package de.selnenia.ewms.core.units.energy.reactive;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

/**
 * Reactive Energy
 */
public class ReactiveEnergy extends PhysicalUnit {

	/**
	 * Declared before the unit constants, so the unit constructors that run during this class's
	 * initialization already find it set.
	 */
	public static final ReactiveEnergy INSTANCE = new ReactiveEnergy();
	
	public static final VarHour					VAR_HOUR						= VarHour.INSTANCE;
	public static final KiloVarHour			KILO_VAR_HOUR		        = KiloVarHour.INSTANCE;
	public static final MegaVarHour			MEGA_VAR_HOUR			    = MegaVarHour.INSTANCE;
	public static final GigaVarHour      GIGA_VAR_HOUR               = GigaVarHour.INSTANCE;
	
	static {
		INSTANCE.setDomainMeasurementUnit( UsageDomains.DEFAULT, KILO_VAR_HOUR );
	}
	
	protected ReactiveEnergy() {
		super( "reactive energy", "Eq", Aggregation.Sum );
	}

	
}
