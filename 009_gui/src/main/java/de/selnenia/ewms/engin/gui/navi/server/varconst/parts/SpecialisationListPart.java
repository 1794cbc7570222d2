/*
 * Binds the shared list editor to Specialization rows; ID is the part descriptor the
 * specialisation handler opens.
 */
package de.selnenia.ewms.engin.gui.navi.server.varconst.parts;

import de.selnenia.ewms.core.variable.Specialization;

public class SpecialisationListPart extends AbstractListPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.specializations";
	
	public SpecialisationListPart() {
		super(Specialization.class);
	}
}
