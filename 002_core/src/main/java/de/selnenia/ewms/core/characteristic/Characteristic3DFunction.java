/*
 * Holds a characteristic map as a regular grid of z values, and optionally w values, over a
 * rectangular x/y range, with each axis carrying its own measuring unit. Public methods take
 * coordinates in any caller unit, convert them into the axis units, look up values by bilinear
 * interpolation between grid nodes, and convert results back into a requested unit. An optional
 * polygon of x/y points limits the valid area: lookups outside it give NaN, and searches and range
 * queries pass over it. The editing methods each end by clearing the cached extreme lines, so
 * getExtremeXLine and getExtremeYLine rebuild them from the current arrays.
 */
package de.selnenia.ewms.core.characteristic;

import de.selnenia.ewms.core.json.JsonUtils;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ui.fx.charts.xyz.series.AreaSurfaceEditMode;
import de.selnenia.ui.fx.charts.xyz.series.XYAreaBounds;

import javafx.geometry.Point2D;

/**
 * All stored coordinates and values are kept in the axis units given at construction, and every
 * unit-taking overload converts into those units first; grid node i on the x axis sits at minX + i
 * * (maxX - minX) / (xAxisResolution - 1), so minX=0, maxX=100, resolution 11 gives nodes 0, 10,
 * ..., 100, and the y axis works the same way.
 */
public class Characteristic3DFunction {

	private final MeasuringUnit xAxisMU;
	private final MeasuringUnit yAxisMU;
	private final MeasuringUnit zAxisMU;
	private final MeasuringUnit wAxisMU;

	private final double minX;
	private final double maxX;
	private final double minY;
	private final double maxY;

	private final int xAxisResolution;
	private final int yAxisResolution;

	/**
	 * Indexed as zValues[xIndex][yIndex]; the arrays are created once in the constructor and only
	 * ever written element by element, so their size stays fixed for the object's life.
	 */
	private final double[][] zValues;
	/**
	 * Stays null when no w axis unit was given; every w method checks for that and answers NaN or
	 * throws instead of reading it.
	 */
	private final double[][] wValues;

	/**
	 * Flat polygon in axis units, laid out as x0, y0, x1, y1 and so on, so even indices are x and
	 * odd indices are y.
	 */
	private double[] xyBounds;
	/**
	 * Built lazily from xyBounds by getXYBounds, so it may be null while xyBounds is set, for
	 * example after an instance is rebuilt by parse.
	 */
	private transient XYAreaBounds xyAreaBounds;

	/**
	 * One cache per line direction, each holding up to four lines keyed by minimum or maximum and
	 * by z or w; created on first use and emptied by clearCache.
	 */
	private transient Characteristic3DExtremeLineCache<Characteristic3DExtremeXLine> extremeXLineCache;
	private transient Characteristic3DExtremeLineCache<Characteristic3DExtremeYLine> extremeYLineCache;

	/**
	 * The caller's xyBounds array is stored as given, not copied, and the w grid is only allocated
	 * when a w unit is present.
	 */
	public Characteristic3DFunction(MeasuringUnit xAxisMU, MeasuringUnit yAxisMU, MeasuringUnit zAxisMU, MeasuringUnit wAxisMU, double minX, double maxX, double minY, double maxY, int xAxisResolution, int yAxisResolution, double[] xyBounds) {
		this.xAxisMU = xAxisMU;
		this.yAxisMU = yAxisMU;
		this.zAxisMU = zAxisMU;
		this.wAxisMU = wAxisMU;
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		this.xAxisResolution = xAxisResolution;
		this.yAxisResolution = yAxisResolution;
		this.zValues = new double[xAxisResolution][yAxisResolution];
		if (wAxisMU != null) {
			this.wValues = new double[xAxisResolution][yAxisResolution];
		} else {
			this.wValues = null;
		}
		this.xyBounds = xyBounds;
		if (xyBounds != null) {
			this.xyAreaBounds = new XYAreaBounds(xyBounds);
		}
	}

	public MeasuringUnit getXAxisMU() {
		return xAxisMU;
	}

	public MeasuringUnit getYAxisMU() {
		return yAxisMU;
	}

	public MeasuringUnit getZAxisMU() {
		return zAxisMU;
	}

	public MeasuringUnit getWAxisMU() {
		return wAxisMU;
	}

	public double[] getXValues() {
		return getXValues(xAxisMU);
	}

	/**
	 * Returns the grid node x positions converted into the given unit; the parameter shadows the
	 * field, which is why the source unit is written as this.xAxisMU.
	 */
	public double[] getXValues(MeasuringUnit xAxisMU) {
		double[] returnArray = new double[xAxisResolution];
		for (int i = 0; i < xAxisResolution; i++) {
			returnArray[i] = xAxisMU.convert(minX + (i * (maxX - minX) / (xAxisResolution - 1)), this.xAxisMU);
		}
		return returnArray;
	}

	public double[] getYValues() {
		return getYValues(yAxisMU);
	}

	public double[] getYValues(MeasuringUnit yAxisMU) {
		double[] returnArray = new double[yAxisResolution];
		for (int i = 0; i < yAxisResolution; i++) {
			returnArray[i] = yAxisMU.convert(minY + (i * (maxY - minY) / (yAxisResolution - 1)), this.yAxisMU);
		}
		return returnArray;
	}

