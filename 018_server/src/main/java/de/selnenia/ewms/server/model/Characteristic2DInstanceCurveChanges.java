/*
 * Immutable pairing of one 2D characteristic instance with the function changes meant for it; the
 * array is stored and returned as passed, without a copy.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.characteristic.Characteristic2DFunctionChange;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;

public class Characteristic2DInstanceCurveChanges {

	private final Characteristic2DInstance instance;
	private final Characteristic2DFunctionChange[] changes;
	
	public Characteristic2DInstanceCurveChanges(Characteristic2DInstance instance, Characteristic2DFunctionChange[] changes) {
		this.instance = instance;
		this.changes = changes;
	}

	public Characteristic2DInstance getInstance() {
		return instance;
	}

	public Characteristic2DFunctionChange[] getChanges() {
		return changes;
	}
	
}
