/*
 * Immutable reference made of a characteristic name, a SearchPolicy and a zwSelection string. For
 * "c" and selection "s", toString renders "$c[s]->" followed by the policy's enum name, so the
 * policy must be non-null.
 */
package de.selnenia.ewms.core.variable.calculated;

import de.selnenia.ewms.core.structure.SearchPolicy;

public class Characteristic3DReference {

	private final String characteristicName;
	private final SearchPolicy searchPolicy;
	private final String zwSelection;

	public Characteristic3DReference(String characteristicName, SearchPolicy searchPolicy, String zwSelection) {
		super();
		this.characteristicName = characteristicName;
		this.searchPolicy = searchPolicy;
		this.zwSelection = zwSelection;
	}

	public String getCharacteristicName() {
		return characteristicName;
	}

	public SearchPolicy getSearchPolicy() {
		return searchPolicy;
	}

	public String getZwSelection() {
		return zwSelection;
	}

	@Override
	public String toString() {
		return String.format("$%s[%s]->%s", characteristicName, zwSelection, searchPolicy.name());
	}

}
