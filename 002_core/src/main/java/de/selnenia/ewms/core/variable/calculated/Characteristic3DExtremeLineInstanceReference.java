/*
 * Immutable reference made of a characteristic name, a structure object key and three flags: getX,
 * searchForMinumum and overZ.
 */
package de.selnenia.ewms.core.variable.calculated;

public class Characteristic3DExtremeLineInstanceReference {

	private final String characteristicName;
	private final String structureObjectKey;
	private final boolean getX;
	private final boolean searchForMinumum;
	private final boolean overZ;

	public Characteristic3DExtremeLineInstanceReference(String characteristicName, String structureObjectKey, boolean getX, boolean searchForMinimum, boolean overZ) {
		super();
		this.characteristicName = characteristicName;
		this.structureObjectKey = structureObjectKey;
		this.getX = getX;
		this.searchForMinumum = searchForMinimum;
		this.overZ = overZ;
	}

	public String getCharacteristicName() {
		return characteristicName;
	}

	public String getStructureObjectKey() {
		return structureObjectKey;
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
		// Each flag picks one letter pair: X/Y, Min/Max and Z/W. For name "c", key "k", getX true,
		// searchForMinumum false and overZ true, the result is "$c[XoverMaxZ]->k".
		return String.format("$%s[%sover%s%s]->%s", characteristicName, getX ? "X" : "Y", searchForMinumum ? "Min" : "Max", overZ ? "Z" : "W", structureObjectKey);
	}

}
