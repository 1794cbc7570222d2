/*
 * Lists line styles and turns each into either an AWT Stroke or a JavaFX Line, scaling the dash
 * lengths by the line width. getGraphic uses the JavaFX form as a small black preview.
 */
package de.selnenia.ewms.core.charts;

import de.selnenia.ui.model.UILabeledElement;

import java.awt.BasicStroke;
import java.awt.Stroke;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;

public enum LineType implements UILabeledElement
{
	None,
	Solid,
	LongDash,
	MediumDash,
	ShortDash,
	Dotted,
	DashDotted,
	DashWithTwoDots;

	/**
	 * None, and any constant without a case, yields null. Dash lengths scale with width, so
	 * LongDash at width 2 gives 20 units on and 20 off. The dot in Dotted and DashDotted stays 1
	 * unit long at any width.
	 */
	public Stroke createStroke(float strokeWidth)
	{
		switch (this)
		{
		case Solid:
			return new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);

		case LongDash:
			return new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
					new float[] { 10 * strokeWidth, 10 * strokeWidth }, 0);

		case MediumDash:
			return new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
					new float[] { 6 * strokeWidth, 6 * strokeWidth }, 0);

		case ShortDash:
			return new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
					new float[] { 3 * strokeWidth, 3 * strokeWidth }, 0);

		case Dotted:
			return new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
					new float[] { 1f, 3 * strokeWidth }, 0);

		case DashDotted:
			return new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
					new float[] { 3 * strokeWidth, 3 * strokeWidth, 1f, 3 * strokeWidth }, 0);

		case DashWithTwoDots:
			return new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
					new float[] { 4 * strokeWidth, 4 * strokeWidth, 1f, 2f, 1f, 4 * strokeWidth }, 0);

		default:
			return null;
		}
	}

	/**
	 * Draws a diagonal from (0, width) to (width, 0). None returns null even though a line was
	 * already built. Solid hits the default branch with an empty dash array, which gives a
	 * continuous line. The factors differ from createStroke: LongDash at lineWidth 1 gives 7.54 on
	 * and 7.54 off.
	 */
	public Line createFXStroke(double width, double lineWidth, Paint color)
	{
		Line line = new Line(0, width, width, 0);
		line.setStrokeWidth(lineWidth);
		line.setStroke(color);
		
		switch (this)
		{
		case None:
			return null;

		case LongDash:
			line.getStrokeDashArray().addAll(lineWidth * 7.54, lineWidth * 7.54);
			break;

		case MediumDash:
			line.getStrokeDashArray().addAll(lineWidth * 4.52, lineWidth * 4.52);
			break;

		case ShortDash:
			line.getStrokeDashArray().addAll(lineWidth * 3.23, lineWidth * 3.23);
			break;

		case Dotted:
			line.getStrokeDashArray().addAll(1d, lineWidth * 3.5d);
			break;

		case DashDotted:
			line.getStrokeDashArray().addAll(lineWidth * 3d, lineWidth * 3d, 1d, lineWidth * 3d);
			break;

		case DashWithTwoDots:
			line.getStrokeDashArray().addAll(lineWidth * 3d, lineWidth * 3d, 1d, 2d, 1d, lineWidth * 3d);
			break;

		default:
			break;
		}
		
		return line;
	}

	/**
	 * Returns a 16 by 16 diagonal at width 1, or null for None.
	 */
	@Override
	public Shape getGraphic()
	{
		return createFXStroke(16, 1, Color.BLACK);
	}
}
