/*
 * Binds the shared list editor to Source rows, which adds the default type and strategy columns.
 */
package de.selnenia.ewms.engin.gui.navi.server.varconst.parts;

import de.selnenia.ewms.core.variable.Source;

public class SourceListPart extends AbstractListPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.sources";
	
	public SourceListPart() {
		super(Source.class);
	}
}
