/*
 * Immutable pairing of one 3D characteristic instance with the function changes meant for it; the
 * array is stored and returned exactly as passed, without copying.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.characteristic.Characteristic3DFunctionChange;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;

public class Characteristic3DInstanceFunctionChanges {

  private final Characteristic3DInstance instance;
  private final Characteristic3DFunctionChange[] changes;
  
  public Characteristic3DInstanceFunctionChanges(Characteristic3DInstance instance, Characteristic3DFunctionChange[] changes) {
    this.instance = instance;
    this.changes = changes;
  }

  public Characteristic3DInstance getInstance() {
    return instance;
  }

  public Characteristic3DFunctionChange[] getChanges() {
    return changes;
  }
  
}
