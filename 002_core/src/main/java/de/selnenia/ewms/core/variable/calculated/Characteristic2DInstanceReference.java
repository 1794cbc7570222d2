/*
 * Immutable pair of a characteristic name and a structure object key. For name "c" and key "k",
 * toString renders "$c->k".
 */
package de.selnenia.ewms.core.variable.calculated;

public class Characteristic2DInstanceReference {

	private final String characteristicName;
	private final String structureObjectKey;

	public Characteristic2DInstanceReference(String characteristicName, String structureObjectKey) {
		super();
		this.characteristicName = characteristicName;
		this.structureObjectKey = structureObjectKey;
	}

	public String getCharacteristicName() {
		return characteristicName;
	}

	public String getStructureObjectKey() {
		return structureObjectKey;
	}

	@Override
	public String toString() {
		return String.format("$%s->%s", characteristicName, structureObjectKey);
	}

}