	/**
	 * Walks the grid along y in the column at the given x and looks for the first y where the
	 * surface reaches zValue on the requested side of yReferenceValue, inside the area bounds; if
	 * none crosses, it falls back to the grid node y whose z lies closest to zValue.
	 */
	public double getClosesYByXZ(MeasuringUnit xValueMU, double xValue, MeasuringUnit zValueMU, double zValue, boolean maximizeY, MeasuringUnit yValueMU, double yReferenceValue, double zReferenceValue) {
		// Values outside the x range get NaN at once, which also keeps the column index used below
		// within the array.
		xValue = xAxisMU.convert(xValue, xValueMU);
		if (xValue < minX || xValue > maxX)
			return Double.NaN;

		yReferenceValue = yAxisMU.convert(yReferenceValue, yValueMU);
		zReferenceValue = zAxisMU.convert(zReferenceValue, zValueMU);
		zValue = zAxisMU.convert(zValue, zValueMU);

		// Fractional column position; with minX=0, maxX=100 and 11 nodes, x=25 gives index 2.5 and
		// xRatio 0.5, so each z below is the midpoint of columns 2 and 3.
		double xValueIndex = (xValue - minX) / (maxX - minX) * (xAxisResolution - 1);
		double xRatio = xValueIndex - (int)xValueIndex;
		// The fallback only accepts a node whose z is closer to zValue than the reference z is; if
		// none qualifies, yReferenceValue itself comes back.
		double distance = Math.abs(zValue - zReferenceValue);
		double yValue = yReferenceValue;
		XYAreaBounds xyBounds = getXYBounds();
		for (int i = 0; i < yAxisResolution - 1; i++) {
			double y1Value = minY + (maxY - minY) * i / (yAxisResolution - 1);
			double y2Value = minY + (maxY - minY) * (i + 1) / (yAxisResolution - 1);
			// When xRatio is 0 the x value hits a column exactly, and column index + 1 is not
			// read, which keeps x == maxX from running past the last column.
			double z1 = xRatio == 0 ? zValues[(int)xValueIndex][i] : zValues[(int)xValueIndex][i] + (zValues[(int)xValueIndex + 1][i] - zValues[(int)xValueIndex][i]) * xRatio;
			double z2 = xRatio == 0 ? zValues[(int)xValueIndex][i + 1] : zValues[(int)xValueIndex][i + 1] + (zValues[(int)xValueIndex + 1][i + 1] - zValues[(int)xValueIndex][i + 1]) * xRatio;
			// The test holds for rising and falling segments alike, so a crossing is found
			// whichever way z runs along y.
			if ((z1 <= zValue && zValue <= z2) || (z1 >= zValue && zValue >= z2)) {
				// Linear position of zValue inside the segment: z1=10, z2=20, zValue=14 gives
				// yRatio 0.4, and with y1=0, y2=5 the candidate is y=2.
				double yRatio = (zValue - z1) / (z2 - z1);
				double yValueCand = y1Value + (y2Value - y1Value) * yRatio;
				// Only the first crossing in scan order (from minY upward) that lies past the
				// reference in the wanted direction and inside the bounds is returned.
				if (((maximizeY && yValueCand > yReferenceValue) ||
						(!maximizeY && yValueCand < yReferenceValue)) &&
						(xyBounds == null || xyBounds.contains(xValue, yValueCand))) {
					return yValueMU.convert(yValueCand, yAxisMU);
				}
			}

			// Both ends of every segment are checked against the running best, so each inner node
			// is tested twice and the last node is tested once.
			if (Math.abs(z1 - zValue) < distance && 
					((maximizeY && y1Value > yReferenceValue) || (!maximizeY && y1Value < yReferenceValue)) && 
					(xyBounds == null || xyBounds.contains(xValue, y1Value))) {
				yValue = y1Value;
				distance = Math.abs(z1 - zValue);
			}

			if (Math.abs(z2 - zValue) < distance && 
					((maximizeY && y2Value > yReferenceValue) || (!maximizeY && y2Value < yReferenceValue)) &&
					(xyBounds == null || xyBounds.contains(xValue, y2Value))) {
				yValue = y2Value;
				distance = Math.abs(z2 - zValue);
			}
		}
		return yValue;
	}

	/**
	 * Copies row by row into the existing grid instead of replacing it, so any array reference
	 * handed out earlier sees the new values; a shape mismatch throws before or during the copy,
	 * which can leave earlier rows already overwritten.
	 */
	public void setZValues(double[][] zValues) {
		if (zValues.length != this.zValues.length)
			throw new IllegalArgumentException("given zValues size does not match needed size");

		for (int x = 0; x < zValues.length; x++) {
			if (zValues[x].length != this.zValues[x].length)
				throw new IllegalArgumentException("given zValues size does not match needed size");
			System.arraycopy(zValues[x], 0, this.zValues[x], 0, zValues[x].length);
		}

		// Cached extreme lines were computed from the old values and must be rebuilt.
		clearCache();
	}

