/*
 * On a click, takes the part the host is anchored to. If that is a node, every EwmsNodePart
 * reachable below it through outgoing edges hides its own children. A host without anchorages does
 * nothing.
 */
package de.selnenia.ewms.engin.gui.gef.zest.fx.policies;

import com.google.common.collect.SetMultimap;

import de.selnenia.ewms.engin.gui.gef.zest.fx.parts.EwmsNodePart;
import de.selnenia.ewms.engin.gui.gef.zest.fx.tools.GraphTool;

import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

import org.eclipse.gef.mvc.fx.parts.IVisualPart;
import org.eclipse.gef.mvc.fx.policies.AbstractInteractionPolicy;
import org.eclipse.gef.mvc.fx.policies.IOnClickPolicy;
import org.eclipse.gef.zest.fx.parts.NodePart;

public class HideChildrenOnClickPolicy extends AbstractInteractionPolicy implements IOnClickPolicy{

	@SuppressWarnings("unchecked")
	@Override
	public void click(MouseEvent e) {
		SetMultimap<IVisualPart<? extends Node>, String> anchorages = (SetMultimap<IVisualPart<? extends Node>, String>) getHost().getAnchoragesUnmodifiable();
		
		if(anchorages == null || anchorages.isEmpty())
			return;
		
		
		// Only the first key is used. With several anchorages, which one is chosen follows the
		// multimap's key iteration order.
		IVisualPart<? extends Node> anchorage = anchorages.keySet().iterator().next();
		if( anchorage instanceof NodePart nodePart ) {
			// The anchorage node itself is not in this list, so only its descendants collapse
			// their children.
			for(NodePart child : GraphTool.getAllChildren(nodePart)) {
				if(child instanceof EwmsNodePart)
					((EwmsNodePart) child).hideAllChildren();
			}
		}
	}

}
