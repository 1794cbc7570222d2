/*
 * Reduces a sampled z/w grid to a single extreme per x sample column and answers lookups along
 * that line. The constructor scans each x column over all y samples that lie inside the optional
 * area bounds. It keeps the minimum or maximum of z or w and stores that cell's y, z and w in
 * arrays indexed by x sample. getPoint interpolates linearly between neighbouring columns for any
 * x in range, and getPoints lists every column that found a value. Both convert their results into
 * the units the caller asks for.
 */
package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ui.fx.charts.xyz.series.XYAreaBounds;

import java.util.LinkedList;
import java.util.List;

public class Characteristic3DExtremeXLine implements Characteristic3DExtremeLine{
	private final MeasuringUnit xAxisMU;
	private final MeasuringUnit yAxisMU;

	private final MeasuringUnit zAxisMU;
	private final MeasuringUnit wAxisMU;
	
	private final double minX;
	private final double maxX;
	private final int xAxisResolution;
	
	/**
	 * Per x sample, the y coordinate where the extreme was found, or NaN when the column had no
	 * finite cell inside the bounds; that NaN is what makes getPoint return null and getPoints
	 * skip the column.
	 */
	private final double[] yValues;
	private final double[] zValues;
	/**
	 * Allocated only when a w unit is given; when null, every returned point carries NaN for w and
	 * wAxisMU is never used for conversion.
	 */
	private final double[] wValues;
	
	/**
	 * The grids are indexed [xIndex][yIndex] and sampled evenly from minX to maxX and from minY to
	 * maxY. overZ picks which grid is compared, searchForMinimum picks the direction, and a
	 * non-null xyAreaBounds limits which cells count.
	 */
	public Characteristic3DExtremeXLine(boolean searchForMinimum, boolean overZ, MeasuringUnit xAxisMU, MeasuringUnit yAxisMU, MeasuringUnit zAxisMU, MeasuringUnit wAxisMU, double minX, double maxX, double minY, double maxY, int xAxisResolution, int yAxisResolution, double[][]zValues, double[][]wValues, XYAreaBounds xyAreaBounds) {
		this.xAxisMU = xAxisMU;
		this.yAxisMU = yAxisMU;
		this.zAxisMU = zAxisMU;
		this.wAxisMU = wAxisMU;
		this.minX = minX;
		this.maxX = maxX;
		
		this.xAxisResolution = xAxisResolution;
		
		this.yValues = new double[xAxisResolution];
		this.zValues = new double[xAxisResolution];
		
		if(wAxisMU != null) {
			this.wValues = new double[xAxisResolution];
		}
		else {
			this.wValues = null;
		}
			
	
		for(int xIndex = 0; xIndex < xAxisResolution; xIndex++) {
			// Grid x of this column: with minX 0, maxX 100 and a resolution of 5, the columns sit
			// at 0, 25, 50, 75 and 100.
			final double x = minX + xIndex * (maxX - minX) / (xAxisResolution - 1);
			
			double mZ = Double.NaN;
			double mW = Double.NaN;
			double mY = Double.NaN;
			
			
			for(int yIndex = 0; yIndex < yAxisResolution; yIndex++) {
				double y = minY + yIndex * (maxY - minY) / (yAxisResolution - 1);
				
				
				if(xyAreaBounds == null || xyAreaBounds.contains(x, y)) {
					
					final double v = overZ? zValues[xIndex][yIndex] : wValues[xIndex][yIndex];
					
					// Non-finite cells are skipped, so a gap in the grid never becomes the
					// extreme.
					if(!Double.isFinite(v)) {
						continue;
					}
					
					// The running extreme stays NaN until the first finite cell inside the bounds,
					// which seeds it without any comparison; z and w are taken from the same cell
					// so the stored point stays consistent.
					if(!Double.isFinite(overZ? mZ : mW)) {
						mZ = zValues[xIndex][yIndex];
						mW = (wValues != null) ? wValues[xIndex][yIndex] : Double.NaN;
						mY = y;
					}
					else {
						if(searchForMinimum) {
							// The strict comparison keeps the first of equal values: for z values
							// NaN, 3, 1, 1 along y, the minimum stays at the third sample, not the
							// fourth.
							if(v < (overZ? mZ : mW)) {
								mZ = zValues[xIndex][yIndex];
								mW = (wValues != null) ? wValues[xIndex][yIndex] : Double.NaN;
								mY = y;
							}
						}
						else {
							if(v > (overZ? mZ : mW)) {
								mZ = zValues[xIndex][yIndex];
								mW = (wValues != null) ? wValues[xIndex][yIndex] : Double.NaN;
								mY = y;
							}
						}
					}
				}
			}
			// A column with no qualifying cell keeps NaN in every array.
			this.yValues[xIndex] = mY;
			this.zValues[xIndex] = mZ;
			if(this.wValues != null) {
				this.wValues[xIndex] = mW;
			}
		}
	
	}
	@Override
	public ExtremePoint getPoint(double atValue) {
		return getPoint(atValue, xAxisMU, yAxisMU, zAxisMU, wAxisMU);
	}
	
