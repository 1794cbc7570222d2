/*
 * Reduces a sampled z/w grid to a single extreme per y sample row and answers lookups along that
 * line. The constructor scans each y row over all x samples that lie inside the optional area
 * bounds. It keeps the minimum or maximum of z or w and records that cell's x, z and w in arrays
 * indexed by y sample. getPoint interpolates linearly between neighbouring rows for any y in
 * range, and getPoints lists every row that found a value. Results are converted into the caller's
 * requested units.
 */
package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ui.fx.charts.xyz.series.XYAreaBounds;

import java.util.LinkedList;
import java.util.List;

public class Characteristic3DExtremeYLine implements Characteristic3DExtremeLine {

	private final MeasuringUnit xAxisMU;
	private final MeasuringUnit yAxisMU;

	private final MeasuringUnit zAxisMU;
	private final MeasuringUnit wAxisMU;
	
	private final double minY;
	private final double maxY;
	private final int yAxisResolution;
	
	/**
	 * Per y sample, the x coordinate of the extreme, or NaN when the row had no finite cell inside
	 * the bounds; getPoint returns null and getPoints skips such rows.
	 */
	private final double[] xValues;
	private final double[] zValues;
	/**
	 * Null when no w unit is given; in that case w is reported as NaN and wAxisMU is left unused.
	 */
	private final double[] wValues;
	
	/**
	 * The grids are read as [xIndex][yIndex], just as in the x-line variant; only the outer loop
	 * runs over y here, so the result has yAxisResolution entries.
	 */
	public Characteristic3DExtremeYLine(boolean searchForMinimum, boolean overZ, MeasuringUnit xAxisMU, MeasuringUnit yAxisMU, MeasuringUnit zAxisMU, MeasuringUnit wAxisMU, double minX, double maxX, double minY, double maxY, int xAxisResolution, int yAxisResolution, double[][]zValues, double[][]wValues, XYAreaBounds xyAreaBounds) {
		this.xAxisMU = xAxisMU;
		this.yAxisMU = yAxisMU;
		this.zAxisMU = zAxisMU;
		this.wAxisMU = wAxisMU;
		this.minY = minY;
		this.maxY = maxY;
		
		this.yAxisResolution = yAxisResolution;
		
		this.xValues = new double[yAxisResolution];
		this.zValues = new double[yAxisResolution];
		
		if(wAxisMU != null) {
			this.wValues = new double[yAxisResolution];
		}
		else {
			this.wValues = null;
		}
			
	
		for(int yIndex = 0; yIndex < yAxisResolution; yIndex++) {
			// Grid y of this row: with minY 0, maxY 40 and a resolution of 5, the rows sit at 0,
			// 10, 20, 30 and 40.
			final double y = minY + yIndex * (maxY - minY) / (yAxisResolution - 1);
			
			double mZ = Double.NaN;
			double mW = Double.NaN;
			double mX = Double.NaN;
			
			
			for(int xIndex = 0; xIndex < xAxisResolution; xIndex++) {
				double x = minX + xIndex * (maxX - minX) / (xAxisResolution - 1);
				
				
				if(xyAreaBounds == null || xyAreaBounds.contains(x, y)) {
					
					final double v = overZ? zValues[xIndex][yIndex] : wValues[xIndex][yIndex];
					
					// Cells whose compared value is NaN or infinite are ignored.
					if(!Double.isFinite(v)) {
						continue;
					}
					
					// The first finite cell inside the bounds seeds the extreme; z, w and x are
					// all taken from that same cell.
					if(!Double.isFinite(overZ? mZ : mW)) {
						mZ = zValues[xIndex][yIndex];
						mW = (wValues != null) ? wValues[xIndex][yIndex] : Double.NaN;
						mX = x;
					}
					else {
						if(searchForMinimum) {
							if(v < (overZ? mZ : mW)) {
								mZ = zValues[xIndex][yIndex];
								mW = (wValues != null) ? wValues[xIndex][yIndex] : Double.NaN;
								mX = x;
							}
						}
						else {
							// Strict comparison keeps the earliest of equal maxima: w values 2, 5,
							// 5 along x keep the second x sample.
							if(v > (overZ? mZ : mW)) {
								mZ = zValues[xIndex][yIndex];
								mW = (wValues != null) ? wValues[xIndex][yIndex] : Double.NaN;
								mX = x;
							}
						}
					}
				}
			}
			// Rows without a qualifying cell stay NaN in every array.
			this.xValues[yIndex] = mX;
			this.zValues[yIndex] = mZ;
			if(this.wValues != null) {
				this.wValues[yIndex] = mW;
			}
		}
	
	}
	