	/**
	 * Throws IllegalStateException when the object was built without a w unit, since no w grid
	 * exists to copy into.
	 */
	public void setWValues(double[][] wValues) {
		if (this.wValues == null)
			throw new IllegalStateException("trying to set w values, while no array exist");
		if (wValues.length != this.wValues.length)
			throw new IllegalArgumentException("given wValues size does not match needed size");

		for (int x = 0; x < wValues.length; x++) {
			if (wValues[x].length != this.wValues[x].length)
				throw new IllegalArgumentException("given wValues size does not match needed size");
			System.arraycopy(wValues[x], 0, this.wValues[x], 0, wValues[x].length);
		}

		clearCache();
	}

	/**
	 * Hands out one shared bounds object built from the stored polygon in axis units, or null when
	 * there are no bounds.
	 */
	public XYAreaBounds getXYBounds() {
		if (xyBounds == null) {
			return null;
		}
		if (xyAreaBounds == null) {
			xyAreaBounds = new XYAreaBounds(xyBounds);
		}
		return xyAreaBounds;
	}

	/**
	 * Builds a fresh bounds object with every polygon point converted into the given display
	 * units; the stored polygon is not changed.
	 */
	public XYAreaBounds getXYBounds(MeasuringUnit xAxisDisplayMU, MeasuringUnit yAxisDisplayMU) {
		if (xyBounds == null) {
			return null;
		}

		double[] polygonPoints = new double[xyBounds.length];
		for (int i = 0; i < xyBounds.length; i++) {
			if (i % 2 == 0) {
				polygonPoints[i] = xAxisDisplayMU.convert(xyBounds[i], xAxisMU);
			} else {
				polygonPoints[i] = yAxisDisplayMU.convert(xyBounds[i], yAxisMU);
			}
		}
		return new XYAreaBounds(polygonPoints);
	}

	/**
	 * Stores the given polygon converted from display units into axis units, or removes the bounds
	 * when null; the flat array holds two entries per point.
	 */
	public void setXYBounds(XYAreaBounds areaBounds, MeasuringUnit xAxisDisplayMU, MeasuringUnit yAxisDisplayMU) {
		if (areaBounds != null) {
			this.xyBounds = new double[areaBounds.getPoints().length * 2];
			int i = 0;
			for (Point2D p : areaBounds.getPoints()) {
				this.xyBounds[i * 2] = xAxisMU.convert(p.getX(), xAxisDisplayMU);
				this.xyBounds[i * 2 + 1] = yAxisMU.convert(p.getY(), yAxisDisplayMU);
				i++;
			}
			// Rebuilt here so that getXYBounds never returns an object built from the previous
			// polygon.
			this.xyAreaBounds = new XYAreaBounds(xyBounds);
		} else {
			this.xyBounds = null;
			this.xyAreaBounds = null;
		}

		// Extreme lines depend on the area bounds, so they are dropped as well.
		clearCache();
	}

