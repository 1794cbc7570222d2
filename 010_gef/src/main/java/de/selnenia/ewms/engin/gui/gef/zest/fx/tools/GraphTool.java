/*
 * Derives parent/child relations from the Zest edge parts anchored to a node. A direct child is
 * any other node part attached to an edge whose source content equals the node's content.
 * getAllChildren expands that relation transitively.
 */
package de.selnenia.ewms.engin.gui.gef.zest.fx.tools;

import java.util.LinkedList;
import java.util.List;

import javafx.scene.Node;

import org.eclipse.gef.mvc.fx.parts.IVisualPart;
import org.eclipse.gef.zest.fx.parts.EdgePart;
import org.eclipse.gef.zest.fx.parts.NodePart;

public class GraphTool {
	
	// returns the directly connected children of the given node
	public static List<NodePart> getDirectChildren(NodePart nodePart){
		List<NodePart> directNodes = new LinkedList<NodePart>();
		for (IVisualPart<? extends Node> anchoreged : nodePart.getAnchoredsUnmodifiable()) {
			if(anchoreged instanceof EdgePart edgePart) {

				// Only outgoing edges count; edges where this node is the target are skipped.
				if(edgePart.getContent().getSource().equals(nodePart.getContent())) {
					
					// keys() repeats a part once per anchorage role, so the same child can appear
					// twice here. getAllChildren removes such duplicates.
					for(IVisualPart<? extends Node> connectedEnd : edgePart.getAnchoragesUnmodifiable().keys()) {
						if ( connectedEnd instanceof NodePart 
								&& connectedEnd != nodePart ) {
							directNodes.add((NodePart)connectedEnd);
						}
					}
				}
			}
		}
		return directNodes;
	}
	
	// returns all children of the connected structure; in a cycle the given node is not its own child
	public static List<NodePart> getAllChildren(NodePart nodeContentPart){
		List<NodePart> pending = new LinkedList<NodePart>(getDirectChildren(nodeContentPart));
		List<NodePart> allChildren = new LinkedList<NodePart>();
	
		while(!pending.isEmpty()) {
			// Taking from the front gives breadth-first order. Example: with A→B, B→A and B→C from
			// A, pending [B] yields B, then [A, C]. A is skipped as the start node, and the result
			// is [B, C].
			NodePart child = pending.remove(0);
			if(child != nodeContentPart && !allChildren.contains(child)) {
				allChildren.add(child);
				pending.addAll(getDirectChildren(child));
			}
		}
		return allChildren;
	}
	
}