	@Override
	public ExtremePoint getPoint(double atY) {
		return getPoint(atY, xAxisMU, yAxisMU, zAxisMU, wAxisMU);
	}
	
	
	@Override
	public ExtremePoint getPoint(double atY, MeasuringUnit xAxisMU, MeasuringUnit yAxisMU, MeasuringUnit zAxisMU, MeasuringUnit wAxisMU) {
		// atY is converted into this line's own y unit so it can be checked against minY and maxY.
		final double yValue = this.yAxisMU.convert(atY, yAxisMU);
		if(yValue < minY || yValue > maxY) {
			return null;
		}
		// Fractional row position: with minY 0, maxY 40 and 5 samples, y 25 maps to index 2.5,
		// blending rows 2 and 3 half and half.
		final double yValueIndex = (yValue - minY) / (maxY - minY) * (yAxisResolution - 1);
		final double xValue;
		final double zValue;
		final double wValue;
		// An exact row position, maxY included, is read directly, which keeps index + 1 inside the
		// array.
		if(yValueIndex != (int)yValueIndex) {
			final double x1 = xValues[(int) yValueIndex];
			final double x2 = xValues[(int) yValueIndex + 1];
			
			// A neighbouring row without an extreme makes the result undefined, so null is
			// returned.
			if(!Double.isFinite(x1) || !Double.isFinite(x2)) {
				return null;
			}
			
			final double ratio = yValueIndex - (int) yValueIndex;
			xValue = x1 + (x2 - x1) * ratio;
			
			final double z1 = zValues[(int) yValueIndex];
			final double z2 = zValues[(int) yValueIndex + 1];
			
			final double w1 = (wValues != null) ? wValues[(int) yValueIndex] : Double.NaN;
			final double w2 = (wValues != null) ? wValues[(int) yValueIndex + 1] : Double.NaN;
			
			zValue = z1 + (z2 - z1) * ratio; 
			wValue = w1 + (w2 - w1) * ratio;
		}
		else {
			xValue = xValues[(int) yValueIndex];
			if(!Double.isFinite(xValue)) {
				return null;
			}
			
			zValue = zValues[(int) yValueIndex];
			wValue = (wValues != null) ? wValues[(int) yValueIndex] : Double.NaN;
		}
		// The result's y is atY unchanged, in the caller's unit; x, z and w are converted from
		// this line's units.
		return new ExtremePoint(xAxisMU.convert(xValue, this.xAxisMU), atY, zAxisMU.convert(zValue, this.zAxisMU), wValues != null ? wAxisMU.convert(wValue, this.wAxisMU) : Double.NaN);
	}
	
	
	@SuppressWarnings("unused")
	@Override
	public List<ExtremePoint> getPoints(MeasuringUnit xAxisMU, MeasuringUnit yAxisMU, MeasuringUnit zAxisMU, MeasuringUnit wAxisMU) {
		final List<ExtremePoint> points = new LinkedList<ExtremePoint>();
		for(int yIndex = 0; yIndex < yAxisResolution; yIndex++) {
			double x = xValues[yIndex];
			
			if(Double.isFinite(x)) {
				// The row's y is recomputed from its index because only x, z and w are stored.
				double y = minY + yIndex * (maxY - minY) / (yAxisResolution - 1);
				double z = zValues[yIndex];
				double w = wValues != null ? wValues[yIndex] : Double.NaN;
				
				points.add(new ExtremePoint(xAxisMU.convert(x, this.xAxisMU), yAxisMU.convert(y, this.yAxisMU), zAxisMU.convert(z, this.zAxisMU), wValues != null ? wAxisMU.convert(w, this.wAxisMU) : Double.NaN));
			}
		}
		return points;
	}
}