	/**
	 * Edits the grid in a window around editPoint whose half widths are xRadius and yRadius,
	 * weighting each node by a smooth bump that is 1 at the centre and falls to 0 at the radius;
	 * Amplify and Reduce add or subtract a fixed amount, while Equate pulls nodes toward an
	 * average taken around initialPoint.
	 */
	public void modifyZWValues(AreaSurfaceEditMode editMode, Point2D initialPoint, Point2D editPoint, double xRadius, double yRadius, double zAmplitude, double wAmplitude, MeasuringUnit xAxisDisplayMU, MeasuringUnit yAxisDisplayMU, MeasuringUnit zAxisDisplayMU, MeasuringUnit wAxisDisplayMU) {
		double editX = xAxisMU.convert(editPoint.getX(), xAxisDisplayMU);
		double editY = yAxisMU.convert(editPoint.getY(), yAxisDisplayMU);
		xRadius = xAxisMU.convert(xRadius, xAxisDisplayMU);
		yRadius = yAxisMU.convert(yRadius, yAxisDisplayMU);
		// Centre and radius as fractional grid indices; e.g. centre index 4.3 and delta 1.5 give
		// the range 2.8 to 5.8, which the next lines round inward to nodes 3 to 5 and clamp to the
		// grid.
		double xCenterIndex = (xAxisResolution - 1) * (editX - minX) / (maxX - minX);
		double yCenterIndex = (yAxisResolution - 1) * (editY - minY) / (maxY - minY);
		double xIndexDelta = (xAxisResolution - 1) * xRadius / (maxX - minX);
		double yIndexDelta = (yAxisResolution - 1) * yRadius / (maxY - minY);
		int minXIndex = Math.max(0, (int)Math.ceil(xCenterIndex - xIndexDelta));
		int maxXIndex = Math.min(xAxisResolution -1, (int)(xCenterIndex + xIndexDelta));
		int minYIndex = Math.max(0, (int)Math.ceil(yCenterIndex - yIndexDelta));
		int maxYIndex = Math.min(yAxisResolution -1, (int)(yCenterIndex + yIndexDelta));

		double weightetAverageZ = 0;
		double weightetAverageW = 0;
		// The average is taken in a window of the same size centred on initialPoint, with a linear
		// weight and only over finite values; an empty or all-NaN window leaves the average NaN,
		// and the later checks then skip that grid.
		if (editMode == AreaSurfaceEditMode.Equate) {
			double initialX = xAxisMU.convert(initialPoint.getX(), xAxisDisplayMU);
			double initialY = yAxisMU.convert(initialPoint.getY(), yAxisDisplayMU);
			double initialXIndex = (xAxisResolution - 1) * (initialX - minX) / (maxX - minX);
			double initialYIndex = (yAxisResolution - 1) * (initialY - minY) / (maxY - minY);
			int initialMinXIndex = Math.max(0, (int)Math.ceil(initialXIndex - xIndexDelta));
			int initialMaxXIndex = Math.min(xAxisResolution -1, (int)(initialXIndex + xIndexDelta));
			int initialMinYIndex = Math.max(0, (int)Math.ceil(initialYIndex - yIndexDelta));
			int initialMaxYIndex = Math.min(yAxisResolution -1, (int)(initialYIndex + yIndexDelta));

			double cZ = 0;
			double cW = 0;
			for (int xIndex = initialMinXIndex; xIndex <= initialMaxXIndex; xIndex++) {
				double x = minX + (maxX - minX) * xIndex / (xAxisResolution - 1);
				double xRatio = Math.min(1, 1 - Math.abs(initialX - x) / xRadius);
				for (int yIndex = initialMinYIndex; yIndex <= initialMaxYIndex; yIndex++) {
					double y = minY + (maxY - minY) * yIndex / (yAxisResolution - 1);
					double yRatio = Math.min(1, 1 - Math.abs(initialY - y) / yRadius);
					double ratio = xRatio * yRatio;
					if (Double.isFinite(zValues[xIndex][yIndex])) {
						weightetAverageZ += zValues[xIndex][yIndex] * ratio;
						cZ += ratio;
					}
					if (wValues != null && Double.isFinite(wValues[xIndex][yIndex])) {
						weightetAverageW += wValues[xIndex][yIndex] * ratio;
						cW += ratio;
					}
				}
			}
			weightetAverageZ = cZ > 0 ? weightetAverageZ / cZ : Double.NaN;
			weightetAverageW = cW > 0 ? weightetAverageW / cW : Double.NaN;
			// In Equate mode the amplitude is a blend factor rather than a value in z units: 50
			// becomes 1.0, which moves a node at full weight all the way to the average, and 25
			// moves it halfway.
			zAmplitude = zAmplitude / 50;
			wAmplitude = wAmplitude / 50;
		} else {
			// For Amplify and Reduce the amplitude is a change in display units and is brought
			// into axis units; without a w axis it becomes NaN, so the w grid is never touched.
			zAmplitude = zAxisMU.convert(zAmplitude, zAxisDisplayMU);
			wAmplitude = wAxisMU != null ? wAxisMU.convert(wAmplitude, wAxisDisplayMU) : Double.NaN;
		}

		for (int xIndex = minXIndex; xIndex <= maxXIndex; xIndex++) {
			double x = minX + (maxX - minX) * xIndex / (xAxisResolution - 1);
			// Linear closeness is 1 at the centre and 0 at the radius, e.g. a node half a radius
			// away gets 0.5.
			double xRatio = Math.min(1, 1 - Math.abs(editX - x) / xRadius);
			// Reshapes the linear weight into a smooth S curve: 0 stays 0, 0.5 stays 0.5 and 1
			// stays 1, with flat ends, so edits blend in without a kink at the centre or at the
			// edge.
			xRatio = (1.0 + Math.sin(Math.PI * xRatio - Math.PI / 2)) / 2d;
			for (int yIndex = minYIndex; yIndex <= maxYIndex; yIndex++) {
				double y = minY + (maxY - minY) * yIndex / (yAxisResolution - 1);
				double yRatio = Math.min(1, 1 - Math.abs(editY - y) / yRadius);
				yRatio = (1.0 + Math.sin(Math.PI * yRatio - Math.PI / 2)) / 2d;
				double ratio = xRatio * yRatio;
				// Weights are multiplied, so a node at half radius on both axes gets 0.25 of the
				// full amplitude.
				switch (editMode) {
					case Amplify:
						if (Double.isFinite(zAmplitude)) {
							zValues[xIndex][yIndex] += zAmplitude * ratio;
						}
						if (Double.isFinite(wAmplitude) && wValues != null) {
							wValues[xIndex][yIndex] += wAmplitude * ratio;
						}
						break;
					case Reduce:
						if (Double.isFinite(zAmplitude)) {
							zValues[xIndex][yIndex] -= zAmplitude * ratio;
						}
						if (Double.isFinite(wAmplitude) && wValues != null) {
							wValues[xIndex][yIndex] -= wAmplitude * ratio;
						}
						break;
					case Equate:
						if (Double.isFinite(zAmplitude) && Double.isFinite(weightetAverageZ)) {
							// Example: average 10, node 14, weight 1 and factor 0.5 give delta -2,
							// moving the node to 12.
							double delta = (weightetAverageZ - zValues[xIndex][yIndex]) * ratio * zAmplitude;
							zValues[xIndex][yIndex] += delta;
						}
						if (Double.isFinite(wAmplitude) && Double.isFinite(weightetAverageW)) {
							wValues[xIndex][yIndex] += (weightetAverageW - wValues[xIndex][yIndex]) * ratio * wAmplitude;
						}
						break;
					default:
						break;
				}
			}
		}

		// Every edit mode may have changed values, so the cached extreme lines are dropped.
		clearCache();
	}