	@Override
	public ExtremePoint getPoint(double atX, MeasuringUnit xAxisMU, MeasuringUnit yAxisMU, MeasuringUnit zAxisMU, MeasuringUnit wAxisMU) {
		// The requested x is converted between the caller's unit and this line's own x unit before
		// it is checked against the sampled range; outside that range there is no point.
		final double xValue = this.xAxisMU.convert(atX, xAxisMU);
		if(xValue < minX || xValue > maxX) {
			return null;
		}
		// Fractional sample position: with minX 0, maxX 10 and 11 samples, x 2.5 gives index 2.5,
		// so a ratio of 0.5 blends samples 2 and 3.
		final double xValueIndex = (xValue - minX) / (maxX - minX) * (xAxisResolution - 1);
		final double yValue;
		final double zValue;
		final double wValue;
		// Exact sample positions, maxX included, take the else branch, so index + 1 is read only
		// when a next sample exists.
		if(xValueIndex != (int)xValueIndex) {
			final double y1 = yValues[(int) xValueIndex];
			final double y2 = yValues[(int) xValueIndex + 1];
			
			// If either neighbouring column had no extreme, interpolation would mix in NaN, so no
			// point is returned.
			if(!Double.isFinite(y1) || !Double.isFinite(y2)) {
				return null;
			}
			
			final double ratio = xValueIndex - (int) xValueIndex;
			yValue = y1 + (y2 - y1) * ratio;
			
			final double z1 = zValues[(int) xValueIndex];
			final double z2 = zValues[(int) xValueIndex + 1];
			
			final double w1 = (wValues != null) ? wValues[(int) xValueIndex] : Double.NaN;
			final double w2 = (wValues != null) ? wValues[(int) xValueIndex + 1] : Double.NaN;
			
			zValue = z1 + (z2 - z1) * ratio; 
			wValue = w1 + (w2 - w1) * ratio;
		}
		else {
			yValue = yValues[(int) xValueIndex];
			if(!Double.isFinite(yValue)) {
				return null;
			}
			
			zValue = zValues[(int) xValueIndex];
			wValue = (wValues != null) ? wValues[(int) xValueIndex] : Double.NaN;
		}
		// The result's x is atX as given, already in the caller's unit; y, z and w are converted
		// from this line's units into the requested ones.
		return new ExtremePoint(atX, yAxisMU.convert(yValue, this.yAxisMU), zAxisMU.convert(zValue, this.zAxisMU), wValues != null ? wAxisMU.convert(wValue, this.wAxisMU) : Double.NaN);
	}

	
	
	@SuppressWarnings("unused")
	@Override
	public List<ExtremePoint> getPoints(MeasuringUnit xAxisMU, MeasuringUnit yAxisMU, MeasuringUnit zAxisMU, MeasuringUnit wAxisMU) {
		final List<ExtremePoint> points = new LinkedList<ExtremePoint>();
		for(int xIndex = 0; xIndex < xAxisResolution; xIndex++) {
			double y = yValues[xIndex];
			
			if(Double.isFinite(y)) {
				// Only y, z and w are stored per column, so the grid x is rebuilt from the index
				// with the same spacing the constructor used.
				double x = minX + xIndex * (maxX - minX) / (xAxisResolution - 1);
				double z = zValues[xIndex];
				double w = wValues != null ? wValues[xIndex] : Double.NaN;
				
				points.add(new ExtremePoint(xAxisMU.convert(x, this.xAxisMU), yAxisMU.convert(y, this.yAxisMU), zAxisMU.convert(z, this.zAxisMU), wValues != null ? wAxisMU.convert(w, this.wAxisMU) : Double.NaN));
			}
		}
		return points;
	}
	
}
