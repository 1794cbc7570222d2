/*
 * Working replacement of javafxsvg's DimensionProvider for JavaFX 21 (javafxsvg 1.3.0 calls the
 * static ImageStorage API that JavaFX 21 no longer has).
 */
package de.codecentric.centerdevice.javafxsvg.dimension;

import java.awt.geom.Dimension2D;

import org.w3c.dom.Document;

/**
 * The size an SVG document is drawn at when the image asks for none.
 */
public interface DimensionProvider {

	Dimension2D getDimension(Document document);
}
