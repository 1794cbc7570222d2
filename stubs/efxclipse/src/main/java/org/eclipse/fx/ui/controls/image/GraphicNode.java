/*
 * Stand-in for e(fx)clipse 3.x GraphicNode (not served by any package registry).
 */
package org.eclipse.fx.ui.controls.image;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Shows the image found at a URL.
 */
public class GraphicNode extends ImageView {

	public void setGraphic(String url) {
		setImage(url == null ? null : new Image(url, true));
	}
}
