/*
 * Builds chart marker shapes for each constant, either as an AWT shape centred on the origin or as
 * a styled JavaFX shape, mostly laid out in a box from 0 to size. Sizes are scaled per constant
 * from one size argument. None falls to the default branch of both factories and so yields null.
 * getGraphic reuses the JavaFX factory to give each constant a small preview node.
 */
package de.selnenia.ewms.core.charts;

import de.selnenia.ui.model.UILabeledElement;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;

import org.jfree.chart.util.ShapeUtils;

public enum ShapeType implements UILabeledElement {

	/**
	 * no Marker to display shape type.
	 */
	None,

	/**
	 * A circle.
	 */
	Circle,

	/**
	 * A rectangle.
	 */
	Rectangle,

	/**
	 * A lozenge.
	 */
	Diamod,

	/**
	 * A regular cross.
	 */
	RegularCross,

	/**
	 * A diagonal cross.
	 */
	DiagonalCross,

	/**
	 * The up triangle.
	 */
	UpTriangle,

	/**
	 * The down triangle.
	 */
	DownTriangle,

	/**
	 * The left triangle.
	 */
	LeftTriangle,

	/**
	 * The right triangle.
	 */
	RightTriangle;

	/**
	 * Shapes are centred on the origin, so size 10 gives a circle or square spanning -5 to 5 on
	 * both axes. The ShapeUtils shapes take half the size as their extent.
	 */
	public Shape createAWTShape(float size) {
		switch (this) {
		case Circle:
			return new Ellipse2D.Double(-size / 2, -size / 2, size, size);

		case Rectangle:
			return new Rectangle2D.Double(-size / 2, -size / 2, size, size);

		case Diamod:
			return ShapeUtils.createDiamond(size / 2);

		case RegularCross:
			return ShapeUtils.createRegularCross(size / 2, size / 6);

		case DiagonalCross:
			// The diagonal cross uses its own divisors: size 15 gives an extent of 6 and an arm
			// half-width of 2.
			return ShapeUtils.createDiagonalCross(size / 2.5f, size / 7.5f);

		case UpTriangle:
			return ShapeUtils.createUpTriangle(size / 2);

		case DownTriangle:
			return ShapeUtils.createDownTriangle(size / 2);

		// The vertical edge is at x = -size/2 and the apex is at (size/2, 0). RightTriangle below
		// mirrors this.
		case LeftTriangle: {
			GeneralPath path = new GeneralPath();
			path.moveTo(-size / 2, -size / 2);
			path.lineTo(size / 2, 0);
			path.lineTo(-size / 2, size / 2);
			path.closePath();
			return path;
		}

		case RightTriangle: {
			GeneralPath path = new GeneralPath();
			path.moveTo(size / 2, -size / 2);
			path.lineTo(size / 2, size / 2);
			path.lineTo(-size / 2, 0);
			path.closePath();
			return path;
		}

		default:
			return null;
		}
	}

	/**
	 * Polygons use local coordinates from 0 to size. Circle is the exception: it is centred at (0,
	 * 0) with radius size/2. Both paints are applied as given, so null leaves that paint unset.
	 */
	public javafx.scene.shape.Shape createFXShape(double size, Paint strokeColor, Paint fillColor) {
		switch (this) {
		case Circle: {
			Circle circle = new Circle(size / 2, fillColor);
			circle.setStroke(strokeColor);
			return circle;
		}

		case Rectangle: {
			Rectangle rect = new Rectangle(size, size, fillColor);
			rect.setStroke(strokeColor);
			return rect;
		}

		case Diamod: {
			Polygon polygon = new Polygon();
			polygon.getPoints().addAll(
					new Double[] {
							size / 2, 0.0,
							size, size / 2,
							size / 2, size,
							0.0, size / 2
					});
			polygon.setFill(fillColor);
			polygon.setStroke(strokeColor);
			return polygon;
		}

		case RegularCross: {
			Polygon polygon = new Polygon();
			// The twelve vertices trace a plus sign on a grid of thirds, so each arm is one third
			// of size wide. For size 6 the vertical arm spans x from 2 to 4.
			polygon.getPoints().addAll(
					new Double[] { size * 2.0 / 6.0, 0.0,
							size * 4.0 / 6.0, 0.0,
							size * 4.0 / 6.0, size * 2.0 / 6.0,
							size, size * 2.0 / 6.0,
							size, size * 4.0 / 6.0,
							size * 4.0 / 6.0, size * 4.0 / 6.0,
							size * 4.0 / 6.0, size,
							size * 2.0 / 6.0, size,
							size * 2.0 / 6.0, size * 4.0 / 6.0,
							0.0, size * 4.0 / 6.0,
							0.0, size * 2.0 / 6.0,
							size * 2.0 / 6.0, size * 2.0 / 6.0 });
			polygon.setFill(fillColor);
			polygon.setStroke(strokeColor);
			return polygon;
		}

		case DiagonalCross: {
			// JavaFX rotates about the node's centre, so the cross stays in place. Dividing by 1.1
			// shrinks it first, so size 11 builds a 10-wide cross.
			javafx.scene.shape.Shape shape = RegularCross.createFXShape(size / 1.1, strokeColor, fillColor);
			shape.setRotate(45);
			return shape;
		}

		case UpTriangle: {
			Polygon polygon = new Polygon();
			polygon.getPoints().addAll(new Double[] { size / 2, 0.0, size, size, 0.0, size });
			polygon.setFill(fillColor);
			polygon.setStroke(strokeColor);
			return polygon;
		}

		case DownTriangle: {
			Polygon polygon = new Polygon();
			polygon.getPoints().addAll(new Double[] { 0.0, 0.0, size, 0.0, size / 2, size });
			polygon.setFill(fillColor);
			polygon.setStroke(strokeColor);
			return polygon;
		}

		case LeftTriangle: {
			Polygon polygon = new Polygon();
			polygon.getPoints().addAll(new Double[] { 0.0, 0.0, size, size / 2, 0.0, size });
			polygon.setFill(fillColor);
			polygon.setStroke(strokeColor);
			return polygon;
		}

		case RightTriangle: {
			Polygon polygon = new Polygon();
			polygon.getPoints().addAll(new Double[] { size, 0.0, size, size, 0.0, size / 2 });
			polygon.setFill(fillColor);
			polygon.setStroke(strokeColor);
			return polygon;
		}

		default:
			return null;
		}
	}

	@Override
	public Node getGraphic() {
		// The preview is 10 pixels with a black outline and gray fill, and it is null for None.
		return createFXShape(10, Color.BLACK, Color.GRAY);
	}

}
