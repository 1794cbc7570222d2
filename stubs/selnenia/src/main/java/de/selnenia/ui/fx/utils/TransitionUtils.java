/*
 * Stand-in for the maker's UI utilities (not served by any package registry).
 */
package de.selnenia.ui.fx.utils;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Ready-made animations; times are in seconds. The get methods only build a transition, the
 * caller plays it.
 */
public final class TransitionUtils {

	private TransitionUtils() {
	}

	/** Shows a hidden node once the given time has passed, repeated cycleCount times. */
	public static void playTimeline(Node node, double seconds, int cycleCount) {
		Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(seconds),
				new KeyValue(node.visibleProperty(), true, Interpolator.DISCRETE)));
		timeline.setCycleCount(cycleCount);
		timeline.play();
	}

	/** Fades the node's opacity from one value to another. */
	public static FadeTransition getFadeTransition(Node node, double fromValue, double toValue, double seconds,
			int cycleCount) {
		FadeTransition transition = new FadeTransition(Duration.seconds(seconds), node);
		transition.setFromValue(fromValue);
		transition.setToValue(toValue);
		transition.setCycleCount(cycleCount);
		return transition;
	}

	/** Moves the node by the given offsets from where it is. */
	public static TranslateTransition getSetByXTranslateTransition(Node node, double seconds, int cycleCount,
			double byX, double byY) {
		TranslateTransition transition = new TranslateTransition(Duration.seconds(seconds), node);
		transition.setByX(byX);
		transition.setByY(byY);
		transition.setCycleCount(cycleCount);
		return transition;
	}

	/** Scales the node from its current scale to the given one. */
	public static ScaleTransition getScaleTransition(Node node, double seconds, int cycleCount, double toX,
			double toY) {
		ScaleTransition transition = new ScaleTransition(Duration.seconds(seconds), node);
		transition.setToX(toX);
		transition.setToY(toY);
		transition.setCycleCount(cycleCount);
		return transition;
	}
}
