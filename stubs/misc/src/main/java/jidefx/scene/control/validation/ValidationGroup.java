/*
 * Stand-in for jidefx ValidationGroup (not served by any package registry: jidefx-validation 0.9.1
 * has no such class).
 */
package jidefx.scene.control.validation;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.scene.Node;

/**
 * Joins the validation results of nodes that have validators installed with
 * {@link ValidationUtils}: the group is invalid while the last {@link ValidationEvent} of any of its
 * nodes is an error. Warnings and infos leave it valid; a node not validated yet counts as valid.
 */
public class ValidationGroup {

	private final ReadOnlyBooleanWrapper invalid = new ReadOnlyBooleanWrapper(this, "invalid"); //$NON-NLS-1$
	private final Set<Node> failed = new HashSet<>();

	public ValidationGroup(Node... nodes) {
		for (Node node : nodes) {
			node.addEventHandler(ValidationEvent.ANY, event -> {
				// results of the node's own validators only, not of validators on nodes inside it
				if (event.getTarget() != node) {
					return;
				}
				if (event.getEventType() == ValidationEvent.VALIDATION_ERROR) {
					this.failed.add(node);
				} else {
					this.failed.remove(node);
				}
				this.invalid.set(!this.failed.isEmpty());
			});
		}
	}

	public ReadOnlyBooleanProperty invalidProperty() {
		return this.invalid.getReadOnlyProperty();
	}
}
