/*
 * Stand-in for the maker's UI controls (not served by any package registry).
 */
package de.selnenia.ui.fx.controls;

import impl.org.controlsfx.skin.RangeSliderSkin;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.layout.Background;
import javafx.scene.layout.Region;

/**
 * The ControlsFX range slider with an optional marker at a "middle" value, e.g. today within a
 * range of days. No marker is shown while the middle is NaN.
 */
public class RangeSlider extends org.controlsfx.control.RangeSlider {

	private final DoubleProperty middle = new SimpleDoubleProperty(this, "middle", Double.NaN);

	public RangeSlider() {
		middle.addListener(o -> requestLayout());
	}

	public RangeSlider(double min, double max, double lowValue, double highValue) {
		super(min, max, lowValue, highValue);
		middle.addListener(o -> requestLayout());
	}

	public DoubleProperty middleProperty() {
		return middle;
	}

	public void setMiddle(double value) {
		middle.set(value);
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new MarkerSkin(this);
	}

	/** The range slider's skin with a marker line across the track at the middle value. */
	private static class MarkerSkin extends RangeSliderSkin {

		private final RangeSlider slider;
		private final Region marker = new Region();

		MarkerSkin(RangeSlider slider) {
			super(slider);
			this.slider = slider;
			marker.setStyle("-fx-background-color: red;");
			marker.setManaged(false);
			marker.setMouseTransparent(true);
		}

		@Override
		protected void layoutChildren(double x, double y, double w, double h) {
			super.layoutChildren(x, y, w, h);
			// the skin rebuilds its children when tick marks are switched, so the marker is added back
			if (!getChildren().contains(marker)) {
				getChildren().add(marker);
			}
			Node track = slider.lookup(".track");
			double range = slider.getMax() - slider.getMin();
			boolean shown = track instanceof Region && range > 0 && !Double.isNaN(slider.middle.get())
					&& slider.getOrientation() == Orientation.HORIZONTAL;
			marker.setVisible(shown);
			if (shown) {
				// as the skin lays out the track: it reaches one corner radius beyond both ends of the range
				Background background = ((Region) track).getBackground();
				double radius = background == null || background.getFills().isEmpty() ? 0
						: background.getFills().get(0).getRadii().getTopLeftHorizontalRadius();
				double start = track.getLayoutX() + radius;
				double length = track.getLayoutBounds().getWidth() - 2 * radius;
				double position = start + length * (slider.middle.get() - slider.getMin()) / range;
				marker.resizeRelocate(position - 1, y, 2, h);
			}
		}
	}
}
