/*
 * Immutable pair of a characteristic name and a SearchPolicy. toString renders "$name->" followed
 * by the policy's enum name, so the policy must be non-null.
 */
package de.selnenia.ewms.core.variable.calculated;

import de.selnenia.ewms.core.structure.SearchPolicy;

public class Characteristic2DReference {

	private final String characteristicName;
	private final SearchPolicy searchPolicy;

	public Characteristic2DReference(String characteristicName, SearchPolicy searchPolicy) {
		super();
		this.characteristicName = characteristicName;
		this.searchPolicy = searchPolicy;
	}

	public String getCharacteristicName() {
		return characteristicName;
	}

	public SearchPolicy getSearchPolicy() {
		return searchPolicy;
	}

	@Override
	public String toString() {
		return String.format("$%s->%s", characteristicName, searchPolicy.name());
	}

}
