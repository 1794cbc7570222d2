/*
 * Working replacement of javafxsvg's PrimitiveDimensionProvider for JavaFX 21 (javafxsvg 1.3.0
 * calls the static ImageStorage API that JavaFX 21 no longer has).
 */
package de.codecentric.centerdevice.javafxsvg.dimension;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.w3c.dom.Document;

/**
 * The size of the bounds of what the document draws (its graphics primitives).
 */
public class PrimitiveDimensionProvider implements DimensionProvider {

	@Override
	public Dimension2D getDimension(Document document) {
		BridgeContext context = new BridgeContext(new UserAgentAdapter());
		try {
			Rectangle2D bounds = new GVTBuilder().build(context, document).getPrimitiveBounds();
			Dimension size = new Dimension();
			size.setSize(bounds.getWidth(), bounds.getHeight());
			return size;
		} finally {
			context.dispose();
		}
	}
}
