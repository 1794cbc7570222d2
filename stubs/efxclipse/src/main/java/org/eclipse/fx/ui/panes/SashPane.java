/*
 * Stand-in for e(fx)clipse 3.x SashPane (not served by any package registry).
 */
package org.eclipse.fx.ui.panes;

import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;

/**
 * Lays its items side by side (horizontal) or one above the other, with movable dividers.
 */
public class SashPane extends SplitPane {

	public void setHorizontal(boolean horizontal) {
		setOrientation(horizontal ? Orientation.HORIZONTAL : Orientation.VERTICAL);
	}

	/** Sizes the items in proportion to the weights, one weight per item. */
	public void setWeights(int... weights) {
		double total = 0;
		for (int weight : weights) {
			total += weight;
		}
		if (total <= 0) {
			return;
		}
		double[] positions = new double[Math.max(0, weights.length - 1)];
		double sum = 0;
		for (int i = 0; i < positions.length; i++) {
			sum += weights[i];
			positions[i] = sum / total;
		}
		setDividerPositions(positions);
	}
}
