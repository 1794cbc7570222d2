/*
 * Handles double clicks on graph nodes. For an EwmsNodePart host it toggles the node's children
 * and then re-runs the layout of the enclosing graph so the remaining nodes are rearranged. Single
 * clicks and other node parts are ignored.
 */
package de.selnenia.ewms.engin.gui.gef.zest.fx.policies;

import de.selnenia.ewms.engin.gui.gef.zest.fx.parts.EwmsNodePart;

import javafx.scene.input.MouseEvent;

import org.eclipse.gef.mvc.fx.policies.AbstractInteractionPolicy;
import org.eclipse.gef.mvc.fx.policies.IOnClickPolicy;
import org.eclipse.gef.zest.fx.behaviors.GraphLayoutBehavior;
import org.eclipse.gef.zest.fx.parts.NodePart;

public class DoubleClickPolicy extends AbstractInteractionPolicy implements IOnClickPolicy {

	@Override
	public void click(MouseEvent e) {
		if (e.getClickCount() == 2) {
			NodePart nodePart = getHost();
			if ( nodePart instanceof EwmsNodePart ewmsNodePart ) {
				ewmsNodePart.toggleChildren();
				// Layout is owned by the parent graph part, so its GraphLayoutBehavior adapter is
				// fetched there rather than on the node.
				GraphLayoutBehavior glb = (GraphLayoutBehavior) ewmsNodePart.getParent().getAdapter(GraphLayoutBehavior.class);
				glb.applyLayout(true);
			}
		}
	}

	@Override
	public NodePart getHost() {
		return (NodePart) super.getHost();
	}

}
