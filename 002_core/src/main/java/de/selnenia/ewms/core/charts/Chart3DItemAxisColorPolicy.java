/*
 * Lists the item color policies a 3D chart can store for its z and w axes, and maps each one onto
 * the matching W-prefixed policy of the chart library's ItemColorPolicy.
 */
package de.selnenia.ewms.core.charts;

import de.selnenia.ui.fx.charts.xyz.axis.ItemColorPolicy;

public enum Chart3DItemAxisColorPolicy {
	Monoscale,
	RedToGreen,
	GreenToRed,
	RedToBlue,
	BlueToRed,
	RGB,
	BGR;

	@SuppressWarnings("incomplete-switch")
	public ItemColorPolicy toItemColorPolicy()  {
		ItemColorPolicy ret;
		switch(this) {
		case Monoscale      : ret = ItemColorPolicy.WMonoscale   ; break;
		case RedToGreen     : ret = ItemColorPolicy.WRedToGreen  ; break;
		case GreenToRed     : ret = ItemColorPolicy.WGreenToRed  ; break;
		case RedToBlue      : ret = ItemColorPolicy.WRedToBlue   ; break;
		case BlueToRed      : ret = ItemColorPolicy.WBlueToRed   ; break;
		case RGB            : ret = ItemColorPolicy.WRGB         ; break;
		case BGR            : ret = ItemColorPolicy.WBGR         ; break;
		default: throw new IllegalArgumentException("Unexpected value: " + this);
		}
		return ret;
	}
}