	/**
	 * Takes x and y in axis units and returns z in the z axis unit, or NaN outside the range or
	 * area bounds.
	 */
	public double getZValue(double xValue, double yValue) {
		return getInterpolatedValue(zValues, xValue, yValue);
	}

	public double getZValue(MeasuringUnit xValueMU, double xValue, MeasuringUnit yValueMU, double yValue, MeasuringUnit outputMU) {
		double zValue = getZValue(xAxisMU.convert(xValue, xValueMU), yAxisMU.convert(yValue, yValueMU));
		return outputMU.convert(zValue, zAxisMU);
	}

	/**
	 * Builds an xs.length by ys.length table of interpolated z values, with the inputs converted
	 * from the given units and each result converted into outputMU.
	 */
	public double[][] getZValues(double[] xs, double[] ys, MeasuringUnit xValuesMU, MeasuringUnit yValuesMU, MeasuringUnit outputMU) {
		double[][] values = new double[xs.length][];
		for (int xi = 0; xi < xs.length; xi++) {
			double xValue = xAxisMU.convert(xs[xi], xValuesMU);
			values[xi] = new double[ys.length];
			for (int yi = 0; yi < ys.length; yi++) {
				double yValue = yAxisMU.convert(ys[yi], yValuesMU);
				double zValue = getZValue(xValue, yValue);
				values[xi][yi] = outputMU.convert(zValue, zAxisMU);
			}
		}
		return values;
	}

	public double getWValue(double xValue, double yValue) {
		if (wValues == null)
			return Double.NaN;
		return getInterpolatedValue(wValues, xValue, yValue);
	}

	/**
	 * The w grid is checked again here so that no conversion into outputMU runs when there is no w
	 * axis.
	 */
	public double getWValue(MeasuringUnit xValueMU, double xValue, MeasuringUnit yValueMU, double yValue, MeasuringUnit outputMU) {
		double wValue = getWValue(xAxisMU.convert(xValue, xValueMU), yAxisMU.convert(yValue, yValueMU));
		return wValues != null ? outputMU.convert(wValue, wAxisMU) : Double.NaN;
	}

	public double[][] getWValues(double[] xs, double[] ys, MeasuringUnit xValuesMU, MeasuringUnit yValuesMU, MeasuringUnit outputMU) {
		double[][] values = new double[xs.length][];
		for (int xi = 0; xi < xs.length; xi++) {
			double xValue = xAxisMU.convert(xs[xi], xValuesMU);
			values[xi] = new double[ys.length];
			for (int yi = 0; yi < ys.length; yi++) {
				double yValue = yAxisMU.convert(ys[yi], yValuesMU);
				double zValue = getWValue(xValue, yValue);
				values[xi][yi] = wValues != null ? outputMU.convert(zValue, wAxisMU) : Double.NaN;
			}
		}
		return values;
	}

	/**
	 * Returns the line for one combination of minimum or maximum and z or w, building it from the
	 * current grids and bounds on first request after creation or after the last clearCache.
	 */
	public Characteristic3DExtremeXLine getExtremeXLine(boolean searchForMinimum, boolean overZ) {
		// Locks on this only to create the cache once, the same lock clearCache holds.
		synchronized (this) {
			if (extremeXLineCache == null) {
				extremeXLineCache = new Characteristic3DExtremeLineCache<Characteristic3DExtremeXLine>();
			}
		}
		// Holding the cache's own lock makes the lookup and the store one step, so two threads
		// asking for the same line do not both build it.
		synchronized (extremeXLineCache) {
			Characteristic3DExtremeXLine extremeXLine = extremeXLineCache.get(searchForMinimum, overZ);
			if (extremeXLine == null) {
				extremeXLine = new Characteristic3DExtremeXLine(searchForMinimum, overZ, xAxisMU, yAxisMU, zAxisMU, wAxisMU, minX, maxX, minY, maxY, xAxisResolution, yAxisResolution, zValues, wValues, getXYBounds());
				extremeXLineCache.put(extremeXLine, searchForMinimum, overZ);
			}
			return extremeXLine;
		}
	}

	public Characteristic3DExtremeYLine getExtremeYLine(boolean searchForMinimum, boolean overZ) {
		synchronized (this) {
			if (extremeYLineCache == null) {
				extremeYLineCache = new Characteristic3DExtremeLineCache<Characteristic3DExtremeYLine>();
			}
		}
		synchronized (extremeYLineCache) {
			Characteristic3DExtremeYLine extremeYLine = extremeYLineCache.get(searchForMinimum, overZ);
			if (extremeYLine == null) {
				extremeYLine = new Characteristic3DExtremeYLine(searchForMinimum, overZ, xAxisMU, yAxisMU, zAxisMU, wAxisMU, minX, maxX, minY, maxY, xAxisResolution, yAxisResolution, zValues, wValues, getXYBounds());
				extremeYLineCache.put(extremeYLine, searchForMinimum, overZ);
			}
			return extremeYLine;
		}
	}

