/*
 * Stand-in for the maker's UI utilities (not served by any package registry).
 */
package de.selnenia.ui.fx.utils;

import javafx.geometry.Insets;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * Colors and backgrounds.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** A plain background of the paint. */
	public static Background getBackGround(Paint paint) {
		return new Background(new BackgroundFill(paint, CornerRadii.EMPTY, Insets.EMPTY));
	}

	/** White with the given opacity (0 transparent .. 1 opaque). */
	public static Color getWhiteTranspColor(double opacity) {
		return new Color(1, 1, 1, opacity);
	}
}
