/*
 * Like the instance variant, but a SearchPolicy takes the place of the structure object key.
 * toString needs a non-null policy.
 */
package de.selnenia.ewms.core.variable.calculated;

import de.selnenia.ewms.core.structure.SearchPolicy;

public class Characteristic3DExtremeLineReference {

	private final String characteristicName;
	private final SearchPolicy searchPolicy;
	private final boolean getX;
	private final boolean searchForMinumum;
	private final boolean overZ;

	public Characteristic3DExtremeLineReference(String characteristicName, SearchPolicy searchPolicy, boolean getX, boolean searchForMinimum, boolean overZ) {
		super();
		this.characteristicName = characteristicName;
		this.searchPolicy = searchPolicy;
		this.getX = getX;
		this.searchForMinumum = searchForMinimum;
		this.overZ = overZ;
	}

	public String getCharacteristicName() {
		return characteristicName;
	}

	public SearchPolicy getSearchPolicy() {
		return searchPolicy;
	}

	public boolean isGetX() {
		return getX;
	}

	public boolean isSearchForMinumum() {
		return searchForMinumum;
	}

	public boolean isOverZ() {
		return overZ;
	}

	@Override
	public String toString() {
		// With getX false, searchForMinumum true and overZ false, name "c" renders
		// "$c[YoverMinW]->" followed by the policy's enum name.
		return String.format("$%s[%sover%s%s]->%s", characteristicName, getX ? "X" : "Y", searchForMinumum ? "Min" : "Max", overZ ? "Z" : "W", searchPolicy.name());
	}

}
