/*
 * Binds the shared list editor to Location rows; ID is the part descriptor the location handler
 * opens.
 */
package de.selnenia.ewms.engin.gui.navi.server.varconst.parts;

import de.selnenia.ewms.core.variable.Location;

public class LocationListPart extends AbstractListPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.locations";
	
	public LocationListPart() {
		super(Location.class);
	}
}