	/**
	 * Bilinear interpolation on either grid, taking x and y in axis units; points outside the
	 * rectangle or outside the area bounds give NaN.
	 */
	private double getInterpolatedValue(double[][] array, double xValue, double yValue) {
		if (xValue < minX || xValue > maxX)
			return Double.NaN;

		if (yValue < minY || yValue > maxY)
			return Double.NaN;

		XYAreaBounds xyBounds = getXYBounds();
		if (xyBounds != null && !xyBounds.contains(xValue, yValue)) {
			return Double.NaN;
		}

		// Fractional grid positions; the integer part picks the lower node and the remainder is
		// the blend weight toward the next node.
		double xValueIndex = (xValue - minX) / (maxX - minX) * (xAxisResolution - 1);
		double yValueIndex = (yValue - minY) / (maxY - minY) * (yAxisResolution - 1);

		double[] yValueLowerBounds;
		double[] yValueUpperBounds;
		// On an exact column the same column is used for both sides, so x == maxX never reads
		// index xAxisResolution.
		if (xValueIndex != (int)xValueIndex) {
			yValueLowerBounds = array[(int)xValueIndex];
			yValueUpperBounds = array[(int)xValueIndex + 1];
		} else {
			yValueLowerBounds = yValueUpperBounds = array[(int)xValueIndex];
		}

		int yRowIndexLowerBound;
		int yRowIndexUpperBound;
		// The same rule applies on y, so y == maxY stays on the last node.
		if (yValueIndex != (int)yValueIndex) {
			yRowIndexLowerBound = (int)yValueIndex;
			yRowIndexUpperBound = (int)yValueIndex + 1;
		} else {
			yRowIndexLowerBound = yRowIndexUpperBound = (int)yValueIndex;
		}

		double x1y1 = yValueLowerBounds[yRowIndexLowerBound];
		double x2y1 = yValueUpperBounds[yRowIndexLowerBound];
		double x1y2 = yValueLowerBounds[yRowIndexUpperBound];
		double x2y2 = yValueUpperBounds[yRowIndexUpperBound];
		// Interpolates along x on the lower and upper y rows, then between those two results along
		// y.
		double z1 = x1y1 + (x2y1 - x1y1) * (xValueIndex - (int)xValueIndex);
		double z2 = x1y2 + (x2y2 - x1y2) * (xValueIndex - (int)xValueIndex);
		double z = z1 + (z2 - z1) * (yValueIndex - (int)yValueIndex);
		return z;
	}

	public double getMinX() {
		return minX;
	}

