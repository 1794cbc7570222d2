/*
 * Stand-in for jidefx TooltipEx: the one in jidefx-common 0.9.1 builds its popup with
 * PopupWindow.getContent(), which JavaFX 9 and later no longer let it call. This class must come
 * before jidefx-common on the class path (stubs-misc is named before jidefx in the poms).
 */
package jidefx.scene.control.popup;

import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.stage.Window;

/**
 * A tooltip that shows at a side of the node it is installed on (e.g. below its left corner)
 * instead of at the mouse.
 */
public class TooltipEx extends Tooltip {

	private Pos pos;
	private Node node;

	public TooltipEx(String text) {
		super(text);
	}

	/** The side and corner of the node at which the tooltip shows; null shows it at the mouse. */
	public void setPos(Pos pos) {
		this.pos = pos;
	}

	/** Installs the tooltip on the node; null removes the node's tooltip. */
	public static void install(Node node, TooltipEx tooltip) {
		if (node instanceof Control) {
			((Control) node).setTooltip(tooltip);
		} else if (tooltip != null) {
			Tooltip.install(node, tooltip);
		}
		if (tooltip != null) {
			tooltip.node = node;
		}
	}

	@Override
	public void show(Window owner, double anchorX, double anchorY) {
		Bounds bounds = node != null && pos != null ? node.localToScreen(node.getBoundsInLocal()) : null;
		if (bounds != null) {
			HPos hpos = pos.getHpos();
			VPos vpos = pos.getVpos();
			anchorX = hpos == HPos.LEFT ? bounds.getMinX() : hpos == HPos.RIGHT ? bounds.getMaxX() : bounds.getCenterX();
			anchorY = vpos == VPos.TOP ? bounds.getMinY() : vpos == VPos.CENTER ? bounds.getCenterY() : bounds.getMaxY();
		}
		super.show(owner, anchorX, anchorY);
	}
}
