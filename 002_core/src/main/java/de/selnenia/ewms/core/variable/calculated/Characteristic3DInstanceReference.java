/*
 * Immutable reference made of a characteristic name, a structure object key and a zwSelection
 * string. For "c", "k" and selection "s", toString renders "$c[s]->k".
 */
package de.selnenia.ewms.core.variable.calculated;

public class Characteristic3DInstanceReference {

	private final String characteristicName;
	private final String structureObjectKey;
	private final String zwSelection;

	public Characteristic3DInstanceReference(String characteristicName, String structureObjectKey, String zwSelection) {
		super();
		this.characteristicName = characteristicName;
		this.structureObjectKey = structureObjectKey;
		this.zwSelection = zwSelection;
	}

	public String getCharacteristicName() {
		return characteristicName;
	}

	public String getStructureObjectKey() {
		return structureObjectKey;
	}

	public String getZwSelection() {
		return zwSelection;
	}

	@Override
	public String toString() {
		return String.format("$%s[%s]->%s", characteristicName, zwSelection, structureObjectKey);
	}

}