	public double getMinX(MeasuringUnit mu) {
		return mu.convert(minX, xAxisMU);
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMaxX(MeasuringUnit mu) {
		return mu.convert(maxX, xAxisMU);
	}

	public double getMinY() {
		return minY;
	}

	public double getMinY(MeasuringUnit mu) {
		return mu.convert(minY, yAxisMU);
	}

	public double getMaxY() {
		return maxY;
	}

	public double getMaxY(MeasuringUnit mu) {
		return mu.convert(maxY, yAxisMU);
	}

	/**
	 * Uses the smallest x of the area bounds when it is finite and otherwise the grid's own minX;
	 * the other Min/MaxValid X and Y methods work the same way on their own side.
	 */
	public double getMinValidX() {
		double minX = getMinX();
		XYAreaBounds areaBounds = getXYBounds();
		if (areaBounds != null) {
			double boundsX = areaBounds.getMinX();
			if (Double.isFinite(boundsX)) {
				minX = boundsX;
			}
		}
		return minX;
	}

	public double getMinValidX(MeasuringUnit xValueMU) {
		double maxX = getMinValidX();
		return xValueMU.convert(maxX, xAxisMU);
	}

	public double getMaxValidX() {
		double maxX = getMaxX();
		XYAreaBounds areaBounds = getXYBounds();
		if (areaBounds != null) {
			double boundsX = areaBounds.getMaxX();
			if (Double.isFinite(boundsX)) {
				maxX = boundsX;
			}
		}
		return maxX;
	}

	public double getMaxValidX(MeasuringUnit xValueMU) {
		double maxX = getMaxValidX();
		return xValueMU.convert(maxX, xAxisMU);
	}

	public double getMinValidY() {
		double minY = getMinY();
		XYAreaBounds areaBounds = getXYBounds();
		if (areaBounds != null) {
			double boundsY = areaBounds.getMinY();
			if (Double.isFinite(boundsY)) {
				minY = boundsY;
			}
		}
		return minY;
	}

	public double getMinValidY(MeasuringUnit yValueMU) {
		double minY = getMinValidY();
		return yValueMU.convert(minY, yAxisMU);
	}

	public double getMinValidY(double xValue) {
		double minY = getMinY();
		XYAreaBounds areaBounds = getXYBounds();
		if (areaBounds != null) {
			double boundsY = areaBounds.getMinY();
			if (Double.isFinite(boundsY)) {
				minY = boundsY;
			}
		}
		return minY;
	}

	public double getMinValidY(MeasuringUnit xValueMU, double xValue, MeasuringUnit yValueMU) {
		double minY = getMinValidY(xAxisMU.convert(xValue, xValueMU));
		return yValueMU.convert(minY, yAxisMU);
	}

	public double getMaxValidY() {
		double maxY = getMaxY();
		XYAreaBounds areaBounds = getXYBounds();
		if (areaBounds != null) {
			double boundsY = areaBounds.getMaxY();
			if (Double.isFinite(boundsY)) {
				maxY = boundsY;
			}
		}
		return maxY;
	}

	public double getMaxValidY(MeasuringUnit yValueMU) {
		double maxY = getMaxValidY();
		return yValueMU.convert(maxY, yAxisMU);
	}

	public double getMaxValidY(double xValue) {
		double maxY = getMaxY();
		XYAreaBounds areaBounds = getXYBounds();
		if (areaBounds != null) {
			double boundsY = areaBounds.getMaxY();
			if (Double.isFinite(boundsY)) {
				maxY = boundsY;
			}
		}
		return maxY;
	}

	public double getMaxValidY(MeasuringUnit xValueMU, double xValue, MeasuringUnit yValueMU) {
		double maxY = getMaxValidY(xAxisMU.convert(xValue, xValueMU));
		return yValueMU.convert(maxY, yAxisMU);
	}

	/**
	 * Scans every grid node through getZValue, so nodes outside the area bounds give NaN; the
	 * result is NaN when no node gives a finite value.
	 */
	public double getMinValidZ() {
		double minValidZ = Double.NaN;
		for (int i = 0; i < xAxisResolution; i++) {
			for (int j = 0; j < yAxisResolution; j++) {
				double x = minX + (maxX - minX) * i / (xAxisResolution - 1);
				double y = minY + (maxY - minY) * j / (yAxisResolution - 1);
				double z = getZValue(x, y);
				// While no finite minimum is held, any value replaces it, so leading NaN nodes do
				// not block later finite ones; once a finite minimum is held, NaN values are
				// passed over because comparisons with NaN are false.
				if (!Double.isFinite(minValidZ) || z < minValidZ) {
					minValidZ = z;
				}
			}
		}
		return minValidZ;
	}

	public double getMinValidZ(MeasuringUnit zValueMU) {
		return zValueMU.convert(getMinValidZ(), zAxisMU);
	}

	public double getMaxValidZ() {
		double maxValidZ = Double.NaN;
		for (int i = 0; i < xAxisResolution; i++) {
			for (int j = 0; j < yAxisResolution; j++) {
				double x = minX + (maxX - minX) * i / (xAxisResolution - 1);
				double y = minY + (maxY - minY) * j / (yAxisResolution - 1);
				double z = getZValue(x, y);
				if (!Double.isFinite(maxValidZ) || z > maxValidZ) {
					maxValidZ = z;
				}
			}
		}
		return maxValidZ;
	}

	public double getMaxValidZ(MeasuringUnit zValueMU) {
		return zValueMU.convert(getMaxValidZ(), zAxisMU);
	}

	public double getMinValidW() {
		double minValidW = Double.NaN;
		for (int i = 0; i < xAxisResolution; i++) {
			for (int j = 0; j < yAxisResolution; j++) {
				double x = minX + (maxX - minX) * i / (xAxisResolution - 1);
				double y = minY + (maxY - minY) * j / (yAxisResolution - 1);
				double w = getWValue(x, y);
				if (!Double.isFinite(minValidW) || w < minValidW) {
					minValidW = w;
				}
			}
		}
		return minValidW;
	}

	/**
	 * Answers NaN without calling the unit when there is no w grid; getMinValidW itself then also
	 * stays NaN because getWValue returns NaN at every node.
	 */
	public double getMinValidW(MeasuringUnit wValueMU) {
		return wValues != null ? wValueMU.convert(getMinValidW(), wAxisMU) : Double.NaN;
	}

	public double getMaxValidW() {
		double maxValidW = Double.NaN;
		for (int i = 0; i < xAxisResolution; i++) {
			for (int j = 0; j < yAxisResolution; j++) {
				double x = minX + (maxX - minX) * i / (xAxisResolution - 1);
				double y = minY + (maxY - minY) * j / (yAxisResolution - 1);
				double w = getWValue(x, y);
				if (!Double.isFinite(maxValidW) || w > maxValidW) {
					maxValidW = w;
				}
			}
		}
		return maxValidW;
	}

	public double getMaxValidW(MeasuringUnit wValueMU) {
		return wValues != null ? wValueMU.convert(getMaxValidW(), wAxisMU) : Double.NaN;
	}

	/**
	 * Reports the range of the grid nodes that lie inside the area bounds, converted into the
	 * given units; the parameters shadow the fields, so axis units and grid limits are read
	 * through this.
	 */
	public ViewBounds getViewBounds(MeasuringUnit xAxisMU, MeasuringUnit yAxisMU, MeasuringUnit zAxisMU, MeasuringUnit wAxisMU) {
		double minX = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		double minW = Double.POSITIVE_INFINITY;
		double maxW = Double.NEGATIVE_INFINITY;
		XYAreaBounds xyBounds = getXYBounds();
		for (int x = 0; x < zValues.length; x++) {
			double xValue = this.minX + (this.maxX - this.minX) * x / (this.xAxisResolution - 1);
			for (int y = 0; y < zValues[x].length; y++) {
				double yValue = this.minY + (this.maxY - this.minY) * y / (this.yAxisResolution - 1);
 				// Nodes outside the bounds do not count; if none is inside, every minimum stays
 				// positive infinity and every maximum negative infinity before conversion.
 				if (xyBounds == null || xyBounds.contains(xValue, yValue)) {
 					minX = Math.min(minX, xValue);
 					maxX = Math.max(maxX, xValue);
 					minY = Math.min(minY, yValue);
 					maxY = Math.max(maxY, yValue);
 					minZ = Math.min(minZ, zValues[x][y]);
 					maxZ = Math.max(maxZ, zValues[x][y]);
 					if (wValues != null) {
 						minW = Math.min(minW, wValues[x][y]);
 						maxW = Math.max(maxW, wValues[x][y]);
 					}
 				}
 			}
		}
		
		// The w range is NaN when no w grid exists, because no w unit was supplied to convert
		// with.
		return new ViewBounds(xAxisMU.convert(minX, this.xAxisMU), 
				xAxisMU.convert(maxX, this.xAxisMU), 
				yAxisMU.convert(minY, this.yAxisMU),
				yAxisMU.convert(maxY, this.yAxisMU), 
				zAxisMU.convert(minZ, this.zAxisMU), 
				zAxisMU.convert(maxZ, this.zAxisMU),
				wValues != null ? wAxisMU.convert(minW, this.wAxisMU) : Double.NaN,
				wValues != null ? wAxisMU.convert(maxW, this.wAxisMU) : Double.NaN);		
	}

	/**
	 * Serialises the object with the shared Gson instance, including the full z and w grids, so
	 * the string grows with the grid resolution.
	 */
	public String toJson() {
		return JsonUtils.GSON.toJson(this);
	}

	/**
	 * Rebuilds an instance from JSON produced by toJson; the lazily built fields are filled again
	 * on first use.
	 */
	public static Characteristic3DFunction parse(String json) {
		return JsonUtils.GSON.fromJson(json, Characteristic3DFunction.class);
	}

	@Override
	public String toString() {
		return this.toJson();
	}

	/**
	 * Takes this first and then each cache's lock, matching the lock order of the getExtreme
	 * methods, so a clear cannot interleave with a lookup and store of the same cache.
	 */
	protected void clearCache() {
		synchronized (this) {
			if (extremeXLineCache != null) {
				synchronized (extremeXLineCache) {
					extremeXLineCache.clear();
				}
			}
			if (extremeYLineCache != null) {
				synchronized (extremeYLineCache) {
					extremeYLineCache.clear();
				}
			}
		}
	}

	/**
	 * Immutable set of x, y, z and w ranges in the units chosen by getViewBounds.
	 */
	public static final class ViewBounds {

		public final double minX;
		public final double maxX;
		public final double minY;
		public final double maxY;
		public final double minZ;
		public final double maxZ;
		public final double minW;
		public final double maxW;

		public ViewBounds(double minX, double maxX, double minY, double maxY, double minZ, double maxZ, double minW, double maxW) {
			this.minX = minX;
			this.maxX = maxX;
			this.minY = minY;
			this.maxY = maxY;
			this.minZ = minZ;
			this.maxZ = maxZ;
			this.minW = minW;
			this.maxW = maxW;
		}

		/**
		 * Grows each range by the given fraction of its span on both sides; e.g. 0 to 100 with
		 * padding 0.05 becomes -5 to 105.
		 */
		public ViewBounds withPadding(double padding) {
			return new ViewBounds(minX - (maxX - minX) * padding, maxX + (maxX - minX) * padding,
					minY - (maxY - minY) * padding, maxY + (maxY - minY) * padding,
					minZ - (maxZ - minZ) * padding, maxZ + (maxZ - minZ) * padding,
					minW - (maxW - minW) * padding, maxW + (maxW - minW) * padding);
		}

	}

	/**
	 * Holds one line per combination of minimum or maximum and z or w, four slots in all; an empty
	 * slot reads as null.
	 */
	private static class Characteristic3DExtremeLineCache<T extends Characteristic3DExtremeLine> {

		private T minOverZ;
		private T maxOverZ;
		private T minOverW;
		private T maxOverW;

		/**
		 * Picks the slot from the two flags in the same order put uses, so a line stored for one
		 * combination is only returned for that combination.
		 */
		public T get(boolean searchForMinimum, boolean overZ) {
			return searchForMinimum ? (overZ ? minOverZ : minOverW) : (overZ ? maxOverZ : maxOverW);
		}

		public void put(T extremeLine, boolean searchForMinimum, boolean overZ) {
			if (searchForMinimum) {
				if (overZ) {
					minOverZ = extremeLine;
				} else {
					minOverW = extremeLine;
				}
			} else {
				if (overZ) {
					maxOverZ = extremeLine;
				} else {
					maxOverW = extremeLine;
				}
			}
		}

		public void clear() {
			minOverZ = null;
			maxOverZ = null;
			minOverW = null;
			maxOverW = null;
		}

	}

}
