/*
 * Holds a 2D characteristic function together with the instant its curve is tagged with, for
 * drawing.
 */
package de.selnenia.ewms.core.fx.charts.addons;

import de.selnenia.ewms.core.characteristic.Characteristic2DFunction;

import java.time.Instant;

public class Characteristic2DDrawData
{
	private Instant characteristicCurveTimestamp;
	private Characteristic2DFunction characteristic2DFunction;
	
	public Instant getCharacteristicCurveTimestamp()
	{
		return characteristicCurveTimestamp;
	}
	public Characteristic2DFunction getCharacteristic2DFunction()
	{
		return characteristic2DFunction;
	}
	
	/**
	 * Both values are set in one call so the timestamp and the function it belongs to are always
	 * replaced together.
	 */
	public void setCharacteristic2DFunction(Instant characteristicCurveTimestamp, Characteristic2DFunction characteristic2DFunction)
	{
		this.characteristicCurveTimestamp = characteristicCurveTimestamp;
		this.characteristic2DFunction = characteristic2DFunction;
	}
}
