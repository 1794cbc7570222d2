/*
 * Binds the shared list editor to Medium rows; ID is the part descriptor the medium handler opens.
 */
package de.selnenia.ewms.engin.gui.navi.server.varconst.parts;

import de.selnenia.ewms.core.variable.Medium;

public class MediumListPart extends AbstractListPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.mediums";
	
	public MediumListPart() {
		super(Medium.class);
	}
}
