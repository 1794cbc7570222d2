/*
 * Stand-in for the JavaFX 8 internal Utils that jidefx 0.9.1 calls (JavaFX 9 moved it to
 * com.sun.javafx.util): not served by any package registry for JavaFX 21.
 */
package com.sun.javafx;

import javafx.geometry.HPos;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.stage.Screen;

/**
 * The screen and popup placement helpers of JavaFX's own Utils.
 */
public final class Utils {

	private Utils() {
	}

	public static Screen getScreenForPoint(double x, double y) {
		return com.sun.javafx.util.Utils.getScreenForPoint(x, y);
	}

	public static boolean hasFullScreenStage(Screen screen) {
		return com.sun.javafx.util.Utils.hasFullScreenStage(screen);
	}

	public static Point2D pointRelativeTo(Node parent, double anchorWidth, double anchorHeight, HPos hpos, VPos vpos,
			boolean reposition) {
		return com.sun.javafx.util.Utils.pointRelativeTo(parent, anchorWidth, anchorHeight, hpos, vpos, 0, 0, reposition);
	}
}
