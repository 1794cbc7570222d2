/*
 * Stand-in for jidefx-common 0.9.1 TooltipEx, which cannot run on JavaFX 9 and later (it calls
 * PopupWindow.getContent(), no longer public there); no package registry serves one that can. It
 * comes before jidefx-common on the class path (stubs-misc is declared before the jidefx jars).
 */
package jidefx.scene.control.popup;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;

/**
 * A tooltip with a preferred position beside its node; JavaFX shows it at the mouse pointer.
 */
public class TooltipEx extends Tooltip {

	private final ObjectProperty<Pos> pos = new SimpleObjectProperty<>(Pos.BOTTOM_RIGHT);

	public TooltipEx(String text) {
		super(text);
	}

	/** Shows the tooltip when the mouse hovers over the node (none if the tooltip is null). */
	public static void install(Node node, TooltipEx tooltip) {
		Tooltip.install(node, tooltip);
	}

	public ObjectProperty<Pos> posProperty() {
		return this.pos;
	}

	public Pos getPos() {
		return this.pos.get();
	}

	public void setPos(Pos pos) {
		this.pos.set(pos);
	}
}
